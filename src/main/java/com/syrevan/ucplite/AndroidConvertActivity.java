/*
 * Runs a unit-conversion screen. onCreate picks a layout from screen size and orientation, wires
 * the widgets and listeners, then calls updateLayout to set which widgets are visible and
 * restoreSelection to bring back the saved state. The value and the from, to and list unit keys
 * are stored per category in SharedPreferences under "<category>_VALUE", "_FROM", "_TO" and
 * "_LIST". savePreferences writes them and restoreSelection reads them back. Menu actions change
 * AppSettings, save, then rebuild the spinners with refreshSpinners and recompute with
 * updateOutput. A currency update starts one background task, and updateInProgress blocks a second
 * request until showMessage or onCurrencyUpdated clears it.
 */
package com.syrevan.ucplite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Vector;

/**
 * Keeps widget references as fields so that layout, selection and output code can reach them. The
 * setup order in onCreate matters, because updateLayout changes which status view the later calls
 * write to.
 */
public class AndroidConvertActivity extends Activity {
	
	// Controller objects
	al unitRepository;
	
	// View groups
	public KeypadController keypad;
	
	// View widgets
	TextView categoryTextView;
	Spinner categorySpinner;
	private TextView fromTextView;
	private TextView fromValueTextView;
	private TextView fromUnitTextView;
	Spinner fromUnitSpinner;
	public EditText fromValueField;
	private TextView toTextView;
	private TextView toValueTextView;
	private TextView toUnitTextView;
	public EditText toValueField;
	private Spinner toUnitSpinner;
	/**
	 * Points at status_text_view or status_text_view2, depending on which one updateLayout chose
	 * last. restoreSelection and onCurrencyUpdated write through this reference, so they show
	 * their text wherever the current layout expects it.
	 */
	private TextView currentStatusText;
	private TextView statusTextView;
	private TextView statusTextView2;
	private ListView listView;

	// Status data
	boolean settingUp = true;
	/**
	 * hideKeypad acts only while this is true, and it clears the flag before hiding anything.
	 */
	boolean needsRefresh;
	/**
	 * Read once from the starting intent's extras. When true, the category selector stays hidden
	 * and the window title shows the category name.
	 */
	private boolean separateActivities;
	/**
	 * Set just before a currency task starts. showMessage and onCurrencyUpdated clear it, and
	 * while it is set a second update request only shows a toast.
	 */
	private boolean updateInProgress = false;
	/**
	 * Set to 1 when onCreate inflates the long landscape layout with the side list box, and to 0
	 * for the standard layout. updateLayout and hideKeypad branch on it.
	 */
	int layoutType;
	int layoutMode;
	Context context;
	
	// Preferences and program data
	AppSettings settings;
	
	// Menu and menu items
	private MenuItem currencyUpdateItem;
	
	/**
	 * Static, so it outlives any single activity instance; initLibrary runs at most once per
	 * process even if the activity is recreated, for example on rotation.
	 */
	protected static boolean libraryInitialized = false;
	
	// Read all states of preferences and select first category
	private void restoreSelection(String currentCategory) {
		
		// Ensure that proper category is selected in the spinner
		categorySpinner.setSelection(unitRepository.indexOfCategory(currentCategory));
		// If the requested category has no index, the spinner may end up with no selection.
		// Falling back to position 0 keeps the rest of the method working on a real category.
		if (categorySpinner.getSelectedItemPosition() == -1) {
			categorySpinner.setSelection(0);
		}
		// Settings are overwritten with whatever the spinner actually shows, so settings and
		// spinner agree even when the name passed in was not found.
		settings.setSelectedCategory(unitRepository.categoryAt(categorySpinner.getSelectedItemPosition()));
		
		// Disable decimal key if c_numbers is selected
		if (unitRepository.keyOfCategory(settings.getSelectedCategory()).equals("c_numbers")) {
			// Only the category keyed "c_numbers" turns off the decimal key; every other category
			// turns it back on.
			keypad.setDecimalEnabled(false);
		}
		else {
			keypad.setDecimalEnabled(true);
		}
		
		// Restore correct unit selections for the currently selected category
		
		String currentKey;
		
		
		// Get current category
		currentKey = settings.getSelectedCategory();

		// Read the start-up selections
		String[] startupUnits = {"", "", "", ""};
		
		// Mode 0 is the private mode, and the file name comes from a string resource. The same
		// name is used in savePreferences, so reads and writes meet in one file.
		SharedPreferences savedPrefs = getSharedPreferences(getResources().getString(R.string.preferences), 0);

		// For a category named "Length", the keys are "Length_VALUE", "Length_FROM", "Length_TO"
		// and "Length_LIST". A category never saved before returns the "" defaults for all four.
		startupUnits[0] = savedPrefs.getString(currentKey + "_VALUE", "");
		startupUnits[1] = savedPrefs.getString(currentKey + "_FROM", "");
		startupUnits[2] = savedPrefs.getString(currentKey + "_TO", "");
		startupUnits[3] = savedPrefs.getString(currentKey + "_LIST", "");

       	// Restore the previous from box selection
		fromUnitSpinner.setSelection(unitRepository.indexOfUnit(startupUnits[1]));

		// The to spinner is only restored when the to pair is shown; otherwise its selection is
		// left unchanged.
		if (settings.isFromEnabled()) {
			// Restore the previous to box selection
			toUnitSpinner.setSelection(unitRepository.indexOfUnit(startupUnits[2]));
		}

		// Restore the previous value and make sure cursor is at the end of it
		fromValueField.setText(startupUnits[0]);
		// An empty or never-saved value becomes "1", so a fresh category shows the conversion of
		// one unit.
		if (fromValueField.getText().toString().equals("")) {
			fromValueField.setText("1");
		}
		// Putting the cursor at the end makes keypad input append to the restored value rather
		// than insert before it.
		fromValueField.setSelection(fromValueField.getText().length());

		// Restore previous selection in the list
		if (settings.isListShown()) {
	        // Restoring the list position is skipped when the saved key cannot be found (-1),
	        // leaving the list where the new adapter put it.
	        int s = unitRepository.indexOfUnit(startupUnits[3]);
	        if (s != -1) {			
	        	listView.setSelection(s);
	        }
		}
		
		
		// Set the status to show proper message
		if (unitRepository.keyOfCategory(settings.getSelectedCategory()).equals("c_temperature_interval")) {
			// Status priority: the temperature-interval warning first, then currency status, then
			// the copy hint, and otherwise no status at all.
			currentStatusText.setText(getResources().getString(R.string.temperature_warning));
			currentStatusText.setVisibility(View.VISIBLE);
		}
		else if (unitRepository.keyOfCategory(settings.getSelectedCategory()).equals("c_currency")) {
			// An empty unit spinner in the currency category shows the hint text in place of the
			// last update status.
			if ((fromUnitSpinner != null) && (fromUnitSpinner.getCount() == 0)) {
				currentStatusText.setText(getResources().getString(R.string.currency_hint));
			}
			else {
				currentStatusText.setText(settings.getStatusMessage());
			}
			currentStatusText.setVisibility(View.VISIBLE);
		}
        else if ((settings.getCopyCount() > 5) && (settings.getCopyCount() <= 10) && settings.isListShown()) {
        	// The copy hint appears only while the copy count is between 6 and 10 inclusive and
        	// the list is visible. For example, a count of 7 shows it and 11 does not.
        	currentStatusText.setText(getResources().getString(R.string.copy_select_hint));
        	currentStatusText.setVisibility(View.VISIBLE);
        }
		else {
			// GONE rather than INVISIBLE, so the status line takes no space when there is nothing
			// to say.
			currentStatusText.setVisibility(View.GONE);
		}
	}
	
	
	// Bring UI into proper state for a new or customized category
	private void updateLayout () {
		
		// Sanity check
		if (!settings.isFromEnabled() && !settings.isListShown()) {
			// At least one output (the to pair or the list) must be visible. If both are off, the
			// to pair is forced on, just as onCreate does.
			settings.setFromEnabled(true);
		}
		
		// The long layout swaps between showing the list box and showing inline labels. The
		// standard layout only toggles the to pair and the list.
		if (layoutType == 1) {
			// Long layout with horizontal listview box
			
			// Hide the original status text
			statusTextView.setVisibility(View.GONE);
			// Both status views start hidden. currentStatusText is repointed below, and
			// restoreSelection later decides whether it becomes visible.
			statusTextView2.setVisibility(View.GONE);

			// This container holds the list box whose width onCreate set. Hiding it frees the
			// space for the input column.
			RelativeLayout insideLayout = 
					(RelativeLayout)(findViewById(R.id.convert_inside_layout));				

			if (settings.isListShown()) {
				// Show the listview box
				insideLayout.setVisibility(View.VISIBLE);
				listView.setVisibility(View.VISIBLE);
				categoryTextView.setVisibility(View.GONE);
				// The category spinner stays visible in both branches unless the category is fixed
				// by separateActivities.
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
				fromTextView.setVisibility(View.VISIBLE);
				fromValueTextView.setVisibility(View.GONE);
				fromUnitTextView.setVisibility(View.GONE);
				toValueTextView.setVisibility(View.GONE);
				toUnitTextView.setVisibility(View.GONE);
				// Only the generic "to" heading is used in list mode. The separate value and unit
				// labels stay hidden there.
				if (settings.isFromEnabled()) {
					toTextView.setVisibility(View.VISIBLE);
					toValueField.setVisibility(View.VISIBLE);
					toUnitSpinner.setVisibility(View.VISIBLE);
				}
				else {
					toTextView.setVisibility(View.GONE);
					toValueField.setVisibility(View.GONE);
					toUnitSpinner.setVisibility(View.GONE);					
				}
				// With the list shown the status goes to status_text_view, and without it to
				// status_text_view2 (see the other branch).
				currentStatusText = (TextView)(findViewById(R.id.status_text_view));
			}
			else {
				// Hide the listview box
				insideLayout.setVisibility(View.GONE);
				listView.setVisibility(View.GONE);
				categoryTextView.setVisibility(View.GONE);
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
				fromTextView.setVisibility(View.GONE);
				fromValueTextView.setVisibility(View.VISIBLE);
				fromUnitTextView.setVisibility(View.VISIBLE);
				toTextView.setVisibility(View.GONE);
				if (settings.isFromEnabled()) {
					toValueTextView.setVisibility(View.VISIBLE);
					toUnitTextView.setVisibility(View.VISIBLE);
					toValueField.setVisibility(View.VISIBLE);
					toUnitSpinner.setVisibility(View.VISIBLE);
				}
				else {
					toValueTextView.setVisibility(View.GONE);
					toUnitTextView.setVisibility(View.GONE);
					toValueField.setVisibility(View.GONE);
					toUnitSpinner.setVisibility(View.GONE);					
				}

				// Label widths are recomputed here because this branch shows the value and unit
				// labels, and their count depends on isFromEnabled.
				alignLabelWidths();
				currentStatusText = (TextView)(findViewById(R.id.status_text_view2));
			}
		}
		else {
			// Non-long layout without listview
			if (settings.isFromEnabled()) {
				toValueTextView.setVisibility(View.VISIBLE);
				toUnitTextView.setVisibility(View.VISIBLE);
				toValueField.setVisibility(View.VISIBLE);
				toUnitSpinner.setVisibility(View.VISIBLE);
			}
			else {
				toValueTextView.setVisibility(View.GONE);
				toUnitTextView.setVisibility(View.GONE);
				toValueField.setVisibility(View.GONE);
				toUnitSpinner.setVisibility(View.GONE);	
			}

			// The standard layout always shows the labels, so their widths are aligned on every
			// layout update.
			alignLabelWidths();

			if (settings.isListShown()) {
				listView.setVisibility(View.VISIBLE);
			}
			else {
				listView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Measures the label strings, takes the widest, adds 10 px of padding, caps the result at 60
	 * dp, and gives that width to all four labels. For example, a widest label of 85 px becomes 95
	 * px. On a 1.5 density screen the cap is 90 px, so every label gets 90.
	 */
	private void alignLabelWidths() {
		// Align labels widths
		int[] ids = new int[4];
		ids[0] = R.string.from_value_label;
		ids[1] = R.string.from_unit_label;
		ids[2] = R.string.to_value_label;			
		ids[3] = R.string.to_unit_label;			
		Rect bounds = new Rect();
		// Starts below any real width, so the first measured label always sets the maximum.
		int max = Integer.MIN_VALUE;
		int i = 4;
		if (!settings.isFromEnabled()) {
			// With the to pair hidden, only the two "from" labels are measured, so hidden text
			// cannot widen the visible labels.
			i  = 2;
		}
		// All labels are measured with the from-unit label's paint, which assumes they share one
		// text style.
		Paint paint = fromUnitTextView.getPaint();
		
		for (int j=0; j<i; j++) {
			String str = getResources().getString(ids[j]);
			paint.getTextBounds(str, 0, str.length(), bounds);
			if (max < bounds.width()) {
				max = bounds.width();
			}
		}
		
		// The maximum stays 0 only when every measured string has zero width. Skipping the padding
		// then keeps empty labels at zero.
		if (max != 0) {
			max += 10;
		}
		
		float maxWidthStorage = 60;
		
		// Converts the 60 dp cap to pixels for this screen's density, so the cap is the same
		// physical size on every device.
		float maxWidth = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				maxWidthStorage, getResources().getDisplayMetrics());
		if (maxWidth < max) {
			max = (int)maxWidth;
		}
		
		// The value labels are null-checked before setting their width; the unit labels are not.
		if (fromValueTextView != null) {
			fromValueTextView.setWidth(max);
		}
		fromUnitTextView.setWidth(max);
		if (toValueTextView != null) {
			toValueTextView.setWidth(max);
		}
		toUnitTextView.setWidth(max);
	}
	
	// Menu helper
	
	private void updateCurrencyMenu() {	
		// currencyUpdateItem is null until onCreateOptionsMenu has run, so earlier calls (such as
		// from refreshSpinners during setup) do nothing. onCreateOptionsMenu calls this again once
		// the item exists.
		if (unitRepository != null && settings != null && currencyUpdateItem != null) {
			if (unitRepository.keyOfCategory(settings.getSelectedCategory()).equals("c_currency")) {
				currencyUpdateItem.setVisible(true);
			}
			else {
				currencyUpdateItem.setVisible(false);
			}
		}
	}
	
	// Helper methods that are called by other classes

	public final void hideKeypad() {
		// FIXME: needsRefresh is a really terrible and confusing name. It ought to be
		// called calculatorActive or something more appropriate instead.
        if (needsRefresh) {
        	// The flag is cleared before hiding, so a second call while the keypad is already
        	// closed changes nothing.
        	needsRefresh = false;
			// Only the keypad view is hidden here; the keypad controller and its state stay as
			// they are.
			keypad.keypadView.setVisibility(View.GONE);
        	
			// In landscape, a non-compact layout shows the category selector again when the keypad
			// closes. The long layout then keeps only the spinner. A fixed category shows neither.
			if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) &&
					!settings.isCompactLayout()) {
				if (categoryTextView != null) {
					categoryTextView.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
				}
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
			}
			if (layoutType == 1) {
				categoryTextView.setVisibility(View.GONE);
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
			}
		}   
	}

	/**
	 * Ends a currency request that produced no data. It clears the in-progress flag, sets progress
	 * to 10000 (the top of the Activity progress scale), stops the indeterminate spinner, then
	 * shows the message as a long toast.
	 */
	public final void showMessage(String message) {
		
		updateInProgress = false;
		setProgress(10000);
		setProgressBarIndeterminateVisibility(false);

		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Clears the in-progress state first. It then builds the status text as the source name, two
	 * spaces and the date, stores it in settings and shows it only if the currency category is
	 * current. Next it passes the new data to updateCurrencies and finally tells the user with a
	 * toast.
	 */
	public final void onCurrencyUpdated(Vector v, String currentDate) {
		
		updateInProgress = false;
		setProgress(10000);
		setProgressBarIndeterminateVisibility(false);
		
		// A null or empty date becomes "?". For example, source index 2 with date "" gives the
		// status sources[2] + "  ?".
		if ((currentDate == null) || (currentDate.length() == 0)) {
			currentDate = "?";
		}
		
		String[] sources = 
				getResources().getStringArray(R.array.currency_source_status);
		String updateString =
				sources[settings.getCurrencySource()] + "  " + currentDate;

		settings.setStatus(updateString);

		if (unitRepository.keyOfCategory(settings.getSelectedCategory()).equals("c_currency")) {
			currentStatusText.setText(updateString);
			currentStatusText.setVisibility(View.VISIBLE);
		}
		
		// Update the currency category
		unitRepository.updateCurrencies(v);

		// Notify the user and warn against changing currency data
		String[] updateNotifyMessage = 
				getResources().getStringArray(R.array.currency_source_updated);
		// The same source index picks from a second array, so both resource arrays must hold an
		// entry for every value getCurrencySource can return.
		String dialogMessage = updateNotifyMessage[settings.getCurrencySource()];
		dialogMessage += " " + currentDate + "\n\n";
		dialogMessage += getResources().getString(R.string.currency_warning);
		Toast.makeText(this, dialogMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * settingUp stays true for the whole rebuild and the finally block resets it even if a step
	 * throws. With retainCurrent false, the existing category adapter is kept and only the unit
	 * spinners and list are rebuilt.
	 */
	public final void refreshSpinners (boolean retainCurrent) {
		
		settingUp = true;
		try {


			// Setup the state to match settings
			int currentCategoryPosition;
			
			if (retainCurrent) {
				// Hidden categories are included when either the show-hidden or the show-all
				// setting is on, the same rule used in onCreate.
				CursorAdapter tempAdapter = unitRepository.buildCategoryAdapter(settings.isShowHidden() || settings.isAllShown());
				categorySpinner.setAdapter(tempAdapter);
				// The saved category is reselected by name in the new adapter; if it has
				// disappeared, the first category takes its place.
				currentCategoryPosition = unitRepository.indexOfCategory(settings.getSelectedCategory());
				if (currentCategoryPosition == -1) {
					settings.setSelectedCategory(unitRepository.categoryAt(0));
					currentCategoryPosition = 0;
				}
				categorySpinner.setSelection(currentCategoryPosition);
			}

			// From here on the spinner's current position is the source of truth, whichever branch
			// ran.
			currentCategoryPosition = categorySpinner.getSelectedItemPosition();
			
			// Sanity check
			if (currentCategoryPosition == -1) {
				currentCategoryPosition = unitRepository.indexOfCategory(settings.getSelectedCategory());
				if (currentCategoryPosition == -1) {
					settings.setSelectedCategory(unitRepository.categoryAt(0));
					currentCategoryPosition = 0;
				}
				categorySpinner.setSelection(currentCategoryPosition);
			}
			
			// Both unit spinners share the same adapter
			CursorAdapter tempAdapter = unitRepository.buildUnitAdapter(currentCategoryPosition,
				settings.isShowHidden() || settings.isAllShown(),
                settings.getSortMode(),
                settings.isListGrouped());
            // Both unit spinners get the same adapter instance, so a position means the same unit
            // in each. The swap in onOptionsItemSelected relies on this.
            fromUnitSpinner.setAdapter(tempAdapter);
            toUnitSpinner.setAdapter(tempAdapter);
            tempAdapter.notifyDataSetChanged();
            
            // The list adapter is rebuilt too, with the same grouping flag as the unit adapter.
            listView.setAdapter(unitRepository.buildListAdapter(settings.isListGrouped()));

            // Passing the category name at the resolved position lets restoreSelection reselect it
            // and reload its saved units and value.
            restoreSelection(unitRepository.categoryAt(currentCategoryPosition));

			// Set window title
    		String title = settings.getSelectedCategory();
            // A fixed category puts its name in the title; otherwise the app name is shown,
            // including when the selected category is null.
            if (separateActivities && title != null) {
            	setTitle(title);
            }
            else {
				setTitle(getResources().getString(R.string.app_name));
            }

            // Update visibility of the currency menu item
            updateCurrencyMenu();

            
		} finally {		
			settingUp = false;
		}
	}
	
	/**
	 * The target unit is the to spinner when the to pair is shown, and otherwise the from unit
	 * itself. The result goes into toValueField only when that field is visible. With the list
	 * shown, invalidateViews redraws its rows afterwards.
	 */
	public final void updateOutput() {
		// Perform the conversion calculation and send result to the GUI objects
		// Note that this doesn't set settingUp
		int unit;
		if (settings.isFromEnabled()) {
			unit = toUnitSpinner.getSelectedItemPosition();
		}
		else {
			unit = fromUnitSpinner.getSelectedItemPosition();
		}
		String value = unitRepository.convertValue(fromValueField.getText().toString(),
				fromUnitSpinner.getSelectedItemPosition(), unit, settings.isListShown());
		if (settings.isFromEnabled()) {
			toValueField.setText(value);
		}
		
		if (settings.isListShown()) {
			listView.invalidateViews();
		}
	}

	/**
	 * Called before leaving for other screens and in onPause. A spinner or list with no selection
	 * (-1) leaves its null key unwritten, so the previously stored key stays in place.
	 */
	public final void savePreferences() {
		// Only save when a category is selected
		if (settings.getSelectedCategory() != null) {
			// Get current values
			String value = fromValueField.getText().toString();
			String fromKey = null;
			String toKey = null;
			String listKey = null;
			// Positions are turned into unit keys with unitKeyAt, so the saved data names units
			// rather than positions that may shift with sorting.
			if (fromUnitSpinner.getSelectedItemPosition() != -1) {				
				fromKey = unitRepository.unitKeyAt(fromUnitSpinner.getSelectedItemPosition());
			}
			// The to key is saved only while the to pair is shown, matching restoreSelection,
			// which reads it back only in that case.
			if (settings.isFromEnabled() && (toUnitSpinner.getSelectedItemPosition() != -1)) {
				toKey = unitRepository.unitKeyAt(toUnitSpinner.getSelectedItemPosition());
			}
			if (settings.isListShown()) {
				if (listView.getSelectedItemPosition() != -1) {
					listKey = unitRepository.unitKeyAt(listView.getSelectedItemPosition());
				}
			}
			String category = settings.getSelectedCategory();
			// Save values
			SharedPreferences savedPrefs = getSharedPreferences(getResources().getString(R.string.preferences), 0);
			SharedPreferences.Editor prefsEditor = savedPrefs.edit();
			
			// The value is always written, even if empty. An empty value comes back as "1" in
			// restoreSelection.
			prefsEditor.putString(category + "_VALUE", value);
			if (fromKey != null) {
				prefsEditor.putString(category + "_FROM", fromKey);
			}
			if (toKey != null) {
				prefsEditor.putString(category + "_TO", toKey);
			}
			if (listKey != null) {
				prefsEditor.putString(category + "_LIST", listKey);
			}
			// commit writes synchronously, so the data is stored before onPause passes control on.
			prefsEditor.commit();
		}
	}

	
	// Activity-related functions
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 1000 is the preferences screen. The unit order is applied and categories
		// reloaded before updateLayout. updateLayout must run before refreshSpinners, because it
		// repoints currentStatusText, which restoreSelection then writes to. The result code is
		// not checked.
		if (requestCode == 1000) {		// Preferences activity result

			// User has returned from preferences activity
			unitRepository.setFromOrder(settings.getFromOrder());
			unitRepository.setToOrder(settings.getToOrder());
			unitRepository.reloadCategories();
			updateLayout();
			refreshSpinners(true);
			updateOutput();
			
		} else if(requestCode == 1001) {
			// Request 1001 is the custom-units screen. The layout is unchanged, so only the
			// spinners and output are rebuilt, keeping the current category.
			refreshSpinners(true);
			updateOutput();
		}
	}
	
	@Override
	public void onContextMenuClosed(Menu menu)
	{
		// Closing a context menu hides the soft keyboard for the value field's window. The value
		// field is not shown with the system keyboard here.
		InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(fromValueField.getWindowToken(), 0);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps a Context reference for code that reaches the activity through this field.
        context = this;
        
        // Init preferences and unit data
        settings = new AppSettings(this);
		// Settings are created first because the data version, language and theme below all come
		// from them.
		unitRepository = new al(this, StartupHelper.loadCategoryData(settings.getDataVersion()));        
		final String language = settings.getLanguage();
		// The language is applied to the base context before any layout is inflated, so inflated
		// views use the chosen locale's strings.
		StartupHelper.applyLanguage(getBaseContext(), language);

		// Get display metrics
		DisplayMetrics metrics= new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Apply the proper theme before any layouts are created
        if (settings.getThemeMode() == 1) {
        	// setTheme must run before setContentView, or the views are inflated with the manifest
        	// theme. Mode 1 picks light and anything else dark.
        	setTheme(R.style.AppThemeLight);
        }
        else {
        	setTheme(R.style.AppThemeDark);
        }

		// Select the appropriate layout for the size of screen

        // Determine device size and orientation
        Configuration config = getResources().getConfiguration();
        // screenLayout packs size and long flags into one int, and the masks pull each part out.
        int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        boolean isLong = ((config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES);
        boolean isXLarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean isLarge = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE);
        int screenWidth = metrics.widthPixels; 
        
    	// The long layout needs landscape and a long, xlarge, or large screen at least 800 px
    	// wide. For example, a large 1024x600 tablet held sideways is 1024 px wide and gets layout
    	// 1; the same device upright gets layout 0.
    	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE &&
    			(isLong || isXLarge || (isLarge && screenWidth >= 800))) {
    		layoutType = 1;
    		// requestWindowFeature must come before setContentView, or Android throws. That is why
    		// each branch repeats it before inflating.
    		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    		setContentView(R.layout.convert_activity_long);
    		
			RelativeLayout rLayout = (RelativeLayout)findViewById(R.id.convert_inside_layout);
		        
			// Convert height into width since in landscape height < width
			try {
				ViewGroup.LayoutParams param = rLayout.getLayoutParams();
				// The box takes the display's height as its width. If getLayoutParams returns
				// null, the catch below builds LinearLayout params with that width and parent
				// height instead.
				param.width = getWindowManager().getDefaultDisplay().getHeight();
				rLayout.setLayoutParams(param);
			}
			catch (NullPointerException e) {
				if (rLayout != null) {
			        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
			        		getWindowManager().getDefaultDisplay().getHeight(), ViewGroup.LayoutParams.FILL_PARENT);
			        rLayout.setLayoutParams(param);
				}
			}
    	}
    	else {
    		layoutType = 0;
    		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    		setContentView(R.layout.convert_activity);
    	}
		
		findViewById(R.id.convert_layout);
		
		// Create keypad controller
		keypad = new KeypadController(this);
		// The keypad starts hidden; hideKeypad and the back key handling assume it only shows
		// after user action.
		keypad.keypadView.setVisibility(View.GONE);

		// Check if separate activities flag is set
		separateActivities = false;
		// The extra's name comes from a resource. A missing intent or missing extras leave the
		// flag false, so the category stays switchable.
		String extraName = getResources().getString(R.string.separate_activities_extra);
		Intent startupIntent = getIntent();
		if (startupIntent != null && startupIntent.getExtras() != null) {
			separateActivities = startupIntent.getExtras().getBoolean(extraName);
		}
		
		// Sanity check
		if (!settings.isFromEnabled() && !settings.isListShown()) {
			// Same rule as updateLayout, applied before any adapters are built so the first layout
			// already has an output visible.
			settings.setFromEnabled(true);
		}
				
		// Create the spinner adapters
		CursorAdapter spinnerCategoryAdapter = unitRepository.buildCategoryAdapter(
				settings.isShowHidden() || settings.isAllShown());

		// Hidden categories are included when either the show-hidden or the show-all setting is
		// on, as in refreshSpinners.
		categoryTextView = (TextView)findViewById(R.id.category_text_view);
		categorySpinner = (Spinner)findViewById(R.id.category_combobox);
		categorySpinner.setAdapter(spinnerCategoryAdapter);
		
		// Ensure that proper category is selected in the spinner
		int startingPosition = unitRepository.indexOfCategory(settings.getSelectedCategory());
		// An unknown saved category falls back to the first one, and settings is updated so later
		// lookups by name succeed.
		if (startingPosition == -1) {
			settings.setSelectedCategory(unitRepository.categoryAt(0));
			startingPosition = 0;
		}
		
		// A fixed category hides both category widgets now; updateLayout and hideKeypad keep the
		// spinner hidden afterwards.
		if (separateActivities) {
			// No category switching possible; starting category becomes fixed
			categoryTextView.setVisibility(View.GONE);
			categorySpinner.setVisibility(View.GONE);
			
			String title = settings.getSelectedCategory();
			setTitle(title);
		}

		// One unit adapter is built for the starting category and shared by both unit spinners
		// below.
		CursorAdapter adapter = unitRepository.buildUnitAdapter(startingPosition,
				settings.isShowHidden() || settings.isAllShown(),
				settings.getSortMode(),
				settings.isListGrouped());

		fromValueField = (EditText)findViewById(R.id.from_value);
		// Touch and focus on the value field are handled by the package's listener classes, which
		// receive this activity.
		fromValueField.setOnTouchListener(new FromValueTouchListener(this));
		fromValueField.setOnFocusChangeListener(new FromValueFocusListener(this));

		// Disable decimal key if c_numbers is selected
		if (unitRepository.keyOfCategory(settings.getSelectedCategory()).equals("c_numbers")) {
			keypad.setDecimalEnabled(false);
		}
		else {
			keypad.setDecimalEnabled(true);
		}
		
		fromTextView = (TextView)(findViewById(R.id.from_text_view));
		fromValueTextView = (TextView)findViewById(R.id.from_value_text_view);
		fromUnitTextView = (TextView)findViewById(R.id.from_unit_text_view);

		fromUnitSpinner = (Spinner)findViewById(R.id.from_combobox);
		fromUnitSpinner.setAdapter(adapter);
		
		toTextView = (TextView)(findViewById(R.id.to_text_view));
		toValueTextView = (TextView)findViewById(R.id.to_value_text_view);
		toUnitTextView = (TextView)findViewById(R.id.to_unit_text_view);
		toValueField = (EditText)findViewById(R.id.to_value);

		toUnitSpinner = (Spinner)findViewById(R.id.to_combobox);
		toUnitSpinner.setAdapter(adapter);
		
		// The unit order is set before restoreSelection runs, the same order onActivityResult
		// uses.
		unitRepository.setFromOrder(settings.getFromOrder());
		unitRepository.setToOrder(settings.getToOrder());

		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(unitRepository.buildListAdapter(settings.isListGrouped()));
		listView.setOnItemLongClickListener(new ListLongClickListener(this));
		listView.setOnTouchListener(new ListTouchListener(this));

		// The first status target is status_text_view; updateLayout may repoint it to
		// status_text_view2 in the long layout.
		currentStatusText = (TextView)(findViewById(R.id.status_text_view));
		statusTextView = (TextView)(findViewById(R.id.status_text_view));
		statusTextView2 = (TextView)(findViewById(R.id.status_text_view2));
		
		// updateLayout must run before restoreSelection, so status text lands in the view the
		// chosen layout shows.
		updateLayout();
		restoreSelection(settings.getSelectedCategory());
		
		// The listeners are attached only after restoreSelection. For example, its setText on the
		// value field happens before FromValueTextWatcher is added, so the watcher does not see
		// the restored text.
		categorySpinner.setOnItemSelectedListener(new CategorySelectListener(this));

		fromValueField.addTextChangedListener(new FromValueTextWatcher(this));
		fromUnitSpinner.setOnItemSelectedListener(new UnitSelectListener(this));
		toUnitSpinner.setOnItemSelectedListener(new UnitSelectListener(this));
		
		settingUp = false;		// Change status to after setting up
		
		// Initialize library only once
		if (!libraryInitialized) {
			// The static flag is set before initLibrary runs, so a second instance created during
			// initialization will not start it again.
			libraryInitialized = true;
			unitRepository.initLibrary();
		}
}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_convert, menu);
        // The item is kept in a field so that updateCurrencyMenu can toggle it after later
        // category changes.
        currencyUpdateItem = menu.findItem(R.id.currency_update_con);
        updateCurrencyMenu();
        return true;
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		// Defaults to consumed. Each branch below either keeps that or hands the event to the
		// superclass.
		boolean returnEvent = true;
    	
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Hide the keypad instead of exiting if keypad is active
			if (keypad.keypadView.getVisibility() == View.VISIBLE) {
				// Back with the keypad open only closes the keypad; the activity stays open.
				hideKeypad();
				returnEvent = true;
			}
			else {
				returnEvent = super.onKeyDown(keyCode, event);
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// A long press of the menu key is swallowed and a short press goes on to the
			// superclass.
			if (event.isLongPress()) {
				// Long press of the menu button is consumed here
				returnEvent = true;
			}
			else {
				// Normal menu button press behavior
				returnEvent = super.onKeyDown(keyCode, event);
			}
		}
		else {
			// Other buttons are fed to the super class
			returnEvent = super.onKeyDown(keyCode, event);
		}

		return returnEvent;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case R.id.invert_units_con:
	    		// Swap membership in From and To spinners of selected items
	    		int fromPosition = fromUnitSpinner.getSelectedItemPosition();
	    		int toPosition = toUnitSpinner.getSelectedItemPosition();
	    		// Both positions are read before either spinner changes, so the second
	    		// setSelection still uses the original from position. Because the spinners share
	    		// one adapter, this swaps the units. A -1 side is left as it was.
	    		if (fromPosition != -1) {
	    			toUnitSpinner.setSelection(fromPosition);
	    		}
	    		if (toPosition != -1) {
	    			fromUnitSpinner.setSelection(toPosition);
	    		}
				
	    		updateOutput();
				return true;
    		case R.id.preferences_con:
				// Saves first so the current state survives the trip. The 1000 result makes
				// onActivityResult reload everything.
				savePreferences();
				startActivityForResult(new Intent(this, PreferencesActivity.class), 1000);
    			return true;
    		case R.id.manage_con:
    			// The manage screen gets the current category but is started without a result
    			// code; onResume checks whether this activity should finish afterwards.
    			Intent intent = new Intent(getApplicationContext(), ManageActivity.class);
    			intent.putExtra(getResources().getString(R.string.set_categories_extra), settings.getSelectedCategory());
    			startActivity(intent);
    			return true;
    		case R.id.custom_units_con:
    			savePreferences();
    			// After the custom-units screen starts, both spinners and the list get adapters
    			// built with -1, true, 0 and false. On return, request 1001 rebuilds them from
    			// settings.
    			intent = new Intent(getApplicationContext(), CustomActivity.class);
				intent.putExtra(getResources().getString(R.string.set_categories_extra), settings.getSelectedCategory());
				startActivityForResult(intent, 1001);
				
        		CursorAdapter refreshAdapter = unitRepository.buildUnitAdapter(-1,
        				true,
        				0,
        				false);
        		fromUnitSpinner.setAdapter(refreshAdapter);
        		toUnitSpinner.setAdapter(refreshAdapter);

				listView.setAdapter(unitRepository.buildListAdapter(false));				
    			return true;
    		case R.id.sort_alphabetical_con:
	    		// Sort mode 2 is alphabetical and 1 is logical. refreshSpinners(false) keeps the
	    		// category adapter, because sorting only changes unit order.
	    		settings.setSortMode(2);
	    		savePreferences();
	    		refreshSpinners(false);
	    		updateOutput();
    			return true;
    		case R.id.sort_logical_con:
	    		settings.setSortMode(1);
	    		savePreferences();
	    		refreshSpinners(false);
	    		updateOutput();
    			return true;
    		case R.id.show_hidden_marked_con:
	    		// Showing hidden items changes which categories exist in the spinner, so
	    		// refreshSpinners(true) rebuilds the category adapter as well.
	    		settings.setShowHidden(true);
	    		savePreferences();
	    		refreshSpinners(true);
	    		updateOutput();
    			return true;
    		case R.id.show_hidden_unmarked_con:
	    		settings.setShowHidden(false);
	    		savePreferences();
	    		refreshSpinners(true);
	    		updateOutput();
    			return true;
    			
    		case R.id.currency_update_con:
    			// A request made while an update is running only shows a toast; no second task
    			// starts.
    			if (updateInProgress) {
    				Toast.makeText(this,
    						getResources().getString(R.string.currency_update_in_progress),
    						Toast.LENGTH_LONG).show();
    			}
    			else {
					setProgressBarIndeterminateVisibility(true);
					// 5000 is halfway on the 0 to 10000 Activity progress scale. showMessage and
					// onCurrencyUpdated set it to 10000 when the task ends.
					setProgress(5000);

					Toast.makeText(this,
						getResources().getString(R.string.currency_source_updating),
						Toast.LENGTH_LONG).show();
					
					// The callback carries this activity and the current currency data into the
					// task.
					CurrencyUpdateCallback updateCallback = new CurrencyUpdateCallback(
							this, unitRepository.getCurrencyData());
					
					// Set "in update" status, which prevents another update request
					// from being launched during this update
					updateInProgress = true;

					// Sources 1 to 3 pick their own task and any other value uses the default
					// task. The same source value later indexes the status arrays in
					// onCurrencyUpdated.
					switch (settings.getCurrencySource()) {
					case 1:
						new CurrencySourceOneTask().execute(updateCallback);
						break;
					case 2:
						new CurrencySourceTwoTask().execute(updateCallback);
						break;
					case 3:
						new CurrencySourceThreeTask().execute(updateCallback);
						break;
					default:
						new CurrencyDefaultSourceTask().execute(updateCallback);
						break;
					}
    			}
    			return true;
	    	default:
	            return super.onOptionsItemSelected(item);
    	}
    }
    
	@Override
	protected void onPause() {
		// State is saved before super.onPause, so it is stored even if the process is stopped
		// after pausing.
		savePreferences();
		super.onPause();
	}
	
    /**
     * Each pair of menu items shows only the action that would change the current state. For
     * example, with sort mode 2 only the logical sort item is visible. Custom units and currency
     * update are mutually exclusive by category.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
        if (settings.getSortMode() == 2) {
        	menu.findItem(R.id.sort_alphabetical_con).setVisible(false);
        	menu.findItem(R.id.sort_logical_con).setVisible(true);
        }
        else {
        	menu.findItem(R.id.sort_alphabetical_con).setVisible(true);
        	menu.findItem(R.id.sort_logical_con).setVisible(false);
        }
        if (settings.isShowHidden()) {
        	menu.findItem(R.id.show_hidden_marked_con).setVisible(false);
        	menu.findItem(R.id.show_hidden_unmarked_con).setVisible(true);
        }
        else {
        	menu.findItem(R.id.show_hidden_marked_con).setVisible(true);
        	menu.findItem(R.id.show_hidden_unmarked_con).setVisible(false);
        }
        if (unitRepository.keyOfCategory(settings.getSelectedCategory()).equals("c_currency")) {
        	menu.findItem(R.id.custom_units_con).setVisible(false);
        	menu.findItem(R.id.currency_update_con).setVisible(true);
        }
        else {
        	menu.findItem(R.id.custom_units_con).setVisible(true);
        	menu.findItem(R.id.currency_update_con).setVisible(false);
        }
    	
        return true;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Finishes only when shouldFinish reports true and the category is fixed; a switchable
		// screen stays open.
		if (unitRepository.shouldFinish() && separateActivities) {
			finish();
		}
	}
}
