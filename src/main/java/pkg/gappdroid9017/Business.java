/*
 * Mutable data holder for one business entry. The nine-argument constructor fills every field in
 * declaration order, and the empty constructor leaves them at their defaults.
 */
package pkg.gappdroid9017;

public  class Business {
	int id;
	String name;
	String address;
	String emailIds;
	String phoneNumbers;
	String smsNumbers;
	String timings;
	String otherInfo;
	int sortOrder;
  
	Business() {
	}
  
	Business(int idt, String nm, String addr, String email, String phone, String sms, String tim, String info, int so) {
		this.id = idt;
		this.name = nm;
		this.address = addr;
		this.emailIds = email;
		this.phoneNumbers = phone;
		this.smsNumbers = sms;
		this.timings = tim;
		this.otherInfo = info;
		this.sortOrder = so;
	}

}
