/*
 * Builds the object list for one catalog and passes the chosen row to GotoObjectActivity, along
 * with the site read from the controller. onCreate reads the site first, then fills the rows in
 * one of three ways, chosen by catalog name. For Sol Sys and user catalogs, catalog_sort is filled
 * in step with the rows. For a user catalog, catalog_file is swapped for the converted lines
 * before any click can forward it. Every click sends the catalog name, the file, the position, the
 * sort list and the site.
 */
package com.sytelor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Lists a catalog's objects; tapping one opens GotoObjectActivity for it. The asset catalogs go
 * into MyApplication's collection, one line each; Sol Sys is computed for now (UTC); a user
 * catalog (catalog_file holds its number, 1 to 15) is read from the controller and handed on as
 * lines in the fields ReadCatalog reads.
 */
public class GotoActivity extends Activity {
	/**
	 * catalog_file starts as the intent's value, either an asset name or a user catalog number,
	 * and for a user catalog ends up holding the converted text passed on to the object screen.
	 */
	private String catalog_name, catalog_file;
	/**
	 * Holds one entry per row: Sol Sys gives 0 to 8 and a user catalog gives 0 to n-1. Asset
	 * catalogs leave it empty, yet it is still sent with every click.
	 */
	private ArrayList<Integer> catalog_sort = new ArrayList<Integer>();
	/**
	 * In degrees; both stay 0 when the site replies are too short to parse.
	 */
	private double Latitude, Longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goto);
		if (MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else
		if (MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); else
		if (MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); else
		if (MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); else
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		if (((MyApplication)getApplication()).getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		MyApplication app = (MyApplication) getApplication();
		app.commandString("");

		Bundle extras = getIntent().getExtras();
		// getExtras must not be null, and catalog_name must be set, since contentEquals below is
		// called on it.
		catalog_name = extras.getString("catalog_name");
		catalog_file = extras.getString("catalog_file");

		// the site as the controller gives it: degrees, west longitude positive
		String lat = app.commandString("Gt");
		String lon = app.commandString("Gg");
		// The length checks guard the substrings. For example, "+40*30" gives 40 + 30/60 = 40.5
		// and "-073*59" gives -(73 + 59/60) ≈ -73.98. Only a leading '-' makes the value negative.
		if ((lat.length() >= 6) && (lon.length() >= 7)) {
			Latitude = (lat.startsWith("-") ? -1 : 1) * (Double.valueOf(lat.substring(1, 3)) + Double.valueOf(lat.substring(4, 6)) / 60.0);
			Longitude = (lon.startsWith("-") ? -1 : 1) * (Double.valueOf(lon.substring(1, 4)) + Double.valueOf(lon.substring(5, 7)) / 60.0);
		} else Toast.makeText(getBaseContext(), "Get location failed", Toast.LENGTH_SHORT).show();

		List<String> rows = new ArrayList<String>();
		if (catalog_name.contentEquals("Sol Sys")) {
			// rows follow ReadCatalog's planet list: the Sun, the Moon, then Mercury to Neptune
			Astro CA = new Astro();
			CA.setLat(Latitude);
			CA.setLong(Longitude);
			// The calendar is in GMT, so the Julian date is taken from the current UTC time.
			CA.SetJD(Calendar.getInstance(TimeZone.getTimeZone("GMT")));
			CA.JDToLST();
			CA.Sun();
			// Ids -1 to 7 give nine rows, and catalog_sort stores id + 1, so row 0 holds 0 and row
			// 8 holds 8. The row text is the first comma field of getPlanet.
			for (int id = -1; id <= 7; id++) {
				catalog_sort.add(id + 1);
				rows.add(CA.getPlanet(id).split(",")[0]);
			}
		} else if (catalog_name.startsWith("User Catalog")) {
			// each LR reply is one object, "name,type,HH:MM:SS,sDD*MM:SS[,magnitude]", until one
			// without those fields ends the catalog
			app.commandBool("Lo" + (Integer.parseInt(catalog_file) - 1));
			StringBuilder lines = new StringBuilder();
			// The loop ends on the first LR reply that splits into fewer than four fields.
			for (String[] f = app.commandString("LR").split(","); f.length >= 4; f = app.commandString("LR").split(",")) {
				String[] ra = f[2].split(":");
				// For example, "M42,t,05:35:17,-05*23:28,4.0" becomes
				// "M42,M42,,t,05,35.28,-05,23.47,4.0". Here 35 + 17/60 = 35.28 and 23 + 28/60 =
				// 23.47, and a "+05" sign field is written as "05". When the fifth field is
				// absent, the line ends with an empty field.
				lines.append(String.format(Locale.US, "%s,%s,,%s,%s,%.2f,%s,%.2f,%s\n", f[0], f[0], f[1],
						ra[0], Integer.parseInt(ra[1]) + Integer.parseInt(ra[2]) / 60.0,
						f[3].substring(0, 3).replace("+", ""), Integer.parseInt(f[3].substring(4, 6)) + Integer.parseInt(f[3].substring(7, 9)) / 60.0,
						f.length > 4 ? f[4] : ""));
				// Entries equal the row index, since each is added just before its row.
				catalog_sort.add(rows.size());
				rows.add(f[0]);
			}
			catalog_file = lines.toString();
		} else {
			// The collection is cleared first, so the asset's lines replace any catalog loaded
			// earlier.
			app.colClear();
			try {
				BufferedReader r = new BufferedReader(new InputStreamReader(getAssets().open(catalog_file)));
				// Blank lines are skipped, so no empty entry can end the walk below early.
				for (String line = r.readLine(); line != null; line = r.readLine()) if (!line.isEmpty()) app.colAdd(line);
				r.close();
			} catch (IOException e) {
				// A missing or unreadable asset stops the activity with an unchecked exception.
				throw new RuntimeException(e);
			}
			// The walk ends when the collection returns an empty string.
			for (String line = app.colGetFirst(); !line.isEmpty(); line = app.colGetNext()) {
				String[] f = line.split(",");
				// Named Stars shows fields 2 and 3, for example "Sirius (Alp CMa)". Other catalogs
				// show "M" plus field 0 for Messier, or else field 1 with "NGC " prefixed unless
				// it already starts with IC. The type name comes from ObjectType at index field 3,
				// so a non-numeric or out-of-range field 3 throws.
				if (catalog_name.contentEquals("Named Stars")) rows.add(f[2] + " (" + f[3] + ")");
				else rows.add((catalog_name.contentEquals("Messier") ? "M" + f[0] : (f[1].startsWith("IC") ? f[1] : "NGC " + f[1]))
						+ "  " + GotoObjectActivity.ObjectType[Integer.parseInt(f[3])]);
			}
		}

		ListView lv = (ListView) findViewById(R.id.listObjects);
		lv.setAdapter(new ArrayAdapter<String>(this, R.layout.lv_rows, rows));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(GotoActivity.this, GotoObjectActivity.class);
				intent.putExtra("catalog_name", catalog_name);
				intent.putExtra("catalog_file", catalog_file);
				// Only the row position is sent; turning it into a catalog item is left to the
				// receiving screen.
				intent.putExtra("catalog_item", position);
				intent.putIntegerArrayListExtra("catalog_sort", catalog_sort);
				intent.putExtra("Latitude", Latitude);
				intent.putExtra("Longitude", Longitude);
				startActivityForResult(intent, 0);
			}
		});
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
	}
}
