package com.syrevan.ucp_universal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.syrevan.ucplite.R;

import java.io.File;

import app.calc.UnitDatabaseHelper;

public class DatabaseProvider extends ContentProvider{
	public static UnitDatabaseHelper dbHelper;
	public static final Uri AUTHORITY_URI = Uri.parse("content://com.syrevan.ucplite");
	
	static {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.syrevan.ucplite", "units", 1);
		uriMatcher.addURI("com.syrevan.ucplite", "categories", 10);
	}

	@Override
	public final boolean onCreate() {
		dbHelper = new UnitDatabaseHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM Version", null);
 
        if (cursor.moveToFirst()) {
        	int versionNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("VersionNumber")));
        	cursor.close();
        	// if there is a version number smaller than 15 and larger than or equal to 10 then delete the database and create another one
			if(versionNumber < 15){
				if(versionNumber >= 10){
					if(versionNumber < 100){
						dbHelper.close();
						Context		context = dbHelper.context;
		            	File dbFile = context.getDatabasePath(context.getResources().getString(R.string.db_name));
		        		if(dbFile.exists())
		            		dbFile.delete();
		            	File legacyFile = new File(context.getResources().getString(R.string.db_path_legacy) + context.getResources().getString(R.string.db_name));
		        		if(legacyFile.exists())
		            		legacyFile.delete();
		            	
		            	dbHelper = new UnitDatabaseHelper(getContext());
					}
				}
			}
        }
        else{
        	cursor.close();
        }
		return true;
	}

	@Override
	public final Cursor query(Uri uri, String[]projection, String selection, String[]selectionArgs, String sortOrder) {
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			Cursor cursor = db.rawQuery(selection, null);
			/**
		     * Set a notification URI on the Cursor so that we know what content URI the
		     * cursor was created for. If the data at this URI changes, then we know we
		     * need to update the Cursor.
		     */
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
	        return cursor;
		}
		catch (RuntimeException r){
			return null;
		}
	}

	@Override
	public final String getType(Uri uri) {		
        return null;
	}

	@Override
	public final Uri insert(Uri uri, ContentValues initialValues) 
	{
		SQLiteDatabase	db = dbHelper.getWritableDatabase();
		String			stringValue = initialValues.getAsString("0");
		db.execSQL(stringValue);
		// Notifies observers registered against this provider that the data associated with this URI has changed.
		getContext().getContentResolver().notifyChange(uri, null);
        return uri;
	}

	@Override
	public final int delete(Uri uri, String selection, String[]selectionArgs) 
	{
		SQLiteDatabase	db = dbHelper.getWritableDatabase();
		db.execSQL(selection);
		// Notifies observers registered against this provider that the data associated with this URI has changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return 1;
	}

    @Override
    public final int update(Uri uri, ContentValues initialValues, String where, String[] whereArgs){
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
		// get the number of statements to be executed
		Integer integerValue = initialValues.getAsInteger("size");
		if(integerValue == null || integerValue == 0)
			return 0;
		int statementCount = integerValue.intValue();
		
		db.beginTransaction();
		try{
			for(int statementIndex = 0;statementIndex < statementCount; statementIndex++){
				String			statementIndexString = Integer.toString(statementIndex);
				String			stringValue = initialValues.getAsString(statementIndexString);
				db.execSQL(stringValue);
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}

		// Notifies observers registered against this provider that the data associated with this URI has changed.
		getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }
}
