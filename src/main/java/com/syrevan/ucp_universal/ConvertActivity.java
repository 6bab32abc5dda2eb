/*
 * An Android screen that converts a typed value from one unit to another within a chosen category
 * and can also list that value in every unit of the category. onCreate picks a regular or a long
 * landscape layout, sets up a custom on-screen keyboard, and builds the category and unit adapters
 * from UnitConverter. It then restores the per-category state from shared preferences before it
 * attaches the selection and text listeners, and clears updatingUi last. saveState writes the
 * typed value and the selected unit names under keys built from the category; restoreState reads
 * them back whenever the category or the adapters change. Menu actions change the sort order or
 * hidden-unit setting and rebuild through refreshAll, swap the units, open the other screens, or
 * start a background currency rate download.
 */
package com.syrevan.ucp_universal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.emoji2.text.AppSettings;

import com.google.android.material.textfield.TextInputLayout;
import com.syrevan.ucplite.R;

import util.LocaleUtils;

import java.util.Vector;

import app.calc.NamedUnit;
import app.calc.ConvertActivityData;
import app.calc.ConvertFocusListener;
import app.calc.ConvertLongClickListener;
import app.calc.ConvertSelectionListener;
import app.calc.ConvertTouchListener;
import app.calc.ConversionUnit;
import app.calc.CurrencyRatesTask;
import calc.KeyboardController;
import app.calc.SearchTextWatcher;
import app.calc.SuggestionUploader;
import app.calc.ThemedBaseActivity;
import app.calc.UnitConverter;
import app.calc.UnitSpinnerAdapter;

public class ConvertActivity extends ThemedBaseActivity
{
	/**
	 * Holds the categories and units, builds every adapter used here, and performs the conversion;
	 * its index lookups are used directly as spinner and list positions.
	 */
	public UnitConverter unitStore;
	public EditText fromValueField;
	public EditText toValueField;
	public Spinner categorySpinner;
	public Spinner fromSpinner;
	public Spinner toSpinner;
	public ListView resultListView;

	public AppSettings settings;
	public TextView statusText;
	public TextView statusTextPrimary;
	public TextView statusTextSecondary;
	public KeyboardController keyboardController;
	public TextInputLayout toValueLayout;
	public TextInputLayout fromValueLayout;

	/**
	 * True from construction until the end of onCreate, and for the whole of refreshAll, where a
	 * finally block resets it.
	 */
	public boolean updatingUi = true;
	/**
	 * Set just before a rate task starts; while it is true, the currency menu action only shows a
	 * toast and starts no second task.
	 */
	public boolean currencyUpdateRunning = false;
	/**
	 * hideKeyboard does nothing unless this is true, and it clears the flag when it hides the
	 * keyboard.
	 */
	public boolean keyboardVisible;
	/**
	 * Read from the launching intent; when true, the category spinner stays hidden and the title
	 * shows the current category.
	 */
	public boolean separateActivities;
	/** True while the custom units screen is open and the spinners hold all units. */
	public boolean customUnitsOpen;
	/**
	 * Null until onCreateOptionsMenu runs, which is why updateCurrencyMenu checks it.
	 */
	public MenuItem currencyUpdateItem;
	public ConvertActivity activity;

	/* Values for 'layoutMode':
	 * 0: Regular layout (convert_activity).
	 * 1: Long layout (convert_activity_long), used in landscape orientation on long or large screens.
	 */
	public int layoutMode;
	public int touchDownX;

	/**
	 * Static, so the pending-suggestion check runs at most once while the class stays loaded,
	 * however many times the activity is recreated.
	 */
	public static boolean suggestionsLoaded;
	
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activity = this;
		settings = new AppSettings(this, 21);
		// The stored database locale string, empty by default, is turned into an index that
		// selects the unit data.
		unitStore = new UnitConverter(this,
		                              LocaleUtils.localeIndex(settings.sharedPreferences.getString("databaseLocale", "")));
		// The metrics are needed only for the width test on large landscape screens.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Night mode is applied before any layout is inflated.
		ThemedBaseActivity.applyNightMode(settings.getBackgroundColor());
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			int screenLayout = config.screenLayout;
			// Long layout when the screen is long, extra-large, or large and at least 800 pixels
			// wide. A large screen 1024 pixels wide gets layoutMode 1; one 720 pixels wide falls
			// to the regular layout.
			if ((screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES ||
			    (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
			    ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE &&
			        metrics.widthPixels >= 800))
			{
				layoutMode = 1;
				// Each branch requests the progress feature before setContentView, because Android
				// rejects window feature requests once content has been added.
				requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				setContentView(R.layout.convert_activity_long);
				View convert_inside_layout = (RelativeLayout) findViewById(R.id.convert_inside_layout);
				// Set the width of this layout to the display height.
				try
				{
					ViewGroup.LayoutParams convert_inside_layout_params = convert_inside_layout.getLayoutParams();
					convert_inside_layout_params.width = getWindowManager().getDefaultDisplay().getHeight();
					convert_inside_layout.setLayoutParams(convert_inside_layout_params);
				}
				catch (NullPointerException e)
				{
					if (convert_inside_layout != null)
					{
						convert_inside_layout.setLayoutParams(new LinearLayout.LayoutParams(
						                                          getWindowManager().getDefaultDisplay().getHeight(),
						                                          ViewGroup.LayoutParams.MATCH_PARENT));
					}
				}
			}
			else
			{
				layoutMode = 0;
				requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
				setContentView(R.layout.convert_activity);
			}
		}
		else
		{
			layoutMode = 0;
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setContentView(R.layout.convert_activity);
		}
		RelativeLayout convert_layout = (RelativeLayout) findViewById(R.id.convert_layout);
		// Set the keyboard on this screen.
		KeyboardController controller = new KeyboardController();
		controller.activity = this;
		controller.numericKeyboard = new Keyboard(this, R.xml.keyboard_numeric);
		controller.qwertyKeyboard = new Keyboard(this, R.xml.keyboard_qwerty);
		KeyboardView keyboardView = (KeyboardView) findViewById(R.id.keyboardview);
		controller.keyboardView = keyboardView;
		keyboardView.setKeyboard(controller.numericKeyboard);
		keyboardView.setOnKeyboardActionListener(controller);
		keyboardView.setPreviewEnabled(false);
		keyboardController = controller;
		keyboardView.setVisibility(View.GONE);
		// The extra key is the package prefix joined to a string resource; the same pattern builds
		// the other extra and preference keys below.
		String EXTRA_SEPARATE_ACTIVITIES = "com.syrevan.ucplite" +
		                                   getResources().getString(R.string.separate_activities_extra);
		Intent intent = getIntent();
		// With no intent or no extras, the screen runs in combined mode.
		if (intent != null && intent.getExtras() != null)
		{
			separateActivities = intent.getExtras().getBoolean(EXTRA_SEPARATE_ACTIVITIES);
		}
		else
		{
			separateActivities = false;
		}
		// If neither the converter row nor the result list is shown, the converter row is turned on.
		// applyVisibility repeats the same check.
		if (!settings.isConverterShown() && !settings.isListShown())
		{
			settings.setConverterShown(true);
		}
		// Hidden categories are included when either the show-hidden setting or the
		// "hiddenOverride" preference is on; the unit adapter below uses the same test.
		SimpleCursorAdapter consideredAdapter =
		    unitStore.createCategorySpinnerAdapter(settings.isShowHidden() ||
		                                           settings.sharedPreferences.getBoolean("hiddenOverride", false));
		categorySpinner = (Spinner) findViewById(R.id.category_combobox);
		categorySpinner.setAdapter(consideredAdapter);
		int categoryID = unitStore.indexOfCategory(settings.getCurrentCategory());
		// indexOfCategory gives -1 for an unknown ident. Fall back to the first category and store
		// its ident so later reads of settings.getCurrentCategory() agree with the spinner.
		if (categoryID == -1)
		{
			settings.setCurrentCategory(unitStore.categoryNameAt(0));
			categoryID = 0;
		}
		if (separateActivities)
		{
			categorySpinner.setVisibility(View.GONE);
			this.setTitle(settings.getCurrentCategory());
		}
		// One adapter instance serves both the from and to spinners, so both always offer the same
		// units in the same order.
		UnitSpinnerAdapter unitAdapter =
		    unitStore.createUnitAdapter(categoryID,
		                                settings.getSortUnits(),
		                                settings.isShowHidden() ||
		                                settings.sharedPreferences.getBoolean("hiddenOverride", false),
		                                settings.sharedPreferences.getBoolean("showAbbreviations", true));
		fromValueField = (EditText) findViewById(R.id.from_value);
		fromValueField.setOnTouchListener(new ConvertTouchListener(this, 0));
		fromValueField.setOnFocusChangeListener(new ConvertFocusListener(this));
		// The numbers category turns numeric mode off; every other category turns it on.
		// restoreState repeats this after a category change.
		if (unitStore.identOfCategory(settings.getCurrentCategory()).equals("c_numbers"))
		{
			keyboardController.setNumericMode(false);
		}
		else
		{
			keyboardController.setNumericMode(true);
		}
		fromValueLayout = (TextInputLayout) findViewById(R.id.from_value_text_view);
		fromSpinner = (Spinner) findViewById(R.id.from_combobox);
		fromSpinner.setAdapter(unitAdapter);
		toValueLayout = (TextInputLayout) findViewById(R.id.to_value_text_view);
		toValueField = (EditText) findViewById(R.id.to_value);
		toSpinner = (Spinner) findViewById(R.id.to_combobox);
		toSpinner.setAdapter(unitAdapter);
		// Format settings are copied into unitStore before the list adapter is created and before
		// any conversion runs.
		unitStore.formatType = settings.getFormatType();
		unitStore.precision = settings.getFormatPrecision();
		resultListView = (ListView) findViewById(R.id.list_view);
		resultListView.setAdapter(unitStore.createListAdapter(settings.sharedPreferences.getBoolean("showAbbreviations", true)));
		resultListView.setOnItemLongClickListener(new ConvertLongClickListener(this));
		resultListView.setOnTouchListener(new ConvertTouchListener(this, 1));
		// statusText starts as the same view as statusTextPrimary; in the long layout
		// applyVisibility repoints it to one of the two status views.
		statusText = (TextView) findViewById(R.id.status_text_view);
		statusTextPrimary = (TextView) findViewById(R.id.status_text_view);
		statusTextSecondary = (TextView) findViewById(R.id.status_text_view2);
		// applyVisibility runs first because it chooses which view statusText names, and
		// restoreState then writes its hint into that view.
		applyVisibility();
		restoreState(settings.getCurrentCategory());
		// Listeners are attached only after restoreState, so the selections and text set while
		// restoring happen before any of them is registered.
		categorySpinner.setOnItemSelectedListener(new ConvertSelectionListener(this, 0));
		fromValueField.addTextChangedListener(new SearchTextWatcher(this, 0));
		fromSpinner.setOnItemSelectedListener(new ConvertSelectionListener(this, 1));
		toSpinner.setOnItemSelectedListener(new ConvertSelectionListener(this, 1));
		updatingUi = false;

		// Upload stored suggestions once per process, if there are any.
		if (! suggestionsLoaded)
		{
			suggestionsLoaded = true;
			boolean pendingSuggestions = false;
			// Asks the content provider for the number of stored suggestion rows; a null cursor
			// counts as none pending.
			final Cursor c = unitStore.dbHelper.context.getContentResolver()
			    .query(DatabaseProvider.AUTHORITY_URI, null, "SELECT COUNT(*) FROM Suggestions", null, null);
			if (c != null)
			{
				c.moveToFirst();
				pendingSuggestions = c.getInt(0) > 0;
				c.close();
			}
			// Any pending suggestions are sent by a background task that gets the converter's
			// activity as its context.
			if (pendingSuggestions) new SuggestionUploader().execute(new Context[] { unitStore.activity });
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_convert, menu);
		// The item is kept so later category changes can show or hide it through
		// updateCurrencyMenu.
		currencyUpdateItem = menu.findItem(R.id.currency_update_con);
		updateCurrencyMenu();
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.currency_update_con: // Collect the rates of exchange from the selected provider.
			if (currencyUpdateRunning)
			{
				Toast.makeText(this,
				               getResources().getString(R.string.currency_update_in_progress), Toast.LENGTH_LONG).show();
				return true;
			}
			setProgressBarIndeterminateVisibility(true);
			setProgress(5000);
			Toast.makeText(this,
			               getResources().getString(R.string.currency_source_updating), Toast.LENGTH_LONG).show();
			// The currency category's position in the categories vector gives its database id,
			// which the unit query needs.
			int currencyCategoryIndex = unitStore.indexOfCurrencyCategory();
			int currencyCategoryId = ((NamedUnit) unitStore.categories.elementAt(currencyCategoryIndex)).id;
			Vector<ConversionUnit> currencyUpdateData = new Vector<>();
			Cursor c = unitStore.dbHelper.queryUnits(currencyCategoryId, 0, true);
			if (c != null)
			{
				if (c.moveToFirst())
				{
					// Column indexes are looked up once before the loop; getColumnIndexOrThrow
					// throws if a column is missing from the query result.
					int idColumn = c.getColumnIndexOrThrow("_id");
					int nameColumn = c.getColumnIndexOrThrow("Name");
					int valueColumn = c.getColumnIndexOrThrow("Value");
					int valueShiftColumn = c.getColumnIndexOrThrow("ValueShift");
					int inverseColumn = c.getColumnIndexOrThrow("Inverse");
					int abbreviationColumn = c.getColumnIndexOrThrow("Abbreviation");
					int positionColumn = c.getColumnIndexOrThrow("Position");
					int visibilityColumn = c.getColumnIndexOrThrow("Visibility");
					int hiddenColumn = c.getColumnIndexOrThrow("Hidden");
					do
					{
						int currencyUpdateIdent = c.getInt(idColumn);
						String currencyUpdateName = c.getString(nameColumn);
						double currencyUpdateValue = c.getDouble(valueColumn);
						double currencyUpdateShift = c.getDouble(valueShiftColumn);
						boolean currencyUpdateInverse = c.getInt(inverseColumn) != 0;
						String currencyUpdateAbbreviation = c.getString(abbreviationColumn);
						int currencyUpdatePosition = c.getInt(positionColumn);
						boolean currencyUpdateShow = c.getInt(visibilityColumn) != 0;
						boolean currencyUpdateHidden = c.getInt(hiddenColumn) != 0;
						// Each row becomes one ConversionUnit; the constructor takes the hidden
						// flag before the visibility flag, which is the reverse of the order the
						// columns are read in.
						currencyUpdateData.add(new ConversionUnit(currencyUpdateIdent,
						                       currencyUpdateName,
						                       currencyUpdateAbbreviation,
						                       currencyUpdateValue,
						                       currencyUpdateShift,
						                       currencyUpdateInverse,
						                       currencyUpdateHidden,
						                       currencyUpdateShow,
						                       currencyUpdatePosition));
					}
					while (c.moveToNext());
				}
				c.close();
			}
			ConvertActivityData currencyUpdateArgs = new ConvertActivityData();
			currencyUpdateArgs.activity = this;
			currencyUpdateArgs.items = currencyUpdateData;
			// The flag is set before the task starts, so a second tap during the download is
			// refused at the top of this case.
			currencyUpdateRunning = true;
			// Sources 1 and 2 are passed through as they are; any other stored value, including 0,
			// selects source 0.
			switch (settings.getCurrencySource())
			{
			case 1:
				new CurrencyRatesTask(1).execute(currencyUpdateArgs);
				break;
			case 2:
				new CurrencyRatesTask(2).execute(currencyUpdateArgs);
				break;
			default:
				new CurrencyRatesTask(0).execute(currencyUpdateArgs);
			}
			break;
		case R.id.sort_alphabetical_con: // Sort the list alphabetically.
			// Sort code 2 is alphabetical and 1 is logical; onPrepareOptionsMenu offers only the
			// order that is not current.
			settings.setSortUnits(2);
			// State is saved first because refreshAll ends in restoreState, which reselects units
			// by their saved names. That keeps the same units selected even after re-sorting moves
			// their positions.
			saveState();
			// false keeps the category adapter and rebuilds only the unit spinners and the list.
			refreshAll(false);
			updateResult();
			break;
		case R.id.sort_logical_con: // Sort the list logically.
			settings.setSortUnits(1);
			saveState();
			refreshAll(false);
			updateResult();
			break;
		case R.id.show_hidden_marked_con: // Show the Units hidden by the user.
			settings.setShowHidden(true);
			saveState();
			// The category adapter depends on isShowHidden() and "hiddenOverride", so the categories
			// are rebuilt as well (true).
			refreshAll(true);
			updateResult();
			break;
		case R.id.show_hidden_unmarked_con: // Hide the Units hidden by the user.
			settings.setShowHidden(false);
			saveState();
			refreshAll(true);
			updateResult();
			break;
		case R.id.custom_units_con: // Open the custom units screen.
			saveState();
			Intent intent = new Intent(getApplicationContext(), CustomActivity.class);
			String EXTRA_SET_CATEGORIES = "com.syrevan.ucplite" +
			                              getResources().getString(R.string.set_categories_extra);
			// The screen is told which category is current through the extra.
			intent.putExtra(EXTRA_SET_CATEGORIES, settings.getCurrentCategory());
			startActivityForResult(intent, 1001);
			customUnitsOpen = true;
			// While the custom units screen is open, the spinners and list show all units with no
			// category filter, and onPause saves nothing. The result for request 1001 calls
			// refreshAll(true), which puts the category's own adapters back.
			UnitSpinnerAdapter unitAdapter =
			    unitStore.createUnitAdapter(-1, 0, true, false);
			fromSpinner.setAdapter(unitAdapter);
			toSpinner.setAdapter(unitAdapter);
			resultListView.setAdapter(unitStore.createListAdapter(false));
			break;
		case R.id.invert_units_con: // Put primary and secondary Units on each other's place.
			// Both positions are read before either spinner changes, so the swap uses the old
			// selections; a side with no selection (-1) is left unchanged.
			int fromPosition = fromSpinner.getSelectedItemPosition();
			int toPosition = toSpinner.getSelectedItemPosition();
			if (fromPosition != -1)
			{
				toSpinner.setSelection(fromPosition);
			}
			if (toPosition != -1)
			{
				fromSpinner.setSelection(toPosition);
			}
			updateResult();
			break;
		case R.id.manage_con: // Open the manage screen.
			intent = new Intent(getApplicationContext(), ManageActivity.class);
			// This key is built from the same set_categories_extra resource as the custom units
			// extra.
			String EXTRA_ALL_CATEGORIES = "com.syrevan.ucplite" +
			                              getResources().getString(R.string.set_categories_extra);
			intent.putExtra(EXTRA_ALL_CATEGORIES, settings.getCurrentCategory());
			startActivity(intent);
			break;
		case R.id.preferences_con: // Program preferences.
			// State is saved first because result 1000 rebuilds everything and restores state from
			// preferences.
			saveState();
			startActivityForResult(new Intent(this, PreferencesActivity.class), 1000);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Each pair of menu items shows only the action that would change the current setting.
		if (settings.getSortUnits() == 2)
		{
			menu.findItem(R.id.sort_alphabetical_con).setVisible(false);
			menu.findItem(R.id.sort_logical_con).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.sort_alphabetical_con).setVisible(true);
			menu.findItem(R.id.sort_logical_con).setVisible(false);
		}
		if (settings.isShowHidden())
		{
			menu.findItem(R.id.show_hidden_marked_con).setVisible(false);
			menu.findItem(R.id.show_hidden_unmarked_con).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.show_hidden_marked_con).setVisible(true);
			menu.findItem(R.id.show_hidden_unmarked_con).setVisible(false);
		}
		// The currency category offers rate updates instead of custom units.
		if (unitStore.identOfCategory(settings.getCurrentCategory()).equals("c_currency"))
		{
			menu.findItem(R.id.custom_units_con).setVisible(false);
			menu.findItem(R.id.currency_update_con).setVisible(true);
		}
		else
		{
			menu.findItem(R.id.custom_units_con).setVisible(true);
			menu.findItem(R.id.currency_update_con).setVisible(false);
		}
		return true;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 1000 is the preferences screen. It runs whatever resultCode is, and reapplies
		// theme, formatting and visibility before rebuilding the adapters.
		if (requestCode == 1000)
		{
			ThemedBaseActivity.applyNightMode(settings.getBackgroundColor());
			unitStore.formatType = settings.getFormatType();
			unitStore.precision = settings.getFormatPrecision();
			unitStore.updateListAdapter();
			applyVisibility();
			refreshAll(true);
			updateResult();
		}
		else if (requestCode == 1001)
		{
			// Clearing the flag first lets onPause save state again; refreshAll(true) puts the
			// category-filtered adapters back in place of the all-units ones.
			customUnitsOpen = false;
			refreshAll(true);
			updateResult();
		}
	}

	@Override
	public final void onContextMenuClosed(Menu menu)
	{
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fromValueField.getWindowToken(), 0);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the custom keyboard instead of leaving the screen; a long press on the menu
		// key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK && keyboardController.keyboardView.getVisibility() == View.VISIBLE)
		{
			hideKeyboard();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onResume()
	{
		super.onResume();
		UnitConverter store = unitStore;
		// The failure flag is read and cleared in one step. A failure closes the activity only in
		// separate-activities mode; otherwise it is just cleared.
		boolean unitCursorFailed = store.unitCursorFailed;
		store.unitCursorFailed = false;
		if (unitCursorFailed && separateActivities)
		{
			finish();
		}
	}

	@Override
	public final void onPause()
	{
		// State is saved on every pause, before the superclass call, except while the custom
		// units screen is open: the menu saved it before the spinners were given all units.
		if (!customUnitsOpen)
		{
			saveState();
		}
		super.onPause();
	}

	public final void refreshAll(boolean throughCategory)
	{
		updatingUi = true;
		// The finally block resets updatingUi even if rebuilding throws.
		try
		{
			if (throughCategory)
			{
				SimpleCursorAdapter consideredAdapter =
				    unitStore.createCategorySpinnerAdapter(settings.isShowHidden() ||
				                                           settings.sharedPreferences.getBoolean("hiddenOverride", false));
				categorySpinner.setAdapter(consideredAdapter);
				int categoryID = unitStore.indexOfCategory(settings.getCurrentCategory());
				if (categoryID == -1)
				{
					settings.setCurrentCategory(unitStore.categoryNameAt(0));
					categoryID = 0;
				}
				categorySpinner.setSelection(categoryID);
			}
			// Without a category rebuild, the spinner's current position is used. If the spinner
			// has none, the stored category is looked up, and the first category is used when that
			// is unknown too.
			int categoryID = categorySpinner.getSelectedItemPosition();
			if (categoryID == -1)
			{
				categoryID = unitStore.indexOfCategory(settings.getCurrentCategory());
				if (categoryID == -1)
				{
					settings.setCurrentCategory(unitStore.categoryNameAt(0));
					categoryID = 0;
				}
				categorySpinner.setSelection(categoryID);
			}
			UnitSpinnerAdapter unitAdapter =
			    unitStore.createUnitAdapter(categoryID,
			                                settings.getSortUnits(),
			                                settings.isShowHidden() ||
			                                settings.sharedPreferences.getBoolean("hiddenOverride", false),
			                                settings.sharedPreferences.getBoolean("showAbbreviations", true));
			fromSpinner.setAdapter(unitAdapter);
			toSpinner.setAdapter(unitAdapter);
			// Both spinners share this adapter, so one notify covers both.
			unitAdapter.notifyDataSetChanged();
			resultListView.setAdapter(unitStore.createListAdapter(settings.sharedPreferences.getBoolean("showAbbreviations", true)));
			// restoreState is given the name at the chosen position, so settings, spinner and
			// restored values all refer to the same category.
			restoreState(unitStore.categoryNameAt(categoryID));
			String categoryIdent = settings.getCurrentCategory();
			if (separateActivities && categoryIdent != null)
			{
				this.setTitle(categoryIdent);
			}
			else
			{
				this.setTitle(getResources().getString(R.string.app_name));
			}
			updateCurrencyMenu();
		}
		finally
		{
			updatingUi = false;
		}
	}

	public final void updateResult()
	{
		// If settings.isConverterShown() is false, the from unit is also used as the second unit.
		int conversionUnitID2 = (settings.isConverterShown()) ?
		                         toSpinner.getSelectedItemPosition() : fromSpinner.getSelectedItemPosition();
		// The value text and the spinner positions go straight to unitStore.convert; the last
		// argument says whether list values are wanted as well.
		String toValue = unitStore.convert(fromValueField.getText().toString(),
		                                   fromSpinner.getSelectedItemPosition(),
		                                   conversionUnitID2,
		                                   settings.isListShown());
		if (settings.isConverterShown())
		{
			toValueField.setText(toValue);
		}
		if (settings.isListShown())
		{
			// Redraws the visible list rows so they are read again from the adapter.
			resultListView.invalidateViews();
		}
	}

	public final void hideKeyboard()
	{
		if (keyboardVisible)
		{
			keyboardVisible = false;
			keyboardController.keyboardView.setVisibility(View.GONE);
			// The category spinner is shown again in landscape when the separate category screen
			// preference is off, and always in the long layout; in separate-activities mode it
			// stays hidden either way.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
			    !settings.sharedPreferences.getBoolean("separateCategoryScreen", true))
			{
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
			}
			if (layoutMode == 1)
			{
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
			}
		}
	}

	public final void restoreState(String restore_categoryIdent)
	{
		// An unknown category gives -1; if the spinner then has no selection, the first category
		// is chosen.
		int restore_categoryID = unitStore.indexOfCategory(restore_categoryIdent);
		categorySpinner.setSelection(restore_categoryID);
		if (categorySpinner.getSelectedItemPosition() == -1)
		{
			categorySpinner.setSelection(0);
		}
		// The current category is taken back from the spinner, so settings always matches what is
		// displayed.
		settings.setCurrentCategory(unitStore.categoryNameAt(categorySpinner.getSelectedItemPosition()));
		if (unitStore.identOfCategory(settings.getCurrentCategory()).equals("c_numbers"))
		{
			keyboardController.setNumericMode(false);
		}
		else
		{
			keyboardController.setNumericMode(true);
		}
		String categoryIdent = settings.getCurrentCategory();
		// Keys are the category string plus a suffix; for a stored category X they are X_VALUE,
		// X_FROM, X_TO and X_LIST, each empty by default.
		String restoredValues[] = { "", "", "", "" };
		String EXTRA_PREFERENCES = "com.syrevan.ucplite" +
		                           getResources().getString(R.string.preferences);
		SharedPreferences sharedPreferences = this.getSharedPreferences(EXTRA_PREFERENCES, Context.MODE_PRIVATE);
		restoredValues[0] = sharedPreferences.getString(categoryIdent + "_VALUE",  "");
		restoredValues[1] = sharedPreferences.getString(categoryIdent + "_FROM", "");
		restoredValues[2] = sharedPreferences.getString(categoryIdent + "_TO", "");
		restoredValues[3] = sharedPreferences.getString(categoryIdent + "_LIST", "");
		// An unknown or empty saved unit name falls back to the first unit, but only when the
		// spinner has units; an empty spinner keeps -1.
		int restore_unitID1 = unitStore.indexOfUnit(restoredValues[1]);
		if (restore_unitID1 == -1 && fromSpinner.getCount() > 0)
		{
			restore_unitID1 = 0;
		}
		fromSpinner.setSelection(restore_unitID1);
		// The to-unit is restored only when the converter row is shown, matching saveState, which
		// stores it under the same condition.
		if (settings.isConverterShown())
		{
			int restore_unitID2 = unitStore.indexOfUnit(restoredValues[2]);
			if (restore_unitID2 == -1 && toSpinner.getCount() > 0)
			{
				restore_unitID2 = 0;
			}
			toSpinner.setSelection(restore_unitID2);
		}
		fromValueField.setText(restoredValues[0]);
		// An empty saved value becomes "1"; the cursor is then placed at the end of the text.
		if (fromValueField.getText().toString().equals(""))
		{
			fromValueField.setText("1");
		}
		fromValueField.setSelection(fromValueField.getText().length());
		if (settings.isListShown())
		{
			// The list selection is restored only when the saved name is found.
			int restore_listUnitID = unitStore.indexOfUnit(restoredValues[3]);
			if (restore_listUnitID != -1)
			{
				resultListView.setSelection(restore_listUnitID);
			}
		}
		// The status line shows the temperature interval warning, or for currency a hint when no
		// units exist and the stored rates info otherwise. Otherwise it shows the copy hint on
		// runs 6 to 10 with the list shown, so run 6 shows it and run 11 does not, and in every
		// other case it is hidden.
		if (unitStore.identOfCategory(settings.getCurrentCategory()).equals("c_temperature_interval"))
		{
			statusText.setText(getResources().getString(R.string.temperature_warning));
			statusText.setVisibility(View.VISIBLE);
		}
		else if (unitStore.identOfCategory(settings.getCurrentCategory()).equals("c_currency"))
		{
			if (fromSpinner != null && fromSpinner.getCount() == 0)
			{
				statusText.setText(getResources().getString(R.string.currency_hint));
			}
			else
			{
				statusText.setText(settings.sharedPreferences.getString("currencyRatesInfo", ""));
			}
			statusText.setVisibility(View.VISIBLE);
		}
		else if (settings.getRunCount() > 5 && settings.getRunCount() <= 10 &&
		    settings.isListShown())
		{
			statusText.setText(getResources().getString(R.string.copy_select_hint));
			statusText.setVisibility(View.VISIBLE);
		}
		else
		{
			statusText.setVisibility(View.GONE);
		}
	}

	public final void saveState()
	{
		// Nothing is saved while no category is set.
		if (settings.getCurrentCategory() != null)
		{
			// The value is always written. Each unit name is written only when a selection exists,
			// so a missing selection leaves the earlier stored name in place.
			String dataToBeSaved = fromValueField.getText().toString();
			String fromUnit = null;
			if (fromSpinner.getSelectedItemPosition() != -1)
			{
				fromUnit = unitStore.unitNameAt(fromSpinner.getSelectedItemPosition());
			}
			String toUnit = null;
			if (settings.isConverterShown())
			{
				if (toSpinner.getSelectedItemPosition() != -1)
				{
					toUnit = unitStore.unitNameAt(toSpinner.getSelectedItemPosition());
				}
			}
			String listUnit = null;
			if (settings.isListShown())
			{
				if (resultListView.getSelectedItemPosition() != -1)
				{
					listUnit = unitStore.unitNameAt(resultListView.getSelectedItemPosition());
				}
			}
			String categoryIdent = settings.getCurrentCategory();
			String EXTRA_PREFERENCES = "com.syrevan.ucplite" +
			                           getResources().getString(R.string.preferences);
			SharedPreferences sharedPreferences = this.getSharedPreferences(EXTRA_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(categoryIdent + "_VALUE", dataToBeSaved);
			if (fromUnit != null)
			{
				editor.putString(categoryIdent + "_FROM", fromUnit);
			}
			if (toUnit != null)
			{
				editor.putString(categoryIdent + "_TO", toUnit);
			}
			if (listUnit != null)
			{
				editor.putString(categoryIdent + "_LIST", listUnit);
			}
			// commit writes synchronously, so the values are stored before the next screen or
			// restoreState reads them.
			editor.commit();
		}
	}

	public final void applyVisibility()
	{
		// Keeps at least one of the converter row and the list visible, the same rule onCreate
		// applies.
		if (!settings.isConverterShown() && !settings.isListShown())
		{
			settings.setConverterShown(true);
		}
		if (layoutMode == 1)
		{
			// Both status views are hidden here; statusText is then pointed at the one inside the
			// visible part, and restoreState decides whether it is shown.
			statusTextPrimary.setVisibility(View.GONE);
			statusTextSecondary.setVisibility(View.GONE);
			View convert_inside_layout = (RelativeLayout) findViewById(R.id.convert_inside_layout);
			// With the list shown, the inside layout holds the converter and both value layouts
			// stay visible, while only the to field and spinner follow the converter setting.
			if (settings.isListShown())
			{
				convert_inside_layout.setVisibility(View.VISIBLE);
				resultListView.setVisibility(View.VISIBLE);
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
				fromValueLayout.setVisibility(View.VISIBLE);
				toValueLayout.setVisibility(View.VISIBLE);
				if (settings.isConverterShown())
				{
					toValueField.setVisibility(View.VISIBLE);
					toSpinner.setVisibility(View.VISIBLE);
				}
				else
				{
					toValueField.setVisibility(View.GONE);
					toSpinner.setVisibility(View.GONE);
				}
				statusText = (TextView) findViewById(R.id.status_text_view);
			}
			else
			{
				// Without the list the inside layout is hidden, the whole to row follows the
				// converter setting, and the status text moves to the second view.
				convert_inside_layout.setVisibility(View.GONE);
				resultListView.setVisibility(View.GONE);
				categorySpinner.setVisibility(separateActivities ? View.GONE : View.VISIBLE);
				fromValueLayout.setVisibility(View.VISIBLE);
				if (settings.isConverterShown())
				{
					toValueLayout.setVisibility(View.VISIBLE);
					toValueField.setVisibility(View.VISIBLE);
					toSpinner.setVisibility(View.VISIBLE);
				}
				else
				{
					toValueLayout.setVisibility(View.GONE);
					toValueField.setVisibility(View.GONE);
					toSpinner.setVisibility(View.GONE);
				}
				statusText = (TextView) findViewById(R.id.status_text_view2);
			}
		}
		else
		{
			// The regular layout only toggles the to row and the list; its status view never
			// changes.
			if (settings.isConverterShown())
			{
				toValueLayout.setVisibility(View.VISIBLE);
				toValueField.setVisibility(View.VISIBLE);
				toSpinner.setVisibility(View.VISIBLE);
			}
			else
			{
				toValueLayout.setVisibility(View.GONE);
				toValueField.setVisibility(View.GONE);
				toSpinner.setVisibility(View.GONE);
			}
			if (settings.isListShown())
			{
				resultListView.setVisibility(View.VISIBLE);
			}
			else
			{
				resultListView.setVisibility(View.GONE);
			}
		}
	}

	public final void updateCurrencyMenu()
	{
		// Before the options menu exists, the item is null and nothing is changed;
		// onCreateOptionsMenu calls this again once the item exists.
		if (unitStore != null && settings != null && currencyUpdateItem != null)
		{
			if (unitStore.identOfCategory(settings.getCurrentCategory()).equals("c_currency"))
			{
				currencyUpdateItem.setVisible(true);
			}
			else
			{
				currencyUpdateItem.setVisible(false);
			}
		}
	}
}
