/*
 * Shows a control screen for a telescope mount controller: each button sends a short command
 * string through the application object, and a once-a-second poll keeps the buttons enabled or
 * disabled to match the mount's state. onCreate hides table rows by mount type and firmware
 * version, binds the buttons and attaches listeners; the risky actions (reset, home, refine, set
 * park, mount type) ask for confirmation first. onResume refills the align-star spinner and starts
 * the poll; onPause stops it. The listeners and the poll share state through static fields on
 * MyApplication. Starting an alignment runs StartAlign, then a confirmation, then commandAlign,
 * then LaunchAlign, which opens the star Goto screen two seconds later if the alignment is still
 * running.
 */
package com.sytelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Only onCreate, onPause, onResume and the handlers below change this activity's state, and every
 * handler runs on the main thread.
 */
public class OptionsActivity extends Activity
{
    /**
     * Buttons are kept as fields because statusRunner changes their enabled state on each poll.
     * The dimmer and brighter buttons are locals in onCreate because nothing changes their state
     * after setup.
     */
    private Button TimeBtn;
    private Button ResetBtn;
    private Button HomeBtn;
    private Button AlignBtn;
    private Button RefineBtn;
    private Button ParkBtn;
    private Button UnParkBtn;
    private Button SetParkBtn;
    private Button AlertBuzzerOn;
    private Button AlertBuzzerOff;
    private Button MFPauseOn;
    private Button MFPauseOff;
    private Button AFlipNow;
    private Button AFlipOn;
    private Button AFlipOff;
    private Button MtGEM;
    private Button MtFork;
    private Button MtAltAzm;
    /**
     * Starts true so the first poll sets every button state even if UpdateStatusInfo reports no
     * change. The poll clears it and nothing shown sets it again, so later passes depend on that
     * report.
     */
    private boolean forceUpdateControls=true;
    /**
     * Decides whether statusRunner schedules the next poll. onResume sets it true and onPause sets
     * it false. It is static, so every instance of this activity shares it.
     */
    static boolean backgroundProcessing;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any of the findViewById calls below, or they find nothing.
        setContentView(R.layout.activity_options);
        // screenOrientation values 0 to 3 lock the orientation. Any other value follows the
        // sensor, using FULL_USER where API 18 or later provides it.
        if (MyApplication.screenOrientation==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); else
        if (MyApplication.screenOrientation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); else
        if (MyApplication.screenOrientation==2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); else
        if (MyApplication.screenOrientation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); else
        if (android.os.Build.VERSION.SDK_INT >= 18) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER); else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        // The keep-screen-on setting is read once here, so a change made while this screen is open
        // takes effect only when the screen is created again.
        if (((MyApplication)getApplication()).getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        ((MyApplication) getApplication()).commandString("");
        ((MyApplication)getApplication()).UpdateStatusInfo();

        // manage visibility of mount parameters fields
        TableRow tableRowMP1=(TableRow)findViewById(R.id.tableRowMP1);
        // The MP rows are shown for a GEM, and the MF rows are a subset that also depend on
        // firmware.
        TableRow tableRowMP2=(TableRow)findViewById(R.id.tableRowMP2);
        TableRow tableRowMF1=(TableRow)findViewById(R.id.tableRowMF1);
        TableRow tableRowMF2=(TableRow)findViewById(R.id.tableRowMF2);
        // Mount parameter rows show only for a GEM. The MF rows also need firmware 108 with
        // patch letter 's' or later, compared as a char.
        if (MyApplication.mountType != MyApplication.MT_GEM) {
            tableRowMP1.setVisibility(View.GONE);
            tableRowMP2.setVisibility(View.GONE);
            tableRowMF1.setVisibility(View.GONE);
            tableRowMF2.setVisibility(View.GONE);
        } else {
            tableRowMP1.setVisibility(View.VISIBLE);
            tableRowMP2.setVisibility(View.VISIBLE);
            // Example: version 108 with patch 'r' hides the MF rows, 108 with 's' and any 109 do
            // not. When the check passes, the MF rows keep whatever visibility they already had.
            if ((MyApplication.versionOnStep<108) || ((MyApplication.versionOnStep==108) && (MyApplication.versionOnStepPatch<'s'))) {
                tableRowMF1.setVisibility(View.GONE);
                tableRowMF2.setVisibility(View.GONE);
            }
        }

        // manage visibility for PA Refine
        TableRow tableRowRefinePA=(TableRow)findViewById(R.id.tableRowRefinePA);
        // Polar alignment refinement is hidden for an Alt/Azm mount, and the status loop also keeps
        // its button disabled there.
        if (MyApplication.mountType==MyApplication.MT_ALTAZM) tableRowRefinePA.setVisibility(View.GONE);
        else tableRowRefinePA.setVisibility(View.VISIBLE);

        // manage visibility of mount type change buttons
        TableRow tableRowMT1 =(TableRow)findViewById(R.id.tableRowMT1);
        TableRow tableRowMT1B=(TableRow)findViewById(R.id.tableRowMT1B);
        TableRow tableRowMT2 =(TableRow)findViewById(R.id.tableRowMT2);
        // The mount-type rows need firmware 501 or later, the same limit the poll uses before it
        // sends its mount-type query.
        if (MyApplication.versionOnStep<501) {
            tableRowMT1.setVisibility(View.GONE);
            tableRowMT1B.setVisibility(View.GONE);
            tableRowMT2.setVisibility(View.GONE);
        }

        // These ids must exist in activity_options, because every listener and the poll use these
        // fields without a null check.
        TimeBtn=(Button)findViewById(R.id.buttonTime);
        ResetBtn=(Button)findViewById(R.id.buttonReset);
        HomeBtn=(Button)findViewById(R.id.buttonHome);
        AlignBtn=(Button)findViewById(R.id.buttonAlign);
        RefineBtn=(Button)findViewById(R.id.buttonRefinePA);
        ParkBtn=(Button)findViewById(R.id.buttonPark);
        UnParkBtn=(Button)findViewById(R.id.buttonUnPark);
        SetParkBtn=(Button)findViewById(R.id.buttonSetPark);
        // Dimmer and brighter send their command without waiting for a result, so a press gives no
        // feedback.
        final Button DimmerBtn=(Button)findViewById(R.id.buttonDimmer);
        final Button BrighterBtn=(Button)findViewById(R.id.buttonBrighter);
        AlertBuzzerOn=(Button)findViewById(R.id.buttonABOn);
        AlertBuzzerOff=(Button)findViewById(R.id.buttonABOff);
        MFPauseOn=(Button)findViewById(R.id.buttonMPOn);
        MFPauseOff=(Button)findViewById(R.id.buttonMPOff);
        AFlipNow=(Button)findViewById(R.id.buttonMFNow);
        AFlipOn=(Button)findViewById(R.id.buttonMFOn);
        AFlipOff=(Button)findViewById(R.id.buttonMFOff);
        MtGEM=(Button)findViewById(R.id.buttonMTGEM);
        MtFork=(Button)findViewById(R.id.buttonMTFORK);
        MtAltAzm=(Button)findViewById(R.id.buttonMTALTAZ);

        // Asks the controller for its UTC offset with "GG", builds a GMT zone from the reply,
        // takes the phone clock in that zone, then sends the date ("SC") and the local time
        // ("SL").
        TimeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Calendar cal = Calendar.getInstance();
                int Year, Month, Day, Hour, Min, Sec;
                String cmd, cmdTime, dt, tm, r, greenwichTime;
                boolean ok;

                r=((MyApplication) getApplication()).commandString("GG");
                if (r.length()>0)
                {
                    // A usable time zone reply needs at least a sign and one digit.
                    if (r.length()>1)
                    {
                        // The sign is flipped and the first character dropped: reply "-05" gives
                        // "GMT+05", reply "+03" gives "GMT-03". If the resulting ID does not
                        // parse, TimeZone.getTimeZone falls back to GMT.
                        if (r.charAt(0)=='-') greenwichTime="GMT+"+r.substring(1); else greenwichTime="GMT-"+r.substring(1);
                        cal.setTimeZone(TimeZone.getTimeZone(greenwichTime));
                        // Only years after 2000 become two digits, for example 2024 becomes 24.
                        Year = cal.get(Calendar.YEAR); if (Year > 2000) Year -= 2000;
                        Month = cal.get(Calendar.MONTH) + 1;
                        Day = cal.get(Calendar.DATE);
                        cmd = "SC" + String.format(Locale.US, "%02d", Month) + "/" + String.format(Locale.US, "%02d", Day) + "/" + String.format(Locale.US, "%02d", Year);
                        // dt repeats the date digits without the command prefix so the toast can
                        // show them.
                        dt = String.format(Locale.US, "%02d", Month) + "/" + String.format(Locale.US, "%02d", Day) + "/" + String.format(Locale.US, "%02d", Year);
                        // HOUR runs from 0 to 11. Adding 12 for PM gives a 24-hour value: 3 PM is
                        // 3+12=15, and noon (HOUR 0, PM) is 12.
                        Hour = cal.get(Calendar.HOUR);
                        Min = cal.get(Calendar.MINUTE);
                        Sec = cal.get(Calendar.SECOND);
                        if (cal.get(Calendar.AM_PM) == Calendar.PM) Hour += 12;
                        cmdTime = "SL" + String.format(Locale.US, "%02d", Hour) + ":" + String.format(Locale.US, "%02d", Min) + ":" + String.format(Locale.US, "%02d", Sec);
                        tm = String.format(Locale.US, "%02d", Hour) + ":" + String.format(Locale.US, "%02d", Min) + ":" + String.format(Locale.US, "%02d", Sec);
                        // The && short-circuits, so the time is not sent if the date command
                        // fails. A failure of either shows no message.
                        ok = ((MyApplication) getApplication()).commandBool(cmd) && ((MyApplication) getApplication()).commandBool(cmdTime);
                        if (ok) {
                            Toast.makeText(getBaseContext(), "Set (" + dt + ", " + tm + " [" + greenwichTime + "] )", Toast.LENGTH_LONG).show();

                        }
                    } else Toast.makeText(getBaseContext(), "Get Time Zone failed, can't set date/time", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(getBaseContext(), "Get Time Zone no reply, can't set date/time", Toast.LENGTH_SHORT).show();
            }
        });

        // button click event
        ResetBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // "hF" is sent only on yes, and the dialog tells the user to move the mount to
                // home by hand first.
                AlertDialog.Builder confirm=new AlertDialog.Builder(OptionsActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
                confirm.setTitle("Reset OnStep")
                        .setMessage("If you proceed the telescope should be manually moved to the home position.  Are you sure?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), "Telescope at Polar Home, Resetting", Toast.LENGTH_SHORT).show();
                                ((MyApplication)getApplication()).commandBlind("hF");
                                ((MyApplication)getApplication()).UpdateAlignInfo();

                                // update star spinner to match OnStep status
                                Spinner AlignStars=(Spinner)findViewById(R.id.spinnerAlignStars);
                                // A positive alignLastStar selects index alignLastStar-1: with 3
                                // stars, index 2 is the item "3". Zero selects the first item, and
                                // a negative value leaves the selection alone.
                                if (MyApplication.alignUseOnStep) {
                                    if (MyApplication.alignLastStar > 0) AlignStars.setSelection(MyApplication.alignLastStar-1,false);
                                    if (MyApplication.alignLastStar == 0) AlignStars.setSelection(MyApplication.alignLastStar,false);
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), "Aborted", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });
        // On yes, "hC" is sent without waiting for a reply. Only the toast shows that the command
        // went out.
        HomeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AlertDialog.Builder confirm=new AlertDialog.Builder(OptionsActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
                confirm.setTitle("Home OnStep")
                        .setMessage("If you proceed the telescope will be moved to the home position and reset.  Are you sure?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), "Moving Telescope to Polar Home", Toast.LENGTH_SHORT).show();
                                ((MyApplication)getApplication()).commandBlind("hC");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), "Aborted", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });
        AlignBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                StartAlign();
            }
        });
        // On yes, "MP" is sent through commandInt, and any result other than 0 shows MSG_FAIL.
        RefineBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AlertDialog.Builder confirm=new AlertDialog.Builder(OptionsActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
                confirm.setTitle("Refine Polar Alignment")
                        .setMessage("Setup & 3+ Star Align the mount. Goto a bright star near NCP or SCP with Dec in 50 to 80° range (N or S.) Press the [Ok] button below. Use mount's PA adjust controls to center the star again. Optionally align the mount again.")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), "Moving to where the star should be", Toast.LENGTH_SHORT).show();
                                // r is local to this dialog handler and separate from the
                                // time-zone reply in the Time handler.
                                int r=((MyApplication)getApplication()).commandInt("MP");
                                if (r!=0) Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FAIL), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), "Aborted", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });
        // This button also serves as "continue park". While parking and waitingHome are both set,
        // the poll relabels it and a press sends "SX99,1" instead of "hP". The boolean result is
        // ignored in both cases.
        ParkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (MyApplication.parking && MyApplication.waitingHome) {
                    ((MyApplication)getApplication()).commandBool("SX99,1");
                }
                else ((MyApplication)getApplication()).commandBool("hP");
            }
        });
        // Unpark sends "hR". The poll enables this button only when parked or at home.
        UnParkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBool("hR");
            }
        });
        // Each press sends one "B-" step, and the brighter button sends one "B+" step.
        DimmerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBlind("B-");
            }
        });
        BrighterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBlind("B+");
            }
        });
        // The buzzer, pause and auto-flip buttons come in on/off pairs. From firmware 102 on, the
        // poll disables the half that matches the current state.
        AlertBuzzerOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBool("SX97,1");
            }
        });
        AlertBuzzerOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBool("SX97,0");
            }
        });
        MFPauseOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBool("SX98,1");
            }
        });
        MFPauseOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBool("SX98,0");
            }
        });
        AFlipNow.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // 0, the flip started, is reported as ERR_GOTO0, 1..9 map to ERR_GOTO1..ERR_GOTO9, anything else as a comms error
                int r = ((MyApplication) getApplication()).commandInt("MN");
                // Only a reply of 0 shows ERR_GOTO0. Errors 1 to 9 overwrite the ERR_COMMS
                // default, so negative values and values of 10 or more keep it.
                if (r==0) Toast.makeText(getBaseContext(), getResources().getString(R.string.ERR_GOTO0), Toast.LENGTH_SHORT).show();
                else {
                    String errMsg=getResources().getString(R.string.ERR_COMMS);
                    if (r == 1) errMsg = getResources().getString(R.string.ERR_GOTO1);
                    if (r == 2) errMsg = getResources().getString(R.string.ERR_GOTO2);
                    if (r == 3) errMsg = getResources().getString(R.string.ERR_GOTO3);
                    if (r == 4) errMsg = getResources().getString(R.string.ERR_GOTO4);
                    if (r == 5) errMsg = getResources().getString(R.string.ERR_GOTO5);
                    if (r == 6) errMsg = getResources().getString(R.string.ERR_GOTO6);
                    if (r == 7) errMsg = getResources().getString(R.string.ERR_GOTO7);
                    if (r == 8) errMsg = getResources().getString(R.string.ERR_GOTO8);
                    if (r == 9) errMsg = getResources().getString(R.string.ERR_GOTO9);
                    Toast.makeText(getBaseContext(), errMsg, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The on/off results are ignored. The poll's next pass shows the new state through the
        // enabled pair, from firmware 102 on.
        AFlipOn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBool("SX95,1");
            }
        });
        AFlipOff.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ((MyApplication)getApplication()).commandBool("SX95,0");
            }
        });
        // The three mount-type buttons each confirm and then send "SXEM,1", "SXEM,2" or "SXEM,3".
        // The poll's "GXEM" query then disables the button for the type now set.
        MtGEM.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AlertDialog.Builder confirm=new AlertDialog.Builder(OptionsActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
                confirm.setTitle("GEM")
                        .setMessage(getResources().getString(R.string.MT_ARE_YOU_SURE))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ((MyApplication)getApplication()).commandBool("SXEM,1");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.ABORTED), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });
        // The fork choice sends "SXEM,2" after the same confirmation as the GEM and Alt/Azm
        // choices.
        MtFork.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AlertDialog.Builder confirm=new AlertDialog.Builder(OptionsActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
                confirm.setTitle("EQ Fork")
                        .setMessage(getResources().getString(R.string.MT_ARE_YOU_SURE))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ((MyApplication)getApplication()).commandBool("SXEM,2");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.ABORTED), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });
        // The Alt/Azm choice sends "SXEM,3". The rows hidden in onCreate follow the new mount type
        // only after this screen is created again.
        MtAltAzm.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                AlertDialog.Builder confirm=new AlertDialog.Builder(OptionsActivity.this, android.app.AlertDialog.THEME_HOLO_DARK);
                confirm.setTitle("Alt/Azm")
                        .setMessage(getResources().getString(R.string.MT_ARE_YOU_SURE))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                ((MyApplication)getApplication()).commandBool("SXEM,3");
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.ABORTED), Toast.LENGTH_SHORT).show();
                            }
                        })
                        .show();
            }
        });
        // The set-park button goes through Alert, so the park position is overwritten only after a
        // confirmation.
        SetParkBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                Alert();
            }
        });
    }

    // PAUSED *****************************************************************************************
    @Override
    public void onPause() {
        // The flag is cleared first. removeCallbacks removes only a pending Updater, not a
        // statusRunner that Updater has already posted, and a cleared flag stops that pass from
        // scheduling another.
        backgroundProcessing=false;
        mHandler.removeCallbacks(Updater);
        super.onPause();
        ((MyApplication)getApplication()).activityPaused();
    }

    // RESUMED ****************************************************************************************
    @Override
    public void onResume() {
        // Alignment info is re-read on every resume because it can change while another screen,
        // such as the Goto screen opened by LaunchAlign, is in front.
        super.onResume();
        ((MyApplication)getApplication()).activityResumed();

       ((MyApplication)getApplication()).UpdateAlignInfo();
        List<String> list = new ArrayList<String>();
        // Builds the items "1" to "alignMaxStars". If alignMaxStars is 0 or less, the list is
        // empty and StartAlign finds no selected item.
        for (Integer i = 1; i <= MyApplication.alignMaxStars; i++) list.add(i.toString());
        Spinner spinner = (Spinner) findViewById(R.id.spinnerAlignStars);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A new adapter is set on each resume so the list length follows the current
        // alignMaxStars.
        spinner.setAdapter(adapter);

        // update star spinner to match OnStep status
        if (MyApplication.alignUseOnStep) {
            // Uses the same mapping as after a reset: star n selects index n-1, and 0 selects the
            // first item.
            if (MyApplication.alignLastStar > 0) spinner.setSelection(MyApplication.alignLastStar-1,false);
            if (MyApplication.alignLastStar == 0) spinner.setSelection(MyApplication.alignLastStar,false);
        }

        // The first poll runs one second after resume, and each pass schedules the next while the
        // flag stays true.
        backgroundProcessing = true;
        mHandler.postDelayed(Updater, 1000);
    }

    // UPDATE             *****************************************************************************************
    Runnable statusRunner = new Runnable() {
        // Runs on the main thread through mHandler, so it can change views directly. The status
        // read inside it also runs on that thread.
        @Override
        public void run() {
            // When UpdateStatusInfo returns false and no forced update is due, the controls are
            // left unchanged and only the next poll is scheduled.
            boolean upd=((MyApplication)getApplication()).UpdateStatusInfo();
            if (upd||forceUpdateControls) {
                forceUpdateControls=false;

                // Without status, or on firmware below 101, every status-dependent button is
                // enabled. The early return skips the scheduling at the end of run, so this branch
                // has to schedule the next poll itself.
                if ((!MyApplication.statusInfoReady) || (MyApplication.versionOnStep<101)) {
                    ParkBtn.setEnabled(true);
                    UnParkBtn.setEnabled(true);
                    SetParkBtn.setEnabled(true);
                    MFPauseOn.setEnabled(true);
                    MFPauseOff.setEnabled(true);
                    AlertBuzzerOn.setEnabled(true);
                    AlertBuzzerOff.setEnabled(true);
                    AFlipNow.setEnabled(true);
                    AFlipOn.setEnabled(true);
                    AFlipOff.setEnabled(true);
                    if (backgroundProcessing) mHandler.postDelayed(Updater, 1000);
                    return;
                }

                // if parking check if we are waiting at home
                if (MyApplication.parking && MyApplication.waitingHome) {
                    // The button's label is the only record of continue mode, and the check at 486
                    // reads it too. The label changes only when the current text is exactly
                    // "Park".
                    if (ParkBtn.getText().toString().contentEquals("Park")) {
                        ParkBtn.setText("-> Continue Park");
                        UnParkBtn.setVisibility(View.GONE);
                    }
                } else {
                    if (ParkBtn.getText().toString().contentEquals("-> Continue Park")) {
                        ParkBtn.setText("Park");
                        UnParkBtn.setVisibility(View.VISIBLE);
                    }
                }

                // manage button enable/disable states
                if (MyApplication.versionOnStep<=101) {
                    MFPauseOn.setEnabled(true);
                    MFPauseOff.setEnabled(true);
                    AlertBuzzerOn.setEnabled(true);
                    AlertBuzzerOff.setEnabled(true);
                } else {
                    // In each pair, the button for the current state is disabled: with
                    // buzzerEnabled true, On is disabled and Off is enabled.
                    if (MyApplication.pauseAtHome) { MFPauseOn.setEnabled(false); MFPauseOff.setEnabled(true); } else { MFPauseOn.setEnabled(true); MFPauseOff.setEnabled(false); }
                    if (MyApplication.buzzerEnabled) { AlertBuzzerOn.setEnabled(false); AlertBuzzerOff.setEnabled(true); } else { AlertBuzzerOn.setEnabled(true); AlertBuzzerOff.setEnabled(false); }
                    if (MyApplication.autoFlipEnabled) { AFlipOn.setEnabled(false); AFlipOff.setEnabled(true); } else { AFlipOn.setEnabled(true); AFlipOff.setEnabled(false); }
                }


                // Setting the date and time is allowed whenever the mount is neither slewing nor
                // guiding, including while parked.
                TimeBtn.setEnabled(!MyApplication.slewing && !MyApplication.guiding);

                // manage button enable/disable states
                if (MyApplication.parking) {
                    ResetBtn.setEnabled(false);
                    HomeBtn.setEnabled(false);
                    AlignBtn.setEnabled(false);
                    RefineBtn.setEnabled(false);
                    // While parking, Park can be pressed only in its continue form, which sends
                    // "SX99,1".
                    if (ParkBtn.getText().toString().contentEquals("-> Continue Park")) ParkBtn.setEnabled(true); else ParkBtn.setEnabled(false);
                    UnParkBtn.setEnabled(false);
                    SetParkBtn.setEnabled(false);
                    AFlipNow.setEnabled(false);
                } else
                if (MyApplication.parked) {
                    ResetBtn.setEnabled(true);
                    HomeBtn.setEnabled(false);
                    AlignBtn.setEnabled(false);
                    RefineBtn.setEnabled(false);
                    ParkBtn.setEnabled(false);
                    UnParkBtn.setEnabled(true);
                    SetParkBtn.setEnabled(false);
                    AFlipNow.setEnabled(false);
                } else {
                    // In normal operation, any slew or guide disables reset, home and align.
                    ResetBtn.setEnabled(!MyApplication.slewing && !MyApplication.guiding);
                    HomeBtn.setEnabled(!MyApplication.slewing && !MyApplication.guiding);
                    AlignBtn.setEnabled(!MyApplication.slewing && !MyApplication.guiding);
                    // A meridian flip is offered only on a GEM and only away from home.
                    AFlipNow.setEnabled(!MyApplication.slewing && !MyApplication.guiding && !MyApplication.atHome && (MyApplication.mountType==MyApplication.MT_GEM));
                    // Refine needs the same conditions as the flip, except that it excludes only
                    // Alt/Azm, so a fork mount can refine. This matches the row hidden in
                    // onCreate.
                    RefineBtn.setEnabled(!MyApplication.slewing && !MyApplication.guiding && !MyApplication.atHome && (MyApplication.mountType!=MyApplication.MT_ALTAZM));

                    // At home the mount can only be unparked. Park and set-park come back once it
                    // moves away from home.
                    if (MyApplication.atHome) {
                        ParkBtn.setEnabled(false);
                        UnParkBtn.setEnabled(true);
                        SetParkBtn.setEnabled(false);
                    } else {
                        ParkBtn.setEnabled(!MyApplication.slewing && !MyApplication.guiding);
                        UnParkBtn.setEnabled(false);
                        SetParkBtn.setEnabled(!MyApplication.slewing && !MyApplication.guiding);
                    }
                }

                // mount type
                if (MyApplication.versionOnStep>=501) {
                    String r = ((MyApplication)getApplication()).commandString("GXEM");
                    if (!r.equals("0")) {
                        MtGEM.setEnabled(!r.equals("1"));
                        MtFork.setEnabled(!r.equals("2"));
                        MtAltAzm.setEnabled(!r.equals("3"));
                    } else {
                        MtGEM.setEnabled(false);
                        MtFork.setEnabled(false);
                        MtAltAzm.setEnabled(false);
                    }
                }
            }

            // This is the normal next-poll scheduling. It also covers passes that changed nothing.
            if (backgroundProcessing) mHandler.postDelayed(Updater, 1000);
        }
    };
    /**
     * A Handler created with no arguments uses the Looper of the thread that creates it. This
     * field is set while the activity is constructed, so that is the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Updater only posts statusRunner. The one-second delay comes from the postDelayed calls, and
     * onPause removes Updater, not statusRunner.
     */
    private Runnable Updater = new Runnable() {
        @Override
        public void run() { mHandler.post(statusRunner); }
    };

    // MISC              *****************************************************************************************
    public void Alert() {
        // On yes, "hQ" stores the current position as the park position, and the result is
        // ignored.
        AlertDialog.Builder confirm=new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK);
        confirm.setTitle("Confirm")
                .setMessage("Overwrite any existing park position?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Toast.makeText(getBaseContext(), "Setting Park Position...", Toast.LENGTH_SHORT).show();
                        ((MyApplication)getApplication()).commandBool("hQ");
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        Toast.makeText(getBaseContext(), "Aborted", Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }
    /**
     * Checks the selected star count, re-reads alignment, then either starts a new alignment after
     * confirmation or opens the Goto screen for the alignment already running.
     */
    public void StartAlign() {
        // a single digit selects that many stars, "10" is sent as "A"
        Spinner AlignStars=(Spinner)findViewById(R.id.spinnerAlignStars);
        // An empty list, when the controller offers no stars, selects nothing.
        String S=AlignStars.getSelectedItem()==null ? "" : AlignStars.getSelectedItem().toString();
        // Stops before reading characters, so an empty selection never reaches charAt.
        if (S.length()<1) { Toast.makeText(getBaseContext(), "# of stars unknown", Toast.LENGTH_SHORT).show(); return; }
        Character C=S.charAt(0);
        // A one-character item gets '0' as its second character, so the two-character test below
        // cannot match by chance.
        Character D=null; if (S.length()==2) D=S.charAt(1); else D='0';

        // Example: "3" stays "3" and "A3" is sent, "10" becomes "A" and "AA" is sent, while "11"
        // or "12" show the toast and return.
        if ((S.length()==1)&&(C>='0')&&(C<='9')) S=C.toString(); else
        if ((S.length()==2)&&(C=='1')&&(D=='0')) S="A"; else {
            Toast.makeText(getBaseContext(), "# of stars unknown", Toast.LENGTH_SHORT).show();
            return;
        }
        ((MyApplication)getApplication()).UpdateAlignInfo();
        // A new alignment starts only when the controller allows stars and no alignment is
        // running: alignThisStar is 0, or it has passed alignLastStar. With star 2 of 3, the else
        // branch resumes that alignment instead.
        if ((MyApplication.alignMaxStars>0)&&(MyApplication.alignThisStar==0 || MyApplication.alignThisStar>MyApplication.alignLastStar)) {
            // S is copied into a final local so the anonymous dialog listener can capture it.
            final String starsForAlign = S;
            AlertDialog.Builder confirm = new AlertDialog.Builder(this, android.app.AlertDialog.THEME_HOLO_DARK);
            confirm.setTitle("Align")
                    .setMessage("If you proceed the telescope should be manually moved to the home position.  Are you sure?")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ((MyApplication) getApplication()).commandAlign("A" + starsForAlign);
                            // commandAlign runs first so that, two seconds later, LaunchAlign's
                            // check can see the alignment in the shared fields.
                            LaunchAlign();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Toast.makeText(getBaseContext(), "Aborted", Toast.LENGTH_SHORT).show();
                        }
                    })
                    .show();
        } else {
            // A running alignment is reported, and its Goto screen is reopened without sending a
            // new align command.
            Toast.makeText(getBaseContext(), "Align already in progress...", Toast.LENGTH_SHORT).show();
            LaunchAlign();
        }
    }

    /**
     * The delay gives the controller time after the align command. The check reads the shared
     * fields when the Runnable fires, not when it is posted.
     */
    public void LaunchAlign() {
        final Handler h=new Handler();
        h.postDelayed(new Runnable() {
            // The Goto screen opens only when alignLastStar is not 0 and alignThisStar has not
            // passed it: star 1 of 3 opens it, star 4 of 3 does not.
            public void run() {if ((MyApplication.alignLastStar!=0)&&(MyApplication.alignThisStar<=MyApplication.alignLastStar)) {
                Intent newIntent = new Intent(OptionsActivity.this, GotoActivity.class);
                newIntent.putExtra("catalog_name", "Named Stars");
                // Passes the named-star catalog name and file, so the Goto screen lists stars to
                // align on.
                newIntent.putExtra("catalog_file", "s.csv");
                startActivityForResult(newIntent, 0);
            } }}, 2000);
    }
}
