/*
 * Lets the user type a right ascension and a declination, pick an epoch and send the result on to
 * GotoObjectActivity as a manual target. The four epoch radio buttons write MyApplication.Epoch
 * directly, and the stored value sets which button starts checked. Accept, or the Done key on the
 * Dec field, parses and range-checks both fields, then starts GotoObjectActivity with split hours,
 * minutes and degrees plus the last site coordinates. Each resume schedules QueryLocation 200 ms
 * later; it asks the application for "Gt" and "Gg" replies and keeps the parsed site coordinates
 * in static fields.
 */
package com.sytelor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Locale;

public class ManualGotoActivity extends Activity {
    /**
     * Static, so the values outlive this activity instance. QueryLocation sets this true only
     * after both the latitude and the longitude replies are parsed.
     */
    public static boolean ValidLocation=false;
    /**
     * Latitude is stored as soon as its reply parses, so it can be fresh while CurrentLong is
     * still from an earlier query; both start at 0.
     */
    public static double CurrentLat =0;
    public static double CurrentLong=0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_goto);
        // Values 0 to 3 pin one of four fixed orientations; any other value lets the device
        // rotate, using FULL_USER on API 18 and above.
        if(MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else
        if(MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); else
        if(MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); else
        if(MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); else
            if(Build.VERSION.SDK_INT>=18) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); else
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if (((MyApplication) this.getApplication()).getKeepScreenOn())
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Read once here, so pressing JNow stores the current calendar year as the epoch.
        int Now=Calendar.getInstance().get(Calendar.YEAR);

        final RadioButton B1900 = (RadioButton) findViewById(R.id.radioButtonB1900);
        final RadioButton B1950 = (RadioButton) findViewById(R.id.radioButtonB1950);
        final RadioButton J2000 = (RadioButton) findViewById(R.id.radioButtonJ2000);
        final RadioButton JNow = (RadioButton) findViewById(R.id.radioButtonJNow);

        final EditText decEdit = (EditText) findViewById(R.id.editDec);

        Button Accept = (Button) findViewById(R.id.buttonCoordsAccept);

        // Each handler stores its epoch and unchecks the other three buttons itself, so only one
        // shows as selected.
        B1900.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.Epoch=1900;
                B1950.setChecked(false);
                J2000.setChecked(false);
                JNow.setChecked(false);
            }
        });
        B1950.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.Epoch=1950;
                B1900.setChecked(false);
                J2000.setChecked(false);
                JNow.setChecked(false);
            }
        });
        J2000.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.Epoch=2000;
                B1900.setChecked(false);
                B1950.setChecked(false);
                JNow.setChecked(false);
            }
        });
        JNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.Epoch=Now;
                B1900.setChecked(false);
                B1950.setChecked(false);
                J2000.setChecked(false);
            }
        });
        // Clear all four, then check the one matching the stored epoch; any value above 2000
        // counts as JNow, and a value such as 1925 or 0 leaves none checked.
        B1900.setChecked(false);
        B1950.setChecked(false);
        J2000.setChecked(false);
        JNow.setChecked(false);
        if (MyApplication.Epoch==1900) B1900.setChecked(true); else
            if (MyApplication.Epoch==1950) B1950.setChecked(true); else
                if (MyApplication.Epoch==2000) J2000.setChecked(true); else
                    if (MyApplication.Epoch>2000) JNow.setChecked(true);

        // Done on the keyboard runs the same path as tapping Accept; other editor actions go to
        // the default handling.
        decEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Accept.performClick();
                    return true;
                }
                return false;
            }
        });

        Accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent gotoIntent;
                gotoIntent=new Intent(ManualGotoActivity.this,GotoObjectActivity.class);
                EditText raEdit = (EditText) findViewById(R.id.editRA);
                EditText decEdit = (EditText) findViewById(R.id.editDec);

                String RA=raEdit.getText().toString();
                // Bare digits get colons inserted. For example, "1230" becomes "12:30",
                // "123045" becomes "12:30:45" and "1230.5" (tenths of a minute) becomes "12:30:30".
                // Text that already has a colon is parsed as typed.
                if ((!RA.contains(":")) && (RA.length()==4)) {
                    RA=RA.substring(0,2)+":"+RA.substring(2,4);
                } else if ((RA.length()==6) && (!RA.contains(":")) && (RA.charAt(4)=='.')) {
                    // Only one digit may follow the dot, because the length must be exactly 6.
                    RA=RA.substring(0,2)+":"+RA.substring(2,4)+":"+String.format(Locale.US,"%02d",(RA.charAt(5)-'0')*6);
                } else if ((!RA.contains(":")) && (RA.length()==6)) {
                    RA=RA.substring(0,2)+":"+RA.substring(2,4)+":"+RA.substring(4,6);
                }
                // Hours run up to the first colon and minutes up to the second. With no second
                // colon, i2 becomes the length and end becomes -1, so seconds stay 0; for "12:30"
                // that gives i=2, i2=5, raM=30, raS=0.
                int end = RA.length();
                int    raH=0,raM=0,raS=0;
                double  RAM =0;
                int i=RA.indexOf(":");
                if (i<0) {
                    Toast.makeText(ManualGotoActivity.this.getBaseContext(), "RA invalid, use hhmmss or hhmm", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    raH = Integer.parseInt(RA.substring(0,i));
                } catch(Exception e) {
                    Toast.makeText(ManualGotoActivity.this.getBaseContext(), "RA invalid, use hhmmss or hhmm", Toast.LENGTH_LONG).show();
                    return;
                }
                int i2=RA.indexOf(":",i+1);
                if (i2<0) { i2=end; end=-1; }
                if (i2<=0) {
                    Toast.makeText(ManualGotoActivity.this.getBaseContext(), "RA invalid, use hhmmss or hhmm", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    raM = Integer.parseInt(RA.substring(i + 1, i2));
                } catch(Exception e) {
                    Toast.makeText(ManualGotoActivity.this.getBaseContext(), "RA invalid, use hhmmss or hhmm", Toast.LENGTH_LONG).show();
                    return;
                }

                if (end>=0){
                    try {
                        raS = Integer.parseInt(RA.substring(i2+1, end));
                    } catch(Exception e) {
                        Toast.makeText(ManualGotoActivity.this.getBaseContext(), "RA invalid, use hhmmss or hhmm", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Every part is checked here, after parsing, so "24:00" or "12:60" parse but are
                // rejected.
                if ((raH<0) || (raH>23) ||
                    (raM<0) || (raM>59) ||
                    (raS<0) || (raS>59)) {
                    Toast.makeText(ManualGotoActivity.this.getBaseContext(), "RA invalid, 00:00:00 to 23:59:59", Toast.LENGTH_LONG).show();
                    return;
                }
                // Seconds are folded into fractional minutes, so 30 min 45 s becomes 30.75.
                RAM =raM+(raS/60.0);

                String Dec=decEdit.getText().toString();
                // Lower case lets N/S hemisphere letters be typed in either case.
                Dec=Dec.toLowerCase(Locale.US);

                int decDeg=0;
                int decMin=0;
                int decSec=0;

                try {
                    // Text with no sign and no n or s is treated as north. Empty text makes
                    // charAt(0) throw, and the catch shows the Dec format message.
                    if ((!Dec.contains("+")) && (!Dec.contains("-")) && (!Dec.contains("n")) && (!Dec.contains("s"))) Dec="+"+Dec;
                    if (Dec.charAt(0)=='n') Dec="+"+Dec.substring(1,Dec.length());
                    if (Dec.charAt(0)=='s') Dec="-"+Dec.substring(1,Dec.length());
                    // With no separators, the text with its sign must be 5 characters (sign, dd,
                    // mm) or 7 (sign, dd, mm, ss). "4530" becomes "+4530", then "+45*30";
                    // "-453015" becomes "-45*30'15". Any other length is rejected.
                    if ((!Dec.contains("*")) && (!Dec.contains("'"))) {
                        if (Dec.length()==5) Dec=Dec.substring(0,3)+"*"+Dec.substring(3,5); else
                        if (Dec.length()==7) Dec=Dec.substring(0,3)+"*"+Dec.substring(3,5)+"'"+Dec.substring(5,7); else throw new Exception();
                    }

                    // Only '+' is removed; a leading '-' stays, so decDeg parses negative and the
                    // minus can still be found by startsWith below.
                    if ((Dec.length()>0) && (Dec.charAt(0)=='+')) Dec=Dec.substring(1);

                    end = Dec.length();
                    // Degrees end at ':' or '*', minutes at ':' or an apostrophe; seconds take the
                    // rest of the text, so anything after them makes the parse fail.
                    i=Dec.indexOf(":"); if (i==-1) i=Dec.indexOf("*");
                    if (i<0) throw new Exception();
                    decDeg = Integer.parseInt(Dec.substring(0,i),10);
                    i2=Dec.indexOf(":",i+1); if (i2==-1) i2=Dec.indexOf("'");
                    if (i2<0) { i2=end; end=-1; }
                    if (i2<=0) throw new Exception();
                    decMin = Integer.parseInt(Dec.substring(i+1,i2),10);
                    if (end>=0) decSec = Integer.parseInt(Dec.substring(i2+1,end),10);
                } catch(Exception e) {
                    Toast.makeText(ManualGotoActivity.this.getBaseContext(), "Dec invalid, use [-]ddmmss or [-]ddmm", Toast.LENGTH_LONG).show();
                    return;
                }

                // decDeg is negated back to a magnitude while sign keeps the direction. "-45*30"
                // parses decDeg as -45, flips it to 45 with sign -1, and decData is -(45 + 0.5) =
                // -45.5; "-0*30" gives -0.5.
                double sign=1; if (Dec.startsWith("-")) { sign=-1; decDeg=-decDeg; }

                double decData= sign * (decDeg + decMin / 60.0 + decSec / 3600.0);

                // decDeg is a magnitude here, so the degree check works for both signs, and the
                // decData bound rejects values such as 90*30 that pass the separate part checks.
                if ((decDeg < -90) || (decDeg > 90) ||
                    (decMin < 0) || (decMin > 59) ||
                    (decSec < 0) || (decSec > 59) ||
                    (decData < -90) || (decData > 90)) {
                    try {
                        Toast.makeText(ManualGotoActivity.this.getBaseContext(), "Dec invalid, \u00B190*00'00 deg.", Toast.LENGTH_LONG).show();
                    } catch(Exception e) {
                        Toast.makeText(ManualGotoActivity.this.getBaseContext(), "Dec invalid, use [-]ddmmss or [-]ddmm", Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Degrees go out as signed text, so -0 degrees keeps its sign ("-0" with 30' is -0.5).
                // Seconds are folded into minutes, so 30' 15" is sent as 30.25.
                gotoIntent.putExtra("catalog_name","Manual Goto");
                gotoIntent.putExtra("manual_RAH",raH);
                gotoIntent.putExtra("manual_RAM",RAM);
                gotoIntent.putExtra("manual_DED",(sign<0?"-":"")+decDeg);
                gotoIntent.putExtra("manual_DEM",decMin + (decSec/60.0));
                gotoIntent.putExtra("catalog_file","N/A");
                gotoIntent.putExtra("catalog_item",0);

                // The stored site coordinates are sent as they are; they stay 0 until a location
                // query succeeds.
                gotoIntent.putExtra("Latitude",CurrentLat);
                gotoIntent.putExtra("Longitude",CurrentLong);
                startActivity(gotoIntent);
            }
        });
    }

    /**
     * Reports the pause to the application object before the activity stops being shown.
     */
    @Override
    public void onPause(){
        super.onPause();
        ((MyApplication) this.getApplication()).activityPaused();
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MyApplication) this.getApplication()).activityResumed();
        // The location query runs 200 ms after each resume, on the main thread through this
        // handler.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QueryLocation();
            }
        }, 200);
    }

    /**
     * ValidLocation is cleared first, so any failed step leaves it false.
     */
    public void QueryLocation(){
        String h="";

        ValidLocation=false;

        h=((MyApplication) this.getApplication()).commandString("Gt");
        if (h.length()==0) {
            Toast.makeText(getBaseContext(), "Get location failed", Toast.LENGTH_SHORT).show();
        } else {
            // The latitude reply is read by fixed positions: sign at index 0, two degree digits at
            // 1 to 2, two minute digits at 4 to 5, with index 3 skipped. A minus sign, 40, one
            // separator and 30 gives -40.5; any sign other than '-' is taken as positive.
            String latSign = h.substring(0, 1);
            String latDegText = h.substring(1, 3);
            String latMinText = h.substring(4, 6);
            double latDeg = Double.valueOf(latDegText);
            double latMin = Double.valueOf(latMinText);
            double latitude = latDeg + (latMin / 60.0D);

            if (latSign.contentEquals("-")) latitude = -latitude;
            CurrentLat = latitude;
            h = ((MyApplication) this.getApplication()).commandString("Gg");
            if (h.length() == 0) {
                Toast.makeText(getBaseContext(), "Get location failed", Toast.LENGTH_SHORT).show();
            } else {
                // Longitude uses three degree digits at 1 to 3 and minutes at 5 to 6, so a minus
                // sign, 075, one separator and 15 gives -75.25.
                String longSign = h.substring(0, 1);
                String longDegText = h.substring(1, 4);
                String longMinText = h.substring(5, 7);
                double longDeg = Double.valueOf(longDegText);
                double longMin = Double.valueOf(longMinText);
                double longitude = longDeg + (longMin / 60.0D);
                if (longSign.contentEquals("-")) longitude = -longitude;
                CurrentLong = longitude;
                ValidLocation = true;
            }
        }
    }

}
