/*
 * Computes apparent positions, distances, sizes, phases and magnitudes for the Sun, the Moon and
 * the planets Mercury to Neptune at a given date. It also converts between equatorial (RA/Dec) and
 * horizontal (Alt/Azm) coordinates for an observer. All state lives in instance fields: angles are
 * held in radians, and the public getters and setters convert to hours or degrees. A typical order
 * is setLat/setLong, SetJD, JDToLST, then Sun before any Planet or getPlanet call. The Moon and
 * planet code reads the Sun's vector, distance and mean longitude that Sun leaves in fields.
 * EquToHor and HorToEqu use the local sidereal time that JDToLST sets.
 */
package com.sytelor;

import java.util.Calendar;
import java.util.Locale;

public class Astro {

    /**
     * Degrees per radian: dividing by it turns degrees into radians, and multiplying turns radians
     * back.
     */
    private double Rad=57.29577951;
    /**
     * Used only to express an eccentricity in degrees (180/Pi) in the Kepler steps; the coordinate
     * conversions use Math.PI instead.
     */
    private double Pi=3.141592658;

    /**
     * Target coordinates in radians: the conversions wrap _RA and _Azm into [0, 2π), asin keeps a
     * computed _Dec in [-π/2, π/2], and EquToHor measures _Azm from north through east.
     */
    private double _Alt;
    private double _Azm;
    private double _RA;
    private double _Dec;

    /**
     * RA arrives in hours: ×15 gives degrees, then /Rad gives radians, e.g. 6 h → 90° → π/2; getRA
     * reverses both steps.
     */
    public void setRA(double val) {_RA=val*15.0/Rad;}
    public double getRA() {return _RA*Rad/15.0;}
    public void setDec(double val) {_Dec=val/Rad;}
    public double getDec() {return _Dec*Rad;}
    public void setAlt(double val) {_Alt=val/Rad;}
    public double getAlt() {return _Alt*Rad;}
    public void setAzm(double val) {_Azm=val/Rad;}
    public double getAzm() {return _Azm*Rad;}

    /**
     * _JD comes from SetJD and feeds JDToLST; the next four fields are written by Planet or
     * getPlanet for the last object computed.
     */
    private double _JD;
    private double _D;
    private double _P; // phase 0 to 1 (fraction lit)
    private double _R; // distance
    private double _M; // magnitude
    private String _Name;

    // defaults until set: local LST and lat 60 to give mostly useful results
    private double _Long;
    private double _Lat=60.0/Rad;
    private double _GMST;
    /**
     * _LMST is in hours (getLST, HAtoRA) and _LMSTR is the same time as an angle in radians
     * (EquToHor, HorToEqu, Moon parallax); JDToLST rewrites both together.
     */
    private double _LMST=221.8388;
    private double _LMSTR=221.8388/Rad;

    /**
     * Filled by Sun(): _Slong and _Sml in degrees, _Sr in units of the orbit's mean distance,
     * _SRA/_SDec in radians, and _Sx/_Sy/_Sz the geocentric ecliptic vector; _Sz is never written,
     * so it keeps Java's default of zero.
     */
    private double _Slong;
    private double _Sml;
    private double _Sr;
    private double _SRA;
    private double _SDec;
    private double _Sx;
    private double _Sy;
    private double _Sz;

    // days since JD 2451543.5
    private double _d=-3543;

    /**
     * Degrees in, radians stored; JDToLST subtracts it from GMST, so positive values lie west of
     * Greenwich in this code.
     */
    public void setLat(double val) {_Lat=val/Rad;}
    public double getLat() {return _Lat*Rad;}
    public void setLong(double val) {_Long=val/Rad;}
    public double getLong() {return _Long*Rad;}

    // convert HA to RA
    double HAtoRA(double HA)
    {
        // HA is in hours. The first pass subtracts HA, then HA becomes 24 so later passes strip
        // whole days, and negatives gain 24; e.g. _LMST 5, HA 7: 5 − 7 = −2, then +24 gives 22.
        double result=_LMST;
        do { result=result-HA; HA=24.0; } while (result>=24.0);
        while (result<0.0) { result=result+24.0; }
        return result;
    }

    public void EquToHor()
    {
        // Hour angle in radians is LST minus RA; positive means west of the meridian.
        double HA=_LMSTR-_RA;
        _Alt=Math.asin(Math.sin(_Dec)*Math.sin(_Lat)+Math.cos(_Dec)*Math.cos(_Lat)*Math.cos(HA));
        // acos yields 0..π, the azimuth from north on either side; the sign of sin(HA) below picks
        // the side. The divisor cos(Lat)·cos(Alt) is zero at the zenith or at a pole.
        _Azm=Math.acos((Math.sin(_Dec)-Math.sin(_Lat)*Math.sin(_Alt))/(Math.cos(_Lat)*Math.cos(_Alt)));
        // A west-side object (sin HA > 0) is mirrored to 2π − Azm, so azimuth runs north through
        // east.
        if (Math.sin(HA)>0) _Azm=2.0*Math.PI-_Azm;
        while (_Azm<0) _Azm=_Azm+2*Math.PI;
        while (_Azm>=2*Math.PI) _Azm=_Azm-2*Math.PI;
    }

    public void HorToEqu()
    {
        // The same spherical triangle solved the other way: Dec from Alt, Azm and Lat.
        _Dec=Math.asin(Math.sin(_Alt)*Math.sin(_Lat)+Math.cos(_Alt)*Math.cos(_Lat)*Math.cos(_Azm));
        double HA=Math.acos((Math.sin(_Alt)-Math.sin(_Lat)*Math.sin(_Dec))/(Math.cos(_Lat)*Math.cos(_Dec)));
        // The hour angle is mirrored for azimuths in the eastern half (sin Azm > 0), matching
        // EquToHor.
        if (Math.sin(_Azm)>0) HA=2.0*Math.PI-HA;
        // RA = LST − HA, then wrapped into [0, 2π).
        _RA=_LMSTR-HA;
        while (_RA<0) _RA=_RA+2.0*Math.PI;
        while (_RA>=2.0*Math.PI) _RA=_RA-2.0*Math.PI;
    }

    public double DistFromEqu(double RA, double Dec)
    {
        // Arguments are in degrees and hours like the setters; the result is the great-circle
        // angle in degrees from the current _RA/_Dec, e.g. the same point gives acos(1) = 0.
        Dec=Dec/Rad;
        RA=RA*15.0/Rad;
        return Math.acos(Math.sin(_Dec)*Math.sin(Dec)+Math.cos(_Dec)*Math.cos(Dec)*Math.cos(_RA-RA))*Rad;
    }

    // t=number of years
    public void ProperMotion(double t, double Rue, double Rud)
    {
        // t becomes centuries, so Rue and Rud are arcseconds per century; e.g. t = 50 and Rud =
        // 100 move Dec by 50″ (/3600 to degrees, /Rad to radians).
        t=t/100.0;
        _RA=_RA+Rue*t/3600.0/Rad; while (_RA<0.0) _RA=_RA+2*Math.PI; while (_RA>=2.0*Math.PI) _RA=_RA-2.0*Math.PI;
        _Dec=_Dec+Rud*t/3600.0/Rad; if (_Dec<-Math.PI) _Dec=-Math.PI; if (_Dec>Math.PI) _Dec=Math.PI;
    }

    // t=number of years
    public void Precess(double t)
    {
        // Centuries again; zeta, Z and theta are polynomials in arcseconds turned into radians,
        // e.g. t = 100 years gives zeta ≈ 2306.5″ ≈ 0.64°.
        t=t/100.0;
        double zeta=(2306.2181*t+0.30188*t*t+0.017988*t*t*t)/3600.0/Rad;
        double Z   =(2306.2181*t+1.09468*t*t+0.018203*t*t*t)/3600.0/Rad;
        double the =(2004.3109*t-0.42665*t*t-0.041833*t*t*t)/3600.0/Rad;
        // A, B and C are the components of the rotated unit vector; atan2(A,B)+Z gives the new RA
        // in the right quadrant.
        double A=Math.cos(_Dec)*Math.sin(_RA+zeta);
        double B=Math.cos(the)*Math.cos(_Dec)*Math.cos(_RA+zeta)-Math.sin(the)*Math.sin(_Dec);
        double C=Math.sin(the)*Math.cos(_Dec)*Math.cos(_RA+zeta)+Math.cos(the)*Math.sin(_Dec);
        double R=Math.atan2(A,B)+Z;
        double D;
        // Near ±90° C is close to ±1, where asin loses precision, so the declination is taken from
        // the length of the equatorial component instead, with the sign of C.
        if (Math.abs(_Dec*Rad)>89.0) D=Math.copySign(Math.acos(Math.sqrt(A*A+B*B)),C); else D=Math.asin(C);
        _RA=R; while (_RA<0.0) _RA=_RA+2.0*Math.PI; while (_RA>=2.0*Math.PI) _RA=_RA-2.0*Math.PI;
        _Dec=D; if (_Dec<-Math.PI) _Dec=-Math.PI; if (_Dec>Math.PI) _Dec=Math.PI;
    }

    public void Refract()
    {
        // Adds refraction to a true altitude: 1.02/tan(h + 10.3/(h + 5.11)) arcminutes with h in
        // degrees, then /60 and /Rad. At h = 0 the inner angle is 2.016°, giving about 29.0′ ≈
        // 0.48°. Near h = −5.11° the inner divisor approaches zero.
        _Alt=_Alt+((1.0/Math.tan(( (_Alt*Rad+(10.3/(_Alt*Rad+5.11)) )/Rad  )))*1.02)/60.0/Rad;
    }

    // JD at time of interest
    public void JDToLST()
    {
        final double J2000 = 2451545.0;
        // GMST in hours as a linear function of days since JD 2451545.0, e.g. that JD itself gives
        // 18.697 h, then wrapped into [0, 24).
        _GMST = (18.697374558 + 24.06570982441908 * (_JD-J2000));
        while (_GMST<0)   {_GMST=_GMST+24.0;}
        while (_GMST>=24) {_GMST=_GMST-24.0;}
        // Longitude in degrees divided by 15 gives hours.
        _LMST=(_GMST-_Long*Rad/15.0);
        while (_LMST<0)   {_LMST=_LMST+24.0;}
        while (_LMST>=24) {_LMST=_LMST-24.0;}
        // Hours ×15 give degrees, then /Rad gives radians for the angle-based methods.
        _LMSTR=_LMST*15.0/Rad;
    }
    // Local Sidereal Time in hours
    public double getLST() {return _LMST;}

    // set JD from the calendar's date and time
    public void SetJD(Calendar c)
    {
        // The fields are read in the Calendar's own time zone; UT below is that clock time.
        int j=c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0.
        int m=c.get(Calendar.MONTH)+1;
        int d=c.get(Calendar.DATE);
        // Day of month plus the fraction of the day, e.g. 12:00:00 on day 1 gives 1.5.
        double UT=d+(c.get(Calendar.HOUR_OF_DAY)+c.get(Calendar.MINUTE)/60.0+c.get(Calendar.SECOND)/60.0/60.0)/24.0;
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year.
        if (m<3) {j=j-1; m=m+12;}
        int gregcal=0;
        int B;
        // Gregorian correction, applied from year 1582 on by year alone; e.g. j = 1999 gives A =
        // 19 and 2 − 19 + 4 = −13.
        if (j>=1582) { int A=j/100; gregcal=2-A+A/4; }
        // The cast truncates toward zero, and negative years get the −0.75 first.
        if (j<0) B=(int)(365.25*j-0.75); else B=(int)(365.25*j);
        int monthDays=(int)(30.6001*(m+1));
        // Trace for 2000-01-01 00:00: j = 1999, m = 13, UT = 1.0, B = 730134, monthDays = 428, so
        // JD = −13 + 730134 + 428 + 1720994.5 + 1 = 2451544.5 and _d = 1.0.
        _JD=gregcal+B+monthDays+1.7209945E6+UT;
        _d=_JD-2.4515435E6;
    }
    public double getJD() {return _JD;}

    // N=Longitude of the ascending node (deg)
    // i=Inclination to the ecliptic (plane of the Earth's orbit) (deg)
    // w=Argument of perihelion
    // a=Semi-major axis, or mean distance from Sun(AU)
    // e=Eccentricity (0=circle, 0-1=ellipse, 1=parabola)
    // M=Mean Anomaly (deg)
    // L=Mean Longitude (deg) M+w+N
    // long_perihelion=w+N

    // calculate the Sun's position
    public void Sun()
    {
        // Elements of the Sun's apparent orbit as linear functions of _d, in degrees.
        double P=23.4393-_d*3.563E-7;                  // obliquity of the ecliptic
        double w=deg_range(282.9404+4.70935E-5*_d);    // longitude of perihelion
        double e=0.016709-1.151E-9*_d;                 // eccentricity
        double M1=deg_range(356.047+0.9856002585*_d);  // mean anomaly

        _Sml=deg_range(w+M1);   // mean Longitude

        // Eccentricity expressed in degrees so it can be added to an angle in degrees.
        double E=e*(180.0/Pi);

        // A one-step approximation of the eccentric anomaly; Planet uses the iterated
        // eccentricAnomaly instead.
        M1=M1+E*Math.sin(M1/Rad)*(1.0+e*Math.cos(M1/Rad)); // eccentric anomaly

        // Position in the orbit plane with unit mean distance, x pointing to perihelion.
        double xv=Math.cos(M1/Rad)-e;
        double yv=Math.sin(M1/Rad)*(Math.sqrt(1.0-e*e));

        double v=Math.atan2(yv,xv);            // True anomaly (angle) v
        double r=Math.sqrt(xv*xv+yv*yv);       // distance

        // True longitude = true anomaly + longitude of perihelion, in degrees.
        _Slong=deg_range(v*Rad+w); // _Slong
        _Sr=r;

        _Sx=_Sr*Math.cos(_Slong/Rad); // (_Sx,Sy,Sz) vector geocentric coordinates of the sun
        _Sy=_Sr*Math.sin(_Slong/Rad);
        // rotate ecliptic coords into equatorial
        double xe=_Sx;
        // Rotation about the x axis by the obliquity P.
        double ye=_Sy*Math.cos(P/Rad)-_Sz*Math.sin(P/Rad);
        double ze=_Sy*Math.sin(P/Rad)+_Sz*Math.cos(P/Rad);

        double rg=Math.sqrt(xe*xe+ye*ye+ze*ze); // distance from Earth in r

        // atan2 returns (−π, π]; getPlanet wraps this through deg_range.
        _SRA=Math.atan2(ye,xe);
        _SDec=Math.asin(ze/rg);
    }

    // calculate the Moon's position
    public void Moon()
    {
        // Lunar elements, matching the id 0 branch of Planet.
        double N=125.1228-0.0529538083*_d;
        double i=5.1454;
        double w=318.0634+0.1643573223*_d;
        double a=60.2666;
        double e=0.0549;
        double M=115.3654+13.0649929509*_d;

        M=deg_range(M);
        N=deg_range(N);
        w=deg_range(w);

        double E=eccentricAnomaly(M,e);

        double xv=a*(Math.cos(E/Rad)-e);
        double yv=a*(Math.sin(E/Rad)*Math.sqrt(1.0-e*e));
        double  r=Math.sqrt(xv*xv+yv*yv);
        double  v=Math.atan2(yv,xv);
    }

    public void Planet(int id)
        {
            // Moon .. Neptune
            double w1=0,N=0,i=0,M=0,a=0,w=0,e=0,P=0,d=0;
            if (id==0) // Lunar parameters
            {
                _Name="Our Moon";
                N=125.1228-0.0529538083*_d;
                i=5.1454;
                w1=318.0634+0.1643573223*_d;
                a=60.2666;
                e=0.0549;
                M=115.3654+13.0649929509*_d;
                // d is the size at unit distance, later divided by _R to give _D; for the Moon the
                // unit is Earth radii, matching a = 60.2666 and the parallax step below.
                d=31.7;
            }
            if (id==1) // Mercury
            {
                _Name="Mercury";
                N=48.3313+3.24587E-5*_d;
                i=7.0047+5.00E-8*_d;
                w1=29.1241+1.01444E-5*_d;
                a=0.387098;
                e=0.205635+5.59E-10*_d;
                M=168.6562+4.0923344368*_d;
                d=6.74;
            }
            if (id==2) // Venus
            {
                _Name="Venus";
                N=76.6799+2.4659E-5*_d;
                i=3.3946+2.75E-8*_d;
                w1=54.891+1.38374E-5*_d;
                a=0.72333;
                e=0.006773-1.302E-9*_d;
                M=48.0052+1.6021302244*_d;
                d=16.92;
            }
            if (id==3) // Mars
            {
                _Name="Mars";
                N=49.5574+2.11081E-5*_d;
                i=1.8497-1.78E-8*_d;
                w1=286.5016+2.92961E-5*_d;
                a=1.523688;
                e=0.093405+2.516E-9*_d;
                M=18.6021+0.5240207766*_d;
                d=9.32;
            }
            if (id==4) // Jupiter
            {
                _Name="Jupiter";
                N=100.4542+2.76854E-5*_d;
                i=1.3030-1.557E-7*_d;
                w1=273.8777+1.64505E-5*_d;
                a=5.20256;
                e=0.048498+4.469E-9*_d;
                M=19.8950+0.0830853001*_d;
                d=191.01;
            }
            if (id==5) // Saturn
            {
                _Name="Saturn";
                N=113.6634+2.3898E-5*_d;
                i=2.4886-1.081E-7*_d;
                w1=339.3939+2.97661E-5*_d;
                a=9.55475;
                e=0.055546-9.499E-9*_d;
                M=316.9670+0.0334442282*_d;
                d=158.2;
            }
            if (id==6) // Uranus
            {
                _Name="Uranus";
                N=74.0005+1.3978E-5*_d;
                i=0.7733+1.90E-8*_d;
                w1=96.6612+3.0565E-5*_d;
                a=19.18171-1.55E-8*_d;
                e=0.047318+7.45E-9*_d;
                M=142.5905+0.011725806*_d;
                d=63.95;
            }
            if (id==7) // Neptune
            {
                _Name="Neptune";
                N=131.7806+3.0173E-5*_d;
                i=1.7700-2.55E-7*_d;
                w1=272.8461-6.027E-6*_d;
                a=30.05826+3.313E-8*_d;
                e=0.008606+2.15E-9*_d;
                M=260.2471+0.005995147*_d;
                d=61.55;
            }

            N=deg_range(N);
            // w is filled only here, from w1.
            w=deg_range(w1);
            M=deg_range(M);

            // Obliquity of the ecliptic in degrees, slowly decreasing with _d.
            P=23.4393-_d*3.563E-7; // Ecliptic

            // Kepler's equation is solved iteratively, with E in degrees.
            double E=eccentricAnomaly(M,e);

            double xv=a*(Math.cos(E/Rad)-e);
            double yv=a*(Math.sin(E/Rad)*Math.sqrt(1.0-e*e));
            double r=Math.sqrt(xv*xv+yv*yv);
            double v=Math.atan2(yv,xv);

            // True anomaly to degrees; below, v + w is the angle from the node, and N and i rotate
            // the orbit plane into ecliptic xyz.
            v=deg_range(v*Rad);

            // xh,yh,zh (heliocentric coords, ecliptic)
            double xh=r*(Math.cos(N/Rad)*Math.cos((v+w)/Rad)-Math.sin(N/Rad)*Math.sin((v+w)/Rad)*Math.cos(i/Rad));
            double yh=r*(Math.sin(N/Rad)*Math.cos((v+w)/Rad)+Math.cos(N/Rad)*Math.sin((v+w)/Rad)*Math.cos(i/Rad));
            double zh=Math.sin((v+w)/Rad)*r*Math.sin(i/Rad);

            // Ecliptic longitude and latitude in degrees, heliocentric for planets and geocentric
            // for the Moon, which the perturbation terms then adjust.
            double rh=Math.sqrt(xh*xh+yh*yh+zh*zh);
            double _lon=deg_range(Math.atan2(yh,xh)*Rad);
            double _lat=Math.asin(zh/rh)*Rad;

            // calculate perturbations
            if (id==0) // calculate Moon
            {
                // L  (mean lunar longitude) = N + w + M
                // M1 (sun's mean anomaly)
                // M  (lunar mean anomaly)
                // Dm (moon's mean elongation)
                // F  (moon's argument of latitude)

                double L=deg_range(N+w+M);
                // Sun's mean anomaly; Dm uses _Sml, so Sun() must already have run for the same
                // _d.
                double M1=deg_range(356.0470+0.9856002585*_d);
                double Dm=deg_range(L-_Sml);
                // F is not wrapped; only sines of its multiples are used.
                double F=L-N;
                // Moon Longitude Corrections
                double ec1=-1.274*Math.sin((M-2.0*Dm)/Rad); // evection
                double vc =0.658*Math.sin(2.0*Dm/Rad);      // variation
                double yc =-0.186*Math.sin(M1/Rad);         // yearly equation
                double sevc=-0.059*Math.sin((2.0*M-2.0*(Dm))/Rad);
                double svc=-0.057*Math.sin((M-2.0*(Dm)+M1)/Rad);
                double bvc=0.053*Math.sin((M+2.0*(Dm))/Rad);
                double mvc=0.046*Math.sin((2.0*Dm-M1)/Rad);
                double lvc= 0.041*Math.sin((M-M1)/Rad);
                double BC =-0.035*Math.sin((Dm)/Rad);
                double mvc2=-0.031*Math.sin((M+M1)/Rad);
                double small_ec =-0.015*Math.sin((2.0*F-2.0*(Dm))/Rad);
                double small_vc = 0.011*Math.sin((M-4.0*(Dm))/Rad);

                // All terms are in degrees; the largest is the 1.274° evection.
                _lon=_lon+ec1+vc+yc+sevc+svc+bvc+mvc+lvc+BC+mvc2+small_ec+small_vc;

                // Moon Latitude Corrections
                double ec2 =-0.173*Math.sin((F-2.0*Dm)/Rad);
                double sevc2 =-0.055*Math.sin((M-F-2.0*Dm)/Rad);
                double svc2 =-0.046*Math.sin((M+F-2.0*Dm)/Rad);
                double bvc2 = 0.033*Math.sin((F+2.0*Dm)/Rad);
                double ec22  = 0.017*Math.sin((2.0*M+F)/Rad);

                _lat=_lat+ec2+sevc2+svc2+bvc2+ec22;

                // Distance terms are in Earth radii.
                rh=rh-0.58*Math.cos((M-2.0*Dm)/Rad)      // Minor correction to distance
                     -0.46*Math.cos((2.0*Dm)/Rad);
            }
            if (id==4)
            {
                // Jupiter
                // PERTurbations
                double ma=deg_range(19.895+0.0830853001*_d);
                // ma and me are Jupiter's and Saturn's mean anomalies, the same expressions as
                // their M above; each term is in degrees.
                double me=deg_range(316.967+0.0334442282*_d);
                double cs=-0.332*Math.sin((2.0*ma-5.0*me-67.6)/Rad);
                double cs2=-0.056*Math.sin((2.0*ma-2.0*me+21.0)/Rad);
                double cs3= 0.042*Math.sin((3.0*ma-5.0*me+21.0)/Rad);
                double cs4=-0.036*Math.sin((ma-2.0*me)/Rad);
                double g2 = 0.022*Math.cos((ma-me)/Rad);
                double cs5= 0.023*Math.sin((2.0*ma-3.0*me+52.0)/Rad);
                double cs6=-0.016*Math.sin((ma-5.0*me-69.0)/Rad);
                _lon=_lon+cs+cs2+cs3+cs4+g2+cs5+cs6;
            }
            if (id==5)
            {
                // Saturn
                double ma=deg_range(19.895+0.0830853001*_d);
                double me=deg_range(316.967+0.0334442282*_d);
                // Saturn's terms use the same two mean anomalies.
                double cs=0.812*Math.sin((2.0*ma-5.0*me-67.6)/Rad);
                double cs2=-0.229*Math.cos((2.0*ma-4.0*me-2.0)/Rad);
                double cs3=0.119*Math.sin((ma-2.0*me-3.0)/Rad);
                double cs4=0.046*Math.sin((2.0*ma-6.0*me-69.0)/Rad);
                double g2 =0.014*Math.sin((ma-3.0*me+32.0)/Rad);

                double B=-0.020*Math.cos((2.0*ma-4.0*me-2.0)/Rad);
                double B2=0.018*Math.sin((2.0*ma-6.0*me-49.0)/Rad);

                _lon=_lon+cs+cs2+cs3+cs4+g2;
                _lat=_lat+B+B2;
            }
            if (id==6)
            {
                // Uranus
                double ma=deg_range(19.895+0.0830853001*_d);
                double me=deg_range(316.967+0.0334442282*_d);
                // mu is Uranus's mean anomaly, the same expression as its M above.
                double mu=deg_range(142.5905+0.011725806*_d);
                double cs=0.040*Math.sin((me-2.0*mu+6.0)/Rad);
                double cs2=0.035*Math.sin((me-3.0*mu+33.0)/Rad);
                double cs3=-0.015*Math.sin((ma-mu+20.0)/Rad);
                _lon=_lon+cs+cs2+cs3;
            }

            _lon=deg_range(_lon);

            // Back to rectangular ecliptic coordinates, using the corrected distance.
            double x=rh*Math.cos(_lon/Rad)*Math.cos(_lat/Rad);
            double y=rh*Math.sin(_lon/Rad)*Math.cos(_lat/Rad);
            double z=rh*Math.sin(_lat/Rad);

            // GEOCENTRIC conversions, ECLIPTIC
            if (id!=0)
            {
                // Adding the Earth-to-Sun vector turns a heliocentric vector into a geocentric
                // one; the Moon's vector is already geocentric.
                x=x+_Sx;  // add sun _Sx,y,z to each planet
                y=y+_Sy;
                z=z+_Sz;
            }

            // rotate ecliptic coords into equatorial
            double xe=x;
            double ye=y*Math.cos(P/Rad)-z*Math.sin(P/Rad);
            double ze=y*Math.sin(P/Rad)+z*Math.cos(P/Rad);

            // Earth radii for the Moon; for planets, the units of a.
            _R=Math.sqrt(xe*xe+ye*ye+ze*ze); // distance from Earth
            // RA wrapped into [0, 2π).
            _RA=deg_range(Math.atan2(ye,xe)*Rad)/Rad;
            _Dec=Math.asin(ze/_R);

            // correct Moon RA, Dec for parallax, topocentric
            if (id==0)
            {
                // Horizontal parallax from distance in Earth radii, e.g. _R = 60.27 gives about
                // 0.951°.
                double mpar=Math.asin(1/_R); // moon's equatorial horizontal parallax
                double HA=deg_range(_LMSTR*Rad-deg_range(_RA*Rad)); // hour angle (deg)
                // _Lat is in radians, so sin(2*_Lat) takes it directly; the result is in degrees.
                double gclat1=_Lat*Rad-0.1924*Math.sin(2*_Lat); // geocentric lat (deg), corrected for ellipticity of Earth
                double rho=0.99833+0.00167*Math.cos(2.0*_Lat); // rho=distance from center of Earth to observer

                double g = Math.atan(Math.tan(gclat1/Rad)/Math.cos(HA/Rad))*Rad; // auxiliary angle (deg)
                double RA=_RA*Rad;

                RA = deg_range(RA-Math.cos(gclat1/Rad)*(mpar*Rad*rho)*Math.sin(HA/Rad)/Math.cos(_Dec));
                // _Dec is radians on the right but degrees on the left; the next two lines bring
                // RA and Dec back to radians.
                _Dec = _Dec*Rad-mpar*Rad*rho*Math.sin(gclat1/Rad)*Math.sin(g/Rad-_Dec)/Math.sin(g/Rad);
                _RA=RA/Rad;
                _Dec=_Dec/Rad;
            }

            // _D=apparent size of the object
            _D=d/_R;

            // _D was just taken with _R still in Earth radii for the Moon, e.g. 31.7/60.27 ≈
            // 0.526; the scaling by 6361 comes afterwards.
            if (id==0)
            {
                _R=_R*6361.0;
                _P=0.0;
                _M=0.0;
            }
            else
            {
                // Triangle Sun–Earth–object: _Sr is the Sun's distance, _R the object's distance
                // from Earth, r its distance from the Sun.
                double sDSq=_Sr*_Sr;
                double rSq=_R*_R;
                double eSq=r*r;
                double A=Math.acos((sDSq+rSq-eSq)/(2.0*_Sr*_R)); // elongation
                // The elongation from the line above is overwritten; A ends as the phase angle at
                // the object, by the law of cosines.
                A=Math.acos((eSq+rSq-sDSq)/(2.0*r*_R)); // angle Earth_obj_Sun (phase angle)

                // calculate magnitude of planet
                A=A*Rad;
                // Illuminated fraction: A = 0° gives 1, 90° gives 0.5, 180° gives 0.
                _P=(Math.cos(A/Rad)+1.0)/2.0;  // illuminated fraction

                // Magnitude = base + 5·log10(r·Δ) + phase terms; e.g. Jupiter at r = 5.2 and Δ =
                // 4.2 gives 5·log10(21.84) ≈ 6.70, so −2.55 plus 0.014·A.
                if (id==1) {_M=-0.36+5.0*Math.log10(r*_R)+0.027*A+2.2E-13*A*A*A*A*A*A;}
                if (id==2) {_M=-4.34+5.0*Math.log10(r*_R)+0.013*A+4.2E-7*A*A*A;}
                if (id==3) {_M=-1.51+5.0*Math.log10(r*_R)+0.016*A;}
                if (id==4) {_M=-9.25+5.0*Math.log10(r*_R)+0.014*A;}
                if (id==5) // Saturn (adjusted for tilted ring)
                {
                    // correct for magnitude
                    double dLon=169.51+3.82E-5*_d;   // North pole lon/lat Saturn
                    double dLat=28.06;
                    // isn is the ring tilt in degrees, from Saturn's heliocentric _lat/_lon and
                    // its pole at dLon/dLat; the magnitude then falls by 2.60·sin|isn| and rises
                    // by 1.2·sin²(isn).
                    double isn=Math.sin(_lat/Rad)*Math.cos(dLat/Rad)-Math.cos(_lat/Rad)*Math.sin(dLat/Rad)*Math.sin((_lon-dLon)/Rad);
                    isn=Math.asin(isn)*Rad;
                    _M=-9.0+5.0*Math.log10(r*_R)+0.044*A+(-2.60*Math.sin(Math.abs(isn)/Rad)+Math.sin(isn/Rad)*Math.sin(isn/Rad)*1.2);
                }
                if (id==6) {_M=-7.15+5.0*Math.log10(r*_R)+0.001*A;} // Uranus
                if (id==7) {_M=-6.90+5.0*Math.log10(r*_R)+0.001*A;} // Neptune
            }
        }

    /**
     * id ≥ 0 runs Planet; a negative id copies the Sun's values, which Sun() must already have
     * computed. The result is comma-separated: name, distance, size, type, RA hours, RA minutes,
     * Dec degrees, Dec arcminutes, magnitude. The Moon leaves size, type and magnitude empty, and
     * the Sun leaves size and type empty. An id below −1 sets the Sun's fields but returns an
     * empty string.
     */
    public String getPlanet(int id)
    {
        if (id>=0) {
            Planet(id);
        } else
        { // the Sun
            _Name="Sun";
            _RA=_SRA;
            _Dec=_SDec;
            _M=-26.7;
            _R=1.0;
        }

        // deg_range also wraps the negative RA that Sun's atan2 can give, before the conversion to
        // hours.
        double r=deg_range(_RA*Rad);
        r=r/15.0;
        double d=_Dec*Rad;

        double h=Math.floor(r);                                  // RA
        // Minutes are truncated to tenths, e.g. r = 5.5125 h gives h = 5 and floor(307.5)/10 =
        // 30.7.
        double m=Math.abs(Math.floor((r-h)*600.0)/10.0);
        // The sign is kept apart so that a Dec between 0 and −1° still prints as −0.
        int ns=1; if (d<0) { ns=-1; d=-d; }                      // sign
        double ds=Math.floor(d);                                 // Dec
        double dm=Math.abs(Math.floor((d-ds)*60.0));

        StringBuilder sb = new StringBuilder();
        // Planets print distance with two decimals; the Moon and the Sun print it as a truncated
        // integer.
        if (id>0) sb.append(_Name+","+String.format(Locale.US,"%3.2f",_R)+","+String.format(Locale.US,"%1.1f",_D)+",Planet,"+(int)h+","+String.format(Locale.US,"%3.1f",m)+","+(ns<0?"-":"")+(int)(ds)+","+(int)(dm)+","+String.format(Locale.US,"%3.1f",_M));
        if (id==0) sb.append(_Name+","+String.format(Locale.US,"%d",(int)(_R))+",,,"+(int)h+","+String.format(Locale.US,"%3.1f",m)+","+(ns<0?"-":"")+(int)(ds)+","+(int)(dm)+",");
        if (id==-1) sb.append(_Name+","+String.format(Locale.US,"%d",(int)(_R))+",,,"+(int)h+","+String.format(Locale.US,"%3.1f",m)+","+(ns<0?"-":"")+(int)(ds)+","+(int)(dm)+","+String.format(Locale.US,"%3.1f",_M));
        return sb.toString();
    }

    // SUPPORT functions

    // solve Kepler's Equation (e=eccentricity)
    double eccentricAnomaly(double M,double e)
    {
        // Start guess from the one-step formula, in degrees.
        double E=M+(180.0/Pi)*e*Math.sin(M/Rad)*(1.0+e*Math.cos(M/Rad));
        // E0 starts 1° off so the loop runs at least once.
        double E0=E+1.0;
        int    ctr=0;
        // Newton steps on E − e°·sin E − M = 0 in degrees, stopping once a step changes E by at
        // most 0.005° or after 20 steps.
        while ((Math.abs(E-E0)>0.005)&&(ctr<20)) { E0=E; E=E0-(E0-(180.0/Pi)*e*Math.sin(E0/Rad)-M)/(1.0-e*Math.cos(E0/Rad)); ctr++; }
        return E;
    }

    // normalize angle to 0..360
    double deg_range(double a)
    {
        while (a<0.0) a=a+360.0;
        while (a>=360.0) a=a-360.0;
        return a;
    }
}
