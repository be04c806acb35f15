/*
 * Lets the user pick one of four sites stored on the controller, shows that site's name, latitude,
 * longitude and UTC offset in editable fields, and writes edited values back. onResume clears the
 * fields and disables every button. After a short delay it asks the controller which site is
 * current, then getSites reads that site's values. Only a complete read sets the static loading
 * flag false and re-enables the buttons. The accept button checks and sends the name, latitude,
 * longitude and time zone in that order, stopping at the first bad field or refused command, while
 * the location button can fill the coordinate and time zone fields from the device instead.
 */
package com.sytelor;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SiteSelectActivity extends Activity {
    /**
     * Static, so it outlives this activity instance. It is true from the start and again whenever
     * getSites begins, and only a getSites call that reads every value sets it false. While it is
     * true, the accept button's click does nothing.
     */
    static Boolean loading = true;
    /**
     * Holds the command of the site last selected, "W0" to "W3", set by getSites and by the
     * delayed read in onResume. The accept handler maps it to the name-setting command, and any
     * other value falls back to the first site's command.
     */
    static String lastSite = "";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code is ignored there.
     */
    private static final int MY_PERMISSIONS_LOCATION = 12;
    private FusedLocationProviderClient fusedLocationClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_select);

        // Created once here and used only by the location button's click handler.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Values 0 to 3 lock the screen to one fixed orientation; any other value lets it rotate.
        if (MyApplication.screenOrientation == 0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
        if (MyApplication.screenOrientation == 1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
        if (MyApplication.screenOrientation == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        else
        if (MyApplication.screenOrientation == 3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        else {
            // FULL_USER exists only from API level 18, so older devices get FULL_SENSOR instead.
            if (Build.VERSION.SDK_INT >= 18)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // The flag applies only while this activity's window is showing.
        if (((MyApplication) getApplication()).getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ((MyApplication) getApplication()).commandString("");

        final Button siteButton1 = (Button) findViewById(R.id.buttonSite1);
        final Button siteButton2 = (Button) findViewById(R.id.buttonSite2);
        final Button siteButton3 = (Button) findViewById(R.id.buttonSite3);
        final Button siteButton4 = (Button) findViewById(R.id.buttonSite4);
        final Button buttonLocationServices = (Button) findViewById(R.id.buttonLocationServices);
        final Button buttonLimitsAccept = (Button) findViewById(R.id.buttonLimitsAccept);

        EditText editTimeZone=(EditText) findViewById(R.id.editTZ);
        // Pressing Done on the keyboard in the time zone field submits the form as if accept were
        // tapped. Other editor actions return false and keep their default handling.
        editTimeZone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId==EditorInfo.IME_ACTION_DONE) {
                    buttonLimitsAccept.performClick();
                    return true;
                }
                return false;
            }
        });

        // Only these two are disabled here. onResume, which always follows onCreate, disables all
        // six until a site has been read.
        buttonLimitsAccept.setEnabled(false);
        buttonLocationServices.setEnabled(false);

        buttonLimitsAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until getSites has read a site in full, including after a read that
                // stopped partway.
                if (loading) return;

                Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_UPLOADING), Toast.LENGTH_SHORT).show();

                final Button buttonLocationServices = (Button) findViewById(R.id.buttonLocationServices);
                final Button buttonLimitsAccept = (Button) findViewById(R.id.buttonLimitsAccept);
                final Button siteButton1 = (Button) findViewById(R.id.buttonSite1);
                final Button siteButton2 = (Button) findViewById(R.id.buttonSite2);
                final Button siteButton3 = (Button) findViewById(R.id.buttonSite3);
                final Button siteButton4 = (Button) findViewById(R.id.buttonSite4);
                // Every button is turned off while the commands go out, so the user can't start
                // another send or switch site meanwhile. Each exit path below turns them back on
                // through enableControls, including the fall-through at the end.
                buttonLimitsAccept.setEnabled(false);
                buttonLocationServices.setEnabled(false);
                siteButton1.setEnabled(false);
                siteButton2.setEnabled(false);
                siteButton3.setEnabled(false);
                siteButton4.setEnabled(false);

                EditText editSiteName = (EditText) findViewById(R.id.editSiteName);
                String s = editSiteName.getText().toString();
                // The field shows the cleaned name in full, but only its first 15 characters are
                // sent.
                String siteName = lx200Safe(s);
                editSiteName.setText(siteName);
                if (siteName.length() > 15) siteName = siteName.substring(0,15);

                // Picks the name command from lastSite: W1, W2 and W3 give SN, SO and SP, and W0
                // or anything else keeps SM. The name follows with no separator, so "Home" on the
                // first site is sent as "SMHome".
                String site = "SM";
                if (lastSite.contentEquals("W1")) site = "SN";
                if (lastSite.contentEquals("W2")) site = "SO";
                if (lastSite.contentEquals("W3")) site = "SP";

                // Each of the four settings is sent only after the one before it succeeded. A
                // refused command shows its own message and skips the rest.
                boolean success = ((MyApplication) getApplication()).commandBool(site + siteName, MyApplication.BM_SILENT);
                if (!success) Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FUP_NAME), Toast.LENGTH_SHORT).show(); else
                {
                    String ds = "";
                    try {
                        EditText editLatDeg = (EditText) findViewById(R.id.editLatDeg);
                        EditText editLatMin = (EditText) findViewById(R.id.editLatMin);

                        String ls = editLatDeg.getText().toString();
                        // A leading plus is dropped before parsing. An empty or non-numeric field
                        // makes parseInt throw, which lands in the catch below with the
                        // invalid-latitude message.
                        if (ls.length() > 0 && ls.charAt(0) == '+') ls = ls.substring(1);
                        int deg = Integer.parseInt(ls, 10);
                        int min = Integer.parseInt(editLatMin.getText().toString(), 10);

                        // One exception object serves all range checks, so throwing it reuses the
                        // same catch as a parse failure. Degrees must lie in -90..90 and minutes
                        // in 0..59, and at either pole minutes must be 0, so 90 and 30 is refused.
                        NumberFormatException e = new NumberFormatException();
                        if (deg < -90 || deg > 90 || min < 0 || min > 59) throw e;
                        if (deg == -90 && min != 0) throw e;
                        if (deg == 90 && min != 0) throw e;

                        // Example: deg 5 and min 7 give "St+05*07"; deg -33 and min 52 give
                        // "St-33*52". The sign comes from the text, so "-00" gives "St-00*..".
                        ds = "St" + (ls.startsWith("-") ? "-" : "+") + String.format(Locale.US, "%02d*%02d", Math.abs(deg), min);
                    } catch (Exception e) {
                        // Returning here sends nothing further; the name command has already gone
                        // out and is not undone.
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_INVALID_LAT), Toast.LENGTH_SHORT).show();
                        enableControls();
                        return;
                    }
                    boolean success2 = ((MyApplication) getApplication()).commandBool(ds, MyApplication.BM_SILENT);
                    if (!success2) Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FUP_LAT), Toast.LENGTH_SHORT).show(); else
                    {
                        try {
                            EditText editLongDeg = (EditText) findViewById(R.id.editLongDeg);
                            EditText editLongMin = (EditText) findViewById(R.id.editLongMin);

                            String ls = editLongDeg.getText().toString();
                            if (ls.length() > 0 && ls.charAt(0) == '+') ls = ls.substring(1);
                            int deg = Integer.parseInt(ls, 10);
                            int min = Integer.parseInt(editLongMin.getText().toString(), 10);

                            NumberFormatException e = new NumberFormatException();
                            // Same checks as for latitude but with a ±180 range. Degrees are
                            // padded to three digits: deg 122 and min 20 give "Sg+122*20", and deg
                            // -5 and min 3 give "Sg-005*03".
                            if (deg < -180 || deg > 180 || min < 0 || min > 59) throw e;
                            if (deg == -180 && min != 0) throw e;
                            if (deg == 180 && min != 0) throw e;

                            ds = "Sg" + (ls.startsWith("-") ? "-" : "+") + String.format(Locale.US, "%03d*%02d", Math.abs(deg), min);
                        } catch (Exception e) {
                            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_INVALID_LONG), Toast.LENGTH_SHORT).show();
                            enableControls();
                            return;
                        }
                        boolean success3 = ((MyApplication) getApplication()).commandBool(ds, MyApplication.BM_SILENT);
                        if (!success3) Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FUP_LONG), Toast.LENGTH_SHORT).show(); else
                        {
                            try {
                                EditText editTZ = (EditText) findViewById(R.id.editTZ);
                                EditText editTZMin = (EditText) findViewById(R.id.editTZMin);

                                String ls = editTZ.getText().toString();
                                if (ls.length() > 0 && ls.charAt(0) == '+') ls = ls.substring(1);
                                // Only whether the minutes text contains 45, 30 or 00 matters, and
                                // its numeric value is never parsed. For example, "15" leaves all
                                // three indexes at -1 and is refused.
                                String lt = editTZMin.getText().toString();
                                int n45 = lt.indexOf("45");
                                if (n45>0) lt = lt.substring(0, n45);
                                int n30 = lt.indexOf("30");
                                if (n30>0) lt = lt.substring(0, n30);
                                int n00 = lt.indexOf("00");

                                int deg = Integer.parseInt(ls, 10);

                                NumberFormatException e = new NumberFormatException();
                                // Hours must lie in -14..12, and at least one of the three minute
                                // patterns must be present.
                                if (deg < -14 || deg > 12 || (n45<0 && n30<0 && n00<0)) throw e;

                                // When both 30 and 45 appear, 30 wins. %+02d always carries a sign
                                // and pads to two characters including it, so deg 5 with "30"
                                // gives "SG+5:30", deg -10 with "00" gives "SG-10", and deg 0
                                // gives "SG+0".
                                if (n30>=0) ds="SG"+String.format(Locale.US, "%+02d:30",deg);
                                else
                                    if (n45>=0) ds="SG"+String.format(Locale.US, "%+02d:45",deg);
                                    else
                                        ds="SG"+String.format(Locale.US, "%+02d",deg);
                            } catch (Exception e) {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_INVALID_UTC), Toast.LENGTH_LONG).show();
                                enableControls();
                                return;
                            }
                            boolean success4 = ((MyApplication) getApplication()).commandBool(ds, MyApplication.BM_SILENT);
                            if (!success4) Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FUP_UTC), Toast.LENGTH_SHORT).show(); else
                            {
                                // The success message appears only when all four commands were
                                // accepted.
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_SUCCESS), Toast.LENGTH_SHORT).show();
                                enableControls();
                                return;
                            }
                        }
                    }
                }
                // a command the controller refused: the user can try again or pick another site
                enableControls();
            }
        });

        // Each site button switches the controller to its own site through getSites and reloads
        // the fields from it.
        siteButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSites("W0");
            }
        });

        siteButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSites("W1");
            }
        });

        siteButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSites("W2");
            }
        });

        siteButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSites("W3");
            }
        });

        buttonLocationServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A location permission is requested only when neither fine nor coarse permission
                // is held, so holding just coarse goes straight to the lookup. A grant does not
                // fetch a location by itself; the user taps the button again.
                if (ActivityCompat.checkSelfPermission(SiteSelectActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(SiteSelectActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // request permission
                    ActivityCompat.requestPermissions(SiteSelectActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_LOCATION);
                } else {
                    // Uses the provider's cached last fix rather than requesting a new one.
                    // Passing the activity ties the listener to it, so the listener is removed if
                    // the activity stops first.
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(SiteSelectActivity.this, new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(Location location) {
                                    // A null location, as when no fix is cached, fills nothing and
                                    // shows the failure message.
                                    if (location != null) {
                                        double l = location.getLatitude();
                                        EditText editLatDeg = (EditText) findViewById(R.id.editLatDeg);
                                        EditText editLatMin = (EditText) findViewById(R.id.editLatMin);
                                        String sign = "+";
                                        if (l < 0) {
                                            l = -l;
                                            sign = "-";
                                        }
                                        // Rounded to whole minutes first: 47.6062 gives "+47" and "36",
                                        // 27.998 gives "+28" and "00".
                                        int minutes = (int) Math.round(l * 60.);
                                        Integer deg = minutes / 60;
                                        Integer min = minutes % 60;
                                        editLatDeg.setText(sign + String.format(Locale.US, "%02d", deg));
                                        editLatMin.setText(String.format(Locale.US, "%02d", min));

                                        // Longitude is negated before formatting, so east shows
                                        // with a minus sign and west with a plus. For example,
                                        // -122.33 becomes 122.33; 7339.8 minutes rounds to 7340,
                                        // giving "+122" and "20".
                                        l = -location.getLongitude();
                                        EditText editLongDeg = (EditText) findViewById(R.id.editLongDeg);
                                        EditText editLongMin = (EditText) findViewById(R.id.editLongMin);
                                        sign = "+";
                                        if (l < 0) {
                                            l = -l;
                                            sign = "-";
                                        }
                                        // Rounding to whole minutes before splitting keeps the
                                        // minutes in 0..59, as with latitude.
                                        minutes = (int) Math.round(l * 60.);
                                        deg = minutes / 60;
                                        min = minutes % 60;
                                        editLongDeg.setText(sign + String.format(Locale.US, "%03d", deg));
                                        editLongMin.setText(String.format(Locale.US, "%02d", min));

                                        // ZONE_OFFSET is the zone's raw offset in milliseconds,
                                        // without daylight saving, and it is negated here like the
                                        // longitude. For example, UTC+1 gives -3600000, so tzh is
                                        // -1 and tzm is 0, shown as "-01" and "00".
                                        Long gmt = -(long) Calendar.getInstance().get(java.util.Calendar.ZONE_OFFSET);
                                        EditText editTZ = (EditText) findViewById(R.id.editTZ);
                                        EditText editTZMin = (EditText) findViewById(R.id.editTZMin);
                                        Long tzh = TimeUnit.MILLISECONDS.toHours(gmt);
                                        Long tzm = TimeUnit.MILLISECONDS.toMinutes(gmt - TimeUnit.HOURS.toMillis(tzh));
                                        editTZ.setText(String.format(Locale.US, "%+03d", tzh));
                                        editTZMin.setText(String.format(Locale.US, "%02d", tzm));

                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_SUCCESS), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_GPS_SVC_FAIL), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                }
            }
        });

    }

    /**
     * Removes ':', ';' and '#' and turns spaces into underscores, repeating until none of them
     * remain. For example, "My Site #1" becomes "My_Site_1". The length is not limited here.
     */
    public String lx200Safe(String s) {
        do {
            s = s.replace(":", "");
            s = s.replace(";", "");
            s = s.replace(" ", "_");
            s = s.replace("#", "");
        } while (s.contains(":") || s.contains(";") || s.contains(" ") || s.contains("#"));
        return s;
    }

    /**
     * Turns all six buttons back on, the same as enableButtons(true), but leaves loading
     * unchanged. The accept handler calls it whenever a send ends.
     */
    public void enableControls() {
        final Button buttonLocationServices = (Button) findViewById(R.id.buttonLocationServices);
        final Button buttonLimitsAccept = (Button) findViewById(R.id.buttonLimitsAccept);
        final Button siteButton1 = (Button) findViewById(R.id.buttonSite1);
        final Button siteButton2 = (Button) findViewById(R.id.buttonSite2);
        final Button siteButton3 = (Button) findViewById(R.id.buttonSite3);
        final Button siteButton4 = (Button) findViewById(R.id.buttonSite4);
        siteButton1.setEnabled(true);
        siteButton2.setEnabled(true);
        siteButton3.setEnabled(true);
        siteButton4.setEnabled(true);
        buttonLocationServices.setEnabled(true);
        buttonLimitsAccept.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) getApplication()).activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).activityResumed();

        // Every resume starts with all buttons off and the name, coordinate and hour fields
        // emptied before the controller is asked again.
        enableButtons(false);
        clearSites();

        // get the site info we have on OnStep
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                String s = ((MyApplication) getApplication()).commandString("W?");
                // An empty reply shows a failure message and falls back to "0#", which selects the
                // first site. Otherwise the reply is read as a zero-based index and shown plus
                // one, so "2" is reported as site 3.
                if (s.length() == 0) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FDOWN_SITE), Toast.LENGTH_SHORT).show();
                    s = "0#";
                } else
                {
                    int b = Integer.parseInt(s)+1;
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_SUCCESS_SITE) + Integer.toString(b), Toast.LENGTH_SHORT).show();
                }
                // Only the first character of the reply is used, so "2" selects W2.
                lastSite = "W" + s.substring(0, 1);

                getSites(lastSite);
            }
        }, 200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_LOCATION:
                // Only the first result is checked, since one permission is requested. An empty
                // array, as when the request is interrupted, counts as refused, and a grant only
                // shows a message without fetching a location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.CFG_GPS_ALLOWED), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_GPS_PERMISSION_FAIL), Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    /**
     * Selects site `siteCommand` ("W0" to "W3") on the controller, then reads its name, latitude,
     * longitude and time zone into the fields. Any failed or short reply stops the load, leaving
     * `loading` true and the buttons off.
     */
    public void getSites(String siteCommand) {
        // Raising loading first makes the accept button ignore taps until this load finishes.
        loading = true;
        enableButtons(false);
        clearSites();
        MyApplication.sleepFor(100);

        // select site
        ((MyApplication) getApplication()).commandBlind(siteCommand);
        // The site is switched on the controller before its values are read. lastSite is updated
        // even if a later read fails.
        lastSite = siteCommand;
        // The digit is moved up one character for display, so "W0" shows "Site 1 Selected:" and
        // "W3" shows "Site 4 Selected:".
        char site = siteCommand.charAt(1);
        site++;
        MyApplication.sleepFor(100);

        String s = "Site " + site + " Selected:";
        TextView textViewSiteId = (TextView) findViewById(R.id.textViewSiteId);
        textViewSiteId.setText(s);

        String ds="";
        // get the site name
        if (lastSite.contentEquals("W0")) ds = ((MyApplication) getApplication()).commandString("GM");
        if (lastSite.contentEquals("W1")) ds = ((MyApplication) getApplication()).commandString("GN");
        if (lastSite.contentEquals("W2")) ds = ((MyApplication) getApplication()).commandString("GO");
        if (lastSite.contentEquals("W3")) ds = ((MyApplication) getApplication()).commandString("GP");

        // A siteCommand other than W0 to W3 leaves ds empty and stops here with the name-failure
        // message.
        if (ds.length() == 0) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FDOWN_NAME), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText editSiteName = (EditText) findViewById(R.id.editSiteName);
        editSiteName.setText(ds);
        // Selecting the whole text lets typing replace the value instead of adding to it.
        editSiteName.setSelection(0,editSiteName.getText().length());

        // get the latitude
        ds = ((MyApplication) getApplication()).commandString("Gt");

        // Six characters are needed for the two substrings below. A reply like "+47*36" gives
        // "+47" for degrees and "36" for minutes, skipping the separator at index 3.
        if (ds.length() < 6) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FDOWN_LAT), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText editLatDeg = (EditText) findViewById(R.id.editLatDeg);
        EditText editLatMin = (EditText) findViewById(R.id.editLatMin);

        editLatDeg.setText(ds.substring(0, 3));
        editLatDeg.setSelection(0,editLatDeg.getText().length());
        editLatMin.setText(ds.substring(4, 6));
        editLatMin.setSelection(0,editLatMin.getText().length());

        // get the longitude
        ds = ((MyApplication) getApplication()).commandString("Gg");

        // Degrees here take four characters with their sign, so "+122*20" gives "+122" and "20".
        if (ds.length() < 7) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FDOWN_LONG), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText editLongDeg = (EditText) findViewById(R.id.editLongDeg);
        EditText editLongMin = (EditText) findViewById(R.id.editLongMin);

        editLongDeg.setText(ds.substring(0, 4));
        editLongDeg.setSelection(0,editLongDeg.getText().length());
        editLongMin.setText(ds.substring(5, 7));
        editLongMin.setSelection(0,editLongMin.getText().length());

        // get the time zone
        ds = ((MyApplication) getApplication()).commandString("GG");

        if (ds.length() < 3) {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FDOWN_UTC), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText editTZ = (EditText) findViewById(R.id.editTZ);
        EditText editTZMin = (EditText) findViewById(R.id.editTZMin);

        // Only replies of three or six characters are accepted. "-05" is padded to "-05:00", and
        // "+05:30" splits into "+05" and "30"; any other length shows the reply in the error
        // message.
        int l=ds.length();
        if (l==3 || l==6) {
            if (l==3) ds=ds+":00";
            editTZ.setText(ds.substring(0, 3));
            editTZMin.setText(ds.substring(4, 6));
            editTZ.setSelection(0, editTZ.getText().length());
            editTZMin.setSelection(0, editTZMin.getText().length());
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FDOWN_UTC_INVALID) + " (" + ds + ")", Toast.LENGTH_SHORT).show();
            return;
        }

        enableButtons(true);
        loading = false;
    }

    /**
     * Turns the four site buttons, the location button and the accept button on or off together.
     * onResume and getSites use it to lock the screen while a site loads.
     */
    public void enableButtons(boolean set) {
        final Button siteButton1 = (Button) findViewById(R.id.buttonSite1);
        final Button siteButton2 = (Button) findViewById(R.id.buttonSite2);
        final Button siteButton3 = (Button) findViewById(R.id.buttonSite3);
        final Button siteButton4 = (Button) findViewById(R.id.buttonSite4);
        final Button buttonLocationServices = (Button) findViewById(R.id.buttonLocationServices);
        final Button buttonLimitsAccept = (Button) findViewById(R.id.buttonLimitsAccept);
        siteButton1.setEnabled(set);
        siteButton2.setEnabled(set);
        siteButton3.setEnabled(set);
        siteButton4.setEnabled(set);
        buttonLocationServices.setEnabled(set);
        buttonLimitsAccept.setEnabled(set);
    }

    /**
     * Empties the name, latitude, longitude and time zone hour fields before a load, so a read
     * that stops early leaves them blank rather than showing another site's values. The minutes
     * field is not touched.
     */
    public void clearSites() {
        EditText editLongDeg = (EditText) findViewById(R.id.editLongDeg);
        EditText editLongMin = (EditText) findViewById(R.id.editLongMin);
        EditText editLatDeg = (EditText) findViewById(R.id.editLatDeg);
        EditText editLatMin = (EditText) findViewById(R.id.editLatMin);
        EditText editSiteName = (EditText) findViewById(R.id.editSiteName);
        EditText editTZ = (EditText) findViewById(R.id.editTZ);
        editLongDeg.setText("");
        editLongMin.setText("");
        editLatDeg.setText("");
        editLatMin.setText("");
        editSiteName.setText("");
        editTZ.setText("");
    }

}
