/*
 * Confirms a pending deletion chosen in CustomActivity and runs it as SQL passed through the
 * content resolver's delete at DatabaseProvider.AUTHORITY_URI. Mode 0 removes a whole category:
 * its Cat<id> unit table first, then its Categories row, then a rebuilt category spinner. Any
 * other mode removes one unit row from the current category's table. Both end by calling
 * onCategorySelected so the activity reloads what it shows.
 */
package app.calc;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import com.syrevan.ucp_universal.CustomActivity;
import com.syrevan.ucp_universal.DatabaseProvider;

import java.util.Vector;

import app.units.UnitSpinnerHelper;

public final class CategoryDeleteListener implements android.content.DialogInterface.OnClickListener {
   public final CustomActivity activity;
   public final int mode;

   public CategoryDeleteListener(CustomActivity activity, int mode) {
      this.mode = mode;
      this.activity = activity;
   }

   public /*override*/ void onClick(DialogInterface dialog, int which) {
      UnitSpinnerHelper catalog;
      switch (mode) {
      case 0:
         catalog = this.activity.catalog;
         // deleteSelectionIndex must be a valid index into catalog.categories, or elementAt throws
         // ArrayIndexOutOfBoundsException before anything is deleted.
         int catId = ((NamedUnit)(((Vector) catalog.categories).elementAt(this.activity.deleteSelectionIndex))).id;
         androidx.emoji2.text.DatabaseAccess database = (androidx.emoji2.text.DatabaseAccess) catalog.database;
         // The statement travels as the delete call's selection argument; for id 7 it reads "DROP
         // TABLE IF EXISTS Cat7".
         String delTable = "DROP TABLE IF EXISTS Cat" + Integer.toString(catId);
         Context context = database.context;
         ContentResolver resolver = context.getContentResolver();
         Uri uri = DatabaseProvider.AUTHORITY_URI;
         resolver.delete(uri, delTable, null);
         String where = "DELETE FROM Categories WHERE _id=" + Integer.toString(catId);
         context.getContentResolver().delete(uri, where, null);
         UnitListAdapter categories = this.activity.catalog.createCategoryAdapter();
         this.activity.categorySpinner.setAdapter(categories);
         this.activity.onCategorySelected();
         break;
      default:
         catalog = this.activity.catalog;
         // The category comes from categoryItems at categoryIndex and the unit from visibleUnits,
         // so deleteSelectionIndex indexes units here, not categories.
         int catId2 = ((NamedUnit)(((Vector) catalog.categoryItems).elementAt(this.activity.categoryIndex))).id;
         int itemId = ((ConversionUnit)(((Vector) catalog.visibleUnits).elementAt(this.activity.deleteSelectionIndex))).id;
         androidx.emoji2.text.DatabaseAccess database2 = (androidx.emoji2.text.DatabaseAccess) catalog.database;
         // For category 3 and unit 12 this builds "DELETE FROM Cat3 WHERE _id=12".
         String delItem = "DELETE FROM Cat" + Integer.toString(catId2) + " WHERE _id=" + Integer.toString(itemId);
         database2.context.getContentResolver().delete(DatabaseProvider.AUTHORITY_URI, delItem, null);
         this.activity.onCategorySelected();
         break;
      }
   }
}
