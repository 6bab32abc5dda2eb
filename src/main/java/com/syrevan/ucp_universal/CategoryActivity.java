/*
 * Drives the category picker screen: on creation it counts the run, migrates stored settings to
 * revision 5 once, and rewrites the category names in the database when the wanted language
 * differs from the one recorded there. It then either hands off straight to ConvertActivity or
 * builds the category list from UnitConverter. The show-hidden preference is shared by onCreate,
 * toggleShowMore and onResume, and lastShowAll records the value the current adapter was built
 * with, so a rebuild happens only when the two differ. Tapping a category saves it and opens
 * ConvertActivity, and the run count decides when a hint and a rating dialog appear.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.emoji2.text.AppSettings;
import androidx.emoji2.text.DatabaseAccess;

import com.syrevan.ucplite.R;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import app.calc.ThemedBaseActivity;
import app.calc.UnitConverter;
import app.calc.NamedUnit;
import app.calc.HeaderedListAdapter;
import app.calc.OptionClickListener;
import app.calc.RateDialogClickListener;

/**
 * Activity that also acts as its own list click listener; every member depends on preferences
 * being set up first in onCreate.
 */
public class CategoryActivity extends ThemedBaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Settings wrapper created at the start of onCreate. Run count, current category, show-hidden
     * state and hidden override are all read and written through it, so no other method may run
     * before it exists.
     */
    public AppSettings preferences;
    /**
     * Builds the list adapters and maps between list positions and categories. It is created only
     * after the separate-screen check, so it stays null when onCreate hands off to
     * ConvertActivity.
     */
    public UnitConverter categoryManager;
    /**
     * The category list view. Like categoryManager, it is only assigned when this screen actually
     * shows its layout.
     */
    public ListView categoryList;
    /**
     * Menu entry that toggles hidden categories. It is set in onCreateOptionsMenu, and
     * updateShowMoreItem dereferences it, so that method relies on the menu having been created.
     */
    public MenuItem showMoreLessItem;
    /**
     * The show-hidden value the current adapter was built with. It is assigned inline with each
     * createSearchAdapter call, and toggleShowMore and onResume compare it with the stored
     * preference to decide whether to rebuild the list.
     */
    public boolean lastShowAll;
    /**
     * True when the database reports a version of 1000 or more, which includes the SemiLite case.
     * It decides whether the list shows a footer, whether a click on the last row toggles
     * visibility, and whether the show more/less menu item stays visible.
     */
    public boolean isSemiLite = false;

    /**
     * Runs its steps in a fixed order: count the run, migrate settings, relocalize the database,
     * decide SemiLite, then either hand off or build the list. The database step needs the
     * migrated databaseLocale, and SemiLite must be known before the adapter is configured.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	preferences = new AppSettings(this, 21);
	
	// Only a fresh launch counts as a run. A recreation, such as after rotation, passes a non-null
	// bundle and leaves the count unchanged. commit() writes synchronously, so the new value under
	// runNo is stored before onCreate continues.
	if(savedInstanceState == null) {
	    int runCount = preferences.getRunCount();
	    ++runCount;
	    
	    SharedPreferences.Editor runEdit = preferences.sharedPreferences.edit();
	    runEdit.putInt("runNo", runCount);
	    runEdit.commit();
	}
	
	// Upgrade settings from previous revisions
	{
	    // prefSys and prefApp both come from preferences.sharedPreferences. Every read and write in this block
	    // therefore goes to the same store.
	    SharedPreferences prefSys = preferences.sharedPreferences;
	    SharedPreferences prefApp = preferences.sharedPreferences;
	    // A missing key reads as 0, so a store that never ran the upgrade enters the block below.
	    // Writing 5 at its end keeps the block from running again.
	    int serialNo = prefSys.getInt("firstRunRevision", 0);
	    
	    if (serialNo < 5) {
        	// Upgrade settings from earlier revisions to revision 5
        	preferences.setCurrentCategory(preferences.getCurrentCategory());
        	preferences.setShowHidden(preferences.isShowHidden());
        	preferences.setSortUnits(preferences.getSortUnits());
        	    
        	// Read and written back under the same key. A missing key is thus persisted as true
        	// rather than left absent.
        	boolean showAbbreviations = prefApp.getBoolean("showAbbreviations", true);
        	SharedPreferences.Editor prefEdit = prefSys.edit();
        	prefEdit.putBoolean("showAbbreviations", showAbbreviations);
        	prefEdit.commit();
        	    
        	preferences.setConverterShown(preferences.isConverterShown());
        	    
        	boolean resultListShown = preferences.isListShown();
        	// Folds the old layout string and the list-shown flag into a new code. "1" or "3"
        	// gives 1, any other string gives 0, and a shown list adds 2. For example, "3" with
        	// the list shown becomes 3, "2" with it shown becomes 2, and "2" without it gives 0,
        	// which the check below lifts to 1.
        	String scrLayout = prefSys.getString("screenLayout", "3");
        	int screenLayout = 0;
        	    
        	if(scrLayout.equals("1") || scrLayout.equals("3")) {
        	    screenLayout = 1;
        	}

        	if(resultListShown) {
        	    screenLayout += 2;
        	}
        	    
        	if(screenLayout == 0) {
        	    screenLayout = 1;
        	}
        	    
        	prefEdit = prefSys.edit();
        	prefEdit.putString("screenLayout", String.valueOf(screenLayout));
        	prefEdit.commit();
        	    
        	boolean separateScreens = prefApp.getBoolean("separateCategoryScreen", true);
        	prefEdit = prefSys.edit();
        	prefEdit.putBoolean("separateCategoryScreen", separateScreens);
        	prefEdit.commit();
        	    
        	int formatType = preferences.getFormatType();
        	    
        	// A format type outside 0 to 3 falls back to 0, so a stored 7 would be saved as "0".
        	if(formatType != 0
        		&& formatType != 2
        		&& formatType != 1
        		&& formatType != 3) {
        	    formatType = 0;
        	}
        	    
        	// List preferences are stored as strings
        	prefEdit = prefSys.edit();
        	prefEdit.putString("formatType", Integer.toString(formatType));
        	prefEdit.commit();
        	    
        	preferences.setFormatPrecision(preferences.getFormatPrecision());
        	    
        	// Integer.valueOf throws NumberFormatException when the stored text is not numeric, so
        	// this key must hold digits. The "0" default applies only when the key is absent.
        	Integer currencySource = Integer.valueOf(prefSys.getString("currencySource", "0"));
        	    
        	// For revision 3 or lower, values are first clamped to 0..3 and then remapped: stored
        	// "3" ends as 2, "2" as 0, and "1" stays 1. Later revisions clamp straight to 0..2.
        	if(serialNo <= 3) { // Upgrade from Revision 3 or lower.
        	    if(currencySource == null || currencySource < 0 || currencySource > 3) {
                	currencySource = 0;
                    }
        	    
        	    // Remap old source values: 3 becomes 2, 2 becomes 0
        	    if(currencySource == 3) {
        		currencySource = 2;
        	    } else if(currencySource == 2) {
        		currencySource = 0;
        	    }
        	} else {
        	    if(currencySource == null || currencySource < 0 || currencySource > 2) {
        		currencySource = 0;
        	    }
        	}
        	    
        	// Final clamp to 0..2 before the value is written back as a string.
        	if(currencySource < 0 || currencySource > 2) {
        	    currencySource = 0;
        	}
        	    
        	prefEdit = prefSys.edit();
        	prefEdit.putString("currencySource", String.valueOf(currencySource));
        	prefEdit.commit();
        	    
        	// Re-written unchanged with an empty-string default, so the key exists after the
        	// upgrade even if it was absent before.
        	String ratesInfo = prefApp.getString("currencyRatesInfo", "");
        	prefEdit = prefApp.edit();
        	prefEdit.putString("currencyRatesInfo", ratesInfo);
        	prefEdit.commit();
        	    
        	String locale = prefSys.getString("locale", "");
        	prefEdit = prefSys.edit();
        	prefEdit.putString("locale", locale);
        	prefEdit.commit();
        	    
        	String databaseLocale = prefApp.getString("databaseLocale", "");
        	prefEdit = prefSys.edit();
        	prefEdit.putString("databaseLocale", databaseLocale);
        	prefEdit.commit();
        	    
        	boolean showRateApp = prefApp.getBoolean("showRateApp", true);
        	prefEdit = prefApp.edit();
        	prefEdit.putBoolean("showRateApp", showRateApp);
        	prefEdit.commit();
        	    
        	// Persists the stored hiddenOverride through AppSettings, with false when the key is
        	// absent.
        	preferences.setHiddenOverride(prefApp.getBoolean("hiddenOverride", false));
        	    
        	// Same parsing rule as currencySource: the stored string must be numeric, and "2" is
        	// used only when the key is absent.
        	Integer backgroundColor = Integer.valueOf(prefSys.getString("backgroundColor", "2"));
        	    
        	// Out-of-range values become 0, and 1 becomes 2. So stored "1" is saved as "2", while
        	// "0" and "2" keep their value.
        	if(serialNo <= 4) { // Upgrade from Revision 4 or lower.
        	    if(backgroundColor == null || backgroundColor < 0 || backgroundColor > 2) {
                	backgroundColor = 0;
                    }
        	    
        	    if(backgroundColor == 1) {
            		backgroundColor = 2;
        	    }
        	} else {
        	    if(backgroundColor == null || backgroundColor < 0 || backgroundColor > 2) {
        		backgroundColor = 0;
        	    }
        	}
        	    
        	if(backgroundColor < 0 || backgroundColor > 2) {
        	    backgroundColor = 0;
        	}
        	    
        	prefEdit = prefSys.edit();
        	prefEdit.putString("backgroundColor", String.valueOf(backgroundColor));
        	prefEdit.commit();
        	    
        	boolean sendSuggestions = prefApp.getBoolean("sendSuggestions", true);
        	prefEdit = prefApp.edit();
        	prefEdit.putBoolean("sendSuggestions", sendSuggestions);
        	prefEdit.commit();
        	    
        	// Upgrade complete
        	prefEdit = prefSys.edit();
        	// The revision marker is the last write, so an upgrade interrupted partway leaves the
        	// marker below 5 and runs again on the next launch.
        	prefEdit.putInt("firstRunRevision", 5);
        	prefEdit.commit();
	    }
	}

	// Used when the Version table has no row. Because it is below 1000, that case counts as not
	// SemiLite.
	int databaseVersion = 15;

		// Localize names
		{
			// An empty databaseLocale means "follow the device". The language then comes from
			// Resources.getSystem(), the system configuration, not from this app's own resources,
			// with "en" as the fallback for null.
			String targetLanguage = preferences.sharedPreferences.getString("databaseLocale", "");
			
			if(targetLanguage.equals("")) {
			    targetLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
			    
			    if(targetLanguage == null) {
				targetLanguage = "en";
			    }
			}
			
			String storedLanguage = "";
			// Every query, update and insert below goes to this one URI. The SQL text travels in
			// the selection argument or inside ContentValues rather than as a table path.
			Uri db = DatabaseProvider.AUTHORITY_URI;
			
			// Read the language the database was last localized to
			Cursor versionCursor = this.getContentResolver().query(db, null, "SELECT * FROM Version", null, null);
			
			if(versionCursor.moveToFirst()) {
			    // getColumnIndexOrThrow throws IllegalArgumentException if the Version row lacks
			    // any of these three columns.
			    int languageColumn = versionCursor.getColumnIndexOrThrow("Language");
			    int versionColumn = versionCursor.getColumnIndexOrThrow("VersionNumber");
			    int featuresColumn = versionCursor.getColumnIndexOrThrow("Details");
			    
			    storedLanguage = versionCursor.getString(languageColumn);
			    databaseVersion = versionCursor.getInt(versionColumn);
			    
			    String features = versionCursor.getString(featuresColumn);
			    
			    // A "SemiLite" Details value adds 1000 to the version, so the division below
			    // picks it out. For example, version 15 becomes 1015, and 1015 / 1000 = 1. Any
			    // VersionNumber of 1000 or more is read the same way, even without the flag.
			    if("SemiLite".equalsIgnoreCase(features)) {
				databaseVersion += 1000;
			    }
			    
			    // A null Language is treated like a missing row, so the names below are rewritten.
			    if(storedLanguage == null) {
				storedLanguage = "";
			    }
			} else {
			    // No version row
			    storedLanguage = "";
			}
			
			// The cursor is closed before any write to the database begins.
			versionCursor.close();
			
			// A missing Version row leaves storedLanguage as "". That never equals a real
			// language code, so the names are always rewritten in that case.
			if(!targetLanguage.equals(storedLanguage)) {
			    // Rows arrive in their current Position order. Collections.sort is stable, so
			    // categories whose localized names compare equal keep this relative order.
			    String sql = "SELECT * FROM Categories";
			    String sortOrder = "Position"; // Sort by Position
			    sql += " ORDER BY " + sortOrder + " ASC";
			    Cursor cursor = this.getContentResolver().query(db, null, sql, null, null);
			    Vector<NamedUnit> items = new Vector<NamedUnit>();
			    
			    // Built from the language code alone, so no country variant takes part in the
			    // string lookup.
			    Locale locale = new Locale(targetLanguage);
			    Hashtable<String, String> localisedNames = new Hashtable<String, String>();
			    Hashtable<String, String> localisedAliases = new Hashtable<String, String>();
			    
			    Configuration baseConfig = this.getResources().getConfiguration();
			    Configuration newConfig = new Configuration(baseConfig); // Make copy or next line will change locale of base config
			    newConfig.setLocale(locale);
			    // The copied configuration gives a context whose resources return strings in the
			    // target language, while this activity's own configuration and display language
			    // stay as they were.
			    Context localizedContext = this.createConfigurationContext(newConfig);
			    Resources localizedResources = localizedContext.getResources();
			    
			    // Category names in the database language
			    localisedNames.put("c_acceleration___angular", localizedResources.getString(R.string.c_acceleration___angular));
			    localisedNames.put("c_acceleration___linear", localizedResources.getString(R.string.c_acceleration___linear));
			    localisedNames.put("c_angle", localizedResources.getString(R.string.c_angle));
			    localisedNames.put("c_area", localizedResources.getString(R.string.c_area));
			    localisedNames.put("c_calorific_value", localizedResources.getString(R.string.c_calorific_value));
			    localisedNames.put("c_capacitance", localizedResources.getString(R.string.c_capacitance));
			    localisedNames.put("c_charge", localizedResources.getString(R.string.c_charge));
			    localisedNames.put("c_chemical___henrys_law", localizedResources.getString(R.string.c_chemical___henrys_law));
			    localisedNames.put("c_concentration___liquid_solution", localizedResources.getString(R.string.c_concentration___liquid_solution));
			    localisedNames.put("c_concentration___molar", localizedResources.getString(R.string.c_concentration___molar));
			    localisedNames.put("c_conductance", localizedResources.getString(R.string.c_conductance));
			    localisedNames.put("c_conductivity", localizedResources.getString(R.string.c_conductivity));
			    localisedNames.put("c_currency", localizedResources.getString(R.string.c_currency));
			    localisedNames.put("c_current", localizedResources.getString(R.string.c_current));
			    localisedNames.put("c_data_storage", localizedResources.getString(R.string.c_data_storage));
			    localisedNames.put("c_data_transfer", localizedResources.getString(R.string.c_data_transfer));
			    localisedNames.put("c_density", localizedResources.getString(R.string.c_density));
			    localisedNames.put("c_digital_image_resolution", localizedResources.getString(R.string.c_digital_image_resolution));
			    localisedNames.put("c_electric_field", localizedResources.getString(R.string.c_electric_field));
			    localisedNames.put("c_energy", localizedResources.getString(R.string.c_energy));
			    localisedNames.put("c_entropy", localizedResources.getString(R.string.c_entropy));
			    localisedNames.put("c_eu_currency", localizedResources.getString(R.string.c_eu_currency));
			    localisedNames.put("c_flow", localizedResources.getString(R.string.c_flow));
			    localisedNames.put("c_flow___mass", localizedResources.getString(R.string.c_flow___mass));
			    localisedNames.put("c_flow___molar", localizedResources.getString(R.string.c_flow___molar));
			    localisedNames.put("c_force", localizedResources.getString(R.string.c_force));
			    localisedNames.put("c_frequency_wavelength", localizedResources.getString(R.string.c_frequency_wavelength));
			    localisedNames.put("c_fuel_efficiency", localizedResources.getString(R.string.c_fuel_efficiency));
			    localisedNames.put("c_heat_capacity", localizedResources.getString(R.string.c_heat_capacity));
			    localisedNames.put("c_heat_flux_density", localizedResources.getString(R.string.c_heat_flux_density));
			    localisedNames.put("c_heat_transfer_coefficient", localizedResources.getString(R.string.c_heat_transfer_coefficient));
			    localisedNames.put("c_hvac_efficiency", localizedResources.getString(R.string.c_hvac_efficiency));
			    localisedNames.put("c_illumination", localizedResources.getString(R.string.c_illumination));
			    localisedNames.put("c_illumination___luminous_intensity", localizedResources.getString(R.string.c_illumination___luminous_intensity));
			    localisedNames.put("c_inductance", localizedResources.getString(R.string.c_inductance));
			    localisedNames.put("c_latent_heat", localizedResources.getString(R.string.c_latent_heat));
			    localisedNames.put("c_length", localizedResources.getString(R.string.c_length));
			    localisedNames.put("c_linear_charge_density", localizedResources.getString(R.string.c_linear_charge_density));
			    localisedNames.put("c_linear_current_density", localizedResources.getString(R.string.c_linear_current_density));
			    localisedNames.put("c_luminance", localizedResources.getString(R.string.c_luminance));
			    localisedNames.put("c_magnetic_flux", localizedResources.getString(R.string.c_magnetic_flux));
			    localisedNames.put("c_magnetic_flux_density", localizedResources.getString(R.string.c_magnetic_flux_density));
			    localisedNames.put("c_magnetomotive_force", localizedResources.getString(R.string.c_magnetomotive_force));
			    localisedNames.put("c_mass", localizedResources.getString(R.string.c_mass));
			    localisedNames.put("c_mass_flux_density", localizedResources.getString(R.string.c_mass_flux_density));
			    localisedNames.put("c_moment_of_inertia", localizedResources.getString(R.string.c_moment_of_inertia));
			    localisedNames.put("c_numbers", localizedResources.getString(R.string.c_numbers));
			    localisedNames.put("c_permeability", localizedResources.getString(R.string.c_permeability));
			    localisedNames.put("c_power", localizedResources.getString(R.string.c_power));
			    localisedNames.put("c_pressure", localizedResources.getString(R.string.c_pressure));
			    localisedNames.put("c_radiation___absorbed_dose", localizedResources.getString(R.string.c_radiation___absorbed_dose));
			    localisedNames.put("c_radiation___absorbed_dose_rate", localizedResources.getString(R.string.c_radiation___absorbed_dose_rate));
			    localisedNames.put("c_radiation___dose_equivalent", localizedResources.getString(R.string.c_radiation___dose_equivalent));
			    localisedNames.put("c_radiation___exposure", localizedResources.getString(R.string.c_radiation___exposure));
			    localisedNames.put("c_radiation___radioactivity", localizedResources.getString(R.string.c_radiation___radioactivity));
			    localisedNames.put("c_resistance", localizedResources.getString(R.string.c_resistance));
			    localisedNames.put("c_resistivity", localizedResources.getString(R.string.c_resistivity));
			    localisedNames.put("c_sound", localizedResources.getString(R.string.c_sound));
			    localisedNames.put("c_specific_heat_capacity", localizedResources.getString(R.string.c_specific_heat_capacity));
			    localisedNames.put("c_specific_volume", localizedResources.getString(R.string.c_specific_volume));
			    localisedNames.put("c_surface_charge_density", localizedResources.getString(R.string.c_surface_charge_density));
			    localisedNames.put("c_surface_current_density", localizedResources.getString(R.string.c_surface_current_density));
			    localisedNames.put("c_surface_tension", localizedResources.getString(R.string.c_surface_tension));
			    localisedNames.put("c_temperature", localizedResources.getString(R.string.c_temperature));
			    localisedNames.put("c_temperature_interval", localizedResources.getString(R.string.c_temperature_interval));
			    localisedNames.put("c_thermal_conductivity", localizedResources.getString(R.string.c_thermal_conductivity));
			    localisedNames.put("c_thermal_expansion", localizedResources.getString(R.string.c_thermal_expansion));
			    localisedNames.put("c_thermal_resistivity", localizedResources.getString(R.string.c_thermal_resistivity));
			    localisedNames.put("c_time", localizedResources.getString(R.string.c_time));
			    localisedNames.put("c_torque", localizedResources.getString(R.string.c_torque));
			    localisedNames.put("c_typography", localizedResources.getString(R.string.c_typography));
			    localisedNames.put("c_velocity", localizedResources.getString(R.string.c_velocity));
			    localisedNames.put("c_velocity___angular", localizedResources.getString(R.string.c_velocity___angular));
			    localisedNames.put("c_viscosity___dynamic", localizedResources.getString(R.string.c_viscosity___dynamic));
			    localisedNames.put("c_viscosity___kinematic", localizedResources.getString(R.string.c_viscosity___kinematic));
			    localisedNames.put("c_volume", localizedResources.getString(R.string.c_volume));
			    localisedNames.put("c_volume___dry", localizedResources.getString(R.string.c_volume___dry));
			    localisedNames.put("c_volume___lumber", localizedResources.getString(R.string.c_volume___lumber));
			    localisedNames.put("c_volume_charge_density", localizedResources.getString(R.string.c_volume_charge_density));
			    localisedNames.put("c_metric_prefixes", localizedResources.getString(R.string.c_metric_prefixes));
			    
			    // Category descriptions in the database language
			    localisedAliases.put("c_custom", localizedResources.getString(R.string.custom_custom_category));
			    localisedAliases.put("c_acceleration___angular", localizedResources.getString(R.string.u_acceleration___angular));
			    localisedAliases.put("c_acceleration___linear", localizedResources.getString(R.string.u_acceleration___linear));
			    localisedAliases.put("c_angle", localizedResources.getString(R.string.u_angle));
			    localisedAliases.put("c_area", localizedResources.getString(R.string.u_area));
			    localisedAliases.put("c_calorific_value", localizedResources.getString(R.string.u_calorific_value));
			    localisedAliases.put("c_capacitance", localizedResources.getString(R.string.u_capacitance));
			    localisedAliases.put("c_charge", localizedResources.getString(R.string.u_charge));
			    localisedAliases.put("c_chemical___henrys_law", localizedResources.getString(R.string.u_chemical___henrys_law));
			    localisedAliases.put("c_concentration___liquid_solution", localizedResources.getString(R.string.u_concentration___liquid_solution));
			    localisedAliases.put("c_concentration___molar", localizedResources.getString(R.string.u_concentration___molar));
			    localisedAliases.put("c_conductance", localizedResources.getString(R.string.u_conductance));
			    localisedAliases.put("c_conductivity", localizedResources.getString(R.string.u_conductivity));
			    localisedAliases.put("c_currency", localizedResources.getString(R.string.u_currency));
			    localisedAliases.put("c_current", localizedResources.getString(R.string.u_current));
			    localisedAliases.put("c_data_storage", localizedResources.getString(R.string.u_data_storage));
			    localisedAliases.put("c_data_transfer", localizedResources.getString(R.string.u_data_transfer));
			    localisedAliases.put("c_density", localizedResources.getString(R.string.u_density));
			    localisedAliases.put("c_digital_image_resolution", localizedResources.getString(R.string.u_digital_image_resolution));
			    localisedAliases.put("c_electric_field", localizedResources.getString(R.string.u_electric_field));
			    localisedAliases.put("c_energy", localizedResources.getString(R.string.u_energy));
			    localisedAliases.put("c_entropy", localizedResources.getString(R.string.u_entropy));
			    localisedAliases.put("c_eu_currency", localizedResources.getString(R.string.u_eu_currency));
			    localisedAliases.put("c_flow", localizedResources.getString(R.string.u_flow));
			    localisedAliases.put("c_flow___mass", localizedResources.getString(R.string.u_flow___mass));
			    localisedAliases.put("c_flow___molar", localizedResources.getString(R.string.u_flow___molar));
			    localisedAliases.put("c_force", localizedResources.getString(R.string.u_force));
			    localisedAliases.put("c_frequency_wavelength", localizedResources.getString(R.string.u_frequency_wavelength));
			    localisedAliases.put("c_fuel_efficiency", localizedResources.getString(R.string.u_fuel_efficiency));
			    localisedAliases.put("c_heat_capacity", localizedResources.getString(R.string.u_heat_capacity));
			    localisedAliases.put("c_heat_flux_density", localizedResources.getString(R.string.u_heat_flux_density));
			    localisedAliases.put("c_heat_transfer_coefficient", localizedResources.getString(R.string.u_heat_transfer_coefficient));
			    localisedAliases.put("c_hvac_efficiency", localizedResources.getString(R.string.u_hvac_efficiency));
			    localisedAliases.put("c_illumination", localizedResources.getString(R.string.u_illumination));
			    localisedAliases.put("c_illumination___luminous_intensity", localizedResources.getString(R.string.u_illumination___luminous_intensity));
			    localisedAliases.put("c_inductance", localizedResources.getString(R.string.u_inductance));
			    localisedAliases.put("c_latent_heat", localizedResources.getString(R.string.u_latent_heat));
			    localisedAliases.put("c_length", localizedResources.getString(R.string.u_length));
			    localisedAliases.put("c_linear_charge_density", localizedResources.getString(R.string.u_linear_charge_density));
			    localisedAliases.put("c_linear_current_density", localizedResources.getString(R.string.u_linear_current_density));
			    localisedAliases.put("c_luminance", localizedResources.getString(R.string.u_luminance));
			    localisedAliases.put("c_magnetic_flux", localizedResources.getString(R.string.u_magnetic_flux));
			    localisedAliases.put("c_magnetic_flux_density", localizedResources.getString(R.string.u_magnetic_flux_density));
			    localisedAliases.put("c_magnetomotive_force", localizedResources.getString(R.string.u_magnetomotive_force));
			    localisedAliases.put("c_mass", localizedResources.getString(R.string.u_mass));
			    localisedAliases.put("c_mass_flux_density", localizedResources.getString(R.string.u_mass_flux_density));
			    localisedAliases.put("c_moment_of_inertia", localizedResources.getString(R.string.u_moment_of_inertia));
			    localisedAliases.put("c_numbers", localizedResources.getString(R.string.u_numbers));
			    localisedAliases.put("c_permeability", localizedResources.getString(R.string.u_permeability));
			    localisedAliases.put("c_power", localizedResources.getString(R.string.u_power));
			    localisedAliases.put("c_pressure", localizedResources.getString(R.string.u_pressure));
			    localisedAliases.put("c_radiation___absorbed_dose", localizedResources.getString(R.string.u_radiation___absorbed_dose));
			    localisedAliases.put("c_radiation___absorbed_dose_rate", localizedResources.getString(R.string.u_radiation___absorbed_dose_rate));
			    localisedAliases.put("c_radiation___dose_equivalent", localizedResources.getString(R.string.u_radiation___dose_equivalent));
			    localisedAliases.put("c_radiation___exposure", localizedResources.getString(R.string.u_radiation___exposure));
			    localisedAliases.put("c_radiation___radioactivity", localizedResources.getString(R.string.u_radiation___radioactivity));
			    localisedAliases.put("c_resistance", localizedResources.getString(R.string.u_resistance));
			    localisedAliases.put("c_resistivity", localizedResources.getString(R.string.u_resistivity));
			    localisedAliases.put("c_sound", localizedResources.getString(R.string.u_sound));
			    localisedAliases.put("c_specific_heat_capacity", localizedResources.getString(R.string.u_specific_heat_capacity));
			    localisedAliases.put("c_specific_volume", localizedResources.getString(R.string.u_specific_volume));
			    localisedAliases.put("c_surface_charge_density", localizedResources.getString(R.string.u_surface_charge_density));
			    localisedAliases.put("c_surface_current_density", localizedResources.getString(R.string.u_surface_current_density));
			    localisedAliases.put("c_surface_tension", localizedResources.getString(R.string.u_surface_tension));
			    localisedAliases.put("c_temperature", localizedResources.getString(R.string.u_temperature));
			    localisedAliases.put("c_temperature_interval", localizedResources.getString(R.string.u_temperature_interval));
			    localisedAliases.put("c_thermal_conductivity", localizedResources.getString(R.string.u_thermal_conductivity));
			    localisedAliases.put("c_thermal_expansion", localizedResources.getString(R.string.u_thermal_expansion));
			    localisedAliases.put("c_thermal_resistivity", localizedResources.getString(R.string.u_thermal_resistivity));
			    localisedAliases.put("c_time", localizedResources.getString(R.string.u_time));
			    localisedAliases.put("c_torque", localizedResources.getString(R.string.u_torque));
			    localisedAliases.put("c_typography", localizedResources.getString(R.string.u_typography));
			    localisedAliases.put("c_velocity", localizedResources.getString(R.string.u_velocity));
			    localisedAliases.put("c_velocity___angular", localizedResources.getString(R.string.u_velocity___angular));
			    localisedAliases.put("c_viscosity___dynamic", localizedResources.getString(R.string.u_viscosity___dynamic));
			    localisedAliases.put("c_viscosity___kinematic", localizedResources.getString(R.string.u_viscosity___kinematic));
			    localisedAliases.put("c_volume", localizedResources.getString(R.string.u_volume));
			    localisedAliases.put("c_volume___dry", localizedResources.getString(R.string.u_volume___dry));
			    localisedAliases.put("c_volume___lumber", localizedResources.getString(R.string.u_volume___lumber));
			    localisedAliases.put("c_volume_charge_density", localizedResources.getString(R.string.u_volume_charge_density));
			    localisedAliases.put("c_metric_prefixes", localizedResources.getString(R.string.u_metric_prefixes));
			    
			    // An empty Categories table skips the loop, leaving items empty. In that case only
			    // a size entry of 0 is sent in the update below.
			    if(cursor.moveToFirst()) {
				int nameColumn = cursor.getColumnIndexOrThrow("Name");
				int idColumn = cursor.getColumnIndexOrThrow("_id");
				int identColumn = cursor.getColumnIndexOrThrow("Ident");
				int positionColumn = cursor.getColumnIndexOrThrow("Position");
				
				do {
				    // Use Ident to identify name
				    String localizedValue = localisedNames.get(cursor.getString(identColumn));
				    String defaultValue = cursor.getString(nameColumn);
				    
				    // A missing or empty translation keeps the stored Name. For example, a
				    // c_custom row keeps its database name.
				    if(localizedValue == null || localizedValue.equals("")) {
					localizedValue = defaultValue;
				    }
				    
				    // The row's _id is carried in the item, and it is the key the UPDATE
				    // statement's WHERE clause matches later.
				    NamedUnit item = new NamedUnit(localizedValue, cursor.getInt(idColumn));
				    item.order = cursor.getInt(positionColumn);
				    // Idents with no entry in localisedAliases leave description as null.
				    item.description = localisedAliases.get(cursor.getString(identColumn));
				    items.add(item);
				} while(cursor.moveToNext());
			    }
			    
			    cursor.close();
			    
			    // Sort the categories by their localized names
			    Collections.sort(items);
			    
			    // Reset the Position to match the new order
			    for(int i = 0; i < items.size(); ++i) {
				// Positions become contiguous and 1-based in sorted order. For example, names
				// sorting as Area, Length, Mass get 1, 2, 3 whatever their old Position values
				// were.
				items.elementAt(i).order = i + 1;
			    }
			    
			    ContentValues values;
			    
			    // One update statement per category
			    values = new ContentValues();
			    
			    for(int i = 0; i < items.size(); ++i) {
				NamedUnit item = items.elementAt(i);
				// Name and Description pass through DatabaseAccess.escape before being placed
				// inside single quotes; Position and _id are numeric and are written directly.
				String sqlStr = "UPDATE Categories" +
					" SET Position=" + Integer.toString(item.order) +
					", Name='" + DatabaseAccess.escape(item.label) + "'" +
					", Description='" + DatabaseAccess.escape(item.description) + "'" +
					" WHERE _id=" + Integer.toString(item.id);
				
				// Each statement is keyed by its index as a string, "0" to "n-1". All of them go
				// to the provider in a single update call together with the size entry.
				values.put(Integer.toString(i), sqlStr);
			    }
			    
			    // For the total array size
			    values.put("size", Integer.toString(items.size()));
			    this.getContentResolver().update(db, values, null, null);
			    
			    values = new ContentValues();
			    
			    // Records the language the names now use, so a later launch with the same language
			    // skips this whole block. Unlike the category updates, this statement is sent
			    // through insert().
			    String sqlUpdateVersion = "UPDATE Version" + 
		    		" SET Language='" + targetLanguage + "'" +
		    		" WHERE _id=1";
			    
			    values.put("0", sqlUpdateVersion);
			    
			    this.getContentResolver().insert(db, values);
			}
		}
	
	// Integer division is greater than zero exactly when databaseVersion is 1000 or more.
	isSemiLite = ((databaseVersion / 1000 > 0)? true : false);
	
	boolean separateScreens;
	
	// Defaults to true, which matches what the upgrade block writes when the key was absent.
	separateScreens = preferences.sharedPreferences.getBoolean("separateCategoryScreen", true);
	
	if(!separateScreens) {
	    // Reset the hidden override before jumping to the converter
	    preferences.setHiddenOverride(false);
	    
	    // Started without the separate-activities extra that onItemClick adds. This activity
	    // finishes and returns before any layout, adapter or list field is set up.
	    Intent i = new Intent(getApplicationContext(), ConvertActivity.class);
	    startActivity(i);
	    this.finish();
	    return;
	}
	
	// Applied before the layout is inflated by setContentView.
	ThemedBaseActivity.applyNightMode(preferences.getBackgroundColor());
	this.setContentView(R.layout.category_activity);
	
	// Create our category manager.
	categoryManager = new UnitConverter(this, 0);

	HeaderedListAdapter adapter;
	
	// The assignment inside the argument stores the visibility this adapter is built for in
	// lastShowAll, which keeps the later comparisons in sync.
	adapter = categoryManager.createSearchAdapter(lastShowAll = preferences.isShowHidden());
	
	// Footer with the "Show More" option is only shown for Semi-Lite versions
	if(isSemiLite) {
	    adapter.showFooter = true;
	} else {
	    adapter.showFooter = false;
	}
	
	adapter.showHeader = false;
	// Tracks the show-hidden state; how the footer uses it is decided inside the adapter.
	adapter.footerAlternate = preferences.isShowHidden();
	
	categoryList = (ListView)findViewById(R.id.category_list_view);
	categoryList.setAdapter(adapter);

	categoryList.setOnItemClickListener(this);
	
	int categoryIndex;
	
	// A negative index means the stored category was not found in the list, and the list then
	// keeps its default scroll position.
	categoryIndex = categoryManager.indexOfCategory(preferences.getCurrentCategory());
	
	if(categoryIndex >= 0) {
	    categoryList.setSelection(categoryIndex);
	}
	
	// The hint is shown only while preferences.getRunCount() is between 6 and 15 inclusive.
	if(preferences.getRunCount() > 5 && preferences.getRunCount() <= 15) {
	    TextView textView = (TextView)findViewById(R.id.category_hint_text_view);
	    
	    textView.setVisibility(View.VISIBLE);
	}
	
	Configuration config = this.getResources().getConfiguration();
	
	// The rate prompt appears when preferences.getRunCount() is 10, 15, 20 and so on, and only while
	// "showRateApp" is still true. At 15 the hint is also visible.
	if(preferences.getRunCount() % 5 == 0 && preferences.getRunCount() >= 10) {
	    SharedPreferences prefs = preferences.sharedPreferences;

	    if(prefs.getBoolean("showRateApp", true)) {
		// Only on a fresh launch, so recreating the activity at a qualifying run count does not
		// reopen the dialog. Extra-large and undefined screen sizes fall to the default case and
		// never get it.
		if(savedInstanceState == null) {
		    switch(config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		    case Configuration.SCREENLAYOUT_SIZE_LARGE:
		    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
		    case Configuration.SCREENLAYOUT_SIZE_SMALL:
			// showDialog routes to onCreateDialog with id 1, which builds the rating dialog.
			this.showDialog(1);
			break;
		    default:
			break;
		    }
		}
	    }
	}
    }

    @Override
    public final Dialog onCreateDialog(int id) {
	// Returns null for any id other than 1.
	Dialog dialog = null;
	
	switch(id) {
	case 1:
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setTitle(this.getResources().getString(R.string.app_rate_title));
	    builder.setMessage(this.getResources().getString(R.string.app_rate_message));
	    // Not cancelable, so the back key does not dismiss it; the user must press one of the
	    // three buttons.
	    builder.setCancelable(false);
	    
	    // The positive and negative buttons share one listener class and are told apart by the 1
	    // and 0 passed in. The neutral button uses a different listener.
	    builder.setPositiveButton(this.getResources().getString(R.string.app_rate_rate), new RateDialogClickListener(this, 1));
	    builder.setNegativeButton(this.getResources().getString(R.string.app_rate_dont), new RateDialogClickListener(this, 0));
	    builder.setNeutralButton(this.getResources().getString(R.string.app_rate_later), new OptionClickListener(0));

	    dialog = builder.create();
	    break;
	default:
	    break;
	}
	
	return dialog;
    }
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
	super.onCreateOptionsMenu(menu);

	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.menu_categories, menu);
	
	// Must be looked up right after inflation, because updateShowMoreItem dereferences this field
	// to either label the item or hide it.
	showMoreLessItem = menu.findItem(R.id.show_more_less_cat);
	updateShowMoreItem(preferences.isShowHidden());
	
	return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
	// Manage, custom units, preferences and search each open a screen on top of this one without
	// finishing it. Returning comes back through onResume, which rebuilds the list if the
	// show-hidden setting changed meanwhile.
	switch(item.getItemId()) {
	case R.id.manage_cat:
	    /* Handle item selection */
	    Intent manageIntent = new Intent(CategoryActivity.this, ManageActivity.class);
	    startActivity(manageIntent);
	    return true;
	case R.id.custom_units_cat:
	    /* Handle item selection */
	    Intent customIntent = new Intent(CategoryActivity.this, CustomActivity.class);
	    startActivity(customIntent);
	    return true;
	case R.id.preferences_cat:
	    /* Handle item selection */
	    Intent prefsIntent = new Intent(CategoryActivity.this, PreferencesActivity.class);
	    startActivity(prefsIntent);
	    return true;
	case R.id.search_cat:
	    /* Handle item selection */
	    Intent searchIntent = new Intent(CategoryActivity.this, SearchActivity.class);
	    startActivity(searchIntent);
	    return true;
	case R.id.show_more_less_cat:
	    toggleShowMore();
	    return true;
	case R.id.rate_app_cat:
	    // The store link comes from a string resource. If no app can open it,
	    // ActivityNotFoundException is caught and the tap does nothing.
	    Intent goMarket = new Intent(Intent.ACTION_VIEW);
	    goMarket.setData(Uri.parse(getResources().getString(R.string.market_link)));
	    try {
		startActivity(goMarket);
	    } catch(ActivityNotFoundException e) {
		// Market app not found
	    }
	    return true;
	default:
	    // Unknown item ids are passed to the superclass, which decides the return value.
	    return super.onOptionsItemSelected(item);
	}
    }
    
    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
    	// Makes no changes to the menu, and returning true keeps it displayed.
    	super.onPrepareOptionsMenu(menu);
    	
    	return true;
	}
    
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
	// Only clicks from the category list are handled; clicks from any other view are ignored.
	if(parent == categoryList) {
	    // In SemiLite builds every adapter built here shows a footer, so the last row is that
	    // footer. In other builds no footer is shown, and a click on the last row selects a real
	    // category.
	    if(pos == categoryList.getCount() - 1 && isSemiLite) {
		// Last position is the show/hide more categories footer
		toggleShowMore();

		return;
	    }

	    // Store the selected category's ident.
	    preferences.setCurrentCategory(categoryManager.categoryNameAt(pos));
	    preferences.setHiddenOverride(false);

	    Intent i = new Intent(getApplicationContext(), ConvertActivity.class);
	    // The extra's key is the package prefix joined to a string resource, and its value is
	    // always true.
	    i.putExtra("com.syrevan.ucplite" + getResources().getString(R.string.separate_activities_extra), true); // for separate Category and Convert Activities

	    // This activity is not finished, so Back from the converter returns to the list.
	    startActivity(i);
	}
    }

    /**
     * Flips and persists the show-hidden preference, rebuilds the adapter when the new value
     * differs from the one the current list was built with, and then relabels the menu item. It is
     * reached from both the menu and the list footer.
     */
    public final void toggleShowMore() {
	boolean showAll;

	showAll = !preferences.isShowHidden();
	preferences.setShowHidden(showAll);

	// Comparing with lastShowAll, rather than rebuilding every time, avoids replacing the adapter
	// when the list already matches the new value.
	if(lastShowAll != showAll) { // "Show More" or "Show Less" button pressed
	    HeaderedListAdapter adapter;

	    adapter = categoryManager.createSearchAdapter(lastShowAll = preferences.isShowHidden());

	    // Footer with the "Show More" option is only shown for Semi-Lite versions
	    if(isSemiLite) {
		adapter.showFooter = true;
	    } else {
		adapter.showFooter = false;
	    }

	    adapter.showHeader = false;
	    
	    adapter.footerAlternate = preferences.isShowHidden();

	    categoryList.setAdapter(adapter);
	}

	// Runs even when no rebuild happened, and needs showMoreLessItem to have been set by
	// onCreateOptionsMenu.
	updateShowMoreItem(showAll);
    }

    /**
     * In SemiLite builds this shows a remove icon and the hide title while hidden categories are
     * visible, and an add icon with the show title otherwise. In other builds it hides the item,
     * because there is nothing to toggle.
     */
    public final void updateShowMoreItem(boolean showAll) {
	if(isSemiLite) {
	    if(showAll) {
		showMoreLessItem.setIcon(R.drawable.ic_action_remove_items);
		showMoreLessItem.setTitle(R.string.menu_hide_title);
	    } else {
		showMoreLessItem.setIcon(R.drawable.ic_action_add_items);
		showMoreLessItem.setTitle(R.string.menu_show_title);
	    }
	} else {
	    showMoreLessItem.setVisible(false);
	}
    }

    @Override
    public final void onResume() {
	// The show-hidden preference can change while another screen is on top. This compares it with
	// lastShowAll so the list is rebuilt only when it is stale.
	super.onResume();
	
	// Refresh the list when changing settings
	if(lastShowAll != preferences.isShowHidden()) {
	    HeaderedListAdapter adapter;
	    
	    adapter = categoryManager.createSearchAdapter(lastShowAll = preferences.isShowHidden());
	    
	    // Assigned directly from isSemiLite, which gives the same result as the if/else used in
	    // onCreate and toggleShowMore.
	    adapter.showFooter = isSemiLite;
	    
	    adapter.showHeader = false;
	    adapter.footerAlternate = preferences.isShowHidden();
	    
	    categoryList.setAdapter(adapter);
	}
    }
}
