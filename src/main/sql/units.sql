CREATE TABLE Version (_id INTEGER PRIMARY KEY, Language TEXT, VersionNumber INTEGER, Details TEXT);
