/*
 * Base class for the Robolectric screen tests. Before each test it resets the statics the app
 * keeps between screens, starts a MountController on a free loopback port and saves that address
 * as the app's connection. After each test it closes the controller and resets the statics again.
 * launchMain connects and lets status polls run; click, menu and next start the screen that the
 * previous one asked for. idle advances the main looper's clock, and the small readers and confirm
 * inspect or answer the UI. Tests that need other replies call answering before launchMain.
 */
package com.sytelor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

import standin.MountController;

/**
 * Starts the app the way the user does, against the controller's stand-in on a loopback port,
 * and puts back the statics that the app keeps between screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Not final, because answering swaps in another instance.
     */
    protected MountController controller;
    protected MyApplication app;

    @Before
    public void startController() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Statics outlive a test in the same JVM, so they are reset before the controller and the
        // address are set up.
        resetStatics();
        controller = new MountController();
        // Port 0 lets listen pick a free port, and the port it returns goes into the saved
        // address.
        app.saveConnectionAddress("127.0.0.1:" + controller.listen(0));
    }

    @After
    public void stopController() throws Exception {
        controller.close();
        resetStatics();
    }

    /**
     * Each static gets a fixed start value, so connection, alignment, guide-rate or PEC state from
     * one test cannot leak into the next. Private fields are reached by reflection.
     */
    private void resetStatics() {
        MyApplication.connectedIP = false;
        MyApplication.connectedBT = false;
        MyApplication.activeBT = false;
        MyApplication.noBluetoothAdapter = false;
        MyApplication.activateBluetooth = true;
        MyApplication.fromConfigure = false;
        MyApplication.checksum = true;
        MyApplication.screenOrientation = -1;
        MyApplication.lastSlewSpeed = 2;
        MyApplication.currentGuideRate = -1;
        MyApplication.Epoch = 2000;
        MyApplication.alignLastStar = 0;
        MyApplication.alignThisStar = 0;
        MyApplication.alignMaxStars = 0;
        MyApplication.trackingRate = 0;
        MyApplication.pecStatus = 0;
        MyApplication.stepsPerSecond = -1.0;
        MyApplication.stepsPerWormRotation = -1.0;
        MyApplication.secondsPerWormRotation = -1.0;
        MyApplication.pecReadyToRecord = false;
        ReflectionHelpers.setStaticField(MyApplication.class, "address", null);
        ReflectionHelpers.setStaticField(MyApplication.class, "btLastReplyReady", true);
        MainActivity.wasConnected = false;
        MainActivity.splashActive = 7;
        ReflectionHelpers.setStaticField(UserGotoActivity.class, "userCatalogSupportVerified", false);
        ReflectionHelpers.setStaticField(UserGotoActivity.class, "namedCatalogSupportVerified", false);
        ReflectionHelpers.setStaticField(UserGotoActivity.class, "namedCatalogs", true);
        ReflectionHelpers.setStaticField(GotoObjectActivity.class, "lastGotoStatus", true);
        ReflectionHelpers.setStaticField(PecControlActivity.class, "pecIndexStart", -1);
        app.InitStatusInfo();
    }

    /** A stand-in in the place of the first that gives the answer to each command with the prefix. */
    protected void answering(final String prefix, final String answer) throws IOException {
        // The first controller is closed before its replacement listens on a new port, and the
        // saved address is updated to match.
        controller.close();
        controller = new MountController() {
            @Override
            public synchronized String reply(String cmd) {
                // Only commands with the prefix are overridden; every other command gets the
                // normal reply.
                return cmd.startsWith(prefix) ? answer : super.reply(cmd);
            }
        };
        app.saveConnectionAddress("127.0.0.1:" + controller.listen(0));
    }

    /** MainActivity connected to the stand-in, after the status poll has run the given times. */
    protected MainActivity launchMain(int polls) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the connection test runs on its own thread, in real time, as the first poll's 2 s do on a phone
        for (long end = System.currentTimeMillis() + 5000; !MyApplication.connectedIP && System.currentTimeMillis() < end; ) Thread.yield();
        // Each poll is counted as 2 s of looper time, so launchMain(1) idles 2 s.
        idle(2 * polls);
        return main;
    }

    /** Puts the object on the stand-in's meridian, so that it is well above the horizon. */
    protected void culminate(double raHours) {
        // The site's longitude is shifted by the hour angle in degrees. For example, an lst of 8.0
        // h and raHours of 6.75 add 1.25 × 15 = 18.75 degrees to the current site's entry.
        controller.longitude[controller.site] += (controller.lst() - raHours) * 15;
    }

    /** Lets the app's clock and main looper run on by the given seconds. */
    protected static void idle(double seconds) {
        // The time is rounded to milliseconds, and idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.round(seconds * 1000)));
    }

    /** Starts the activity that the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
        // The screen is built from the recorded intent so its extras arrive, and setup takes it
        // through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(expected, intent);
        return c.setup().get();
    }

    protected static <T extends Activity> T click(Activity from, int id, Class<T> expected) {
        from.findViewById(id).performClick();
        return next(from, expected);
    }

    /** Picks the main screen's menu item and returns the screen it opens. */
    protected static <T extends Activity> T menu(MainActivity main, int item, Class<T> expected) {
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(item));
        return next(main, expected);
    }

    protected static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    protected static boolean enabled(Activity a, int id) {
        return a.findViewById(id).isEnabled();
    }

    protected static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Answers the latest dialog with its positive button. */
    protected static void confirm() {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
