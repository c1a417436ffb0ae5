/*
 * Holds one geo notification record: the geofence radius and location, its expiry, a repeat
 * frequency in minutes, whether it is active, the title and message to show with their destination
 * codes, and when it last fired. Dates arrive as "yyyy-MM-dd HH:mm:ss" strings, and unparseable
 * dates become null. Latitude and longitude arrive as strings and are parsed to Double.
 */
package pkg.gappdroid9017;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GeoNot {
	int geoNotId;
	int radius;
	Date expiryDate;
	int frequency;
	boolean active;
	int locId;
	String locName;
	Double lat;
	Double lng;
	int notId;
	String title;
	String msg;
	int dest;
	int destPid;
	boolean notIsResponsive;
    Date lastFiredOn;
	
	GeoNot(){}
	
	/**
	 * Used when the last-fired time is known; lfo is parsed with the same pattern as the expiry
	 * date.
	 */
	GeoNot(int gnId, int rad, String expDt, int freq, boolean act, int lId, String lName, String lt, String lg, int nId, String ttl, String m, int d, int dPid, boolean nir, String lfo) {
		geoNotId = gnId;
		radius = rad;
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
				expiryDate = df.parse(expDt);
			} catch (ParseException ex) {
				expiryDate = null;
			}
				
		frequency = freq;
		active = act;
		locId = lId;
		locName = lName;
		// A null or non-numeric coordinate string makes parseDouble throw, which aborts
		// construction.
		lat = Double.parseDouble(lt);
		lng = Double.parseDouble(lg);
		notId = nId;
		title = ttl;
		msg = m;
		dest = d;
		destPid = dPid;
		notIsResponsive = nir;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            lastFiredOn = df.parse(lfo);
        } catch (ParseException ex) {
            lastFiredOn = null;
        }
	}
	
	GeoNot(int gnId, int rad, String expDt, int freq, boolean act, int lId, String lName, String lt, String lg, int nId, String ttl, String m, int d, int dPid, boolean nir) {
        geoNotId = gnId;
        radius = rad;
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                expiryDate = df.parse(expDt);
            } catch (ParseException ex) {
                expiryDate = null;
            }
                
        frequency = freq;
        active = act;
        locId = lId;
        locName = lName;
        lat = Double.parseDouble(lt);
        lng = Double.parseDouble(lg);
        notId = nId;
        title = ttl;
        msg = m;
        dest = d;
        destPid = dPid;
        notIsResponsive = nir;
        // Without a stored last-fired time, the record is treated as if exactly one frequency
        // interval has already passed. For example, frequency 30 at 12:00 gives 11:30.
        lastFiredOn = getCurrentTimeMinusFrequency(frequency);
    }
	
	/**
	 * Adds the negated frequency in minutes to the current time; a frequency of 0 returns the
	 * current time.
	 */
	public Date getCurrentTimeMinusFrequency(int freq){
        Calendar now = Calendar.getInstance();
        int addVal = freq*(-1);
        now.add(Calendar.MINUTE, addVal);
        Date retval = now.getTime();
        return retval;
    }
}
