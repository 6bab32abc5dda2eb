/*
 * Handles the button of the dialog that names a category: mode 0 adds a new category, and any
 * other mode renames the one at editSelectionIndex. Both read the trimmed text from
 * add_category_dialog_name. Both show dialog 3 when it is empty, and dialog 2 when the name, or
 * the name plus a trailing space, is taken; in those cases the dialog stays open. Each name
 * written carries the added trailing space. Writes are SQL strings put under key "0" in
 * ContentValues and sent through insert, while reads pass the SQL as the query selection. On
 * success the dialog is dismissed, the category spinner gets a new adapter and onCategorySelected
 * reloads the view.
 */
package app.calc;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.syrevan.ucp_universal.CustomActivity;
import com.syrevan.ucp_universal.DatabaseProvider;
import com.syrevan.ucplite.R;

import java.util.Vector;

import androidx.appcompat.app.AlertDialog;

public final class CategoryDialogListener implements View.OnClickListener {
   public final int mode;
   public final CustomActivity activity;
   public final AlertDialog dialog;
   public final EditText nameField;

   /**
    * Both branches set the same fields; the dialog's layout must contain add_category_dialog_name,
    * otherwise nameField is null and onClick fails.
    */
   public CategoryDialogListener(CustomActivity activity, AlertDialog dialog, int mode) {
      this.mode = mode;
      switch (mode) {
      case 1:
         this.activity = activity;
         this.dialog = dialog;
         nameField = (EditText)this.dialog.findViewById(R.id.add_category_dialog_name);
         break;
      default:
         this.activity = activity;
         this.dialog = dialog;
         nameField = (EditText)this.dialog.findViewById(R.id.add_category_dialog_name);
         break;
      }
   }

   public /*override*/ void onClick(View view) {
      switch (this.mode) {
      case 0: {
         String value = nameField.getText().toString().trim();
         CustomActivity activity = this.activity;
         // An empty name after trimming shows dialog 3 and leaves the dialog open so the name can
         // be corrected.
         if (value == null || value.equals("")) {
            activity.showDialog(3);
            break;
         }
         // Check if name already exists.
         if (!activity.catalog.isCategoryNameFree(value)) {
            activity.showDialog(2);
            break;
         }
         // Check if name+" " already exists as well
         value = value + " ";
         // Both spellings are checked, so "Speed" is refused if either "Speed" or "Speed " exists;
         // the space-appended "Speed " is what gets stored.
         if (!activity.catalog.isCategoryNameFree(value)) {
            activity.showDialog(2);
            break;
         }
         // Determine last position
         int position = 0;
         ContentResolver resolver = ((androidx.emoji2.text.DatabaseAccess) activity.catalog.database).context.getContentResolver();
         Uri uri = DatabaseProvider.AUTHORITY_URI;
         // The new category goes after the last one: with MAX(Position) 14 it gets 15, and if the
         // cursor is null position stays 0 and becomes 1.
         Cursor cursor = resolver.query(uri, null, "SELECT MAX(Position) FROM Categories", null, null);
         if (cursor != null) {
            cursor.moveToFirst();
            position = cursor.getInt(0);
            cursor.close();
         }
         position++;
         String custom_string = activity.getResources().getString(R.string.custom_custom_category);
         Context context = ((androidx.emoji2.text.DatabaseAccess) activity.catalog.database).context;
         // The name and the description both pass through DatabaseAccess.escape before being placed between
         // quotes.
         String addCategory = androidx.emoji2.text.DatabaseAccess.escape(value);
         addCategory = "INSERT INTO Categories(Name, Visibility, Hidden, Position, Description, Ident) VALUES('" + addCategory + "','1','" + "0','" + Integer.toString(position) + "','" + androidx.emoji2.text.DatabaseAccess.escape(custom_string) + "','c_custom" + "')";
         ContentValues newValues = new ContentValues();
         // The whole statement sits under key "0"; insert is the channel used to run it, and its
         // returned Uri is not read.
         newValues.put(Integer.toString(0), addCategory);
         context.getContentResolver().insert(uri, newValues);
         // Retrieve the id of the category just created
         String value2 = androidx.emoji2.text.DatabaseAccess.escape(value);
         // The new row's id is fetched again by its stored, space-appended name.
         value2 = "SELECT _id FROM Categories WHERE Name='" + value2 + "'";
         cursor = context.getContentResolver().query(uri, null, value2, null, null);
         // -1 marks a failed lookup; then no unit table is created, yet the dialog is still
         // dismissed and the spinner reloaded.
         int categoryId = -1;
         if (cursor != null) {
            cursor.moveToFirst();
            categoryId = cursor.getInt(0);
            cursor.close();
         }
         if (categoryId != -1) {
            // Create the table for the units of this category.
            String addTable = "CREATE TABLE Cat" + Integer.toString(categoryId) + " ([_id] INTEGER PRIMARY KEY AUTOINCREMENT,[Name] TEXT, [ESName] TEXT,[DEName] TEXT, [ShortName] TEXT, [PlainName] TEXT, [Abbreviation] TEXT, [CategoryID] INTEGER, [Position] INTEGER, [Value] TEXT,[ValueShift] TEXT, [Inverse] INTEGER DEFAULT 0, [Visibility] INTEGER DEFAULT 0, [Hidden] INTEGER DEFAULT 0, [Origin] TEXT, FOREIGN KEY(_id) REFERENCES Categories(_id))";
            ContentValues newValues2 = new ContentValues();
            newValues2.put(Integer.toString(0), addTable);
            context.getContentResolver().insert(uri, newValues2);
         }
         // Dismiss dialog, and re-load spinner.
         dialog.dismiss();
         UnitListAdapter categories = activity.catalog.createCategoryAdapter();
         activity.categorySpinner.setAdapter(categories);
         activity.onCategorySelected();
         break;
      }
      default: {
         String value = nameField.getText().toString().trim();
         CustomActivity activity = this.activity;
         // A name equal to editSelectionName closes the dialog without writing anything.
         if (value.equals(activity.editSelectionName))
            dialog.dismiss();
         else if (value.equals("")) {
            activity.showDialog(3);
         }
         else {
            if (!activity.catalog.isCategoryNameFree(value)) {
               activity.showDialog(2);
               break;
            }
            value += " ";
            if (!activity.catalog.isCategoryNameFree(value)) {
               activity.showDialog(2);
               break;
            }
            // catalog.categories at editSelectionIndex supplies the row id; that index must be in
            // range or elementAt throws.
            int catId = ((NamedUnit)(((Vector) activity.catalog.categories).elementAt(activity.editSelectionIndex))).id;
            androidx.emoji2.text.DatabaseAccess database = (androidx.emoji2.text.DatabaseAccess) activity.catalog.database;
            String updateCategory = "UPDATE Categories SET Name='" + androidx.emoji2.text.DatabaseAccess.escape(value) + "' WHERE _id=" + Integer.toString(catId);
            ContentValues newValues = new ContentValues();
            newValues.put(Integer.toString(0), updateCategory);
            // The UPDATE is run through insert with the same key "0" convention as the add path.
            database.context.getContentResolver().insert(DatabaseProvider.AUTHORITY_URI, newValues);
            dialog.dismiss();
            UnitListAdapter categories = activity.catalog.createCategoryAdapter();
            activity.categorySpinner.setAdapter(categories);
            activity.onCategorySelected();
         }
         break;
      }
      }
   }
}
