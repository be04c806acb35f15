/*
 * Lists the user catalogs held by the controller and opens GotoActivity for the tapped one.
 * onResume calls loadCatalogList. When needs_update is set, it probes controller support, rebuilds
 * two parallel static lists (display text and 1-based catalog number), and binds the text list to
 * the list view. needs_update starts true for each instance and is cleared after every call, so
 * later resumes keep the list already shown. Toggling the hide-catalogs menu item saves the
 * preference and forces a rebuild.
 */
package com.sytelor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class UserGotoActivity extends Activity 
{
	private ListView lv;
	/**
	 * Set in onCreateOptionsMenu; onOptionsItemSelected reads the checkmark from it.
	 */
	Menu myMenu=null;
	/**
	 * An instance field, so every new instance reloads the list on its first resume.
	 */
	private boolean needs_update=true;
	/**
	 * These are static, so the list and the verified flags outlive any single instance. Each
	 * support probe, once answered (the user catalog probe: once accepted), is not sent again.
	 */
	private static ArrayList<String> myCatalogObjects = new ArrayList<String>();
	/**
	 * Holds the same index as myCatalogObjects: entry k of each list describes list row k.
	 */
	private static ArrayList<Integer> myCatalogNumbers = new ArrayList<Integer>();
    private static String catalog_name, user_catalog_name;
    private static boolean userCatalogSupportVerified=false, namedCatalogs=true, namedCatalogSupportVerified=false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_goto);
		if (MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else
		if (MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); else
		if (MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); else
		if (MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); else
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		if (((MyApplication)getApplication()).getKeepScreenOn()) getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		((MyApplication)getApplication()).commandString("");
		
		// Both names are equal, so the check in onItemClick passes and every tap opens the goto
		// screen.
		catalog_name = "User Catalog"; user_catalog_name = "User Catalog";
		lv = (ListView) findViewById(R.id.listObjectsUser);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View V, int position, long id) {
			   if (catalog_name.contentEquals(user_catalog_name)) {
		            // The file extra is the row's 1-based catalog number, which differs from the row
		            // number once unnamed catalogs are hidden. The title is the row text prefixed
		            // with "User ".
		            Integer index = myCatalogNumbers.get(position);
		            Intent intent = new Intent(UserGotoActivity.this, GotoActivity.class);
		            intent.putExtra("catalog_name", "User "+myCatalogObjects.get(position));
		            intent.putExtra("catalog_file", index.toString());

		            startActivityForResult(intent, 0);
				} 
			};});
	}

	@Override
	public void onPause() {
		super.onPause(); 
		((MyApplication)getApplication()).activityPaused();
	} 
	
	@Override
	public void onResume() { 
		super.onResume(); 
		((MyApplication)getApplication()).activityResumed();
		loadCatalogList(); 
	}

	public void loadCatalogList() {
		if (needs_update) {
			myCatalogObjects.clear();
			myCatalogNumbers.clear();
			// A rejected Lo0 requests finish(). The flag is set only when Lo0 is accepted, so a
			// controller without user catalogs is probed, and the screen closed, each time.
			if (!userCatalogSupportVerified && !((MyApplication)getApplication()).commandBool("Lo0",MyApplication.BM_SILENT)) finish();
			else userCatalogSupportVerified=true;

			// The flag is set whatever the reply. A rejected L$ turns named catalogs off for the
			// rest of the process, and no per-catalog commands are sent.
			if (!namedCatalogSupportVerified && !((MyApplication)getApplication()).commandBool("L$",MyApplication.BM_SILENT)) namedCatalogs=false;
			namedCatalogSupportVerified=true;

			// When true, only catalogs with a name are listed.
			Boolean hide=((MyApplication)getApplication()).loadHideCatalogs();

			// i runs from 1 to 15. The controller is sent the 0-based index (i=1 sends "Lo0"), and
			// the 1-based i is stored.
			for (Integer i=1; i<16; i++) {
				Boolean selectNamedCatalog=false;
				// && short-circuits, so L$ is sent only after that catalog's Lo command is
				// accepted.
				if (namedCatalogs && (((MyApplication)getApplication()).commandBool("Lo"+(i-1)))
								  && (((MyApplication)getApplication()).commandBool("L$"))) {
					String name=((MyApplication)getApplication()).commandString("LI");
					// Replies of more than four characters count as a name. The text between index
					// 1 and the first comma is kept, so "xM42,y" gives "Catalog M42".
					if (name.length()>4) {
						selectNamedCatalog=true;
						name=name.substring(1, name.indexOf(","));
						myCatalogObjects.add("Catalog "+name);
						myCatalogNumbers.add(i);
					}
				}
				// An unnamed catalog, or any catalog when named catalogs are off, is listed by
				// number unless hiding is on.
				if (!selectNamedCatalog && !hide) { myCatalogObjects.add("Catalog "+i.toString()); myCatalogNumbers.add(i); }
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.lv_rows, myCatalogObjects);
			lv.setAdapter(adapter);
		}
		// Cleared even when finish() was requested, so the list is not rebuilt before the screen
		// closes.
		needs_update=false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		myMenu=menu;
	    MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.goto_user_object, menu);
        // The checkmark comes from the saved preference, not from the current list.
        menu.findItem(R.id.menu_hide_catalogs).setChecked(((MyApplication)getApplication()).loadHideCatalogs());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case R.id.menu_hide_catalogs:
	        	// Flips the checkmark, saves the new value, then rebuilds the list at once.
	        	if( myMenu.findItem(R.id.menu_hide_catalogs).isChecked()) {
	        		myMenu.findItem(R.id.menu_hide_catalogs).setChecked(false);
	    			((MyApplication)getApplication()).saveHideCatalogs(false);
	        	} else {
	        		myMenu.findItem(R.id.menu_hide_catalogs).setChecked(true);
	    			((MyApplication)getApplication()).saveHideCatalogs(true);
	        	}
	    		// Without this, loadCatalogList would skip the rebuild, because needs_update was
	    		// cleared on resume.
	    		needs_update=true; 
	    		loadCatalogList();
	            return true;
			default: return super.onOptionsItemSelected(item);
		}
	}
}
