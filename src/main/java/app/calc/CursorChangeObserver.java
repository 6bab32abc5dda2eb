/*
 * Rebuilds a UnitConverter's in-memory lists whenever one of its database cursors reports a
 * change, reading and writing the owner's fields directly. With mode 0 it copies each row of the
 * category cursor into a NamedUnit. With any other mode it copies the unit cursor's rows into
 * ConversionUnit objects, replaces the shared result array, keeps the selected from and to indexes
 * in range and reruns the conversion. The owner's cursors and lists must therefore be set before
 * the cursor first notifies.
 */
package app.calc;

import android.app.Activity;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;

import com.syrevan.ucp_universal.ConvertActivity;

public final class CursorChangeObserver extends DataSetObserver {
   
   /**
    * Selects the branch in onChanged: 0 rebuilds the categories, and any other value rebuilds the
    * units.
    */
   public final int mode;
   public final UnitConverter owner;
   
   public CursorChangeObserver(UnitConverter owner, int mode) {
      super();
      this.mode = mode;
      this.owner = owner;
   }
   
   @Override
   public final void onChanged() { 
      
      
      switch (mode) {
      case 0: // CATEGORY:
         super.onChanged();          
         UnitConverter converter = owner;
         // Sizing the list to the row count first lets each row be stored by index below; an empty
         // cursor leaves the list empty because moveToFirst then fails.
         converter.categories.setSize(converter.categoryCursor.getCount());
         if (converter.categoryCursor.moveToFirst()) {
            // Column indexes are looked up once per change and reused for every row; a missing
            // column makes getColumnIndexOrThrow throw IllegalArgumentException.
            int nameColumn = converter.categoryCursor.getColumnIndexOrThrow(
               "Name"
            );
            int idColumn = converter.categoryCursor.getColumnIndexOrThrow(
               "_id"
            ); 
            int identColumn = converter.categoryCursor.getColumnIndexOrThrow(
               "Ident"
            );
            int descriptionColumn = converter.categoryCursor.getColumnIndexOrThrow(
               "Description"
            );
            int i = 0;
            do {
               converter.categories.setElementAt(new NamedUnit(
                     converter.categoryCursor.getInt(idColumn),  
                     converter.categoryCursor.getString(nameColumn),
                     converter.categoryCursor.getString(identColumn),
                     converter.categoryCursor.getString(descriptionColumn)
                  )
                  , i++);
            } while (converter.categoryCursor.moveToNext());
         }
         break;
         
      default: //UNIT:
         final UnitConverter outer = owner;
         final Activity act = outer.activity;
         super.onChanged(); 
         UnitConverter unitConverter = owner;
         int n;
         try {
            n = unitConverter.unitCursor.getCount(); 
         } 
         catch (SQLiteException ex) { 
            // the cursor can no longer be read: detach it and reset the adapters
            unitConverter.units.setSize(0);
            // Unregistering comes before close, so this observer is no longer attached to a cursor
            // that is being discarded.
            unitConverter.unitCursor.unregisterDataSetObserver(this); 
            act.stopManagingCursor(unitConverter.unitCursor);
            unitConverter.unitCursor.close();
            unitConverter.spinnerAdapter.changeCursor(null);
            unitConverter.listAdapter.changeCursor(null);
            // The flag is the only record of the failure left on the owner, and the method returns
            // before any conversion runs.
            unitConverter.unitCursorFailed = true;
            return;
         }              
         unitConverter.units.setSize(n);
         if (unitConverter.unitCursor.moveToFirst()) {
            int idColumn = unitConverter.unitCursor.
               getColumnIndexOrThrow("_id");
            int nameColumn = unitConverter.unitCursor.
               getColumnIndexOrThrow("Name");
            int valueColumn = unitConverter.unitCursor.
               getColumnIndexOrThrow("Value");
            int valueShiftColumn = unitConverter.unitCursor.
               getColumnIndexOrThrow("ValueShift");
            int inverseColumn = unitConverter.unitCursor.
               getColumnIndexOrThrow("Inverse");
            int i = 0;
            do {
               // Only id, name, value, value shift and the inverse flag come from the row; the
               // third argument is always empty and the last three are always false, false and 0.
               unitConverter.units.setElementAt(
                  new ConversionUnit(
                     unitConverter.unitCursor.getInt(idColumn),
                     unitConverter.unitCursor.getString(nameColumn),
                     "",
                     unitConverter.unitCursor.getDouble(valueColumn),
                     unitConverter.unitCursor.getDouble(valueShiftColumn),
                     unitConverter.unitCursor.getInt(inverseColumn) != 0, 
                     // get boolean from integer
                     false,
                     false,
                     0),
                  i++);
            } while (unitConverter.unitCursor.moveToNext());
         }
         // The owner and, when it exists, the list adapter get the same new array, sized to the
         // unit count, so both refer to one set of result slots.
         String[] s = new String[unitConverter.units.size()];
         unitConverter.unitResults = s;
         int listSize;
         if (unitConverter.listAdapter != null) 
            unitConverter.listAdapter.values = s;
         // Clamps a stale selection to the last unit, e.g. fromIndex 7 with 5 units becomes 4;
         // with no units it becomes -1.
         if ((listSize = unitConverter.units.size()) <= unitConverter.fromIndex) 
            unitConverter.fromIndex = listSize - 1;
         if ((listSize = unitConverter.units.size()) <= unitConverter.toIndex) 
            unitConverter.toIndex = listSize - 1;
         // The conversion reruns on the refreshed units; its text reaches the screen only when the
         // activity's class is exactly ConvertActivity, not a subclass.
         String convert = outer.convert(
            outer.inputText, //source 
            outer.fromIndex, //fromIndex
            outer.toIndex, //toIndex 
            outer.fillResults
         );
         //show output only if the activity is a ConvertActivity
         if (act.getClass() == ConvertActivity.class) 
            ((ConvertActivity)act).
               toValueField.setText(convert);
         break;
      }
      
   }


   
}
