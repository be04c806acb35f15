/*
 * Reads a steps-per-second value ("VS") and a default rate ("GX93") through the application's
 * command calls, and derives four alternatives from the default. Five buttons each send one of
 * those values as "SX92,<value>". While the activity is resumed, a handler loop reads "GX92" every
 * 500 ms and shows it as degrees per second. A larger rate value gives a smaller
 * degrees-per-second figure, so the slower buttons send larger values.
 */
package com.sytelor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MaxRateActivity extends Activity {

    double StepsPerSecond=0;
    /**
     * -1 marks a rate that has not been read or could not be parsed.
     */
    double DefaultMaxRate=-1;
    double CurrentMaxRate=-1;
    double FastestMaxRate=-1,FasterMaxRate=-1;
    double SlowerMaxRate=-1,SlowestMaxRate=-1;

    /**
     * Built with the US locale, so replies with '.' as the decimal separator parse the same on
     * every device.
     */
    NumberFormat nf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maxrate);
        if(MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else
        if(MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); else
        if(MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); else
        if(MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); else
            if(Build.VERSION.SDK_INT>=18) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        if (((MyApplication) this.getApplication()).getKeepScreenOn())
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // This reply is not used; h is overwritten by the next call.
        String h=((MyApplication) this.getApplication()).commandString("");

        nf = NumberFormat.getInstance(Locale.US);

        // finish() only schedules the close, so the rest of onCreate still runs using the field
        // defaults.
        h=((MyApplication) this.getApplication()).commandString("VS");
        if (h.length()>0) {
            try {
                StepsPerSecond = nf.parse(h).doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
                this.finish();
            }
        } else {
            this.finish();
        }

        h=((MyApplication) this.getApplication()).commandString("GX93");
        if (h.length()>0) {
            DefaultMaxRate=-1;
            try {
                DefaultMaxRate = nf.parse(h).doubleValue();
            } catch (ParseException e) {
                DefaultMaxRate=-1;
                this.finish();
            }
        } else {
            this.finish();
        }

        // Each derived rate is clamped to 0.25 to 2048. A default of 4 gives slowest 8, slower 6,
        // faster 2.667 and fastest 2; if the default could not be read it stays -1, and all four
        // clamp to 0.25.
        SlowestMaxRate=DefaultMaxRate*2; if (SlowestMaxRate<.25) SlowestMaxRate=.25; if (SlowestMaxRate>2048) SlowestMaxRate=2048;
        SlowerMaxRate=DefaultMaxRate*1.5; if (SlowerMaxRate<.25) SlowerMaxRate=.25; if (SlowerMaxRate>2048) SlowerMaxRate=2048;
        FasterMaxRate=DefaultMaxRate/1.5; if (FasterMaxRate<.25) FasterMaxRate=.25; if (FasterMaxRate>2048) FasterMaxRate=2048;
        FastestMaxRate=DefaultMaxRate/2; if (FastestMaxRate<.25) FastestMaxRate=.25; if (FastestMaxRate>2048) FastestMaxRate=2048;

        Button fasterGoto20 = (Button) findViewById(R.id.button20xFasterGoto);
        Button fasterGoto15 = (Button) findViewById(R.id.button15xFasterGoto);
        Button defaultGoto = (Button) findViewById(R.id.buttonDefaultGoto);
        Button slowerGoto15 = (Button) findViewById(R.id.button15xSlowerGoto);
        Button slowerGoto20 = (Button) findViewById(R.id.button20xSlowerGoto);

        // Each button rounds its stored rate to three decimals, so 2.6666 is sent as "SX92,2.667".
        // The toast appears before the command, and the boolean result is not checked.
        fasterGoto20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MaxRateActivity.this.getBaseContext(), "Setting 2X faster Goto rate...", Toast.LENGTH_SHORT).show();
                String Cmd = String.format(Locale.US,"%1.3f",MaxRateActivity.this.FastestMaxRate);
                ((MyApplication)MaxRateActivity.this.getApplication()).commandBool("SX92,"+Cmd);
            }
        });
        fasterGoto15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MaxRateActivity.this.getBaseContext(), "Setting 1.5X faster Goto rate...", Toast.LENGTH_SHORT).show();
                String Cmd = String.format(Locale.US,"%1.3f",MaxRateActivity.this.FasterMaxRate);
                ((MyApplication)MaxRateActivity.this.getApplication()).commandBool("SX92,"+Cmd);
            }
        });
        defaultGoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MaxRateActivity.this.getBaseContext(), "Setting default Goto rate...", Toast.LENGTH_SHORT).show();
                String Cmd = String.format(Locale.US,"%1.3f",MaxRateActivity.this.DefaultMaxRate);
                ((MyApplication)MaxRateActivity.this.getApplication()).commandBool("SX92,"+Cmd);
            }
        });
        slowerGoto15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MaxRateActivity.this.getBaseContext(), "Setting 1.5X slower Goto rate...", Toast.LENGTH_SHORT).show();
                String Cmd = String.format(Locale.US,"%1.3f",MaxRateActivity.this.SlowerMaxRate);
                ((MyApplication)MaxRateActivity.this.getApplication()).commandBool("SX92,"+Cmd);
            }
        });
        slowerGoto20.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MaxRateActivity.this.getBaseContext(), "Setting 2X slower Goto rate...", Toast.LENGTH_SHORT).show();
                String Cmd = String.format(Locale.US,"%1.3f",MaxRateActivity.this.SlowestMaxRate);
                ((MyApplication)MaxRateActivity.this.getApplication()).commandBool("SX92,"+Cmd);
            }
        });

    }

    /**
     * Clearing the flag and removing the pending Updater both matter: a refresh already queued
     * sees the flag false and does not reschedule.
     */
    @Override
    public void onPause(){
        backgroundProcessing=false;
        mHandler.removeCallbacks(Updater);
        super.onPause();
        ((MyApplication) this.getApplication()).activityPaused();
    }

    @Override
    public void onResume(){
        super.onResume();
        ((MyApplication) this.getApplication()).activityResumed();
        // Restarts the polling loop; the first read happens 500 ms after resume.
        backgroundProcessing=true;
        mHandler.postDelayed(Updater,500);
    }

    /**
     * Static, so it is shared by every instance of this activity.
     */
    static boolean backgroundProcessing =false;

    private Handler mHandler=new Handler();

    /**
     * Updater only posts the refresher to the same handler, and the refresher reposts Updater 500
     * ms later, which gives about one read per half second.
     */
    private Runnable Updater=new Runnable() {
        @Override
        public void run() {
            mHandler.post(maxRateRefresher);
        }
    };

    Runnable maxRateRefresher=new Runnable() {
        @Override
        public void run() {
            // An empty reply leaves the text as it was, and the loop still continues.
            String h=((MyApplication) MaxRateActivity.this.getApplication()).commandString("GX92");
            if (h.length()>0) {
                CurrentMaxRate = -1;
                try {
                    CurrentMaxRate = nf.parse(h).doubleValue();
                } catch (ParseException e) {
                    CurrentMaxRate = -1;
                }

                TextView t = (TextView) findViewById(R.id.maxRateTextView);
                if ((CurrentMaxRate != -1) && (StepsPerSecond != -1)) {
                    // The rate is divided by one million and inverted, then divided by
                    // StepsPerSecond and by 240. A rate of 16 gives 62500; with StepsPerSecond 20
                    // that is 3125, and 3125 / 240 shows "13.0 deg./sec".
                    double degPerSec=((1.0 / (CurrentMaxRate / 1000000.0)) / StepsPerSecond) / 240.0;
                    t.setText(String.format(Locale.US,"%4.1f",degPerSec)+" deg./sec");
                } else {
                    t.setText("Unknown deg./sec");
                }
            }
            if (backgroundProcessing) mHandler.postDelayed(Updater,500);
        }
    };
}
