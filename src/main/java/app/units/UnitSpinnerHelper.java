/*
 * Builds spinner adapters for unit categories and units from content-provider queries, and checks
 * or stores names by passing SQL text to the same provider. Its lists are kept in untyped fields
 * that are cast to Vector. createSpinnerAdapter(0) fills categories, createCategoryAdapter fills
 * categoryItems, and createSpinnerAdapter with any other id fills units and visibleUnits from
 * categoryItems, so createCategoryAdapter must run first. getItemName, copyUnit, createUnitAdapter
 * and isUnitNameFree then read those lists. saveSuggestion creates a Suggestions table if needed,
 * inserts one row and starts an upload task.
 */
package app.units;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.SimpleAdapter;

import androidx.emoji2.text.DatabaseAccess;
import androidx.fragment.app.StringConcat;

import app.calc.ConversionListAdapter;
import app.calc.ConversionUnit;
import app.calc.NamedUnit;
import app.calc.SuggestionData;
import app.calc.SuggestionUploader;
import app.calc.UnitListAdapter;

import com.syrevan.ucp_universal.CustomActivity;
import com.syrevan.ucp_universal.DatabaseProvider;
import com.syrevan.ucplite.R;

import util.QueryHelper;

import java.util.Vector;

public final class UnitSpinnerHelper
{
  /**
   * Must be a CustomActivity, since every method that builds an adapter or starts the upload casts
   * it to one.
   */
  public Context context;
  /**
   * Cast to String and used as the label of the default entry at index 0 of categoryItems.
   */
  public Object defaultName;
  /**
   * Cast to DatabaseAccess on each use; the ContentResolver of its context runs every query and
   * insert.
   */
  public Object database;

  /**
   * NamedUnit list rebuilt by createSpinnerAdapter(0) and read by getItemName for spinner 0.
   */
  public Object categories;
  /**
   * ConversionUnit list holding only rows with nonzero Visibility, rebuilt on each unit query and
   * read by getItemName for nonzero spinner ids.
   */
  public Object visibleUnits;
  /**
   * Holds every unit row of the last unit query, each with an empty abbreviation; it is null until
   * that query runs, and createUnitAdapter then returns null.
   */
  public Object units;

  /**
   * Default entry at index 0 followed by the category rows; rebuilt by createCategoryAdapter and
   * indexed by category position.
   */
  public Object categoryItems;

  /**
   * Lists the full units list, not just the visible units, in a UnitListAdapter whose final
   * constructor argument is 2.
   */
  public UnitListAdapter createUnitAdapter()
  {
    if (units == null)
        return null;

    CustomActivity activity = (CustomActivity) context;
    Vector items = (Vector) units;
    // The adapter holds the current units Vector itself; a later unit query assigns a new Vector
    // to the field, so this adapter keeps showing the old list.
    UnitListAdapter adapter = new UnitListAdapter(activity, null, 0, null, null, 2);
    adapter.inflater = LayoutInflater.from(activity);
    adapter.items = items;
    return adapter;
  }

  /**
   * A position past the end yields an empty string instead of an exception; for example, position
   * 3 with three categories returns "".
   */
  public String getItemName(int spinnerId, int position)
  {
    if (spinnerId == 0)
      // Protect against empty categories
      return position >= ((Vector) categories).size() ? "" : ((NamedUnit) ((Vector) categories).elementAt(position)).label;

    // Protect against empty units
    return position >= ((Vector) visibleUnits).size() ? "" : ((ConversionUnit) ((Vector) visibleUnits).elementAt(position)).label;
  }

  /**
   * Returns a field-by-field copy of units[position], so edits to the copy leave the list entry
   * unchanged; it returns null when the position is past the end.
   */
  public ConversionUnit copyUnit(int position)
  {
    if (position >= ((Vector) units).size())
      return null;

    ConversionUnit source = (ConversionUnit) ((Vector) units).elementAt(position);
    ConversionUnit copy = new ConversionUnit();
    copy.id = source.id;
    copy.label = source.label;
    copy.abbreviation = source.abbreviation;
    copy.multiplier = source.multiplier;
    copy.offset = source.offset;
    copy.inverse = source.inverse;
    copy.hidden = source.hidden;
    copy.visible = source.visible;
    copy.order = source.order;
    copy.origin = source.origin;
    return copy;
  }

  /**
   * Counts the Categories rows whose Name matches the quoted name through LIKE and returns true
   * only when there are none; a null cursor counts as taken.
   */
  public boolean isCategoryNameFree(String name)
  {
    DatabaseAccess db = (DatabaseAccess) database;
    StringBuilder query = new StringBuilder("SELECT * FROM Categories WHERE Name LIKE '");
    String sql = StringConcat.append(quote(name), query, "'");
    // The whole SQL statement goes in the selection argument of the provider query, with no
    // projection or selection arguments.
    Cursor cursor = db.context.getContentResolver().query(DatabaseProvider.AUTHORITY_URI, null, sql, null, null);
    if (cursor == null)
      return false;

    boolean free = cursor.getCount() == 0;
    cursor.close();
    return free;
  }

  /**
   * categoryIndex indexes categoryItems, so createCategoryAdapter must have run, and index 0 is
   * the default entry. The table name comes from the category's id, e.g. id 7 queries Cat7. A
   * null cursor counts as not free.
   */
  public boolean isUnitNameFree(String name, int categoryIndex)
  {
    int kind = ((NamedUnit) ((Vector) categoryItems).elementAt(categoryIndex)).id;
    DatabaseAccess db = (DatabaseAccess) database;
    // db.nameWhere supplies the text between the table name and the escaped name; here the value
    // is escaped with DatabaseAccess.escape rather than quote, and the closing quote is added at
    // the end.
    String sql = "SELECT * FROM Cat" + Integer.toString(kind) + db.nameWhere + DatabaseAccess.escape(name) + "'";
    Cursor cursor = db.context.getContentResolver().query(DatabaseProvider.AUTHORITY_URI, null, sql, null, null);
    if (cursor == null)
      return false;

    boolean free = cursor.getCount() == 0;
    cursor.close();
    return free;
  }

  /**
   * Rebuilds categoryItems with one NamedUnit per category row, carrying its _id, Name and Ident,
   * and returns an adapter over that list that uses the standard spinner drop-down layout.
   */
  public UnitListAdapter createCategoryAdapter()
  {
    Cursor categoryRows = ((DatabaseAccess) database).queryCategories(2, true, false);

    Vector items = new Vector<>();
    categoryItems = items;
    // Added before any rows, so index 0 is always the default entry and the first category row
    // sits at index 1.
    items.add(new NamedUnit((String) defaultName));

    // When the query returns no rows, the column lookups are skipped and only the default entry
    // remains; getColumnIndexOrThrow would throw if a named column were missing.
    if (categoryRows.moveToFirst())
    {
      final int nameIndex = categoryRows.getColumnIndexOrThrow("Name");
      // A category's id is its _id.
      final int kindIndex = categoryRows.getColumnIndexOrThrow("_id");

      final int identIndex = categoryRows.getColumnIndexOrThrow("Ident");

      do
      {
        ((Vector) categoryItems).add(new NamedUnit(categoryRows.getInt(kindIndex), categoryRows.getString(nameIndex), categoryRows.getString(identIndex)));
      } while (categoryRows.moveToNext());
    }

    categoryRows.close();

    final UnitListAdapter adapter = new UnitListAdapter((CustomActivity)context, (Vector) categoryItems);

    // Specify the layout to use when the list of choices appears
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    return adapter;
  }

  // ----------------------------------------------------------
  // Defines spinner adapter for category or units selection
  // ----------------------------------------------------------

  public SimpleAdapter createSpinnerAdapter(int spinnerId)
  {
    // A spinnerId of 0 selects the category branch; any other value indexes categoryItems, so
    // createCategoryAdapter must have run and the id must be less than its size.
    final CustomActivity activity = (CustomActivity)context;

    DatabaseAccess db = (DatabaseAccess) database;

    if (spinnerId == 0)
    {
      Cursor categoryRows = db.queryCategories(2, true, true);

      this.categories = new Vector<>();

      if (categoryRows.moveToFirst())
      {
        final int nameIndex = categoryRows.getColumnIndexOrThrow("Name");
        final int kindIndex = categoryRows.getColumnIndexOrThrow("_id");

        do
        {
          ((Vector) this.categories).add(new NamedUnit(categoryRows.getString(nameIndex), categoryRows.getInt(kindIndex)));

        } while (categoryRows.moveToNext());
      }

      categoryRows.close();

      UnitListAdapter adapter = new UnitListAdapter(activity, null, 0, null, null, 1);
      adapter.inflater = LayoutInflater.from(activity);
      adapter.items = (Vector) this.categories;
      return adapter;
    }
    else
    {
      // Else prepare units into a list
      Cursor unitRows = db.queryUnits(((NamedUnit) ((Vector) this.categoryItems).elementAt(spinnerId)).id, 2, true);

      // Both lists are replaced before the rows are read, so a query with no rows leaves them
      // empty instead of keeping the previous category's units.
      this.visibleUnits = new Vector<>();
      this.units = new Vector<>();

      if (unitRows.moveToFirst())
      {
        final int kindIndex = unitRows.getColumnIndexOrThrow("_id");
        final int nameIndex = unitRows.getColumnIndexOrThrow("Name");
        final int valueIndex = unitRows.getColumnIndexOrThrow("Value");
        final int valueShiftIndex = unitRows.getColumnIndexOrThrow("ValueShift");
        final int inverseIndex = unitRows.getColumnIndexOrThrow("Inverse");
        final int abbrIndex = unitRows.getColumnIndexOrThrow("Abbreviation");
        final int positionIndex = unitRows.getColumnIndexOrThrow("Position");
        final int visibilityIndex = unitRows.getColumnIndexOrThrow("Visibility");
        final int hiddenIndex = unitRows.getColumnIndexOrThrow("Hidden");
        final int originIndex = unitRows.getColumnIndexOrThrow("Origin");

        do
        {
          final int itemKind = unitRows.getInt(kindIndex);
          final String itemName = unitRows.getString(nameIndex);
          final double itemValue = unitRows.getDouble(valueIndex);
          final double itemValueShift = unitRows.getDouble(valueShiftIndex);
          // Any nonzero Inverse value, for example 2, counts as true; the same rule applies to
          // Visibility and Hidden.
          final boolean itemInverse = unitRows.getInt(inverseIndex) != 0;

          // Every unit goes into the full list, with placeholder abbreviation and flags
          ((Vector) this.units).add(new ConversionUnit(itemKind, itemName, "", itemValue, itemValueShift, itemInverse, false, false, 0));

          boolean itemVisible = unitRows.getInt(visibilityIndex) != 0;

          if (itemVisible)
          {
            // Visible units additionally carry their abbreviation, position, hidden flag and origin
            String itemAbbreviation = unitRows.getString(abbrIndex);
            int itemPosition = unitRows.getInt(positionIndex);
            boolean itemHidden = unitRows.getInt(hiddenIndex) != 0;
            String itemOrigin = unitRows.getString(originIndex);

            Vector visible = (Vector) this.visibleUnits;
            // This is a separate object from the units entry, so the two lists share no elements
            // and their indexes differ once a row is skipped: with rows A, B and C where only A
            // and C are visible, visibleUnits[1] is C while units[1] is B.
            ConversionUnit visibleUnit = new ConversionUnit();
            visibleUnit.id = itemKind;
            visibleUnit.label = itemName;
            visibleUnit.abbreviation = itemAbbreviation;
            visibleUnit.multiplier = itemValue;
            visibleUnit.offset = itemValueShift;
            visibleUnit.inverse = itemInverse;
            visibleUnit.hidden = itemHidden;
            // Always true here, because only visible rows reach this branch.
            visibleUnit.visible = itemVisible;
            visibleUnit.order = itemPosition;
            visibleUnit.origin = itemOrigin;
            visible.add(visibleUnit);
          }
        } while (unitRows.moveToNext());
      }

      unitRows.close();

      final Vector visibleDataset = (Vector) this.visibleUnits;
      final Vector actualDataset = (Vector) this.units;

      // Both Vectors are passed by reference; the next unit query assigns new Vectors to the
      // fields and leaves this adapter on the current ones.
      ConversionListAdapter adapter = new ConversionListAdapter(activity, null, 0, null, null);
      adapter.inflater = LayoutInflater.from(activity);
      adapter.items = visibleDataset;
      adapter.allItems = actualDataset;
      adapter.defaultDescription = activity.getResources().getString(R.string.custom_base_unit);
      return adapter;
    }
  }

  // -----------------------------------------------------------------------------------
  // Stores a suggestion in the Suggestions table and starts the suggestion task
  // -----------------------------------------------------------------------------------
  public void saveSuggestion(SuggestionData item)
  {
    DatabaseAccess db = (DatabaseAccess) database;
    ContentValues tableValues = new ContentValues();
    // Integer.toString(0) gives "0", the same key the INSERT uses below, so the provider receives
    // both statements the same way; IF NOT EXISTS makes repeat calls leave an existing table as it
    // is.
    tableValues.put(Integer.toString(0),
        "CREATE TABLE IF NOT EXISTS Suggestions ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [Name] TEXT, [Abbreviation] TEXT, [CategoryID] TEXT, [Value] TEXT, [ValueToOrigin] TEXT, [CategoryName] TEXT, [Origin] TEXT, [Locale] TEXT, [UserID] TEXT, [Attempt] INTEGER)");
    Context dbContext = db.context;
    ContentResolver contentResolver = dbContext.getContentResolver();
    Uri uri = DatabaseProvider.AUTHORITY_URI;
    contentResolver.insert(uri, tableValues);

    // Values follow the column order from Name through UserID, each passed through quote, and
    // Attempt gets the literal '0'.
    StringBuilder builder = new StringBuilder("INSERT INTO Suggestions (Name, Abbreviation, CategoryID, Value, ValueToOrigin, CategoryName, Origin, Locale, UserID, Attempt) VALUES('");
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.name), builder, "','"));
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.abbreviation), builder, "','"));
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.categoryID), builder, "','"));
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.value), builder, "','"));
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.valueToOrigin), builder, "','"));
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.categoryName), builder, "','"));
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.origin), builder, "','"));
    builder = QueryHelper.newBuilder(StringConcat.append(quote(item.locale), builder, "','"));
    String sql = StringConcat.append(quote(item.userID), builder, "', '0')");

    ContentValues insertValues = new ContentValues();
    insertValues.put("0", sql);
    dbContext.getContentResolver().insert(uri, insertValues);

    // Started only after both inserts have been issued, with the activity as its single argument.
    SuggestionUploader uploader = new SuggestionUploader();
    uploader.execute(new Context[]{(CustomActivity)context});
  }

  // Doubles single quotes so a value can sit inside an SQL string literal
  private static String quote(String value)
  {
    // For example, it's becomes it''s; a null value stays null rather than becoming an empty
    // string.
    return value == null ? null : value.replace("'", "''");
  }
}
