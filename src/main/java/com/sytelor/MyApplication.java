/*
 * Keeps the app-wide state for talking to a telescope mount controller: saved preferences, one
 * link over a Bluetooth RFCOMM socket or over TCP, a text protocol that frames each command as
 * ":cmd#", and static fields decoded from the replies. Callers use commandBlind, commandBool,
 * commandString or commandInt, and each of these goes through sendCommand. Over Bluetooth the
 * long-lived ConnectedThread reader fills btLastReply. Over TCP a new worker thread per command
 * opens a socket, sends, reads and closes it. The volatile btLastReply, btLastReplyReady and
 * btLastReplyError fields are the handshake between the caller and whichever thread reads the
 * reply. activityResumed and activityPaused open and close the Bluetooth link as screens come and
 * go, and the Update, Scan and Get methods poll the controller on timers and cache what they parse
 * in static fields for the screens to read.
 */
package com.sytelor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Most state is static, so screens can read fields such as tracking or mountType directly; the
 * instance methods are what write them.
 */
public class MyApplication extends Application {
    //*****************************************************************************************
    // Common storage and some common functions

    // For my collections class
    private List<String> colItem = new ArrayList<String>();
    private static int colItems = 0;
    /**
     * Cursor for colGetFirst and colGetNext. It is static, so every caller walks the same
     * position.
     */
    private static int colCurrent = 0;

    /**
     * Empties the list without moving the cursor; colGetFirst resets the cursor before any new
     * walk.
     */
    public void colClear() {
        colItems = 0;
        colItem.clear();
    }

    public void colAdd(String item) {
        colItem.add(item);
    }

    /**
     * An index below zero or past the end gives "". A caller therefore cannot tell a missing item
     * from a stored empty string.
     */
    public String colGetItem(int n) {
        if (n<0) return ""; else
        if (n>=colItem.size()) return ""; else return colItem.get(n);
    }

    /**
     * Restarts the walk at index 0. An empty list returns "".
     */
    public String colGetFirst() {
        colCurrent=0;
        if (colCurrent>=colItem.size()) return ""; else return colItem.get(colCurrent);
    }

    /**
     * Moves the cursor before reading, so the walk returns "" once it passes the end. Example with
     * ["a","b"]: colGetFirst gives "a", colGetNext gives "b", and the next colGetNext gives ""
     * with the cursor at 2.
     */
    public String colGetNext() {
        colCurrent++;
        if (colCurrent>=colItem.size()) return ""; else return colItem.get(colCurrent);
    }

    // The debug mode
    static int debug_mode=0;
    private static final String TAG = "OnStep";
    /**
     * Writes to the log only when debug_mode is 1. Any other value silences every D call in this
     * class.
     */
    public void D(String Message) {
        if (debug_mode==1) Log.d(TAG,Message);
    }

    //*****************************************************************************************
    // Storage Preferences
    private String connectionAddress;
    private boolean BluetoothSecure;
    /**
     * Read by the TCP branch of sendCommand to decide whether commands are wrapped by
     * encodeChecksum and replies checked by decodeChecksum. The Bluetooth path does not use it.
     */
    static boolean checksum = true;
    private Boolean hideCatalogs;
    private boolean keepScreenOn;

    public boolean getKeepScreenOn() { return keepScreenOn; }
    /**
     * Each save method follows the same pattern: the in-memory copy changes at once and apply()
     * writes the default shared preferences in the background.
     */
    public void saveKeepScreenOn(boolean state) {
        SharedPreferences.Editor editor;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();
        editor.putBoolean("keepScreenOn",state);
        editor.apply();
        keepScreenOn=state;
    }
    /**
     * Reads the stored value back, falling back to false, and caches it in keepScreenOn.
     */
    public boolean loadKeepScreenOn() {
        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this);
        keepScreenOn=settings.getBoolean("keepScreenOn",false);
        return keepScreenOn;
    }

    public void saveConnectionAddress(String state) {
        SharedPreferences.Editor editor;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        editor = settings.edit();
        editor.putString("bluetoothAddress",state);
        editor.apply();
        connectionAddress =state;
    }
    /**
     * Returns the stored Bluetooth address, or the fixed default string when none was saved.
     * activityResumed and restartBT compare against that same default to decide whether to
     * connect.
     */
    public String loadConnectionAddress() {
        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(this);
        connectionAddress=settings.getString("bluetoothAddress","00:00:00:00:00:00");
        return connectionAddress;
    }

    public void saveBluetoothSecure(boolean state) {
        BluetoothSecure = state;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("BluetoothSecure",state);
        editor.apply();
    }
    /**
     * createBluetoothSocket calls this on each connect, so a changed setting takes effect on the
     * next connection without a restart.
     */
    public boolean loadBluetoothSecure() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        BluetoothSecure=settings.getBoolean("BluetoothSecure",false);
        return BluetoothSecure;
    }

    public void saveCksumIP(boolean state) {
        checksum = state;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("CksumIP",state);
        editor.apply();
    }
    /**
     * A missing key yields false, so after loadCksumIP runs the field's initial true no longer
     * holds unless true was saved.
     */
    public boolean loadCksumIP() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        checksum=settings.getBoolean("CksumIP",false);
        return checksum;
    }

    public void saveHideCatalogs(boolean state) {
        hideCatalogs = state;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("HideUserCats",state);
        editor.apply();
    }
    /**
     * hideCatalogs is a boxed Boolean; the returned value is unboxed from a value that was just
     * assigned, so it is not null here.
     */
    public boolean loadHideCatalogs() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        hideCatalogs=settings.getBoolean("HideUserCats",false);
        return hideCatalogs;
    }

    //*****************************************************************************************
    // Bluetooth Socket storage and functions

    // SPP UUID service
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // MAC-address of Bluetooth module
    private static String address = null;

    // Activated Bluetooth?
    public static boolean activateBluetooth=true;
    public static boolean noBluetoothAdapter=false;

    // Set state after establishing a connection
    public static boolean connectedBT=false;
    /**
     * Set by BTactive. activityResumed, activityPaused and restartBT do nothing with Bluetooth
     * while it is false.
     */
    public static boolean activeBT=false;

    // StringBuilder for partial message storage
    private static StringBuilder replyBuffer = new StringBuilder();

    // Handles to sockets
    private BluetoothAdapter btAdapter = null;
    private BluetoothSocket btSocket = null;
    /**
     * Created by onResume only after a socket connects. The Bluetooth branch of sendCommand calls
     * btSendCommand on it.
     */
    public ConnectedThread mConnectedThread = null;

    // Variables for onStep command responses
    private static volatile String btLastReply;
    /**
     * Handshake flag shared with the reader threads. False while a command is in flight; set true
     * when a reply has arrived or the TCP worker has finished.
     */
    private static volatile boolean btLastReplyReady = true; // Set to true when ready for a new command
    /**
     * Set when a reply timed out, came back empty or failed to parse, or when commandBool,
     * commandInt or commandAlign judged the command failed. commandInt and UpdatePECInfo read it
     * after sending.
     */
    private static volatile boolean btLastReplyError = false;
    /**
     * Set for a TCP attempt whose socket reports not connected. The finally block of that attempt
     * treats it as a reason to retry.
     */
    private static volatile boolean btConnectionError = false;

    public static int screenOrientation = -1;

    public static volatile int ipPort;
    public static volatile String ipAddress = "";
    /**
     * Cleared by the TCP worker on any socket I/O failure. sendCommand then no longer takes the
     * TCP branch.
     */
    public static volatile boolean connectedIP = false;

    /**
     * Copied from the caller's responding argument. The Bluetooth reader checks it to close a bare
     * one-digit reply.
     */
    private static volatile int btResponding = 0; // 0=R_NONE, 1=R_ONE, 2=R_STRING
    private static volatile long btStartTime = 0; // time the last command was sent, mS

    /**
     * Read timeout set on each TCP socket.
     */
    private static volatile int soTimeOut = 800; // mS
    /**
     * Bluetooth reply wait; the TCP read window is 90% of it, 900 ms, and both sendCommand waits
     * for the channel give up after three times it, 3000 ms.
     */
    private static volatile long btTimeOut = 1000; // mS
    /**
     * Pause between TCP retries and after a blind command. It is also the read window when the
     * message is a bare "#".
     */
    private static volatile int socketSleepTime = 300; // mS

    /**
     * The framed text of the command being sent. The TCP worker copies it before writing, and its
     * read window depends on whether it is "#".
     */
    public static String lastMessage;

    public static boolean fromConfigure=false;
    public static int Epoch=2000;

    // Last slew rate
    public static int lastSlewSpeed=2;

    // Command types
    public static int BM_OFF=0;    // Show success and failure messages
    public static int BM_QUIET=1;  // Show failure messages only
    public static int BM_SILENT=2; // No output message
    /**
     * Response kinds passed as the responding argument of sendCommand. R_NONE sends without
     * waiting, R_ONE expects a short reply such as "1", R_STRING a text reply.
     */
    private int R_NONE=0;
    private int R_ONE=1;
    private int R_STRING=2;

    // Align mode and status
    private static int nextAlignMode=-1;
    /**
     * Star counters for commandAlign. They hold 1-based positions, with 0 meaning no alignment in
     * progress.
     */
    public static int alignLastStar=0;
    public static int alignThisStar=0;
    public static int alignMaxStars=0;
    public static boolean alignUseOnStep=false;

    // Tracking rate
    static final int TR_UNKNOWN=0;
    static final int TR_SIDEREAL=1;
    static final int TR_LUNAR=2;
    static final int TR_SOLAR=3;
    static final int TR_KING=4;
    public static int trackingRate= TR_UNKNOWN;
    public static String trackingRateStr="";

    // Status update handling
    public static String lastGU="";
    public static boolean statusInfoReady=false;
    /**
     * elapsedRealtime deadline in ms before which UpdateStatusInfo skips polling once status is
     * ready.
     */
    long nextUpdateStatus=0;

    // Mount types
    static final int MT_UNKNOWN=0;
    static final int MT_GEM=1;
    static final int MT_FORK=2;
    static final int MT_FORKALT=3;
    static final int MT_ALTAZM=4;

    // Rate compensation
    static final int RC_UNKNOWN=0;
    static final int RC_NONE=1;
    static final int RC_REFR_RA=2;
    static final int RC_REFR_BOTH=3;
    static final int RC_FULL_RA=4;
    static final int RC_FULL_BOTH=5;

    // Mount status
    public static int mountType=MT_UNKNOWN;
    public static boolean tracking=false;
    public static boolean slewing=false;
    public static boolean parked=false;
    public static boolean parking=false;
    public static boolean parkFail=false;
    public static boolean waitingHome=false;
    public static boolean atHome=false;
    public static boolean pauseAtHome=false;
    public static boolean buzzerEnabled=false;
    public static boolean autoFlipEnabled=false;
    public static boolean pecRecorded=false;
    public static boolean pecRecording=false;
    public static boolean pecDisabled=false;
    public static boolean ppsSync=false;
    public static boolean guiding=false;
    public static boolean axisFault=false;
    public static int currentGuideRate=-1;
    public static int currentPulseGuideRate=-1;
    /**
     * 0 to 19 decoded from the last character of the GU reply, or ERR_UNSPECIFIED when that
     * character is outside the known range.
     */
    public static int lastError=0;
    public static int rateCompensation=RC_UNKNOWN;

    // PEC status
    static final int PS_UNKNOWN=0;
    static final int PS_IDLE=1;
    static final int PS_PLAY_WAIT=2;
    static final int PS_PLAY=3;
    static final int PS_REC_WAIT=4;
    static final int PS_REC=5;

    // PEC handling
    public static boolean pecInfoReady=false;
    public static boolean pecReadyToRecord=false;
    public static int pecStatus=PS_UNKNOWN;
    public static int pecIndexSeconds=-1;

    /**
     * elapsedRealtime deadline in ms for the next PEC poll in UpdatePECInfo.
     */
    long nextUpdatePEC=0;
    /**
     * These three use -1.0 as "not known yet". UpdatePECInfo queries each value only while it is
     * still negative, so once known it is kept.
     */
    public static Double stepsPerWormRotation=-1.0;
    public static Double stepsPerSecond=-1.0;
    public static Double secondsPerWormRotation=-1.0;

    // Error codes
    static final int ERR_NONE=0;                   // no error
    static final int ERR_UNSPECIFIED=11;           // unspecified error

    // Routines for connecting to Bluetooth and/or IP and recovering from activity pause

    public boolean BTget_adapter() {
        // Initialize
        if (address==null) {
            // Only the first call loads the address and looks up the adapter. Later calls return
            // true without checking the adapter again, because address is no longer null.
            address=loadConnectionAddress(); // restore connection address
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter==null) return false; else return true;
        } else return true;
    }

    /**
     * Besides returning the state, records it in activeBT, which the connect and disconnect paths
     * check. A missing adapter counts as off.
     */
    public boolean BTactive() {
        if (btAdapter == null) {
            D("(BTactive) No Bluetooth Adapter");
            activeBT = false;
            return false;
        } else {
            if (btAdapter.isEnabled()) {
                D("(BTactive) Bluetooth is ON");
                activeBT = true;
                return true;
            } else {
                D("(BTactive) Bluetooth is OFF");
                activeBT = false;
                return false;
            }
        }

    }

    /**
     * The caller starts this intent to show the system prompt asking the user to turn Bluetooth
     * on.
     */
    public Intent BTenableIntent() {
        return new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    }

    /**
     * Unless the secure setting is on, first tries the insecure RFCOMM factory through reflection.
     * Any failure there is logged and falls through to the standard secure socket for the same
     * service UUID.
     */
    private BluetoothSocket createBluetoothSocket(BluetoothDevice device) throws IOException {
        if (!loadBluetoothSecure()) {
            try {
                final Method m = device.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", UUID.class);
                return (BluetoothSocket) m.invoke(device, MY_UUID);
            } catch (Exception e) {
                Log.e(TAG, "(createBluetoothSocket) createInsecureRfcommSocketToServiceRecord Failed");
            }
        }
        return device.createRfcommSocketToServiceRecord(MY_UUID);
    }

    /**
     * Connects to the saved address in up to two attempts 200 ms apart, then starts the reader
     * thread. Does nothing while a TCP connection is active. An invalid address, a socket
     * creation failure or two failed attempts return before any thread is started.
     */
    private void onResume() {
        // A TCP link takes over the command path, so no Bluetooth link is opened.
        if (connectedIP) {
            D("(onResume) skipped");
            return;
        }
        D("(onResume) trying to connect");

        // An ongoing device discovery slows an RFCOMM connect, so it is cancelled first.
        btAdapter.cancelDiscovery(); sleepFor(100);

        // count starts at 1 and the loop runs while count is below 3, so there are two passes at
        // most, each after a 200 ms pause.
        boolean fail=true; int count=1;
        do {
            sleepFor(200);

            // Initialize bluetooth
            BluetoothDevice device;

            // Set up a pointer to the remote node using its address
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // ends the connect with no retry.
                device = btAdapter.getRemoteDevice(address);
            } catch (IllegalArgumentException c) {
                Log.e(TAG, "(onResume) btAdapter.getRemoteDevice Failed");
                return;
            }

            // Two things are needed to make a connection:
            // A MAC address, which we got above.
            // A Service ID or UUID.  In this case we are using the
            // UUID for SPP.
            try {
                btSocket = createBluetoothSocket(device);
            } catch (IOException e) {
                Log.e(TAG, "(onResume) CreateBluetoothSocket Failed");
                return;
            }

            // Establish the connection.  This will block until it connects.
            try {
                // Blocks until the link is up or fails. connectedBT is set only after a successful
                // connect.
                btSocket.connect();
                fail=false;
                connectedBT=true;
                D("(onResume) btSocket Connected");
            } catch (IOException e2) {
                Log.e(TAG, "(onResume) btSocket.connect Failed");
                try {
                    // The failed socket is closed so that the next pass creates a fresh one.
                    btSocket.close();
                } catch (IOException e3) {
                    Log.e(TAG, "(onResume) btSocket.close Failed");
                }
                fail=true;
            }
            count++;
        } while (fail && count<3);
        // After two failed passes the user sees a short toast and no reader thread is started.
        if (fail) { Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_CONNECT_FAIL), Toast.LENGTH_SHORT).show(); return; }

        // Set up input & output streams
        D("(onResume) Opening streams");
        // The thread takes both streams from the connected socket and starts reading replies at
        // once.
        mConnectedThread = new ConnectedThread(btSocket);
        mConnectedThread.start();
    }

    /**
     * Stops the reader loop and then closes the socket. Closing makes a read blocked in
     * ConnectedThread throw, and that IOException also ends its loop.
     */
    private void onPause() {
        if (connectedIP) {
            D("(onPause) skipped");
            return;
        }

        // Initially ensure reading ends before closing the port
        mConnectedThread.running=false;

        // Close bluetooth
        if (connectedBT) {
            try {
                // Cleared before closing so sendCommand stops choosing the Bluetooth path even if
                // close fails.
                connectedBT=false;
                btSocket.close(); D("(onPause) Closing socket");
            } catch (IOException e2) {
                D("(onPause) Socket close Failed");
            }
        }
    }

    /**
     * Written by activityResumed and activityPaused. The delayed check in activityPaused reads it
     * to tell whether another screen has appeared.
     */
    private static boolean activityVisible=false; // app visible?
    
    /**
     * Connects only when Bluetooth is on, no link exists, and the saved address is neither empty
     * nor the default returned by loadConnectionAddress.
     */
    public void activityResumed() {
        activityVisible=true;
        if (activeBT) {
            if (!connectedBT && !address.contentEquals("00:00:00:00:00:00") && !address.contentEquals("") && !address.isEmpty()) {
                onResume();
            }
        }
        // Blocks the calling thread for 100 ms after a possible connect.
        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
    }

    /**
     * Defers the disconnect for 1000 ms. A screen that calls activityResumed within that time sets
     * activityVisible back to true, and the link stays open across the switch.
     */
    public void activityPaused() {
        activityVisible=false;
        // delay 1 second and see if any activity visible, if not disconnect
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (activeBT) {
                    if (connectedBT) {
                        // Disconnects only if no screen has reported itself visible since the
                        // pause.
                        if (!activityVisible) {
                            onPause(); 
                        }
                    }
                }
            }
        }, 1000);
    }

    /**
     * Must run on a thread with a Looper, since new Handler() binds to the current thread's
     * Looper. The reconnect runs 200 ms later on that thread.
     */
    public void restartBT() {
        // Ensures that if the bluetooth address changes we can reconnect without closing and restarting
        if (activeBT) {
            if (connectedBT) onPause(); // stop our bluetooth, if active

            address=loadConnectionAddress(); // restore connection address and connect to bluetooth

            // give main program time to load and disconnect
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // The same address checks as activityResumed; the connect is skipped if
                    // something else already reconnected during the delay.
                    if (!connectedBT && !address.contentEquals("00:00:00:00:00:00") && !address.contentEquals("") && !address.isEmpty()) onResume();
                }
            }, 200);
        }
    }

    /**
     * Nothing is set up here. The adapter and address are loaded on the first BTget_adapter call.
     */
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Owns the streams of one Bluetooth socket. run reads replies in the background, and
     * btSendCommand writes on the caller's thread and waits for run to publish a reply.
     */
    private class ConnectedThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        volatile boolean running=true;

        /**
         * If getting either stream fails, the failure is logged and both final fields may stay
         * null.
         */
        private ConnectedThread(BluetoothSocket socket) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects
            // because member streams are final
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { D("(ConnectedThread) Failed getInputStream() and/or getOutputStream()"); }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * Each pass joins what one or two reads return into at most 256 bytes and hands it to
         * processReply. A reply split across passes is joined there in replyBuffer.
         */
        public void run() {
            byte[] buffer = new byte[256];
            byte[] lastReply = new byte[256];

            // Keep listening to the InputStream until stopped
            // or an exception occurs
            while (running) {
                try {
                    // Read from the InputStream
                    int i = mmInStream.read(buffer);
                    if (i>0) {
                        // got at least one character
                        if (mmInStream.available()>0) {
                            // read more until either the buffer is full or there is a delay...
                            int j = mmInStream.read(buffer,i,256-i);
                            // The second read fills only the free tail of the buffer, so i stays
                            // within 256 when that read returns data.
                            i=i+j;
                            if (i>0) {
                                String line = new String(buffer, 0, i);
                                D("(stream) Got data: " + line + "...");
                                System.arraycopy(buffer, 0, lastReply, 0, i);
                                processReply(lastReply, i);
                            }
                        } else {
                            // nothing more available, terminate a single digit reply and process it
                            if (btResponding == R_ONE && i==1 && (buffer[0]>='0') && (buffer[0]<='9')) {
                                // A lone digit with nothing following gets a '#' appended, so
                                // processReply treats it as a finished reply. Example: "1" while
                                // btResponding is R_ONE becomes "1#", and btLastReply becomes "1".
                                buffer[1]='#'; i++;
                            }
                            // The bytes are copied into lastReply so the next read can reuse
                            // buffer.
                            System.arraycopy(buffer, 0, lastReply, 0, i);
                            String line = new String(lastReply, 0, i);
                            D("(stream) Got data: " + line + "...");
                            processReply(lastReply, i);
                        }
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }

        /**
         * Appends the new text and looks for the first '#'. When it is found past index 0, the
         * text before it becomes btLastReply and btLastReplyReady is set, which ends the wait in
         * btSendCommand.
         */
        private void processReply(byte[] buffer, Integer bytes) {
            String line = new String(buffer, 0, bytes);
            replyBuffer.append(line);
            int endOfLineIndex = replyBuffer.indexOf("#");
            if (endOfLineIndex > 0) { // if end-of-line,
                // extract string
                btLastReply = replyBuffer.substring(0, endOfLineIndex);

                D("(Handler, RECIEVE_MESSAGE) Got data: " + btLastReply + "...");

                // and clear buffer
                replyBuffer.delete(0, endOfLineIndex);
                // This flag is what stops the polling loop in btSendCommand before its timeout.
                btLastReplyReady=true;
            }
        }

        // Send a command to the remote device and wait for the reply
        private void btSendCommand(String msg) {
            // Resets the handshake so the wait below ends only on a reply to this command or on
            // the timeout.
            btLastReplyError=false;
            btLastReplyReady=false;
            btLastReply = "";

            lastMessage=":"+msg+"#";
            btStartTime = SystemClock.elapsedRealtime();

            // flush buffer
            try {mmOutStream.flush();} catch (IOException e) { Log.e(TAG, "(write) Error flushing buffer");  };
            // Dropping any partial reply left in replyBuffer keeps earlier bytes from joining this
            // command's reply.
            replyBuffer.setLength(0);

            D("(write) Sending data: " + lastMessage + "...");

            byte[] msgBuffer = lastMessage.getBytes();

            try { mmOutStream.write(msgBuffer);
            } catch (IOException e) {
                D("(write) Error sending data: " + e.getMessage() + "...");
            }

            // For blind commands there is nothing to wait for.
            if (btResponding==R_NONE) return;

            // Polls every 10 ms until processReply sets the flag or btTimeOut, 1000 ms, has passed
            // since btStartTime.
            do {
                sleepFor(10);
            } while ((!btLastReplyReady) && (!(SystemClock.elapsedRealtime()>=btStartTime+btTimeOut)));
        }
    }

    /**
     * An interrupt only cuts the pause short and is logged; the interrupted status is not
     * restored.
     */
    static void sleepFor(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Log.d(TAG,"(sleep) Aborted.");
        }
    }
    
    //*****************************************************************************************
    // Commands and responses
    
    private char seq = 'A';
    
    /**
     * Sums the payload characters between ':' and '#' into a byte, appends that sum as two hex
     * digits (high nibble first), then the next sequence character and '#', with ';' replacing
     * ':'. Example for the first call with ":GR#": 'G'(71)+'R'(82)=153=0x99, and seq moves from
     * 'A' to 'B', giving ";GR99B#".
     */
    private String encodeChecksum(String cmd) {
        String work="";
        byte cksum=0;
        if ((cmd.charAt(0)!=':') && (cmd.charAt(cmd.length()-1)!='#')) return "";
        for (int i = 1; i < cmd.length() - 1; i++) { //skip the ':' and '#'
            cksum += (byte) cmd.charAt(i);
            work+=cmd.substring(i,i+1);
        }
        // cksum is a signed byte, but masking with 0x0f after the shift keeps each digit in 0..15.
        int work1=cksum &0x0f;
        int work2 = (cksum >>4) &0x0f;

        // Sequence goes up before each use and wraps after 'z' back to 'A'. decodeChecksum
        // compares a reply against the current value.
        seq++; if (seq>'z') seq='A';
        work=String.format(";%s%X%X%c%s", work,work2,work1,seq,"#");
        return work;
    }

    /**
     * Expects a reply with its '#' already removed, made of payload, two hex checksum digits and
     * one sequence character. Returns the payload, "" when the reply is too short, not hex or its
     * sum does not match, and "SQ_FAIL#" on a sequence mismatch. Example: "131B" has payload "1",
     * checksum "31" since '1' is 0x31, and sequence 'B', so it yields "1" when seq is 'B'.
     */
    private  String decodeChecksum(String cmd) {
        String workStr2;
        // Adding '#' back lets the same offsets reach the checksum digits: length minus 4 up to
        // length minus 2. Replies shorter than three characters throw and return "".
        try { workStr2 = (cmd+"#").substring((cmd+"#").length() - 4, (cmd+"#").length() - 2); if (workStr2.length() < 2) return ""; } catch (StringIndexOutOfBoundsException e) { return ""; }
        int cksumReceived;
        try { cksumReceived = Integer.parseInt(workStr2, 16); } catch (NumberFormatException e) { return ""; }
        int work1=cksumReceived &0x0f;
        int work2= (cksumReceived >>4) &0x0f;
        if (work1<0 || work1>15 || work2<0 || work2>15) return "";

        String work="";
        byte cksum=0;

        // Sums every character before the checksum digits, the same way encodeChecksum sums the
        // payload.
        for (int i = 0; i < (cmd+"#").length() - 4; i++) {
            cksum += (byte) (cmd+"#").charAt(i);
            work+=(cmd+"#").substring(i,i+1);
        }

        if (!((work1==(cksum &0x0f)) && (work2==((cksum >>4) &0x0f)))) return "";

        char sq = (cmd+"#").charAt((cmd+"#").length() - 2);
        // A sequence mismatch returns a non-empty marker, so the TCP worker does not retry it as
        // an empty reply.
        if (sq!=seq) { return "SQ_FAIL#"; }
        return work;
    }

    /**
     * Default of 3 tries, used by all callers that do not pass a count.
     */
    public String sendCommand(final String command, final int responding) { return sendCommand(command,responding,3); }
    
    public String sendCommand(final String command, final int responding, final int tries) {
        // Sends a command over Bluetooth or TCP (wifi) and returns the reply,
        // over TCP a failed connection or a bad reply is retried up to 'tries' times
        String status = "";
        // Bluetooth wins when both links are flagged. Here the reply is sent unframed by checksum
        // and the call blocks inside btSendCommand.
        if (connectedBT) {
            // if connected by bluetooth
            btResponding=responding;
            mConnectedThread.btSendCommand(command);
            status = btLastReply;
        } else if (connectedIP) {
            // if connected by TCP (wifi)
            long wait=SystemClock.elapsedRealtime()+btTimeOut*3;

            // do nothing until btLastReplyReady is true
            while (!btLastReplyReady) {
                // Waits up to 3000 ms for the previous TCP command to release the channel; on
                // timeout "" is returned without sending.
                sleepFor(2);
                if ((SystemClock.elapsedRealtime()-wait)>0) { return ""; }
            }

            // Claims the channel before building lastMessage, so a later caller stays in the loop
            // above until the worker releases it.
            btLastReplyReady=false;

            // An empty command is sent as a bare "#"; its reply is read in the short 300 ms window
            // and is not checked or flagged.
            if (command.contentEquals("")) lastMessage="#"; else {
                if (checksum) lastMessage=encodeChecksum(":"+command+"#"); else lastMessage=":"+command+"#";
            }
            // Start time of the 3000 ms limit that the caller's wait below applies to this
            // command.
            btStartTime = SystemClock.elapsedRealtime();

            // get the result in a thread, then stick it in btLastReply
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each attempt opens its own TCP connection, sends lastMessage, reads and
                    // closes. btLastReplyReady is set after the last attempt, and that ends the
                    // wait in the caller; a blind command without checksums releases it at once.
                    boolean retry = false;
                    // Records whether a blind command already released the channel, so the end of
                    // run does not release it a second time.
                    boolean released = false;
                    int trial = 0;
                    do {
                        Socket s = null;           // the socket
                        BufferedReader r = null;
                        BufferedWriter w = null;
                        trial++;
                        retry = false;
                        btConnectionError = false;
                        btLastReplyError = false;
                        btLastReply = "";
                        try {
                            // A fresh connection per attempt, so a failed attempt leaves no socket
                            // state behind for the next one.
                            s = new Socket(ipAddress, ipPort);
                            s.setTcpNoDelay(true);
                            s.setSoTimeout(soTimeOut);
                            s.setSoLinger(false, 0);

                            // An attempt whose socket reports not connected is marked as a
                            // connection error, and the finally block decides on a retry.
                            if (!s.isConnected()) {
                                btConnectionError = true;
                                retry = false;
                            } else {
                                // Local copy of the message text so the write sends one consistent
                                // string.
                                String localMessage = lastMessage;
                                r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                                w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream()));

                                w.write(localMessage);
                                w.flush();

                                // Without checksums a blind command needs no reply, so the channel
                                // is freed as soon as the bytes are written, followed by a 300 ms
                                // pause.
                                if ((responding == R_NONE) && (!checksum)) {
                                    btLastReplyReady = true;
                                    released = true;
                                    // delay before the next command
                                    sleepFor(socketSleepTime);
                                } else {
                                    // get the reply
                                    char c;
                                    long startTimeLocal = SystemClock.elapsedRealtime();
                                    long endTimeLocal;
                                    // The bare "#" reads for 300 ms; any other command reads for
                                    // 900 ms.
                                    if (lastMessage.contentEquals("#")) endTimeLocal = startTimeLocal + socketSleepTime;
                                    else endTimeLocal = startTimeLocal + (long) (btTimeOut * 0.9);
                                    // Characters are read only when ready() reports them, so the
                                    // loop spins until '#' arrives or the deadline passes.
                                    while (((endTimeLocal - SystemClock.elapsedRealtime()) > 0)) {
                                        if (r.ready()) {
                                            c = (char) r.read();
                                            // '#' is the reply terminator; it is never stored in
                                            // btLastReply.
                                            if (c == '#') break;
                                            btLastReply = btLastReply + c;

                                            // stop waiting for a "#" when a single digit reply is expected and checksum is disabled
                                            if (!checksum && (responding == R_ONE) && ((btLastReply.length() == 1))
                                                    && (btLastReply.charAt(0) >= '0') && (btLastReply.charAt(0) <= '9')) break;

                                        }
                                    }

                                    // Error checks are skipped for the bare "#", whose reply is
                                    // not judged.
                                    if (!lastMessage.contentEquals("#")) {
                                        // Reaching the deadline without a '#' counts as a timeout.
                                        if ((endTimeLocal - SystemClock.elapsedRealtime()) < 0) {  // timed out
                                            btLastReplyError = true;
                                        }
                                        if (btLastReply.isEmpty()) btLastReplyError = true;

                                        // With checksums on, the raw reply is replaced by its
                                        // checked payload. A bad or empty payload becomes "", and
                                        // for a command that expects a reply this asks for a
                                        // retry.
                                        if (checksum) {
                                            btLastReply = decodeChecksum(btLastReply);
                                            if (btLastReply.isEmpty() && (responding != R_NONE)) retry = true; // if the packet requires a reply and is bad or empty (reply=="") then retry
                                        }
                                    }
                                }
                            }

                            // close the streams and the socket
                            try {
                                // The writer and reader are closed before the socket. A close
                                // failure marks the reply as bad and drops the TCP link.
                                if (w != null) w.close();
                                if (r != null) r.close();
                                s.close();
                            } catch (IOException e) {
                                btLastReplyError = true;
                                connectedIP = false;
                            }
                        } catch (UnknownHostException e) {
                            // An unknown host or any I/O error ends the TCP link; connectedIP
                            // becomes false and sendCommand stops taking this branch.
                            btLastReplyError = true;
                            connectedIP = false;
                            retry = false;
                        } catch (IOException e) {
                            btLastReplyError = true;
                            connectedIP = false;
                            retry = false;
                            // closing the socket closes its streams too
                            try { if (s != null) s.close(); } catch (IOException e2) { }
                        } finally {
                            // Retries only on a connection error or a bad checked reply, and only
                            // while trial is below tries. With tries 3 there are three attempts at
                            // most, each 300 ms after the last. The caller's 3000 ms limit can run
                            // out before the final attempt ends.
                            if ((btConnectionError || retry) && (trial < tries)) {
                                sleepFor(socketSleepTime);
                                retry = true;
                            } else retry = false;
                            
                        }
                    } while (retry);

                    // A channel released early is not released again: by now it may be the next
                    // command's.
                    if (!released) btLastReplyReady = true;
                }
            });
            t.start();

            int sleepTime=2;
            // Blind commands without checksums are released almost at once by the worker, so the
            // caller polls every 300 ms instead of every 2 ms.
            if ((responding==R_NONE) && (!checksum)) sleepTime=socketSleepTime;
            do {
                sleepFor(sleepTime);
                // The caller returns "" after 3000 ms from btStartTime even if the worker is still
                // retrying; the worker then still releases the channel when it finishes.
                if ((SystemClock.elapsedRealtime()-(btStartTime+btTimeOut*3))>0) { return ""; }
            } while (!btLastReplyReady);
            // Read after the flag is true, so it holds the last attempt's reply, decoded when
            // checksums are on.
            status = btLastReply;
        }        
        
        return status;
    }
    
    /**
     * Sends with R_NONE: no wait over Bluetooth, and with checksums off only a short wait over
     * TCP.
     */
    public void commandBlind(String cmd) { sendCommand(cmd,R_NONE); }

    public boolean commandBool(String cmd) { return commandBool(cmd,BM_QUIET); }
    public boolean commandBool(final String cmd, final int Mode) {return commandBool(cmd,Mode,3);}
    /**
     * Success means the reply is exactly "1". BM_OFF shows toasts for both outcomes, BM_QUIET only
     * for failure, BM_SILENT none. A failure also sets btLastReplyError for later checks.
     */
    public boolean commandBool(final String cmd, final int Mode, final int tries) { // returns true if command succeeded
        if (((sendCommand(cmd,R_ONE,tries)).contentEquals("1"))) {
            if (Mode==BM_OFF) Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_SUCCESS), Toast.LENGTH_SHORT).show();
            return true;
        } else {
            if ((Mode==BM_OFF) || (Mode==BM_QUIET)) Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FAIL), Toast.LENGTH_SHORT).show();
            btLastReplyError=true;
            return false;
        }
    }

    /**
     * Waits for a text reply and returns it as is; "" means no reply or a failed one.
     */
    public String commandString(String cmd) { return sendCommand(cmd,R_STRING); }

    /**
     * Reads the handshake flags left by this send. A failed send shows a toast and returns -1; a
     * reply that is not a number returns -1 without a toast.
     */
    public int commandInt(String cmd) {
        String s = sendCommand(cmd, R_ONE);
        if ((btLastReplyReady) && (!btLastReplyError)) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_FAIL), Toast.LENGTH_SHORT).show();
            btLastReplyError=true;
            return -1;
        }
    }

    // returns true if command succeeded
    public boolean commandAlign(String cmd) {
        boolean ok;

        // A1, A2 and A3 begin an alignment with 1, 2 or 3 stars, stored as mode 0 to 2.
        if (cmd.contentEquals("A1")) nextAlignMode=0;
        if (cmd.contentEquals("A2")) nextAlignMode=1;
        if (cmd.contentEquals("A3")) nextAlignMode=2;
        boolean done=false;
        // "A+" accepts the current star. done is decided before sending: it is true only when the
        // star being accepted is the last one.
        if (cmd.contentEquals("A+")) {
            nextAlignMode=-1;
            if (alignThisStar==alignLastStar) done=true;
        }

        String s="";
        // One try only, and silent, because the toasts below report the result.
        if (commandBool(cmd,BM_SILENT,1)) {
            // When the controller answers "A?" with its own counters those are used; otherwise
            // counting is done here. Example with A2: this=1 and last=2 give the "1st" prompt; the
            // first A+ makes this=2, the "2nd" prompt; the second A+ has done true and this=3
            // above last=2, so the success message shows and both counters reset.
            if (!(UpdateAlignInfo() && alignUseOnStep)) {
                if (nextAlignMode==-1) alignThisStar++; else { alignThisStar=1; alignLastStar=nextAlignMode+1; }
            }

            if (((alignThisStar>alignLastStar) || (alignThisStar==0)) && done) {
                // alignment done too!
                s  =getResources().getString(R.string.MSG_ALIGN_SUCCESS);
                alignLastStar=0;
                alignThisStar=0;
            } else
            if ( (alignLastStar==1) && (alignThisStar==1)) s = "Align, 1-"+getResources().getString(R.string.MSG_STAR)+": " + getResources().getString(R.string.MSG_SELECT) + " "+getResources().getString(R.string.MSG_STAR) ; else
            if ( (alignLastStar>=2) && (alignThisStar==1)) s = "Align, "+Integer.valueOf(alignLastStar).toString()+"-"+getResources().getString(R.string.MSG_STAR)+": " + getResources().getString(R.string.MSG_SELECT) + " 1st "+getResources().getString(R.string.MSG_STAR) ; else
            if ( (alignLastStar>=2) && (alignThisStar==2)) s = "Align, "+Integer.valueOf(alignLastStar).toString()+"-"+getResources().getString(R.string.MSG_STAR)+": " + getResources().getString(R.string.MSG_SELECT) + " 2nd "+getResources().getString(R.string.MSG_STAR) ; else
            if ( (alignLastStar>=3) && (alignThisStar==3)) s = "Align, "+Integer.valueOf(alignLastStar).toString()+"-"+getResources().getString(R.string.MSG_STAR)+": " + getResources().getString(R.string.MSG_SELECT) + " 3rd "+getResources().getString(R.string.MSG_STAR) ; else
            if ( (alignLastStar>=3) && (alignThisStar> 3)) s = "Align, "+Integer.valueOf(alignLastStar).toString()+"-"+getResources().getString(R.string.MSG_STAR)+": " + getResources().getString(R.string.MSG_SELECT) + " "+Integer.valueOf(alignThisStar).toString()+"th "+getResources().getString(R.string.MSG_STAR) ;
            Toast.makeText(getBaseContext(), s, Toast.LENGTH_LONG).show();

            ok=true;
        } else {
            // A failed align command clears both counters, so the next attempt starts a new
            // alignment.
            btLastReplyError=true;
            Toast.makeText(getBaseContext(), getResources().getString(R.string.MSG_ALIGN_FAIL), Toast.LENGTH_LONG).show();
            alignLastStar=0;
            alignThisStar=0;
            ok=false;
        }

        return ok;
    }
    
    /**
     * A three-character reply holds three digits: maximum stars, this star and last star. Example:
     * "312" gives max 3, this 1, last 2. Any other reply length falls back to a maximum of 3 and
     * returns false.
     */
    public boolean UpdateAlignInfo() {
        String s=commandString("A?");
        boolean b=true;
        if (s.length()==3) {
            alignUseOnStep=true;
            if ((s.charAt(0)>='1') && (s.charAt(0)<='9')) alignMaxStars=s.charAt(0)-'0';
            if ((s.charAt(1)>='0') && (s.charAt(1)<='9')) alignThisStar=s.charAt(1)-'0';
            if ((s.charAt(2)>='0') && (s.charAt(2)<='9')) alignLastStar=s.charAt(2)-'0';
        } else { alignUseOnStep=false; alignMaxStars=3; b=false; }
        return b;
    }

    public boolean GetRateInfo() {
        String s;
        trackingRateStr="";
        s = commandString("GT");
        // Only replies of 7 or 8 characters are parsed; anything else leaves the rate unknown.
        if ((s.length() == 7) || (s.length() == 8)) {
            NumberFormat nf = NumberFormat.getInstance(Locale.US);
            try {
                Number number = nf.parse(s);
                // Parsing uses US digits, and formatting with at least three fraction digits makes
                // the text compare equal to the constants below. Example: "60.0000" formats to
                // "60.000" and becomes TR_SOLAR.
                nf.setMinimumFractionDigits(3);
                trackingRateStr = nf.format(number.doubleValue());
            } catch (Exception e) {
                trackingRateStr = "";
            }
        }
        // Any parsed rate other than the three listed counts as sidereal; only a missing or
        // unparsable reply gives TR_UNKNOWN and a false return.
        if (trackingRateStr.contentEquals("")) trackingRate=TR_UNKNOWN; else
            if (trackingRateStr.contentEquals("57.900")) trackingRate=TR_LUNAR; else
                if (trackingRateStr.contentEquals("60.000")) trackingRate=TR_SOLAR; else
                    if (trackingRateStr.contentEquals("60.136")) trackingRate=TR_KING; else trackingRate=TR_SIDEREAL;
        if (trackingRate==TR_UNKNOWN) return false;
        else return true;
    }

    /**
     * Clears all decoded status and the firmware version, so the next UpdateStatusInfo polls at
     * once and asks for the version again.
     */
    public void InitStatusInfo() {
        lastGU="";
        statusInfoReady=false;
        nextUpdateStatus=0;

        mountType=MT_UNKNOWN;
        tracking=false;
        slewing=false;
        parked=false;
        parking=false;
        parkFail=false;
        waitingHome=false;
        atHome=false;
        pauseAtHome=false;
        buzzerEnabled=false;
        autoFlipEnabled=false;
        pecRecorded=false;
        pecRecording=false;
        pecDisabled=false;
        ppsSync=false;
        guiding=false;
        axisFault=false;
        lastError=ERR_NONE;
        rateCompensation=RC_UNKNOWN;
        versionOnStep =-1;
        versionOnStepMajor =-1;
        versionOnStepMinor =-1;
        versionOnStepPatch =' ';
    }

    /**
     * versionOnStep combines major*100 plus minor; -1 in any of these means the version is not
     * known yet.
     */
    public static int versionOnStep =-1;
    public static int versionOnStepMajor =-1;
    public static int versionOnStepMinor =-1;
    public static char versionOnStepPatch =' ';

    // returns true if the data changed since last check, or if the update was skipped
    public boolean UpdateStatusInfo() {
        String s="";

        // Once status is ready, calls within 2000 ms of the last poll return true without sending
        // anything.
        if (statusInfoReady && ((nextUpdateStatus-SystemClock.elapsedRealtime())>0)) return true;

        nextUpdateStatus=SystemClock.elapsedRealtime()+2000;
        // The version is asked for only until it parses, since a major of -1 means not known.
        if (versionOnStepMajor ==-1) {
            // qualify and extract firmware version string
            s=commandString("GVN");
            if (s.length()>0) {
                int p=s.indexOf(".");
                int l=s.length();
                // Needs at least three characters and a '.' after the first character.
                if ( (l>=3) && (p<=l) && (p>0)) {
                    String major=s.substring(0,p);
                    String minor=s.substring(p+1);

                    // patch
                    char lastChar=0;
                    // A trailing letter or space on the minor part is the patch character and is
                    // removed before parsing. The check needs a minor part of at least two
                    // characters.
                    if (minor.length()>1) lastChar=minor.charAt(minor.length()-1);
                    if ( (lastChar>='a' && lastChar<='z') || (lastChar>='A' && lastChar<='Z') || (lastChar)==' ' ) {
                        minor=minor.substring(0,minor.length()-1);
                        versionOnStepPatch =lastChar;
                    }

                    try {
                        versionOnStepMajor =Integer.parseInt(major);
                        versionOnStepMinor =Integer.parseInt(minor);
                        // Example: "3.16o" gives major 3, minor "16" with patch 'o', and
                        // versionOnStep 316. A part that does not parse resets all four fields.
                        versionOnStep = versionOnStepMajor*100+versionOnStepMinor;
                    } catch (NumberFormatException e) {
                        versionOnStep =-1;
                        versionOnStepMajor =-1;
                        versionOnStepMinor =-1;
                        versionOnStepPatch=' ';
                    }
                }
            }
        }
        // The GU reply is a string of flag characters; each flag below is decided by whether its
        // character appears.
        s=commandString("GU");
        if (s.length()>1) {
            tracking = false;
            // A missing 'N' means slewing, in which case tracking stays false; with 'N' present,
            // tracking holds unless 'n' is also present.
            if (!s.contains("N")) { 
                slewing = true; 
            } else {
                slewing = false; 
                tracking = !s.contains("n");
            }

            parked=s.contains("P");
            parking=s.contains("I");
            // 'p' overrides 'P', so parked ends up false when both appear.
            if (s.contains("p")) parked = false;
            parkFail=s.contains("F");
            pecRecorded=s.contains("R");
            pecRecording=s.contains("^");

            // The first PEC character found sets the state in the order shown. None found means
            // unknown and sets pecDisabled, which only InitStatusInfo clears.
            if (s.contains("/")) pecStatus=PS_IDLE;
            else if (s.contains(",")) pecStatus=PS_PLAY_WAIT;
            else if (s.contains("~")) pecStatus=PS_PLAY;
            else if (s.contains(";")) pecStatus=PS_REC_WAIT;
            else if (s.contains("^")) pecStatus=PS_REC;
            else { pecStatus=PS_UNKNOWN; pecDisabled=true; }

            atHome=s.contains("H");
            ppsSync=s.contains("S");
            guiding=s.contains("G");
            axisFault=s.contains("f");

            // 'r' or 't' choose the compensation kind, and 's' narrows either to the first axis
            // only. With neither, there is none.
            if (s.contains("r")) {
                if (s.contains("s"))
                    rateCompensation=RC_REFR_RA;
                else
                    rateCompensation=RC_REFR_BOTH;
            } else if (s.contains("t")) {
                if (s.contains("s"))
                    rateCompensation=RC_FULL_RA;
                else
                    rateCompensation=RC_FULL_BOTH;
            } else {
                rateCompensation=RC_NONE;
            }

            waitingHome=s.contains("w");
            pauseAtHome=s.contains("u");
            buzzerEnabled=s.contains("z");

            // The first mount letter found in the order E, K, k, A decides the type.
            mountType=MT_UNKNOWN;
            if (s.contains("E")) mountType=MT_GEM; else
                if (s.contains("K")) mountType=MT_FORK; else
                    if (s.contains("k")) mountType=MT_FORKALT; else
                        if (s.contains("A")) mountType=MT_ALTAZM;

            // Auto flip is read only for GEM mounts and is cleared for all others.
            if (mountType==MT_GEM) { autoFlipEnabled=s.contains("a"); } else autoFlipEnabled=false;

            // The last three characters are the pulse guide rate digit, the guide rate digit and
            // the error character. Example: a reply ending "231" gives pulse rate 2, guide rate 3
            // and error 1.
            if (s.length()>3) {
                String parsed = s.substring(s.length() - 3, s.length() - 2);
                try {
                    currentPulseGuideRate=Integer.parseInt(parsed);
                } catch (NumberFormatException e) {
                    currentPulseGuideRate=-1;
                }

                parsed = s.substring(s.length() - 2, s.length() - 1);
                try {
                    currentGuideRate=Integer.parseInt(parsed);
                } catch (NumberFormatException e) {
                    currentGuideRate=-1;
                }

                // get the last error character
                parsed = s.substring(s.length()-1);
                // The error character counts up from '0': '0' to '9' give 0 to 9, and ':' through
                // 'C' give 10 to 19.
                if (parsed.charAt(0)=='0') lastError=0;
                else if (parsed.charAt(0)=='1') lastError=1;
                else if (parsed.charAt(0)=='2') lastError=2;
                else if (parsed.charAt(0)=='3') lastError=3;
                else if (parsed.charAt(0)=='4') lastError=4;
                else if (parsed.charAt(0)=='5') lastError=5;
                else if (parsed.charAt(0)=='6') lastError=6;
                else if (parsed.charAt(0)=='7') lastError=7;
                else if (parsed.charAt(0)=='8') lastError=8;
                else if (parsed.charAt(0)=='9') lastError=9;
                else if (parsed.charAt(0)==':') lastError=10;
                else if (parsed.charAt(0)==';') lastError=11;
                else if (parsed.charAt(0)=='<') lastError=12;
                else if (parsed.charAt(0)=='=') lastError=13;
                else if (parsed.charAt(0)=='>') lastError=14;
                else if (parsed.charAt(0)=='?') lastError=15;
                else if (parsed.charAt(0)=='@') lastError=16;
                else if (parsed.charAt(0)=='A') lastError=17;
                else if (parsed.charAt(0)=='B') lastError=18;
                else if (parsed.charAt(0)=='C') lastError=19;
                else lastError=ERR_UNSPECIFIED;
            }


            // Status counts as ready only once the firmware version is known, so the poll throttle
            // above applies only after that.
            statusInfoReady=versionOnStepMajor !=-1;
        } else statusInfoReady=false;
        // The return value tells a caller whether anything needs redrawing: true when the reply
        // text differs from the previous poll.
        if (lastGU.equals(s)) return false; else { lastGU=s; return true; }
    }

    public void UpdatePECInfo(boolean force) {
        // Polls when PEC info is not ready, when the 5000 ms timer has run out, or when forced.
        if (!pecInfoReady || ((nextUpdatePEC-SystemClock.elapsedRealtime())<=0) || force) {
            nextUpdatePEC=SystemClock.elapsedRealtime()+5000; // every 5 seconds
            String s2=sendCommand("$QZ?",R_STRING);
            // The handshake flags left by this send decide whether the reply can be trusted.
            if ((btLastReplyError) || (!btLastReplyReady)) {
                pecInfoReady = false;
            } else {
                // I=idle, p=play wait, P=playing, r=record wait, R=recording
                if (s2.contains("I")) pecStatus=PS_IDLE; else
                if (s2.contains("p")) pecStatus=PS_PLAY_WAIT; else
                if (s2.contains("P")) pecStatus=PS_PLAY; else
                if (s2.contains("r")) pecStatus=PS_REC_WAIT; else
                if (s2.contains("R")) pecStatus=PS_REC; else pecStatus=PS_UNKNOWN;
                pecInfoReady = true;
            }

            // Steps per second is asked for only until it parses; a failed parse keeps it at -1.0,
            // so the next poll asks again.
            if (stepsPerSecond<0) {
                String s=commandString("VS");
                if (s.length()>0) {
                    try {
                        stepsPerSecond = Double.valueOf(s);
                    } catch (NumberFormatException e) {
                        stepsPerSecond=-1.0;
                    }
                }
            }

            if (!pecDisabled) {
                String s=commandString("VR");
                if (s.length()>0) { 
                    // Takes the text after the first comma; with no comma, indexOf gives -1 and
                    // the whole reply is parsed.
                    String ss=s.substring(s.indexOf(',')+1); 
                    try {
                        pecIndexSeconds=Integer.parseInt(ss);
                    } catch (NumberFormatException e) {
                        pecIndexSeconds=-1;
                    }
                }

                if (stepsPerWormRotation<0) {
                    s=commandString("VW");
                    if (s.length()>0) {
                        try {
                            stepsPerWormRotation = Double.valueOf(s);
                        } catch (NumberFormatException e) {
                            stepsPerWormRotation=-1.0;
                        }
                    }
                }

                // Computed once, when both inputs are positive. Example: 12800 steps per worm
                // rotation at 40 steps per second gives 320 seconds. It also marks PEC as ready to
                // record.
                if ((secondsPerWormRotation<0) && (stepsPerSecond>0) && (stepsPerWormRotation>0)) {
                    secondsPerWormRotation = stepsPerWormRotation / stepsPerSecond;
                    pecReadyToRecord=true;
                }
            }
        }
    }

    // ********************************************************************************************************************
    // Functions to support extended command set (:GXYn# and :GXXn#)
    //
    // For which features are present get n=0
    // For feature name / type information get n=feature
    // For value of the feature get n=feature
    //

    public boolean featuresPresent=false;   // true if features available from extended command set
    public boolean featuresScanned=false;   // true if feature info. available
    /**
     * Eight slots, one per feature number 1 to 8, with index n-1 holding feature n. A type of 0
     * marks an empty slot, which UpdateFeatureInfo skips.
     */
    public String[] featureName={"","","","","","","",""};
    public Integer[] featureType={0,0,0,0,0,0,0,0};
    public Integer[] featureValue1={0,0,0,0,0,0,0,0};
    public Double[] featureValue2={0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};
    public Double[] featureValue3={0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};
    public Double[] featureValue4={0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0};

    /**
     * "GXY0" answers with eight characters, where a '1' at position n-1 means feature n exists.
     * Each such feature is then asked for its "name,type". Returns true if any slot got a type.
     */
    public boolean ScanFeatureInfo() {
        String s;
        boolean result=false;

        s=commandString("GXY0");
        if (s.length()==8) {
            for (Integer i=1; i<=8; i++) {
                if (s.charAt(i-1)=='1') {
                    featureName[i-1]=""; featureType[i-1]=0;

                    // Example: the reply "FAN,3" stores the name "FAN" with type 3. A reply of "0"
                    // leaves the slot cleared.
                    String s2=commandString("GXY"+i.toString());
                    // A reply without a numeric type, such as an empty one after a timeout, leaves the slot empty.
                    if (!(s2.contentEquals("0"))) try { String[] s3=s2.split(","); featureType[i-1]=Integer.parseInt(s3[1]); featureName[i-1]=s3[0]; result=true; } catch (RuntimeException e) { e.printStackTrace(); }
                }
            }
            featuresPresent=result;
            featuresScanned=true;
        } else if (s.length()==1) {
            featuresPresent=false;
            featuresScanned=true;
        }

        return result;
    }

    public void UpdateFeatureInfo() {
        String s;

        // parse numbers with '.' as the decimal separator regardless of the locale
        NumberFormat nf = NumberFormat.getInstance(Locale.US);

        // Only slots with a nonzero type are polled, so ScanFeatureInfo must have run first for
        // anything to be read.
        for (Integer i=1; i<=8; i++) {
            if (featureType[i-1]!=0) {

                // reset
                featureValue1[i-1]=0;
                featureValue2[i-1]=0.0; featureValue3[i-1]=0.0; featureValue4[i-1]=0.0;

                s=commandString("GXX" + i.toString());
                if (!(s.contentEquals("0"))) {
                    // Up to four comma-separated fields: an integer, then three decimals. Example:
                    // "1,25.5,,100" gives 1, 25.5, 0.0 and 100.0, since empty fields keep the
                    // reset values.
                    String[] s2=s.split(",");
                    try {
                        if ((s2.length > 0) && (!s2[0].isEmpty()))
                            featureValue1[i-1]=Integer.parseInt(s2[0]);
                        if ((s2.length > 1) && (!s2[1].isEmpty()))
                            featureValue2[i-1]=nf.parse(s2[1]).doubleValue();
                        if ((s2.length > 2) && (!s2[2].isEmpty()))
                            featureValue3[i-1]=nf.parse(s2[2]).doubleValue();
                        if ((s2.length > 3) && (!s2[3].isEmpty()))
                            featureValue4[i-1]=nf.parse(s2[3]).doubleValue();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static int TC_NONE=0;
    public static int TC_OBSERVED_PLACE=1;
    public static int TC_TOPOCENTRIC=2;
    public static int TC_ASTROMETRIC_J2000=3;

    private int telescopeCoordinates=TC_NONE;
    public int GetTelescopeCoordinates() {
        // The reply plus one gives the TC_ values. A failed or non-numeric reply gives -1+1=0,
        // which is TC_NONE, so the next call asks again; any other result is kept for later calls.
        if (telescopeCoordinates==TC_NONE) { telescopeCoordinates=commandInt("GXEE")+1; }

        return telescopeCoordinates;
    }
}
