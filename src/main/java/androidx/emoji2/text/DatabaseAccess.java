package androidx.emoji2.text;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;

import com.syrevan.ucp_universal.DatabaseProvider;

import java.util.Vector;

import app.calc.ConversionUnit;
import app.calc.ManageListAdapter;
import app.calc.NamedUnit;

/**
 * Database access through the content provider: the category list and the units of one
 * category, with unit names in the column of the database language. The manage screen also uses
 * it as its list data: context (the activity), database, categories (entry 0 = the category list,
 * then the categories) and createManageAdapter() building the adapter for one entry.
 */
public final class DatabaseAccess {
	/** Unit name columns by locale index; a missing translation falls back to Name. */
	private static final String[] NAME_COLUMNS = {"Name", "ESName", "DEName"};

	public Context context;
	public DatabaseAccess database;
	public Vector categories;
	/** The SQL between "SELECT * FROM Cat<id>" and the quoted unit name. */
	public String nameWhere = " WHERE Name LIKE '";
	public int localeIndex;

	public DatabaseAccess() {
	}

	public DatabaseAccess(Context context, int localeIndex) {
		this.context = context;
		this.localeIndex = localeIndex;
	}

	/** Doubles single quotes so the text can stand inside an SQL string literal. */
	public static String escape(String text) {
		return text == null ? "" : text.replace("'", "''");
	}

	private Cursor query(String sql) {
		return context.getContentResolver().query(DatabaseProvider.AUTHORITY_URI, null, sql, null, null);
	}

	/** order 1: logical (Position), 2: alphabetical, other: as stored. */
	private static String orderBy(int order) {
		if (order == 1) return " ORDER BY Position";
		if (order == 2) return " ORDER BY Name COLLATE NOCASE";
		return "";
	}

	/** The categories, all or only those not hidden, all or only the custom ones. */
	public Cursor queryCategories(int order, boolean includeHidden, boolean customOnly) {
		return query("SELECT * FROM Categories WHERE 1=1"
				+ (includeHidden ? "" : " AND Hidden=0")
				+ (customOnly ? " AND Ident='c_custom'" : "")
				+ orderBy(order));
	}

	/** The units of category categoryId; 0 gives the units of every category. */
	public Cursor queryUnits(int categoryId, int order, boolean includeHidden) {
		String name = (localeIndex > 0 && localeIndex < NAME_COLUMNS.length)
				? "COALESCE(NULLIF(" + NAME_COLUMNS[localeIndex] + ",''), Name)" : "Name";
		String select = "SELECT _id, " + name + " AS Name, Value, ValueShift, Inverse, Abbreviation,"
				+ " Position, Visibility, Hidden, Origin FROM Cat";
		String where = includeHidden ? "" : " WHERE Hidden=0";
		String sql;
		if (categoryId != 0) {
			sql = select + categoryId + where;
		} else {
			sql = "";
			Cursor categories = query("SELECT _id FROM Categories");
			if (categories != null) {
				while (categories.moveToNext()) {
					sql += (sql.length() == 0 ? "" : " UNION ALL ") + select + categories.getInt(0) + where;
				}
				categories.close();
			}
		}
		return query(sql + orderBy(order));
	}

	/**
	 * Counts one more upload attempt of a queued suggestion, on the provider's database so that
	 * the row id is a parameter.
	 */
	public void countAttempt(int rowId) {
		DatabaseProvider.dbHelper.getWritableDatabase().execSQL(
				"UPDATE Suggestions SET Attempt=Attempt+1 WHERE _id=?", new Object[] {rowId});
	}

	/** The manage list of entry index of c: 0 the categories, else that category's units. */
	public ManageListAdapter createManageAdapter(int index, int order) {
		Vector items = new Vector();
		if (index == 0) {
			Cursor cursor = database.queryCategories(order, true, false);
			if (cursor.moveToFirst()) {
				do {
					NamedUnit item = new NamedUnit(cursor.getString(cursor.getColumnIndexOrThrow("Name")),
							cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
					item.order = cursor.getInt(cursor.getColumnIndexOrThrow("Position"));
					item.hidden = cursor.getInt(cursor.getColumnIndexOrThrow("Hidden")) != 0;
					items.add(item);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} else {
			Cursor cursor = database.queryUnits(((NamedUnit) categories.elementAt(index)).id, order, true);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						items.add(new ConversionUnit(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
								cursor.getString(cursor.getColumnIndexOrThrow("Name")),
								cursor.getString(cursor.getColumnIndexOrThrow("Abbreviation")),
								cursor.getDouble(cursor.getColumnIndexOrThrow("Value")),
								cursor.getDouble(cursor.getColumnIndexOrThrow("ValueShift")),
								cursor.getInt(cursor.getColumnIndexOrThrow("Inverse")) != 0,
								cursor.getInt(cursor.getColumnIndexOrThrow("Hidden")) != 0,
								cursor.getInt(cursor.getColumnIndexOrThrow("Visibility")) != 0,
								cursor.getInt(cursor.getColumnIndexOrThrow("Position"))));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		}
		ManageListAdapter adapter = new ManageListAdapter(context, null, 0, null, null);
		adapter.inflater = LayoutInflater.from(context);
		adapter.items = items;
		return adapter;
	}
}
