-- The bundled units database (res/raw/units), built by src/build/aapt.sh with sqlite3.
--
-- Version: one row. Language is the language the category names were last written in ('' =
-- none yet, so the first start writes them); VersionNumber 10-14 marks an old database that the
-- provider replaces; Details 'SemiLite' turns on the show more/less entry.
-- Categories: Ident names the built-in category (c_<ident> string resources); custom categories
-- get Ident 'c_custom'. Hidden=1 when the user hid it.
-- Cat<id>: the units of category <id>; the base unit has Value 1. A value converts to the base
-- as value * Value + ValueShift; Inverse=1 units convert through the reciprocal. Name is English,
-- ESName/DEName the Spanish/German names (NULL: use Name). Visibility=1 marks units the user
-- added (listed for editing on the custom units screen), Hidden=1 units the user hid.
-- In c_numbers, Value is the base of the numeral system, 0 for Roman numerals.
-- In c_currency, Name is "<ISO code> <name>" and Value the rate in the base currency.
-- Suggestions is created at run time by the custom units screen.

CREATE TABLE Version (_id INTEGER PRIMARY KEY, Language TEXT, VersionNumber INTEGER, Details TEXT);
INSERT INTO Version VALUES (1, '', 15, '');

CREATE TABLE Categories (_id INTEGER PRIMARY KEY, Name TEXT, Visibility INTEGER DEFAULT 1,
    Hidden INTEGER DEFAULT 0, Position INTEGER, Description TEXT, Ident TEXT);
INSERT INTO Categories (_id, Name, Position, Description, Ident) VALUES
    (1, 'Length', 1, 'Metres, kilometres, inches, feet, miles', 'c_length'),
    (2, 'Mass', 2, 'Kilograms, grams, pounds, ounces', 'c_mass'),
    (3, 'Temperature', 3, 'Celsius, Fahrenheit, Kelvin, Rankine', 'c_temperature'),
    (4, 'Temperature interval', 4, 'Temperature differences in degrees', 'c_temperature_interval'),
    (5, 'Fuel efficiency', 5, 'Kilometres per litre, litres per 100 km, miles per gallon', 'c_fuel_efficiency'),
    (6, 'Numbers', 6, 'Decimal, binary, hexadecimal, Roman numerals', 'c_numbers'),
    (7, 'Currency', 7, 'Exchange rates of world currencies', 'c_currency');

-- Length
CREATE TABLE Cat1 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [ESName] TEXT, [DEName] TEXT,
    [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER,
    [Value] TEXT, [ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0,
    [Hidden] INTEGER DEFAULT 0, [Origin] TEXT);
INSERT INTO Cat1 (Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse) VALUES
    ('metre', 'metro', 'Meter', 'm', 1, 1, 1, 0, 0),
    ('kilometre', 'kilómetro', 'Kilometer', 'km', 1, 2, 1000, 0, 0),
    ('centimetre', 'centímetro', 'Zentimeter', 'cm', 1, 3, 0.01, 0, 0),
    ('millimetre', 'milímetro', 'Millimeter', 'mm', 1, 4, 0.001, 0, 0),
    ('inch', 'pulgada', 'Zoll', 'in', 1, 5, 0.0254, 0, 0),
    ('foot', 'pie', 'Fuß', 'ft', 1, 6, 0.3048, 0, 0),
    ('yard', 'yarda', 'Yard', 'yd', 1, 7, 0.9144, 0, 0),
    ('mile', 'milla', 'Meile', 'mi', 1, 8, 1609.344, 0, 0);

-- Mass
CREATE TABLE Cat2 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [ESName] TEXT, [DEName] TEXT,
    [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER,
    [Value] TEXT, [ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0,
    [Hidden] INTEGER DEFAULT 0, [Origin] TEXT);
INSERT INTO Cat2 (Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse) VALUES
    ('kilogram', 'kilogramo', 'Kilogramm', 'kg', 2, 1, 1, 0, 0),
    ('gram', 'gramo', 'Gramm', 'g', 2, 2, 0.001, 0, 0),
    ('tonne', 'tonelada', 'Tonne', 't', 2, 3, 1000, 0, 0),
    ('pound', 'libra', 'Pfund', 'lb', 2, 4, 0.45359237, 0, 0),
    ('ounce', 'onza', 'Unze', 'oz', 2, 5, 0.028349523125, 0, 0);

-- Temperature: the base is the kelvin; a value converts as value * Value + ValueShift
CREATE TABLE Cat3 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [ESName] TEXT, [DEName] TEXT,
    [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER,
    [Value] TEXT, [ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0,
    [Hidden] INTEGER DEFAULT 0, [Origin] TEXT);
INSERT INTO Cat3 (Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse) VALUES
    ('kelvin', 'kelvin', 'Kelvin', 'K', 3, 1, 1, 0, 0),
    ('degree Celsius', 'grado Celsius', 'Grad Celsius', '°C', 3, 2, 1, 273.15, 0),
    ('degree Fahrenheit', 'grado Fahrenheit', 'Grad Fahrenheit', '°F', 3, 3, 0.5555555555555556, 255.3722222222222, 0),
    ('degree Rankine', 'grado Rankine', 'Grad Rankine', '°R', 3, 4, 0.5555555555555556, 0, 0);

-- Temperature interval
CREATE TABLE Cat4 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [ESName] TEXT, [DEName] TEXT,
    [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER,
    [Value] TEXT, [ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0,
    [Hidden] INTEGER DEFAULT 0, [Origin] TEXT);
INSERT INTO Cat4 (Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse) VALUES
    ('kelvin', 'kelvin', 'Kelvin', 'K', 4, 1, 1, 0, 0),
    ('degree Celsius', 'grado Celsius', 'Grad Celsius', '°C', 4, 2, 1, 0, 0),
    ('degree Fahrenheit', 'grado Fahrenheit', 'Grad Fahrenheit', '°F', 4, 3, 0.5555555555555556, 0, 0);

-- Fuel efficiency: the base is km/l; litres per 100 km is an inverse unit
CREATE TABLE Cat5 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [ESName] TEXT, [DEName] TEXT,
    [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER,
    [Value] TEXT, [ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0,
    [Hidden] INTEGER DEFAULT 0, [Origin] TEXT);
INSERT INTO Cat5 (Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse) VALUES
    ('kilometre per litre', 'kilómetro por litro', 'Kilometer pro Liter', 'km/l', 5, 1, 1, 0, 0),
    ('litre per 100 km', 'litro por 100 km', 'Liter pro 100 km', 'l/100 km', 5, 2, 0.01, 0, 1),
    ('mile per gallon (US)', 'milla por galón (EE. UU.)', 'Meile pro Gallone (US)', 'mpg', 5, 3, 0.425143707430272, 0, 0);

-- Numbers: Value is the base, 0 for Roman numerals
CREATE TABLE Cat6 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [ESName] TEXT, [DEName] TEXT,
    [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER,
    [Value] TEXT, [ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0,
    [Hidden] INTEGER DEFAULT 0, [Origin] TEXT);
INSERT INTO Cat6 (Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse) VALUES
    ('decimal', 'decimal', 'dezimal', 'dec', 6, 1, 10, 0, 0),
    ('binary', 'binario', 'binär', 'bin', 6, 2, 2, 0, 0),
    ('octal', 'octal', 'oktal', 'oct', 6, 3, 8, 0, 0),
    ('hexadecimal', 'hexadecimal', 'hexadezimal', 'hex', 6, 4, 16, 0, 0),
    ('Roman numerals', 'números romanos', 'römische Zahlen', '', 6, 5, 0, 0, 0);

-- Currency: Value is the rate in euros until the first update
CREATE TABLE Cat7 ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [ESName] TEXT, [DEName] TEXT,
    [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER,
    [Value] TEXT, [ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0,
    [Hidden] INTEGER DEFAULT 0, [Origin] TEXT);
INSERT INTO Cat7 (Name, ESName, DEName, Abbreviation, CategoryID, Position, Value, ValueShift, Inverse) VALUES
    ('EUR Euro', NULL, NULL, '€', 7, 1, 1, 0, 0),
    ('USD US Dollar', NULL, NULL, '$', 7, 2, 0.92, 0, 0),
    ('CAD Canadian Dollar', NULL, NULL, 'C$', 7, 3, 0.68, 0, 0),
    ('GBP British Pound Sterling', NULL, NULL, '£', 7, 4, 1.17, 0, 0);
