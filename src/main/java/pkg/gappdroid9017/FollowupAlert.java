/*
 * Holds one reply in an alert thread, as shown in the adapter's child rows. The full constructor
 * turns flag strings into booleans: only "1" after trimming gives true, while null or anything
 * else gives false. The one-argument constructor builds an item carrying only isLastItem.
 */
package pkg.gappdroid9017;

public class FollowupAlert {
	String id;
	String title;
	String msg;
	boolean active;
	String date;
	String creatorDisplayName;
	String mobile;
	String address;
	String customField1;
	boolean creatorIsOwner;
	String creatorAuId;
	String followupTargetAuId;
	String originNotId;
	String originNulId;
	String specificNotType;
	boolean isLastItem;
	
	FollowupAlert(boolean ili){
		isLastItem = ili;
	}
	
	FollowupAlert(String idt, String ttl, String ms, String act, String dt, String cdn,
			String mob, String addr, String cf1, String cio, String cauid, String ftauid,
			String onotid, String onulid, String snt){
		id = idt;
		title = ttl;
		msg = ms;
		active = act != null ? (act.trim().equals("1") ? true : false) : false;
		date = dt;
		creatorDisplayName = cdn;
		mobile = mob;
		address = addr;
		customField1 = cf1;
		creatorIsOwner = cio != null ? (cio.trim().equals("1") ? true : false) : false;
		creatorAuId = cauid;
		followupTargetAuId = ftauid;
		originNotId = onotid;
		originNulId = onulid;
		specificNotType = snt;
		isLastItem = false;
	}
}
