/*
 * Holds one alert and its followup alerts, with flags parsed from strings where "1" means true.
 * getKeyForChildView builds a key from the alert id, extended according to whether the viewer owns
 * the app. For the owner it uses the first followup that names a target. For others it uses the
 * first followup that has an origin id on a geo alert.
 */
package pkg.gappdroid9017;

import java.util.ArrayList;

public class OriginAlert {
	String id;
    String nulId;
	String title;
	String msg;
	boolean active;
	String creatorDisplayName;
	String mobile;
	String address;
	String customField1;
	String creatorAuId;
	boolean creatorIsOwner;
	String recipientType;
	boolean isResponsive;

	boolean isOriginNot;
	String specificNotType;
	String followupTargetAuId;

    boolean isOrder;
    String orderStatus;

	String date;
	String effectiveDate;

	ArrayList<FollowupAlert> followupAlerts;

	OriginAlert() {
		followupAlerts = new ArrayList<FollowupAlert>();
        isOrder = false;
        orderStatus = "";
	}

	OriginAlert(String idt, String nId, String ttl, String ms, String act,
                String cdn, String mob, String addr, String cf1, String cauid, String cio,
                String rType, String isR, String isO, String snt, String ftauid, boolean iso, String oStat, String dt) {
		id = idt;
        nulId = nId;
		title = ttl;
		msg = ms;
		// Only a trimmed "1" gives true; null, "0", "true" or any other text give false, and the
		// same rule applies to the flags below.
		active = act != null ? act.trim().equals("1") : false;
		creatorDisplayName = cdn;
		mobile = mob;
		address = addr;
		customField1 = cf1;
		creatorAuId = cauid;
		creatorIsOwner = cio != null ? cio.trim().equals("1") : false;
		recipientType = rType;
		isResponsive = isR != null ? isR.trim().equals("1") : false;
		isOriginNot = isO != null ? isO.trim().equals("1") : false;
		specificNotType = snt;
		followupTargetAuId = ftauid;
        isOrder = iso;
        orderStatus = oStat;
		date = dt;

        followupAlerts = new ArrayList<FollowupAlert>();
	}

	public void addFollowupAlert(FollowupAlert fa) {
        followupAlerts.add(fa);
    }

    public void clearFollowupAlerts() {
        followupAlerts.clear();
    }

    /**
     * Copies the entries into the existing list rather than keeping the caller's list; a null
     * argument throws.
     */
    public void setFollowupAlerts(ArrayList<FollowupAlert> fun) {
        clearFollowupAlerts();
        for (FollowupAlert fua : fun) {
            addFollowupAlert(fua);
        }
    }

    /**
     * Example: id "7", creator is owner, recipient type "geo", and the first followup has target "
     * 42 " and origin id "9". The owner gets "7-9-42", or "7-42" for a non-geo alert. A non-owner
     * gets "7-9" for the geo alert and "7" otherwise.
     */
    public String getKeyForChildView(boolean userIsAppOwner) {
        String retVal = id;

        if (userIsAppOwner) {
            if (creatorIsOwner && followupAlerts != null && followupAlerts.size() > 0) {
                for (FollowupAlert fa : followupAlerts) {
                    if (fa.followupTargetAuId != null && fa.followupTargetAuId.trim().length() > 0 &&
                            (! fa.followupTargetAuId.trim().toLowerCase().equals("null"))) {
                        if (recipientType.trim().toLowerCase().equals("geo") && fa.originNulId != null && fa.originNulId.trim().length() > 0) {
                            retVal += "-" + fa.originNulId;
                        }
                        retVal += "-" + fa.followupTargetAuId.trim();
                        // Only the first followup with a target contributes, so the owner's key
                        // gains at most one suffix pair.
                        break;
                    }
                }
            }
        } else {
            if (followupAlerts != null && followupAlerts.size() > 0) {
                for (FollowupAlert fa : followupAlerts) {
                    if (fa != null && recipientType.trim().toLowerCase().equals("geo") && fa.originNulId != null && fa.originNulId.trim().length() > 0) {
                        retVal += "-" + fa.originNulId;
                        break;
                    }
                }
            }
        }

        return retVal;
    }
}
