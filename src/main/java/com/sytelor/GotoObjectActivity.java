/*
 * Shows one catalog object at a time and moves the telescope through commands sent by the
 * application class. ReadCatalog parses the selected entry into the shared Astro instance CA and
 * fills the text views. It then applies the epoch, proper motion and refraction steps the catalog
 * needs. UploadCoordinates sends whatever RA and Dec CA then holds, so it must run after
 * ReadCatalog. Goto calls startSlew, the direction buttons send commands while pressed, and the
 * arrow buttons step through the catalog. A 1 s Handler loop, started in onResume and stopped in
 * onPause, refreshes status, relabels Sync/Align and Abort, and sets the buttons' enabled states
 * when slewing starts or stops.
 */
package com.sytelor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unchecked")
public class GotoObjectActivity extends Activity {

  /**
   * Static, so it is shared by every instance and by the poller. ReadCatalog leaves the object's
   * transformed RA/Dec and Alt/Azm here, and UploadCoordinates reads RA/Dec back from it, so the
   * two must be called in that order.
   */
  public static Astro CA = new Astro();

  /**
   * Indexed by the numeric type code in column 3 of the built-in catalogs, e.g. "5" gives "Spiral
   * Galaxy". "Star" sits at both 8 and 12, so those two codes show the same text.
   */
  static String[] ObjectType = {
      "Unknown", "Open Cluster", "Globular Cluster", "Planetary Nebula", "Diffuse Nebula",
      "Spiral Galaxy", "Elliptical Galaxy", "Irregular Galaxy", "Star", "Supernova Remnant",
      "Galaxy", "Cluster and Nebula", "Star", "Double Star", "Triple Star", "Asterism", "Knot"
  };

  /**
   * Each entry is a three-letter abbreviation, a comma and the full name. ReadCatalog matches the
   * abbreviation with startsWith and takes substring(4), so every entry must keep that fixed
   * three-character prefix.
   */
  static String[] Constellations = {
      "And,Andromeda", "Ant,Antlia", "Aps,Apus", "Aqr,Aquarius", "Aql,Aquila", "Ara,Ara",
      "Ari,Aries", "Aur,Auriga", "Boo,Bo\ufffdtes", "Cae,Caelum", "Cam,Camelopardalis",
      "Cnc,Cancer", "CVn,Canes Venatici", "CMa,Canis Major", "CMi,Canis Minor",
      "Cap,Capricornus", "Car,Carina", "Cas,Cassiopeia", "Cen,Centaurus", "Cep,Cepheus",
      "Cet,Cetus", "Cha,Chamaeleon", "Cir,Circinus", "Col,Columba", "Com,Coma Berenices",
      "CrA,Corona Austrina", "CrB,Corona Borealis", "Crv,Corvus", "Crt,Crater",
      "Cru,Crux", "Cyg,Cygnus", "Del,Delphinus", "Dor,Dorado", "Dra,Draco", "Equ,Equuleus",
      "Eri,Eridanus", "For,Fornax", "Gem,Gemini", "Gru,Grus", "Her,Hercules",
      "Hor,Horologium", "Hya,Hydra", "Hyi,Hydrus", "Ind,Indus", "Lac,Lacerta",
      "Leo,Leo", "LMi,Leo Minor", "Lep,Lepus", "Lib,Libra", "Lup,Lupus", "Lyn,Lynx",
      "Lyr,Lyra", "Men,Mensa", "Mic,Microscopium", "Mon,Monoceros", "Mus,Musca",
      "Nor,Norma", "Oct,Octans", "Oph,Ophiuchus", "Ori,Orion", "Pav,Pavo", "Peg,Pegasus",
      "Per,Perseus", "Phe,Phoenix", "Pic,Pictor", "Psc,Pisces", "PsA,Piscis Austrinus",
      "Pup,Puppis", "Pyx,Pyxis", "Ret,Reticulum", "Sge,Sagitta", "Sgr,Sagittarius",
      "Sco,Scorpius", "Scl,Sculptor", "Sct,Scutum", "Ser,Serpens", "Sex,Sextans", "Tau,Taurus",
      "Tel,Telescopium", "Tri,Triangulum", "TrA,Triangulum Australe", "Tuc,Tucana",
      "UMa,Ursa Major", "UMi,Ursa Minor", "Vel,Vela", "Vir,Virgo", "Vol,Volans", "Vul,Vulpecula"
  };

  /**
   * The captions of MoveN/S/E/W, not these fields, decide which direction a press sends, because
   * sendSlewCommand compares the caption text and the Reverse buttons swap captions.
   */
  private Button SyncAlign, ReverseEW, ReverseNS, MoveE, MoveW, MoveN, MoveS, Abort, Goto, GotoLeft, GotoRight;

  Double Latitude, Longitude;
  String objectName;
  /**
   * Browse position in the catalog. ReadCatalog may clamp it, and its return value is written back
   * here so the next step starts from a valid index.
   */
  Integer catalog_item;
  String catalog_name;
  /**
   * Holds "User Catalog" only when catalog_name starts with that text and is longer, otherwise it
   * is empty. ReadCatalog tests this field, not catalog_name, to detect user catalogs.
   */
  String user_catalog_name;
  /**
   * For user catalogs this holds the catalog text itself, which ReadCatalog splits into lines. For
   * the built-in catalogs it is the name of an asset.
   */
  String catalog_file;
  /**
   * Maps a browse position to an index in the planet list or in the user catalog lines, so
   * browsing follows this order rather than the file order.
   */
  ArrayList<Integer> catalog_sort;
  /**
   * Static and set only in onCreateOptionsMenu. statusPoller and the menu handler read the lock
   * item from it.
   */
  private static Menu gotoObjectMenu;
  /**
   * Opaque red, multiplied onto a direction button's background while the button is held.
   */
  final int highlightColor = 0xFFFF0000;

  private Handler mHandler;
  /**
   * Shared flag that keeps the 1 s loop alive; statusPoller reposts Updater only while it is true.
   */
  static boolean backgroundProcessing = false;
  /**
   * Static, so it survives from one activity instance to the next. firstRun makes sure each new
   * instance still applies the enabled states once.
   */
  private static boolean lastGotoStatus = true;
  /**
   * Elapsed-realtime deadline before which statusPoller skips its work. The arrow buttons set it 2
   * s ahead.
   */
  long blockAllUntil = 0;
  Runnable statusPoller;
  private Runnable Updater;
  private boolean firstRun = true;
  private int run_count = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_goto_object);

    // screenOrientation values 0..3 fix the orientation. Any other value follows the device.
    // FULL_USER needs API 18, so older devices use FULL_SENSOR.
    if (MyApplication.screenOrientation == 0)
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else if (MyApplication.screenOrientation == 1)
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    else if (MyApplication.screenOrientation == 2)
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
    else if (MyApplication.screenOrientation == 3)
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
    } else {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    Abort = (Button) findViewById(R.id.ButtonAbort);
    Goto = (Button) findViewById(R.id.buttonGoto);
    MoveN = (Button) findViewById(R.id.buttonGoto1);
    MoveW = (Button) findViewById(R.id.buttonGoto2);
    SyncAlign = (Button) findViewById(R.id.buttonGoto3);
    MoveE = (Button) findViewById(R.id.buttonGoto4);
    MoveS = (Button) findViewById(R.id.buttonGoto5);
    GotoLeft = (Button) findViewById(R.id.buttonGotoLeft);
    GotoRight = (Button) findViewById(R.id.buttonGotoRight);
    ReverseNS = (Button) findViewById(R.id.buttonGotoRevNS);
    ReverseEW = (Button) findViewById(R.id.buttonGotoRevEW);

    // These stay disabled until statusPoller's first pass sets them from the slewing state, or
    // until the lock menu item sets the browse and reverse ones.
    Abort.setEnabled(false);
    SyncAlign.setEnabled(false);
    ReverseNS.setEnabled(false);
    ReverseEW.setEnabled(false);
    GotoLeft.setEnabled(false);
    GotoRight.setEnabled(false);

    if (((MyApplication) this.getApplication()).getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    MyApplication.sleepFor(200);

    Bundle extras = getIntent().getExtras();
    // The intent must carry catalog_name, because the length test below dereferences it.
    catalog_name = extras.getString("catalog_name");

    // The length must exceed 12, so a name that is exactly "User Catalog" is not treated as a user
    // catalog, while e.g. "User Catalog 2" is.
    if ((catalog_name.length() > 12) && (catalog_name.substring(0, 12).contentEquals("User Catalog"))) {
      user_catalog_name = "User Catalog";
    } else user_catalog_name = "";

    catalog_file = extras.getString("catalog_file");
    // catalog_item is an Integer, so the ++ and -- in the arrow handlers unbox it and box it
    // again.
    catalog_item = extras.getInt("catalog_item");
    catalog_sort = extras.getIntegerArrayList("catalog_sort");
    Latitude = extras.getDouble("Latitude");
    Longitude = extras.getDouble("Longitude");

    // The calendar is in GMT, so the year later used for the epoch steps is the UTC year. The
    // arrow handlers capture this same instance, so their recomputations reuse the time taken
    // here.
    final Calendar c = Calendar.getInstance();
    c.setTimeZone(TimeZone.getTimeZone("GMT"));

    // Site and time must be set on CA before ReadCatalog, which converts to Alt/Azm and may
    // refract using them.
    CA.setLat(Latitude);
    CA.setLong(Longitude);
    CA.SetJD(c);
    CA.JDToLST();
    CA.Sun();

    // ReadCatalog returns the clamped item. For example, an index past the end of a nine-entry
    // sorted list comes back as 8.
    catalog_item = ReadCatalog(catalog_file, catalog_name, catalog_item, c);

    // The upload result sets Goto's state here and replaces the altitude-based setting ReadCatalog
    // just made. As a result, Goto is enabled for an object under 5° whenever the upload succeeds.
    if (UploadCoordinates()) {
      Goto.setEnabled(true);
    } else Goto.setEnabled(false);

    GotoLeft.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Holds statusPoller off for 2 s so that its refresh does not interleave with this catalog
        // step and upload.
        blockAllUntil = SystemClock.elapsedRealtime() + 2000;
        // ReadCatalog's clamp undoes a step below the first entry. For built-in catalogs, an empty
        // entry before the start moves forward one place.
        catalog_item--;
        catalog_item = ReadCatalog(catalog_file, catalog_name, catalog_item, c);
        if (UploadCoordinates()) {
          Goto.setEnabled(true);
        } else Goto.setEnabled(false);
      }
    });

    GotoRight.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        blockAllUntil = SystemClock.elapsedRealtime() + 2000;
        // Works like the left arrow but forward. Past the end, ReadCatalog clamps the index or
        // steps back one place.
        catalog_item++;
        catalog_item = ReadCatalog(catalog_file, catalog_name, catalog_item, c);
        if (UploadCoordinates()) {
          Goto.setEnabled(true);
        } else Goto.setEnabled(false);
      }
    });

    Abort.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The caption decides the command. statusPoller renames this button "-> Continue" while
        // slewing and waiting at home, and then the click sends SX99,1 instead of Q.
        if (Abort.getText().toString().contentEquals("Abort")) {
          ((MyApplication) getApplication()).commandBlind("Q");
        } else {
          ((MyApplication) getApplication()).commandBool("SX99,1");
        }
      }
    });

    Goto.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Proceed if Sun isn't specified
        if (!objectName.contentEquals("Sun")) {
          startSlew();
        } else {
          // Otherwise, show Alert Dialog and get confirmation
          // The message
          new AlertDialog.Builder(GotoObjectActivity.this)
              .setTitle("WARNING!!!")
              .setMessage("Pointing a telescope at the Sun without proper equipment can be dangerous, are you sure?")
              // The icon
              .setIcon(android.R.drawable.ic_dialog_alert)
              // Define response -> proceed
              .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                // Only Yes calls startSlew. No has no listener, so declining sends nothing.
                public void onClick(DialogInterface dialog, int whichButton) {
                  Toast.makeText(GotoObjectActivity.this, "Proceeding...", Toast.LENGTH_SHORT).show();
                  startSlew();
                }
              })
              // Define response -> abort (i.e. do nothing)
              .setNegativeButton("No", null).show();
        }
      }
    });

    ReverseEW.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Swaps captions only. Since sendSlewCommand goes by caption, the two buttons then send
        // each other's direction.
        String temp = MoveW.getText().toString();
        MoveW.setText(MoveE.getText().toString());
        MoveE.setText(temp);
      }
    });

    ReverseNS.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The same caption swap for north and south.
        String temp = MoveN.getText().toString();
        MoveN.setText(MoveS.getText().toString());
        MoveS.setText(temp);
      }
    });
    SyncAlign.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Sync mode applies when no alignment is planned or all stars are done. Otherwise this is
        // align mode. The same test appears in the long-click dialog and in statusPoller, and all
        // copies must stay in agreement.
        if ((MyApplication.alignLastStar == 0) || (MyApplication.alignThisStar > MyApplication.alignLastStar)) {
          Toast.makeText(GotoObjectActivity.this.getBaseContext(), getResources().getString(R.string.MSG_PRESS_HOLD_SYNC), Toast.LENGTH_SHORT).show();
        } else Toast.makeText(GotoObjectActivity.this.getBaseContext(), getResources().getString(R.string.MSG_PRESS_HOLD_ALIGN), Toast.LENGTH_SHORT).show();
      }
    });

    SyncAlign.setOnLongClickListener(new View.OnLongClickListener() {
      public boolean onLongClick(View v) {
        String message = "", quest = "";

        if ((MyApplication.alignLastStar == 0) || (MyApplication.alignThisStar > MyApplication.alignLastStar)) {
          message = getResources().getString(R.string.MSG_SYNC_HERE);
          quest = getResources().getString(R.string.MSG_SYNC_ALIGN);
        } else {
          message = getResources().getString(R.string.MSG_ALIGN_POINT);
          quest = getResources().getString(R.string.MSG_SYNC_ALIGN);
        }

        // The mode is tested again when Yes is pressed, so a status change while the dialog is
        // open selects the command for the current mode.
        new AlertDialog.Builder(GotoObjectActivity.this, AlertDialog.THEME_HOLO_DARK)
            .setTitle(quest)
            .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Sync sends CS blind. Align sends A+ through commandAlign and closes this
                // activity only when that call returns true.
                if ((MyApplication.alignLastStar == 0) || (MyApplication.alignThisStar > MyApplication.alignLastStar)) {
                    ((MyApplication) GotoObjectActivity.this.getApplication()).commandBlind("CS");
                } else if (((MyApplication) GotoObjectActivity.this.getApplication()).commandAlign("A+")) GotoObjectActivity.this.finish();
              }
            })
            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                Toast.makeText(GotoObjectActivity.this.getBaseContext(), getResources().getString(R.string.ABORTED), Toast.LENGTH_SHORT).show();
              }
            }).show();
        // Returning true consumes the long press, so the short-click toast does not also fire.
        return true;
      }
    });

    // Touch listeners, not click listeners, so one command goes out on press and another on
    // release.
    MoveN.setOnTouchListener(new Button.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent m) {
        return (sendSlewCommand(view, m, MoveN));
      }
    });

    MoveS.setOnTouchListener(new Button.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent m) {
        return (sendSlewCommand(view, m, MoveS));
      }
    });

    MoveE.setOnTouchListener(new Button.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent m) {
        return (sendSlewCommand(view, m, MoveE));
      }
    });

    MoveW.setOnTouchListener(new Button.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent m) {
        return (sendSlewCommand(view, m, MoveW));
      }
    });

    statusPoller = new Runnable() {
      @Override
      public void run() {
        // A negative difference means the deadline set by an arrow click has not passed yet. The
        // loop still reposts, so polling resumes afterwards.
        if ((SystemClock.elapsedRealtime() - blockAllUntil) < 0) {
          if (backgroundProcessing) mHandler.postDelayed(Updater, 1000); // 1 seconds
          return;
        }
        ((MyApplication) GotoObjectActivity.this.getApplication()).UpdateAlignInfo();
        ((MyApplication) GotoObjectActivity.this.getApplication()).UpdateStatusInfo();
        // Runs when run_count is a multiple of 60 and the scope is not slewing. Time and Sun are
        // recomputed on CA, and ReadCatalog reruns so Alt/Azm and Goto's altitude-based state
        // follow the sky.
        if ((run_count % 60) == 0) if (!MyApplication.slewing) {
          final Calendar c = Calendar.getInstance();
          c.setTimeZone(TimeZone.getTimeZone("GMT"));
          CA.SetJD(c);
          CA.JDToLST();
          CA.Sun();
          // note that this call updates the Alt and Azm fields
          ReadCatalog(catalog_file, catalog_name, catalog_item, c);
        }

        if ((MyApplication.alignLastStar == 0) || (MyApplication.alignThisStar > MyApplication.alignLastStar))
          SyncAlign.setText("Sync");
        else SyncAlign.setText("Align");

        // abort becomes continue while waiting at home
        if ((MyApplication.slewing) && (MyApplication.waitingHome))
          { if (Abort.getText().toString().contentEquals("Abort")) Abort.setText("-> Continue"); }
        else if (Abort.getText().toString().contentEquals("-> Continue")) Abort.setText("Abort");

        // Runs only when slewing changes or on this instance's first pass, so enabled states set
        // elsewhere are not overwritten every second. While slewing, only Abort is usable. The
        // browse and reverse buttons also stay off while the lock item is checked, which needs
        // gotoObjectMenu to have been set by onCreateOptionsMenu.
        if ((MyApplication.slewing != lastGotoStatus) || (firstRun)) {
          firstRun = false;
          lastGotoStatus = MyApplication.slewing;
          Abort.setEnabled(MyApplication.slewing);
          Goto.setEnabled(!MyApplication.slewing);
          MoveN.setEnabled(!MyApplication.slewing);
          MoveW.setEnabled(!MyApplication.slewing);
          SyncAlign.setEnabled(!MyApplication.slewing);
          MoveE.setEnabled(!MyApplication.slewing);
          MoveS.setEnabled(!MyApplication.slewing);
          GotoLeft.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
          GotoRight.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
          ReverseNS.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
          ReverseEW.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
        }

        if (backgroundProcessing) mHandler.postDelayed(Updater, 1000); // 1 second updater
      }
    };
    // Created in onCreate on the main thread, so the posted runnables run on that thread and can
    // touch the views.
    mHandler = new Handler();

    // Updater and statusPoller form a 1 s loop. onResume starts it, statusPoller reposts it while
    // backgroundProcessing is set, and onPause clears the flag and removes the pending post.
    Updater = new Runnable() {
      public void run() {
        mHandler.post(statusPoller);
      }
    };

  }

  @Override
  public void onPause() {
    // The flag is cleared before removing callbacks, so a statusPoller that is already queued will
    // not post again.
    backgroundProcessing = false;
    mHandler.removeCallbacks(Updater);
    super.onPause();
    ((MyApplication) this.getApplication()).activityPaused();
  }

  @Override
  public void onResume() {
    super.onResume();
    ((MyApplication) this.getApplication()).activityResumed();
    // The flag is set before posting, so the first statusPoller pass reposts itself; the first
    // poll comes 1 s after resume.
    backgroundProcessing = true;
    mHandler.postDelayed(Updater, 1000); // 1 second updater
  }

  /**
   * Sends RA and then Dec as two commands built from CA's current values, which ReadCatalog has
   * already transformed. Dec is sent only if RA was accepted. Returns true only when both commands
   * were accepted, and shows a toast otherwise.
   */
  public boolean UploadCoordinates() {
    boolean err = false;

    // Ra Dec must be upload to scope before issuing Ms command
    double ra = CA.getRA();
    // normalize RA into 0..24 hours
    while (ra < 0.0) ra += 24.0;
    while (ra >= 24.0) ra -= 24.0;
    // Fields are truncated, not rounded. For example, ra = 5.5 gives 5 h, 30 min and 0 s, which
    // produces the command Sr05:30:00.
    double hour_fraction = ra - Math.floor(ra);
    double minutes_fraction = 60.0 * hour_fraction;
    double min_fraction = minutes_fraction - Math.floor(minutes_fraction);
    double seconds = 60.0 * min_fraction;

    int h = (int) Math.floor(ra);
    int m = (int) Math.floor(minutes_fraction);
    int s = (int) Math.floor(seconds);

    String cmd = String.format(Locale.US, "Sr%02d:%02d:%02d", //
        h, m, s);
    if (!((MyApplication) getApplication()).commandBool(cmd, MyApplication.BM_SILENT)) err = true;
    else {
      // The sign is taken off first so the floors work on the magnitude. For example, dec = -12.5
      // becomes Sd- followed by 12*30:00.
      double dec = CA.getDec();
      if (dec < 0) {
        dec = -dec;
        cmd = "Sd-";
      } else cmd = "Sd+";

      // Reuses the hour variables for degrees: the fraction of a degree becomes arcminutes, then
      // arcseconds.
      hour_fraction = dec - Math.floor(dec);
      minutes_fraction = 60.0 * hour_fraction;
      min_fraction = minutes_fraction - Math.floor(minutes_fraction);
      seconds = 60.0 * min_fraction;
      int dd = (int) Math.floor(dec);
      m = (int) Math.floor(minutes_fraction);
      s = (int) Math.floor(seconds);

      cmd += String.format(Locale.US, "%02d*%02d:%02d", //
          dd, m, s);
      if (!((MyApplication) getApplication()).commandBool(cmd, MyApplication.BM_SILENT)) err = true;
    }

    if (err) {
      Toast.makeText(this.getBaseContext(), "Setting coordinates failed", Toast.LENGTH_SHORT).show();
    }

    return !err;
  }

  /**
   * Works from the button's caption, so after a Reverse swap the button labelled North sends the
   * north commands. Press sends the M-prefixed command for that direction and tints the button.
   * Release sends the Q-prefixed one and clears the tint. Other touch actions return false and
   * send nothing.
   */
  protected boolean sendSlewCommand(View v, MotionEvent m, Button b) {
    String bCaption = b.getText().toString();
    switch (m.getAction()) {
    case MotionEvent.ACTION_DOWN:
      // Each caption is compared with all four direction strings. A caption matching none of them
      // sends nothing, but the button is still tinted.
      if (bCaption.contentEquals(getResources().getString(R.string.NORTH)))
        ((MyApplication) getApplication()).commandBlind("Mn");
      if (bCaption.contentEquals(getResources().getString(R.string.SOUTH)))
        ((MyApplication) getApplication()).commandBlind("Ms");
      if (bCaption.contentEquals(getResources().getString(R.string.EAST)))
        ((MyApplication) getApplication()).commandBlind("Me");
      if (bCaption.contentEquals(getResources().getString(R.string.WEST)))
        ((MyApplication) getApplication()).commandBlind("Mw");
      v.getBackground().setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
      return true;
    case MotionEvent.ACTION_UP:
      if (bCaption.contentEquals(getResources().getString(R.string.NORTH)))
        ((MyApplication) getApplication()).commandBlind("Qn");
      if (bCaption.contentEquals(getResources().getString(R.string.SOUTH)))
        ((MyApplication) getApplication()).commandBlind("Qs");
      if (bCaption.contentEquals(getResources().getString(R.string.EAST)))
        ((MyApplication) getApplication()).commandBlind("Qe");
      if (bCaption.contentEquals(getResources().getString(R.string.WEST)))
        ((MyApplication) getApplication()).commandBlind("Qw");
      v.getBackground().clearColorFilter();
      return true;
    default:
      return false;
    }
  }

  /**
   * Resolves the entry at item for the named catalog into a string array, fills the views, sets
   * CA's RA/Dec from it and returns item after any clamping. Columns follow one layout: 0 name or
   * Messier id, 1 second id, 2 constellation, 3 type, 4-5 RA hours and minutes, 6-7 Dec degrees
   * and minutes, 8 magnitude, 9 distance, 10 size. Sol Sys and Named Stars use some columns
   * differently, as handled below.
   */
  protected int ReadCatalog(String c_filename, String c_name, int item, Calendar c) {
    String[] c_item;

    try {

      // For built-in catalogs, the asset is opened and closed only so that a missing file raises
      // IOException, which becomes a RuntimeException at the end. The entry text itself comes from
      // colGetItem.
      if (c_name.contentEquals("Messier") || c_name.contentEquals("NGC/IC") || c_name.contentEquals("Herschel 400") || c_name.contentEquals("Named Stars")) {
        AssetManager am = getAssets();
        InputStream is = am.open(c_filename);
        is.close();

        String catalog_entry = ((MyApplication) this.getApplication()).colGetItem(item);
        // An empty entry past either end moves back by one place only. For example, item 110 with
        // an empty result retries 109, and that result is used even if it is also empty.
        if ((catalog_entry.length() == 0) && (item > 0)) {
          item--;
          catalog_entry = ((MyApplication) this.getApplication()).colGetItem(item);
        }
        if ((catalog_entry.length() == 0) && (item < 0)) {
          item++;
          catalog_entry = ((MyApplication) this.getApplication()).colGetItem(item);
        }

        c_item = catalog_entry.split(",");
      } else if (c_name.contentEquals("Sol Sys")) {

        // Nine entries, from getPlanet(-1) to getPlanet(7); catalog_sort holds indices into this
        // list.
        List<String> planetItem = Arrays.asList(
            CA.getPlanet(-1),
            CA.getPlanet(0),
            CA.getPlanet(1),
            CA.getPlanet(2),
            CA.getPlanet(3),
            CA.getPlanet(4),
            CA.getPlanet(5),
            CA.getPlanet(6),
            CA.getPlanet(7)
        );

        // Clamped to the sorted list: with nine entries, item -1 becomes 0 and item 9 becomes 8.
        if (item < 0) item = 0;
        if (item > (catalog_sort.size() - 1)) item = (catalog_sort.size() - 1);

        c_item = planetItem.get(catalog_sort.get(item)).split(",");

      } else if (c_name.contentEquals("Manual Goto")) {
        // Manual Goto has a single entry, so item ends as 0 and the arrow buttons cannot move it.
        if (item < 0) item = 0;
        if (item > 0) item = 0;
        // Coordinates come from the intent and are arranged in the same eight columns as a catalog
        // line. With no columns 8 to 10, the magnitude and size below end up blank.
        Bundle extras = getIntent().getExtras();
        Integer ra_H = extras.getInt("manual_RAH");
        double ra_M = extras.getDouble("manual_RAM");
        String dec_D = extras.getString("manual_DED");
        double dec_M = extras.getDouble("manual_DEM");
        // Build array containing the coordinates
        c_item = new String[] {
            "Manual Goto", "N/A", "N/A", "N/A", ra_H.toString(), String.format(Locale.US, "%.2f", ra_M), dec_D, String.format(Locale.US, "%.2f", dec_M)
        };

      } else if (user_catalog_name.contentEquals("User Catalog")) {
        // read a list of lines into an array
        List<String> USERObjectsList = Arrays.asList(c_filename.split("[\\r\\n]+"));
        // Each line of the catalog text is one object. Blank lines drop out because the split
        // pattern consumes runs of line breaks. item is clamped to catalog_sort as for Sol Sys.
        if (item < 0) item = 0;
        if (item > (catalog_sort.size() - 1)) item = (catalog_sort.size() - 1);

        c_item = (USERObjectsList.get(catalog_sort.get(item))).split(",");

      } else {
        // This should never happen
        if (item < 0) item = 0;
        if (item > 0) item = 0;
        // A placeholder entry with zero coordinates, so the code below still has all eight
        // columns.
        c_item = new String[] {
            "Error", "N/A", "N/A", "N/A", "0", "0", "0", "0"
        };
      }

      // Kept for the Goto handler, which asks for confirmation when this equals "Sun".
      objectName = c_item[0];
      TextView tv1 = (TextView) findViewById(R.id.textViewCatalogId1);
      TextView tv2 = (TextView) findViewById(R.id.textViewCatalogId2);
      TextView txtType = (TextView) findViewById(R.id.textViewType);
      if (c_name.contentEquals("Manual Goto")) {
        tv1.setText(c_item[0].trim());
        tv2.setText("");
        txtType.setText("Location");
      } else if (c_name.contentEquals("Sol Sys")) {
        String name = c_item[0].trim();
        tv1.setText(name);
        tv2.setText("");
        String typeText = name;
        // Column 3 supplies a word placed before the name: name N with column 3 T shows "The T N".
        // "Our Moon" shows only its name.
        if (!c_item[0].contentEquals("Our Moon")) typeText = "The " + c_item[3].trim() + " " + name;

        txtType.setText(typeText);
      } else if (user_catalog_name.contentEquals("User Catalog")) {
        // User catalogs show column 1 as the name and map the short type code in column 3 to text.
        // A code not listed is shown as it is, padded on the left to at least three characters.
        tv1.setText(c_item[1].trim());
        tv2.setText("");
        String type = c_item[3];
        if (type.contentEquals("UNK")) type = "Unknown Type";
        if (type.contentEquals("OC")) type = "Open Cluster";
        if (type.contentEquals("GC")) type = "Globular Cluster";
        if (type.contentEquals("PN")) type = "Planetary Nebula";
        if (type.contentEquals("DN")) type = "Diffuse Nebula";
        if (type.contentEquals("SG")) type = "Spiral Galaxy";
        if (type.contentEquals("EG")) type = "Elliptical Galaxy";
        if (type.contentEquals("IG")) type = "Irregular Galaxy";
        if (type.contentEquals("KNT")) type = "Nebula/Knot";
        if (type.contentEquals("SNR")) type = "Supernova Remnant";
        if (type.contentEquals("GAL")) type = "Galaxy";
        if (type.contentEquals("CN")) type = "Cluster w/Nebula";
        if (type.contentEquals("STR")) type = "Star";
        if (type.contentEquals("PLA")) type = "Planet";
        if (type.contentEquals("CMT")) type = "Comet";
        if (type.contentEquals("AST")) type = "Asteroid";
        if (type.contentEquals("*2")) type = "Double Star";
        if (type.contentEquals("*3")) type = "Triple Star";
        if (type.contentEquals("*4")) type = "Quad Star";
        while (type.length() < 3) type = " " + type;
        txtType.setText(type);
      } else if (c_name.contentEquals("Named Stars")) {
        String sao = c_item[0].trim();
        // Named Stars show columns 0 and 1 after fixed prefixes, with "?" when a column is blank.
        tv1.setText("SAO " + (sao.isEmpty()?"?":sao));
        String hd = c_item[1].trim();
        tv2.setText("HD " + (hd.isEmpty()?"?":hd));
        txtType.setText(c_item[2].trim());
      } else {
        // regular catalog items
        String messier = c_item[0].trim();
        tv1.setText("Messier# " + (messier.isEmpty()?"?":messier));
        tv2.setText("NGC/IC# " + c_item[1]);
        // Column 3 must be a number within ObjectType's range; e.g. "1" gives "Open Cluster".
        String type = ObjectType[Integer.valueOf(c_item[3])];
        while (type.length() < 3) type = " " + type;
        // c_item[2] holds the constellation abbreviation
        String constellation = c_item[2];
        // The first entry whose text starts with the abbreviation wins, e.g. "Cnc" gives "Cancer".
        // If nothing matches, the abbreviation itself is shown.
        for (String data : Constellations) {
          if (!data.startsWith(constellation)) continue;
          constellation = data.substring(4);
          break;
        }
        txtType.setText(type + " in " + constellation);
      }

      String magtext;

      try {

        // An entry with fewer than nine columns throws here, and the catch below then treats the
        // magnitude as unknown.
        String magnitude = c_item[8];

        if (!magnitude.contentEquals("")) {
          // A trailing "p" selects the Mp label instead of Mv. For example, "8p" becomes "8.0" and
          // then " 8.0", giving "Mp =  8.0".
          if (magnitude.endsWith("p")) {
            magnitude = magnitude.replace("p", "");
            if (!magnitude.contains(".")) magnitude += ".0";
            while (magnitude.length() < 4) magnitude = " " + magnitude;
            magtext = "Mp = " + magnitude;
          } else {
            if (!magnitude.contains(".")) magnitude += ".0";
            while (magnitude.length() < 4) magnitude = " " + magnitude;
            magtext = "Mv = " + magnitude;
          }

        } else if (!c_item[0].contentEquals("Our Moon")) {
          // A blank magnitude shows a question mark, except for the Moon, which shows nothing.
          magtext = "Mv = ?   ";
        } else magtext = "";

      } catch (Exception e) {
        if (!c_item[0].contentEquals("Our Moon")) {
          magtext = "Mv = ?   ";
        } else magtext = "";
      }

      String sizetext;
      String disttext;
      int c_size = c_item.length;
      TextView txtMagSize = (TextView) findViewById(R.id.textViewMagSize);
      TextView txtDist = (TextView) findViewById(R.id.textViewDist);

      // Named Stars put the magnitude in the distance view and column 3 in the size view.
      if (c_name.contentEquals("Named Stars")) {
        txtDist.setText(magtext);
        txtMagSize.setText(c_item[3].trim());
      } else if (c_name.contentEquals("Sol Sys")) {
        sizetext = c_item[2];
        // The Sol Sys size from column 2 gets a trailing double quote. An empty column shows only
        // the magnitude.
        if (!sizetext.isEmpty()) sizetext = "    Size = " + sizetext + "\"";
        txtMagSize.setText(magtext + sizetext);

        disttext = c_item[1];
        // The Moon's distance is labelled in km and every other body's in AU. An empty column
        // leaves the distance line blank.
        if (c_item[0].contentEquals("Our Moon")) {
          if (!disttext.isEmpty()) disttext = "Distance = " + disttext + " km";
          else disttext = "Distance = Unknown";
        } else {
          if (!disttext.isEmpty()) disttext = "Distance = " + disttext + " AU";
          else disttext = "Distance = Unknown";
        }
        if (disttext.contains("Unknown")) disttext = "";
        txtDist.setText(disttext);
      } else {

        // Size comes from column 10 when that column exists. A missing column 10, or a size
        // containing "?", blanks both size and magnitude. An empty column 10 keeps the magnitude.
        if (c_size > 10) {
          sizetext = c_item[10];
          if (!sizetext.isEmpty()) sizetext = "    Size = " + sizetext;
        } else sizetext = "    Size = Unknown";
        if (sizetext.contains("Unknown")) {
          sizetext = "";
          magtext = "";
        }
        if (sizetext.contains("?")) {
          sizetext = "";
          magtext = "";
        }

        txtMagSize.setText(magtext + sizetext);

        // Distance comes from column 9, shown in kly. A missing or empty column leaves the line
        // blank.
        if (c_size > 9) {
          disttext = c_item[9];
          if (!disttext.isEmpty()) disttext = "Distance = " + disttext + " kly";
          else disttext = "Distance = Unknown";
        } else disttext = "Distance = Unknown";
        if (disttext.contains("Unknown")) disttext = "";
        txtDist.setText(disttext);
      }

      // Proper motion in RA and Dec (Named Stars only)
      double c_mura = 0;
      double c_mudec = 0;

      // Getting and setting coordinate
      if (c_name.contentEquals("Named Stars")) {

        // Named Stars carry proper motion in columns 9 and 10. Any parse failure or missing column
        // sets both values to zero.
        try {
          c_mura = Double.valueOf(c_item[9].trim());
          c_mudec = Double.valueOf(c_item[10].trim());
        } catch (Exception e) {
          c_mudec = c_mura = 0.0;
        }

        // Both values are limited to ±12 before ProperMotion receives them.
        if (c_mudec < -12.0) c_mudec = -12.0;
        if (c_mudec > 12.0) c_mudec = 12.0;
        if (c_mura > 12.0) c_mura = 12.0;
        if (c_mura < -12.0) c_mura = -12.0;

      }

      // RA hours are padded to two digits and the minutes get a decimal point and at least four
      // characters. For example, "5" and "30" give "05" and "30.0", Ra = 5.5, and the label (05h
      // 30.0m).
      String c_RA = c_item[4];
      while (c_RA.length() < 2) c_RA = "0" + c_RA;
      String c_RAM = c_item[5];
      if (!c_RAM.contains(".")) c_RAM = c_RAM + ".0";
      while (c_RAM.length() < 4) c_RAM = "0" + c_RAM;
      double Ra = Double.valueOf(c_RA) + Double.valueOf(c_RAM) / 60;
      c_RA = "(" + c_RA + "h " + c_RAM + "m)";

      // Dec
      String c_DEC = c_item[6];
      boolean negative = false;
      // The sign is taken from the text, not the number, so "-0" with "30" still gives -0.5.
      // Likewise "-5" and "3" give "05" and "03", Dec = -5.05, and the label (-05° 03').
      if (c_DEC.startsWith("-")) {
        negative = true;
        c_DEC = c_DEC.substring(1);
      }
      while (c_DEC.length() < 2) c_DEC = "0" + c_DEC;
      String c_DECM = c_item[7];
      while (c_DECM.length() < 2) c_DECM = "0" + c_DECM;
      double Dec = Double.valueOf(c_DEC) + Double.valueOf(c_DECM) / 60;
      if (!negative) c_DEC = "+" + c_DEC;
      else {
        c_DEC = "-" + c_DEC;
        Dec = -Dec;
      }
      c_DEC = "(" + c_DEC + "\u00b0 " + c_DECM + "')"; // pretty-up DEC string

      CA.setRA(Ra);
      CA.setDec(Dec);

      // Alt/Azm are computed here from the catalog RA/Dec, before any of the epoch or refraction
      // steps below.
      CA.EquToHor();

      Double Alt = CA.getAlt();
      Double Azm = CA.getAzm();

      String d = String.format(Locale.US, "Alt = %+03.1f\u00b0    Azm = %+04.1f\u00b0", Alt, Azm);
      TextView txtAltAzm = (TextView) findViewById(R.id.textViewAltAzm);
      txtAltAzm.setText(d);
      Button goto_button = (Button) findViewById(R.id.buttonGoto);
      // Objects below 5° altitude disable Goto. In onCreate and the arrow handlers, the upload
      // result then overrides this.
      if (Alt < 5.0) goto_button.setEnabled(false);
      else goto_button.setEnabled(true);

      String coord_type = "Observed";
      // Any telescope coordinate mode other than the observed place is labelled Apparent.
      if (((MyApplication) this.getApplication()).GetTelescopeCoordinates() != MyApplication.TC_OBSERVED_PLACE) coord_type = "Apparent";

      TextView txtCoord = (TextView) findViewById(R.id.textViewCoord);
      txtCoord.setText("Coords: " + coord_type + "/(J2000.0)");

      // Manual Goto relabels the epoch for 1900 and 1950. Any other Epoch up to 2000 is rewritten
      // to 2000 in the shared static, and a later Epoch is treated below as already current.
      if (c_name.contentEquals("Manual Goto")) {
        if (MyApplication.Epoch == 1900) txtCoord.setText("Coords: " + coord_type + "/(B1900)");
        else if (MyApplication.Epoch == 1950) txtCoord.setText("Coords: " + coord_type + "/(B1950)");
        else if (MyApplication.Epoch <= 2000) MyApplication.Epoch = 2000;
      }

      String textRA, textDEC;
      // Sol Sys, user catalogs, and Manual Goto with an Epoch after 2000 skip the epoch steps and
      // show only the final coordinates.
      if (c_name.contentEquals("Sol Sys") || user_catalog_name.contentEquals("User Catalog") || ((MyApplication.Epoch > 2000) && (c_name.contentEquals("Manual Goto")))) {
        // In observed-place mode, RA/Dec are converted to horizontal, Refract is applied and the
        // result is converted back. CA, and therefore the upload, then carries the refracted
        // position.
        if (((MyApplication) this.getApplication()).GetTelescopeCoordinates() == MyApplication.TC_OBSERVED_PLACE) {
          CA.EquToHor();
          CA.Refract();
          CA.HorToEqu();
        }
        double r = CA.getRA();
        // Whole hours and decimal minutes: r = 5.5 shows "05h 30.0m".
        textRA = "RA = " + String.format(Locale.US, "%02dh %04.1fm", (int) r, 60 * (r % 1));
        r = CA.getDec();
        // Minutes are truncated; r = -12.5 shows "-12° 30'".
        textDEC = "Dec = " + String.format(Locale.US, "%s%d\u00b0 %02d'", r < 0 ? "-" : "+", (int) Math.abs(r), (int) (60 * (Math.abs(r) % 1)));
      } else {
        // correct from the catalog epoch to the current date
        if (c_name.contentEquals("Manual Goto")) {
          // Manual coordinates are passed to Precess with the whole years from the entered epoch
          // to the current UTC year.
          CA.Precess(c.get(Calendar.YEAR) - MyApplication.Epoch);
        } else {
          // Catalog entries are taken as J2000. ProperMotion (zero except for Named Stars) and
          // Precess both receive the whole calendar years since 2000.
          CA.ProperMotion(c.get(Calendar.YEAR) - 2000, c_mura, c_mudec);
          CA.Precess(c.get(Calendar.YEAR) - 2000);
        }
        if (((MyApplication) this.getApplication()).GetTelescopeCoordinates() == MyApplication.TC_OBSERVED_PLACE) {
          CA.EquToHor();
          CA.Refract();
          CA.HorToEqu();
        }
        double r = CA.getRA();
        // The catalog's own coordinates follow in parentheses after the corrected ones.
        textRA = "RA = " + String.format(Locale.US, "%02dh %04.1fm", (int) r, 60 * (r % 1)) + "  " + c_RA;
        r = CA.getDec();
        textDEC = "Dec = " + String.format(Locale.US, "%s%d\u00b0 %02d'", r < 0 ? "-" : "+", (int) Math.abs(r), (int) (60 * (Math.abs(r) % 1))) + "  " + c_DEC;
      }

      TextView txtRA = (TextView) findViewById(R.id.textViewRA);
      TextView txtDEC = (TextView) findViewById(R.id.textViewDec);
      txtRA.setText(textRA);
      txtDEC.setText(textDEC);
    } catch (IOException e1) {
      // IOException arises only from opening the asset above; it is rethrown unchecked.
      throw new RuntimeException(e1);
    }
    // The caller stores this value, so a clamped index replaces the requested one.
    return item;
  }

  private void startSlew() {
    // Reply 0 sets the shared slewing flag, so the next statusPoller pass disables the controls
    // and enables Abort. Codes 1 to 9 select their own messages, and any other reply falls back to
    // ERR_COMMS.
    int reply =((MyApplication) getApplication()).commandInt("MS");
    if (reply == 0) {
      Toast.makeText(this.getBaseContext(), getResources().getString(R.string.ERR_GOTO0), Toast.LENGTH_SHORT).show();
      MyApplication.slewing = true;
    } else {
      String msg = getResources().getString(R.string.ERR_COMMS);
      if (reply == 1) msg = getResources().getString(R.string.ERR_GOTO1);
      if (reply == 2) msg = getResources().getString(R.string.ERR_GOTO2);
      if (reply == 3) msg = getResources().getString(R.string.ERR_GOTO3);
      if (reply == 4) msg = getResources().getString(R.string.ERR_GOTO4);
      if (reply == 5) msg = getResources().getString(R.string.ERR_GOTO5);
      if (reply == 6) msg = getResources().getString(R.string.ERR_GOTO6);
      if (reply == 7) msg = getResources().getString(R.string.ERR_GOTO7);
      if (reply == 8) msg = getResources().getString(R.string.ERR_GOTO8);
      if (reply == 9) msg = getResources().getString(R.string.ERR_GOTO9);
      Toast.makeText(this.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
    }
  }

  //
  // MENU RELATED STUFF
  //

  // MENU CALLBACK - Create the pull down menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.goto_object, menu);
    // Stored statically for statusPoller and the lock handler.
    gotoObjectMenu = menu;
    return true;
  }

  // Menu callback, execute menu commands
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
    // Toggles the lock and applies it to the browse/reverse buttons at once, with the same rule
    // statusPoller uses.
    case R.id.guide_locked:
      // The lock gates only the browse and reverse buttons; the direction buttons and Goto are
      // left as they are.
      if (gotoObjectMenu.findItem(R.id.guide_locked).isChecked()) gotoObjectMenu.findItem(R.id.guide_locked).setChecked(false);
      else gotoObjectMenu.findItem(R.id.guide_locked).setChecked(true);
      GotoLeft.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
      GotoRight.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
      ReverseNS.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
      ReverseEW.setEnabled(!MyApplication.slewing && !gotoObjectMenu.findItem(R.id.guide_locked).isChecked());
      return true;

    case R.id.guide_spiral:
      // Needs versionOnStep of at least 407. With a lower value, only a message is shown and no
      // command is sent.
      if (MyApplication.versionOnStep >= 407) {
          ((MyApplication) getApplication()).commandBlind("Mp");
          Toast.makeText(this.getBaseContext(), getResources().getString(R.string.MENU_GUIDE_SPIRAL_SEARCH_MESSAGE), Toast.LENGTH_LONG).show();
      } else Toast.makeText(this.getBaseContext(), getResources().getString(R.string.VER407), Toast.LENGTH_SHORT).show();
      return true;

    case R.id.guide_rate5:
      ((MyApplication) getApplication()).commandBlind("R5");
      MyApplication.lastSlewSpeed = 5;
      return true;

    case R.id.guide_rate6:
      ((MyApplication) getApplication()).commandBlind("R6");
      MyApplication.lastSlewSpeed = 6;
      return true;

    case R.id.guide_rate7:
      ((MyApplication) getApplication()).commandBlind("R7");
      MyApplication.lastSlewSpeed = 7;
      return true;

    case R.id.guide_rate8:
      ((MyApplication) getApplication()).commandBlind("R8");
      MyApplication.lastSlewSpeed = 8;
      return true;

    default:
      return super.onOptionsItemSelected(item);
    }
  }

}
