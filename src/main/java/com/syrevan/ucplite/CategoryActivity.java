/*
 * Startup screen that counts launches, re-syncs the stored category order with the current UI
 * language, and then either forwards straight to AndroidConvertActivity or shows the category
 * list. The version row read from CategoryDatabase decides semi-lite mode, which gives the list a
 * show-more/less toggle, both as its last row and as a menu item. The show-all flag is persisted
 * in AppSettings and mirrored in showAllCategories; toggleShowMore, onCreate and onResume rebuild
 * the list adapter with the same four steps whenever the two disagree.
 */
package com.syrevan.ucplite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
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

import java.util.Collections;
import java.util.Vector;

public class CategoryActivity extends Activity implements AdapterView.OnItemClickListener{

	/**
	 * Assigned only when the category screen is enabled; the other branch of onCreate finishes the
	 * activity before this is set.
	 */
	private CategoryListHelper categoryListHelper;
	private ListView categoryListView;
	/**
	 * Set in onCreateOptionsMenu, so it is null until the options menu has been inflated.
	 */
	private MenuItem showMoreLessItem;
	/**
	 * Local copy of the stored show-all flag, compared against AppSettings to decide whether the
	 * adapter must be rebuilt.
	 */
	private boolean showAllCategories;
	/**
	 * After onCreate this holds only the remainder modulo 1000 of the database version, with the
	 * semi-lite marker removed.
	 */
	private int versionNumber = 15;
	private boolean isSemiLite = false;
	AppSettings settings;
	/**
	 * Flips the persisted show-all flag and rebuilds the adapter only when the new value differs
	 * from the local copy, then refreshes the menu item's icon and title.
	 */
	private void toggleShowMore()
	{
		boolean showMore = settings.isShowingAllCategories();
		showMore = !showMore;
		settings.setShowingAllCategories(showMore);

		if (showAllCategories != showMore)
		{
			showAllCategories = settings.isShowingAllCategories();
			// Adapter setup order is semi-lite flag, prepare, then show-all flag; onCreate and
			// onResume repeat the same steps and must stay in step with this block.
			CategoryAdapter ca = categoryListHelper.createAdapter(showAllCategories);
			ca.setSemiLite(isSemiLite);
			ca.prepare();
			ca.setShowingAll(settings.isShowingAllCategories());
			categoryListView.setAdapter(ca);
		}
		
		updateShowMoreItem(showMore);
	}
	
	/**
	 * In semi-lite mode the icon and title describe what the next tap does: hide when all
	 * categories are shown, show otherwise. In the other mode the item is hidden entirely.
	 */
	private void updateShowMoreItem(boolean showMore)
	{  
		if (isSemiLite)
		{
			if(showMore)
			{
				showMoreLessItem.setIcon(R.drawable.ic_action_remove_items);
				showMoreLessItem.setTitle(R.string.menu_hide_title);
			} else
			{
				showMoreLessItem.setIcon(R.drawable.ic_action_add_items);
				showMoreLessItem.setTitle(R.string.menu_show_title);
			}
		} else
		{
			showMoreLessItem.setVisible(false);
		}
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new AppSettings(this);
        // A saved state means the activity is being recreated, for example after rotation, so only
        // fresh starts add to the launch count.
        if (savedInstanceState == null)
        	settings.setLaunchCount(settings.getLaunchCount() + 1);

    	settings.commit();
    	
    	String currentLanguage = StartupHelper.applyLanguage(getBaseContext(), settings.getLanguage());
    	CategoryDatabase categoryDatabase = new CategoryDatabase(this, 0);
    	Cursor cursor = categoryDatabase.queryVersionInfo();
    	String databaseLanguage = "";
    	// Default used when the version table has no row.
    	versionNumber = 15;
    	
    	if(cursor.moveToFirst())
    	{
    		final int CursorColumnLanguage = 
    			cursor.getColumnIndexOrThrow("Language");
    		
    		final int CursorColumnVersionNumber = 
    			cursor.getColumnIndexOrThrow("VersionNumber");
    		
    		final int CursorColumnDetails = 
    			cursor.getColumnIndexOrThrow("Details");
    		
    		databaseLanguage = cursor.getString(CursorColumnLanguage);  // getString might return null but we handle it before pushing it out
    		versionNumber = cursor.getInt(CursorColumnVersionNumber);
    		
    		String details = cursor.getString(CursorColumnDetails);
    		// A Details value of SemiLite, in any letter case, is folded into the number as a
    		// thousands marker: version 15 becomes 1015, which is split back by the division and
    		// remainder below.
    		if (("SemiLite").equalsIgnoreCase(details))
    			versionNumber += 1000;
    		
    		if(databaseLanguage == null)
    		{
    			databaseLanguage = "";
    		}
    	}
    	cursor.close();
    	
    	// Runs whenever the UI language differs from the one recorded in the database, including
    	// when the recorded language is empty or null.
    	if(!currentLanguage.equals(databaseLanguage))
    	{
    		cursor = categoryDatabase.queryCategories(true, false, 1);
    		
    		Vector<CategoryItem> categories = new Vector<CategoryItem>();

    		StartupHelper sh = new StartupHelper(this);
    		
    		if(cursor.moveToFirst())
    		{
    	    	final int CursorColumnName = 
    	    		cursor.getColumnIndexOrThrow("Name");
    	    	
    	    	final int CursorColumnId = 
    	    		cursor.getColumnIndexOrThrow("_id");
    	    	
    	    	final int CursorColumnIdentifier = 
    	    		cursor.getColumnIndexOrThrow("Ident");
    	    	
    	    	final int CursorColumnPosition = 
    	    		cursor.getColumnIndexOrThrow("Position");
    	    	
    			String name;
    			int id;
    			int position;
    			String identifier;
        		do
        		{   			
        			String ident = cursor.getString(CursorColumnIdentifier);
        			
        			String localizedName = sh.getLocalizedName(ident);
        			
        			name = cursor.getString(CursorColumnName);
        			
        			// Falls back to the database name when no localized name exists for the
        			// identifier.
        			if (localizedName == null || localizedName.equals(""))
        			{
        				localizedName = name;
        			}
        			
        			id = cursor.getInt(CursorColumnId);
        			identifier = cursor.getString(CursorColumnIdentifier);
        			position = cursor.getInt(CursorColumnPosition);
        			
        			CategoryItem newCategory = new CategoryItem(id, localizedName);
        			newCategory.setPosition(position);
        			int sectionId = sh.getSectionId(identifier);
        			newCategory.setSectionId(sectionId);

        			categories.add(newCategory);
        		}
        		while(cursor.moveToNext());
        		
        	}
    		cursor.close();
    		
    		// Order comes from CategoryItem's own comparison; the loop then renumbers positions
    		// from 1, so three categories get 1, 2 and 3 whatever their old positions were.
    		Collections.sort(categories);
    		
    		for (int i = 0; i < categories.size(); ++i)
    		{
    			CategoryItem item = categories.elementAt(i);
    			item.setPosition(i + 1); 
    		}

    		categoryDatabase.savePositions(categories);
    		
    		// Recording the language makes the re-sort run once per language change instead of on
    		// every launch.
    		categoryDatabase.setLanguage(currentLanguage);
    	}
    	// For 1015 this gives semi-lite true and version 15; for 15 it gives false and 15.
    	isSemiLite = versionNumber / 1000 > 0;
    	versionNumber = versionNumber %1000;
    	
    	// Open the converter directly unless the category screen is enabled
    	if (!settings.isCategoryScreenEnabled())
    	{
    		// When forwarding, finish removes this screen from the back stack and none of the list
    		// setup in the else branch runs.
    		settings.setOpenedFromSearch(false);
    		final Intent i = new Intent(this.getApplicationContext(), AndroidConvertActivity.class);
    		startActivity(i);
    		finish();
    	}
    	else
    	{
    		// The theme is set before setContentView so the inflated layout uses it.
    		if (settings.getThemeIndex() == 1)
    		{
    			this.setTheme(R.style.AppThemeLight);
    		}
    		else
    		{
    			this.setTheme(R.style.AppThemeDark);
    		}
    		setContentView(R.layout.category_activity);
    		
    		categoryListHelper = new CategoryListHelper(this, 0);
    		showAllCategories = settings.isShowingAllCategories();
    		CategoryAdapter ca = categoryListHelper.createAdapter(showAllCategories);
    		ca.setSemiLite(isSemiLite);
    		ca.prepare();
    		ca.setShowingAll(settings.isShowingAllCategories());
    		categoryListView = (ListView) findViewById(R.id.category_list_view);
    		categoryListView.setAdapter(ca);
    		categoryListView.setOnItemClickListener(this);
    		
    		// The result is used as a list index; a negative value leaves the default selection.
    		int position = categoryListHelper.getPosition(settings.getSelectedCategory());
    		
    		position = position - 1;
    		position = position + 1;
    		if(position >= 0)
    			categoryListView.setSelection(position);
    		
    		// The hint is shown on launches 6 through 15.
    		if (settings.getLaunchCount() > 5 && settings.getLaunchCount() <= 15)
    		{
    			TextView categoryHint = (TextView) findViewById(R.id.category_hint_text_view);
    			categoryHint.setVisibility(View.VISIBLE);
    		}
    		
    		Configuration cfg = getResources().getConfiguration();

    		// The rate prompt appears on launches 10, 15, 20 and so on, only on fresh starts, only
    		// if enabled, and only for small, normal or large screen layouts, so xlarge and
    		// undefined sizes never see it.
    		if (settings.getLaunchCount() % 5 == 0 
    				&& settings.getLaunchCount() >= 10 
    				&& settings.isRateReminderEnabled() 
    				&& savedInstanceState == null
    				&& (((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) ||
                        ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ||
                        ((cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
                        ))         
    		{
    			showDialog(1);
    		}
    	}   	
    }

    /**
     * Dialog id used by showDialog(1) above.
     */
    static final int RATEAPP = 1; 
    
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alert = null;
        AlertDialog.Builder builder;

        switch(id) {
        
        case  RATEAPP:
        	builder = new AlertDialog.Builder(this);
        	alert = builder
        	.setTitle(getResources().getString(R.string.app_rate_title))
        	.setMessage(getResources().getString(R.string.app_rate_message))
        	.setCancelable(false)
        	.setPositiveButton(getResources().getString(R.string.app_rate_rate), new RateAppClickListener(this))
        	.setNeutralButton(getResources().getString(R.string.app_rate_dont), new RateNeutralClickListener(this))
        	.setNegativeButton(getResources().getString(R.string.app_rate_later) , new RateLaterClickListener(this))
        	.create();     
        	break;
        }
    	return alert;
    }
    
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_categories, menu);
        
        showMoreLessItem = menu.findItem(R.id.show_more_less_cat);
        // The item reflects the stored flag at the moment the menu is created.
        updateShowMoreItem(settings.isShowingAllCategories());
		
		return true;
	}
    
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (parent == categoryListView)
		{
			// In semi-lite mode the last row acts as the show-more/less toggle rather than a
			// category.
			if(position == (categoryListView.getCount() - 1) && isSemiLite)
			{
				toggleShowMore();				
			}
			else
			{				
				position = position + 1;
				// Stores the chosen category and marks the converter as opened from this list
				// rather than from search, then starts it with the boolean extra keyed by
				// separate_activities_extra set to true.
				settings.setSelectedCategory(categoryListHelper.getCategory(position - 1));
				settings.setOpenedFromSearch(false);
				Intent i = new Intent(this.getApplicationContext(), AndroidConvertActivity.class);
				i.putExtra(getResources().getString(R.string.separate_activities_extra), true);
				startActivity(i);
			}
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        
        case R.id.search_cat:
        	Intent in = new Intent(this, SearchActivity.class);
			startActivity(in);
            return true;
            
        case R.id.show_more_less_cat:
        	toggleShowMore();
            return true;
            
        case R.id.preferences_cat:
        	Intent pr = new Intent(this, PreferencesActivity.class);
			startActivity(pr);
            return true;
            
        case R.id.manage_cat:
        	
        	Intent mp = new Intent(this, ManageActivity.class);
			startActivity(mp);
			
        	return true;
        	
        case R.id.custom_units_cat:
        	
        	Intent cu = new Intent(this, CustomActivity.class);
			startActivity(cu);
			
        	return true;
        	
		case R.id.rate_app_cat:
			
			Intent rate = new Intent(Intent.ACTION_VIEW);
			rate.setData(Uri.parse(getResources().getString(R.string.market_link)));
			// If no app can handle the market link, the exception is swallowed and the tap does
			// nothing.
			try
			{
				startActivity(rate);
			}
			catch (ActivityNotFoundException e)
			{	
			}
			
			return true;
								
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
        return true;
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Rebuilds the list when the stored show-all flag changed while this activity was in the
		// background.
		if (showAllCategories != settings.isShowingAllCategories())
		{
			showAllCategories = settings.isShowingAllCategories();
			CategoryAdapter ca = categoryListHelper.createAdapter(showAllCategories);
			ca.setSemiLite(isSemiLite);
			ca.prepare();
			ca.setShowingAll(settings.isShowingAllCategories());
			categoryListView.setAdapter(ca);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
}
