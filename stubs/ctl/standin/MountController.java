/*
 * Stand-in for the telescope mount controller, a device that is not here; it is not the
 * controller's firmware. It keeps a simulated mount's state (position, site, time, tracking,
 * park, PEC, limits, backlash, rates, alignment, aux features, user catalogs, environment) and
 * answers the LX200-style commands the app sends, computing each reply from that state.
 *
 * reply(cmd) answers one command as the wire carries it in plain mode: a boolean or a small
 * number as one digit without '#', a string ended by '#', nothing (null) for a blind command.
 * serve(in, out) answers frames on any pair of streams, such as the device side of a Bluetooth
 * socket: plain ":cmd#" frames, a bare "#", and the app's checksum frames ";cmd" + two hex digits
 * + sequence character + "#", which get every reply, blind ones too, framed the same way.
 * listen(port) serves TCP on 127.0.0.1 (port 0 picks a free one). Run alone:
 *   java -cp target/test-classes standin.MountController 9999
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MountController {
    static final int GOTO = 0, PARK = 1, HOME = 2, FLIP = 3;
    static final double[] GUIDE_SIDEREAL_MULTIPLES = {0.25, 0.5, 1, 2, 4, 8, 20, 48};

    // The mount's state; public so that a test can set up a situation and read the result.
    public double ra = 5.0, dec = 20.0;          // where the mount points: hours, degrees
    public double targetRa = 5.0, targetDec = 20.0;
    public boolean tracking = true, slewing, parked, parking, atHome, waitingHome, guiding, spiral;
    public boolean pauseAtHome, buzzer, autoFlip = true;
    public int mountType = 1;                    // 1 GEM, 2 fork, 3 alt/azm
    public char rateCompensation = 'n', pierSide = 'E';
    public boolean singleAxis;
    public double trackingHz = 60.164;
    public int guideRate = 2, reticle = 128;
    public double parkHa = 0, parkDec = 0;
    public long clockOffset;                     // ms added to this machine's clock
    public long heldAt;                          // when not 0, this machine's clock stands still at this ms
    public long replyDelay;                      // ms a reply takes, as on a busy controller

    public int site;
    public String[] siteName = {"Home", "Observatory", "Greenwich", "Mauna Kea"};
    public double[] latitude = {45.5, -33 - 52 / 60.0, 51 + 28 / 60.0, 19 + 49 / 60.0};
    public double[] longitude = {73 + 34 / 60.0, -151 - 13 / 60.0, 0, 155 + 28 / 60.0}; // west positive
    public int[] utcOffset = {300, -600, 0, 600};  // minutes to add to local time for UTC

    public char pec = 'I';                       // I idle, p play waiting, P playing, r record waiting, R recording
    public boolean pecRecorded, pecSaved;
    public long pecAt;
    public double stepsPerSecond = 60, stepsPerWormRotation = 28800;

    public int overheadLimit = 90, horizonLimit = -10, meridianLimitE = 60, meridianLimitW = 60;
    public int backlashRa = 20, backlashDec = 20;
    public double maxRateUs = 20, defaultMaxRateUs = 20;

    public int alignThisStar, alignLastStar, alignErrorAxis1, alignErrorAxis2;

    public double temperature = 12.5, pressure = 1013.2, humidity = 55;

    public String[] featureName = {"Camera", "Focuser", "Dew", "Frames", "", "", "", ""};
    public int[] featureType = {1, 2, 3, 4, 0, 0, 0, 0};
    public double[][] featureValue = {{0, 0, 0, 0}, {128, 0, 0, 0}, {1, -1, 3, 0}, {0, 30, 5, 10},
            {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}};

    public String[] catalogName = new String[15];
    public List<List<String>> catalogs = new ArrayList<List<String>>();
    public int catalog, record;

    double slewFromRa, slewFromDec, slewToRa, slewToDec, finalRa, finalDec;
    int slewKind, finalKind, ns, ew;
    long slewStart, slewEnd, lastUpdate = now();
    ServerSocket server;

    public MountController() {
        for (int i = 0; i < 15; i++) catalogs.add(new ArrayList<String>());
        catalogName[0] = "Favorites";
        catalogs.get(0).add("M42,DN,05:35:17,-05*23:28,4.0");
        catalogs.get(0).add("M31,SG,00:42:44,+41*16:09,3.4");
        catalogs.get(0).add("Albireo,*2,19:30:43,+27*57:35,3.1");
        catalogs.get(1).add("NGC7000,DN,20:59:17,+44*31:44");
    }

    public static void main(String[] args) throws Exception {
        new MountController().listen(Integer.parseInt(args[0]));
        Thread.sleep(Long.MAX_VALUE);
    }

    // ---------------------------------------------------------------------------------------
    // Links

    public int listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket s = server.accept();
                        Thread c = new Thread(new Runnable() {
                            public void run() {
                                try { serve(s.getInputStream(), s.getOutputStream()); s.close(); } catch (IOException e) { }
                            }
                        });
                        c.setDaemon(true);
                        c.start();
                    } catch (IOException e) { }
                }
            }
        });
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** Answers frames until the input ends. */
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder frame = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (c != '#') { frame.append((char) c); continue; }
            String f = frame.toString().trim();
            frame.setLength(0);
            String answer;
            if (f.startsWith(";") && f.length() >= 4) {
                String cmd = f.substring(1, f.length() - 3);
                String r = checksum(cmd).equals(f.substring(f.length() - 3, f.length() - 1)) ? reply(cmd) : "";
                if (r == null) r = "";
                if (r.endsWith("#")) r = r.substring(0, r.length() - 1);
                answer = r + checksum(r) + f.charAt(f.length() - 1) + "#";
            } else answer = reply(f.startsWith(":") ? f.substring(1) : f);
            if (answer != null) {
                try { Thread.sleep(replyDelay); } catch (InterruptedException e) { }
                out.write(answer.getBytes("US-ASCII"));
                out.flush();
            }
        }
    }

    static String checksum(String s) {
        int sum = 0;
        for (int i = 0; i < s.length(); i++) sum += s.charAt(i);
        return String.format("%02X", sum & 0xFF);
    }

    // ---------------------------------------------------------------------------------------
    // Commands

    public synchronized String reply(String cmd) {
        update();
        if (cmd.isEmpty()) return "0#";
        if (cmd.equals("GVN")) return "5.1a#";
        if (cmd.equals("GVM")) return "Mount stand-in 5.1a#";
        if (cmd.equals("GU")) return status() + "#";
        if (cmd.equals("GR")) return hms(ra) + "#";
        if (cmd.equals("GD")) return dms(dec, 2) + "#";
        if (cmd.equals("GA")) return dms(horizon(ra, dec)[0], 2) + "#";
        if (cmd.equals("GZ")) return dms(horizon(ra, dec)[1], 3).substring(1) + "#";
        if (cmd.equals("GS")) return hms(lst()) + "#";
        if (cmd.equals("GX80")) return hms(utc().toLocalTime().toSecondOfDay() / 3600.0) + "#";
        if (cmd.equals("GX81")) return String.format(Locale.US, "%02d/%02d/%02d#", utc().getMonthValue(), utc().getDayOfMonth(), utc().getYear() % 100);
        if (cmd.equals("Gt")) return dms(latitude[site], 2).substring(0, 6) + "#";
        if (cmd.equals("Gg")) return dms(longitude[site], 3).substring(0, 7) + "#";
        if (cmd.equals("GG")) return String.format(Locale.US, "%+03d", utcOffset[site] / 60) + (utcOffset[site] % 60 != 0 ? String.format(Locale.US, ":%02d", Math.abs(utcOffset[site] % 60)) : "") + "#";
        if (cmd.matches("G[MNOP]")) return siteName[cmd.charAt(1) - 'M'] + "#";
        if (cmd.matches("S[MNOP].+")) return bool(cmd.length() <= 17 && set(siteName, cmd.charAt(1) - 'M', cmd.substring(2)));
        if (cmd.equals("W?")) return site + "#";
        if (cmd.matches("W[0-3]")) { site = cmd.charAt(1) - '0'; return null; }
        if (cmd.startsWith("St")) return bool(setAngle(latitude, cmd.substring(2), 90));
        if (cmd.startsWith("Sg")) return bool(setAngle(longitude, cmd.substring(2), 180));
        if (cmd.startsWith("SG")) return bool(setUtcOffset(cmd.substring(2)));
        if (cmd.startsWith("SC")) return bool(setLocal(cmd.substring(2), true));
        if (cmd.startsWith("SL")) return bool(setLocal(cmd.substring(2), false));

        if (cmd.startsWith("Sr")) { double v = parseAngle(cmd.substring(2)); if (!(v >= 0 && v < 24)) return "0"; targetRa = v; return "1"; }
        if (cmd.startsWith("Sd")) { double v = parseAngle(cmd.substring(2)); if (Double.isNaN(v) || Math.abs(v) > 90) return "0"; targetDec = v; return "1"; }
        if (cmd.equals("MS")) return String.valueOf(gotoError(targetRa, targetDec, GOTO));
        if (cmd.equals("MN")) { int e = mountType != 1 ? 6 : gotoError(ra, dec, FLIP); return String.valueOf(e); }
        if (cmd.equals("MP")) return String.valueOf(gotoError(norm24(ra + alignErrorAxis1 / 54000.0), dec + alignErrorAxis2 / 3600.0, GOTO));
        if (cmd.equals("CS")) { ra = targetRa; dec = targetDec; atHome = false; return null; }
        if (cmd.equals("Q")) { slewing = parking = waitingHome = guiding = spiral = false; ns = ew = 0; return null; }
        if (cmd.equals("Mp")) { if (!parked) spiral = true; return null; }  // a spiral search: a motion, as a slew is
        if (cmd.matches("M[nsew]")) { if (!parked && !slewing) move(cmd.charAt(1), 1); return null; }
        if (cmd.matches("Q[nsew]")) { move(cmd.charAt(1), 0); return null; }
        if (cmd.matches("R[0-9]")) { guideRate = cmd.charAt(1) - '0'; return null; }

        if (cmd.equals("GT")) return String.format(Locale.US, "%.4f#", trackingHz);
        if (cmd.equals("TQ") || cmd.equals("TR")) { trackingHz = 60.164; return null; }
        if (cmd.equals("TL")) { trackingHz = 57.9; return null; }
        if (cmd.equals("TS")) { trackingHz = 60.0; return null; }
        if (cmd.equals("T+")) { trackingHz += 0.1; return null; }
        if (cmd.equals("T-")) { trackingHz -= 0.1; return null; }
        if (cmd.equals("Te")) { tracking = !parked; return bool(!parked); }
        if (cmd.equals("Td")) { tracking = false; return "1"; }
        if (cmd.matches("T[ornr]")) { rateCompensation = cmd.charAt(1) == 'o' ? 't' : cmd.charAt(1); return "1"; }
        if (cmd.matches("T[12]")) { singleAxis = cmd.charAt(1) == '1'; return "1"; }

        if (cmd.equals("hP")) return bool(!parked && !slewing && gotoError(norm24(lst() - parkHa), parkDec, PARK) == 0);
        if (cmd.equals("hR")) { boolean was = parked; if (parked) { parked = false; tracking = true; } return bool(was); }
        if (cmd.equals("hQ")) { if (parked) return "0"; parkHa = norm24(lst() - ra); parkDec = dec; return "1"; }
        if (cmd.equals("hC")) { if (!parked) startSlew(lst(), homeDec(), HOME); return null; }
        if (cmd.equals("hF")) { ra = lst(); dec = homeDec(); atHome = true; tracking = slewing = parked = parking = false; alignThisStar = alignLastStar = 0; return null; }
        if (cmd.equals("SX99,1")) { if (!waitingHome) return "0"; waitingHome = false; startSlew(finalRa, finalDec, finalKind); return "1"; }
        if (cmd.matches("SX9[578],[01]")) {
            boolean on = cmd.endsWith("1");
            if (cmd.charAt(3) == '5') autoFlip = on; else if (cmd.charAt(3) == '7') buzzer = on; else pauseAtHome = on;
            return "1";
        }
        if (cmd.equals("B+")) { reticle = Math.min(255, reticle + 16); return null; }
        if (cmd.equals("B-")) { reticle = Math.max(0, reticle - 16); return null; }
        if (cmd.equals("GXEM")) return mountType + "#";
        if (cmd.matches("SXEM,[123]")) { mountType = cmd.charAt(5) - '0'; return "1"; }
        if (cmd.equals("GXEE")) return "1";

        if (cmd.matches("A[1-9]")) { if (parked) return "0"; alignThisStar = 1; alignLastStar = cmd.charAt(1) - '0'; return "1"; }
        if (cmd.equals("A+")) {
            if (alignThisStar < 1 || alignThisStar > alignLastStar) return "0";
            alignErrorAxis1 = (int) Math.round(deltaRa(targetRa, ra) * 54000);
            alignErrorAxis2 = (int) Math.round((dec - targetDec) * 3600);
            ra = targetRa; dec = targetDec; alignThisStar++;
            return "1";
        }
        if (cmd.equals("A?")) return "9" + (char) ('0' + alignThisStar) + alignLastStar + "#";
        if (cmd.equals("GX02")) return alignErrorAxis2 + "#";
        if (cmd.equals("GX03")) return alignErrorAxis1 + "#";

        if (cmd.equals("$QZ?")) return (mountType == 3 ? "0" : String.valueOf(pec)) + "#";
        if (cmd.equals("$QZ+")) { pec = 'p'; pecAt = nextIndex(); return null; }
        if (cmd.equals("$QZ-")) { pec = 'I'; return null; }
        if (cmd.equals("$QZ/")) { pec = 'r'; pecAt = nextIndex(); return null; }
        if (cmd.equals("$QZZ")) { pecRecorded = false; pec = 'I'; return null; }
        if (cmd.equals("$QZ!")) { pecSaved = pecRecorded; return null; }
        if (cmd.equals("VS")) return String.format(Locale.US, "%.3f#", stepsPerSecond);
        if (cmd.equals("VW")) return Math.round(stepsPerWormRotation) + "#";
        if (cmd.equals("VR")) return "0," + (now() / 1000) % Math.round(wormSeconds()) + "#";

        if (cmd.equals("GXY0")) { String s = ""; for (int t : featureType) s += t != 0 ? "1" : "0"; return s + "#"; }
        if (cmd.matches("GXY[1-8]")) { int i = cmd.charAt(3) - '1'; return (featureType[i] == 0 ? "0" : featureName[i] + "," + featureType[i]) + "#"; }
        if (cmd.matches("GXX[1-8]")) return feature(cmd.charAt(3) - '1') + "#";
        if (cmd.matches("SXX[1-8],[VZSCED].+")) return bool(setFeature(cmd.charAt(3) - '1', cmd.charAt(5), cmd.substring(6)));

        if (cmd.equals("Go")) return String.format(Locale.US, "%02d*#", overheadLimit);
        if (cmd.equals("Gh")) return String.format(Locale.US, "%+03d*#", horizonLimit);
        if (cmd.startsWith("So")) { Integer v = parseInt(cmd.substring(2), 60, 90); if (v != null) overheadLimit = v; return bool(v != null); }
        if (cmd.startsWith("Sh")) { Integer v = parseInt(cmd.substring(2), -30, 30); if (v != null) horizonLimit = v; return bool(v != null); }
        if (cmd.equals("GXE9")) return meridianLimitE + "#";
        if (cmd.equals("GXEA")) return meridianLimitW + "#";
        if (cmd.startsWith("SXE9,")) { Integer v = parseInt(cmd.substring(5), -180, 180); if (v != null) meridianLimitE = v; return bool(v != null); }
        if (cmd.startsWith("SXEA,")) { Integer v = parseInt(cmd.substring(5), -180, 180); if (v != null) meridianLimitW = v; return bool(v != null); }
        if (cmd.equals("%BR")) return backlashRa + "#";
        if (cmd.equals("%BD")) return backlashDec + "#";
        if (cmd.startsWith("$BR")) { Integer v = parseInt(cmd.substring(3), 0, 3600); if (v != null) backlashRa = v; return bool(v != null); }
        if (cmd.startsWith("$BD")) { Integer v = parseInt(cmd.substring(3), 0, 3600); if (v != null) backlashDec = v; return bool(v != null); }
        if (cmd.equals("GX92")) return String.format(Locale.US, "%.3f#", maxRateUs);
        if (cmd.equals("GX93")) return String.format(Locale.US, "%.3f#", defaultMaxRateUs);
        if (cmd.startsWith("SX92,")) {
            try { double v = Double.parseDouble(cmd.substring(5)); if (v > 0) { maxRateUs = v; return "1"; } } catch (NumberFormatException e) { }
            return "0";
        }
        if (cmd.equals("GX9A")) return String.format(Locale.US, "%.1f#", temperature);
        if (cmd.equals("GX9B")) return String.format(Locale.US, "%.1f#", pressure);
        if (cmd.equals("GX9C")) return String.format(Locale.US, "%.1f#", humidity);
        if (cmd.equals("GX9E")) return String.format(Locale.US, "%.1f#", dewPoint());

        if (cmd.matches("Lo[0-9]+")) { int n = Integer.parseInt(cmd.substring(2)); if (n > 14) return "0"; catalog = n; record = 0; return "1"; }
        if (cmd.equals("L$")) { record = -1; return "1"; }
        if (cmd.equals("LI")) return (record < 0 ? "$" + (catalogName[catalog] == null ? "" : catalogName[catalog]) + "," : catalogRecord()) + "#";
        if (cmd.equals("LR")) { if (record < 0) record = 0; String r = catalogRecord(); if (!r.equals(",")) record++; return r + "#"; }
        return "0#";
    }

    // ---------------------------------------------------------------------------------------
    // Motion and status

    /** Brings the position, slews and PEC up to this moment. */
    void update() {
        long t = now();
        double speed = GUIDE_SIDEREAL_MULTIPLES.length > guideRate ? GUIDE_SIDEREAL_MULTIPLES[guideRate] / 240.0 : slewDegPerSec() / (guideRate == 8 ? 2 : 1);
        dec = Math.max(-90, Math.min(90, dec + ns * speed * (t - lastUpdate) / 1000.0));
        ra = norm24(ra + ew * speed * (t - lastUpdate) / 1000.0 / 15.0);
        lastUpdate = t;
        // Here a slew moves RA and Dec in a straight line from start to target at one constant
        // rate, with no ramping up or down as a real mount's axis motors have.
        if (slewing && !waitingHome) {
            double f = slewEnd > slewStart ? Math.min(1.0, (t - slewStart) / (double) (slewEnd - slewStart)) : 1.0;
            ra = norm24(slewFromRa + deltaRa(slewToRa, slewFromRa) * f);
            dec = slewFromDec + (slewToDec - slewFromDec) * f;
            if (f >= 1.0) arrive();
        }
        if (pec == 'p' && t >= pecAt) pec = 'P';
        if (pec == 'r' && t >= pecAt) { pec = 'R'; pecAt += Math.round(wormSeconds() * 1000); }
        if (pec == 'R' && t >= pecAt) { pec = 'I'; pecRecorded = true; }
    }

    /** Starts a goto, park or flip: 0 when it starts, else the goto error digit. */
    int gotoError(double toRa, double toDec, int kind) {
        if (parked) return 4;
        if (slewing) return 5;
        double alt = horizon(toRa, toDec)[0];
        if (alt < horizonLimit) return 1;
        if (alt > overheadLimit) return 2;
        if (kind == PARK) parking = true;
        char side = norm24(lst() - toRa) < 12 ? 'E' : 'W';
        if (mountType == 1 && pauseAtHome && kind != FLIP && side != pierSide) {
            // a meridian flip is on the way: stop at home and wait for SX99,1 to continue
            finalRa = toRa; finalDec = toDec; finalKind = kind;
            startSlew(lst(), homeDec(), HOME);
            slewKind = -1;
        } else startSlew(toRa, toDec, kind);
        return 0;
    }

    void startSlew(double toRa, double toDec, int kind) {
        slewFromRa = ra; slewFromDec = dec; slewToRa = toRa; slewToDec = toDec; slewKind = kind;
        double distance = kind == FLIP ? 180 : separation(ra, dec, toRa, toDec);
        slewStart = now();
        slewEnd = slewStart + Math.round(distance / slewDegPerSec() * 1000);
        slewing = true;
        atHome = false;
        ns = ew = 0;
    }

    void arrive() {
        if (slewKind == -1) { waitingHome = true; return; }
        slewing = false;
        if (slewKind == PARK) { parking = false; parked = true; tracking = false; }
        if (slewKind == HOME) { atHome = true; tracking = false; }
        if (slewKind == FLIP) pierSide = pierSide == 'E' ? 'W' : 'E';
        else if (slewKind == GOTO) pierSide = norm24(lst() - ra) < 12 ? 'E' : 'W';
    }

    void move(char direction, int on) {
        if (direction == 'n' || direction == 's') ns = on * (direction == 'n' ? 1 : -1);
        else ew = on * (direction == 'e' ? 1 : -1);
        if (on == 1) atHome = false;
        guiding = ns != 0 || ew != 0;
    }

    String status() {
        StringBuilder s = new StringBuilder();
        if (!tracking) s.append('n');
        if (!slewing && !spiral) s.append('N');
        s.append(parked ? 'P' : parking ? 'I' : 'p');
        if (atHome) s.append('H');
        if (waitingHome) s.append('w');
        if (pauseAtHome) s.append('u');
        if (buzzer) s.append('z');
        if (autoFlip && mountType == 1) s.append('a');
        if (pecRecorded) s.append('R');
        if (mountType != 3) s.append("/,~;^".charAt("IpPrR".indexOf(pec)));
        if (guiding) s.append('G');
        if (rateCompensation != 'n') s.append(rateCompensation).append(singleAxis ? "s" : "");
        s.append("EKA".charAt(mountType - 1));
        double alt = horizon(ra, dec)[0];
        int error = alt < horizonLimit ? 1 : alt > overheadLimit ? 2 : 0;
        return s.append(Math.min(guideRate, 2)).append(guideRate).append((char) ('0' + error)).toString();
    }

    double slewDegPerSec() {
        return 1000000.0 / maxRateUs / stepsPerSecond / 240.0;
    }

    double homeDec() {
        return latitude[site] < 0 ? -90 : 90;
    }

    // ---------------------------------------------------------------------------------------
    // Time and sky

    public long now() {
        return (heldAt != 0 ? heldAt : System.currentTimeMillis()) + clockOffset;
    }

    LocalDateTime utc() {
        return LocalDateTime.ofEpochSecond(now() / 1000, 0, ZoneOffset.UTC);
    }

    /** Local sidereal time, hours. */
    public double lst() {
        double jd = now() / 86400000.0 + 2440587.5;
        return norm24(18.697374558 + 24.06570982441908 * (jd - 2451545.0) - longitude[site] / 15.0);
    }

    /** Altitude and azimuth (from north through east), degrees. */
    public double[] horizon(double raHours, double decDeg) {
        double h = Math.toRadians(norm24(lst() - raHours) * 15), d = Math.toRadians(decDeg), p = Math.toRadians(latitude[site]);
        double alt = Math.asin(Math.sin(d) * Math.sin(p) + Math.cos(d) * Math.cos(p) * Math.cos(h));
        double az = Math.atan2(-Math.cos(d) * Math.sin(h), Math.sin(d) * Math.cos(p) - Math.cos(d) * Math.sin(p) * Math.cos(h));
        return new double[] {Math.toDegrees(alt), (Math.toDegrees(az) + 360) % 360};
    }

    static double separation(double ra1, double dec1, double ra2, double dec2) {
        double a = Math.toRadians(dec1), b = Math.toRadians(dec2), c = Math.toRadians((ra1 - ra2) * 15);
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, Math.sin(a) * Math.sin(b) + Math.cos(a) * Math.cos(b) * Math.cos(c)))));
    }

    /** to - from, hours, the short way round. */
    static double deltaRa(double to, double from) {
        return norm24(to - from + 12) - 12;
    }

    static double norm24(double h) {
        return ((h % 24) + 24) % 24;
    }

    double wormSeconds() {
        return stepsPerWormRotation / stepsPerSecond;
    }

    long nextIndex() {
        long period = Math.round(wormSeconds() * 1000);
        return (now() / period + 1) * period;
    }

    /** Magnus formula. */
    public double dewPoint() {
        double g = Math.log(humidity / 100.0) + 17.62 * temperature / (243.12 + temperature);
        return 243.12 * g / (17.62 - g);
    }

    boolean setLocal(String text, boolean date) {
        try {
            LocalDateTime local = utc().minusMinutes(utcOffset[site]);
            if (date) {
                String[] f = text.split("/");
                local = LocalDateTime.of(LocalDate.of(2000 + Integer.parseInt(f[2]), Integer.parseInt(f[0]), Integer.parseInt(f[1])), local.toLocalTime());
            } else local = LocalDateTime.of(local.toLocalDate(), LocalTime.parse(text));
            clockOffset += (local.plusMinutes(utcOffset[site]).toEpochSecond(ZoneOffset.UTC) - now() / 1000) * 1000;
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    boolean setUtcOffset(String text) {
        try {
            String[] f = text.split(":");
            int hours = Integer.parseInt(f[0].replace("+", ""));
            int minutes = f.length > 1 ? Integer.parseInt(f[1]) : 0;
            if (Math.abs(hours) > 14 || minutes % 15 != 0 || minutes > 45) return false;
            utcOffset[site] = hours * 60 + (text.startsWith("-") ? -minutes : minutes);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    boolean setAngle(double[] values, String text, double limit) {
        double v = parseAngle(text);
        if (Double.isNaN(v) || Math.abs(v) > limit) return false;
        values[site] = v;
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Aux features and user catalogs

    String feature(int i) {
        double[] v = featureValue[i];
        if (featureType[i] == 3) v[3] = temperature - dewPoint();
        if (featureType[i] == 0) return "0";
        if (featureType[i] <= 2) return String.valueOf((int) v[0]);
        return String.format(Locale.US, "%d,%.1f,%.1f,%.1f", (int) v[0], v[1], v[2], v[3]);
    }

    boolean setFeature(int i, char what, String text) {
        double v;
        try { v = Double.parseDouble(text); } catch (NumberFormatException e) { return false; }
        int type = featureType[i];
        if (type == 0) return false;
        if (what == 'V') {
            if (v < 0 || v > (type == 2 ? 255 : 1)) return false;
            featureValue[i][0] = type == 4 && v == 1 ? featureValue[i][3] : v;
        } else if (what == 'Z' && type == 3) featureValue[i][1] = v;
        else if (what == 'S' && type == 3) featureValue[i][2] = v;
        else if (what == 'E' && type == 4) featureValue[i][1] = v;
        else if (what == 'D' && type == 4) featureValue[i][2] = v;
        else if (what == 'C' && type == 4) featureValue[i][3] = v;
        else return false;
        return true;
    }

    String catalogRecord() {
        List<String> objects = catalogs.get(catalog);
        return record < objects.size() ? objects.get(record) : ",";
    }

    // ---------------------------------------------------------------------------------------
    // Formats

    static String bool(boolean b) {
        return b ? "1" : "0";
    }

    static boolean set(String[] values, int i, String value) {
        values[i] = value;
        return true;
    }

    static Integer parseInt(String text, int min, int max) {
        try {
            int v = Integer.parseInt(text.replace("+", ""));
            return v < min || v > max ? null : v;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** "HH:MM:SS", "sDD*MM:SS", "sDDD*MM" and the like to hours or degrees; NaN if unreadable. */
    static double parseAngle(String text) {
        String[] f = text.replace("+", "").replace("-", "").split("[*:']");
        try {
            double v = 0;
            for (int i = 0; i < f.length; i++) {
                int n = Integer.parseInt(f[i]);
                if (i > 0 && (n < 0 || n > 59)) return Double.NaN;
                v += n / Math.pow(60, i);
            }
            return text.startsWith("-") ? -v : v;
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static String hms(double hours) {
        long s = Math.round(norm24(hours) * 3600) % 86400;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** sDD*MM:SS, or sDDD*MM:SS with three degree digits. */
    static String dms(double degrees, int digits) {
        long s = Math.round(Math.abs(degrees) * 3600);
        return String.format(Locale.US, "%s%0" + digits + "d*%02d:%02d", degrees < 0 ? "-" : "+", s / 3600, s / 60 % 60, s % 60);
    }
}
