/*
 * Plain data holder for one order as shown in a list: status, message, update time, contact
 * details and a custom field, set through the full constructor or directly.
 */
package pkg.gappdroid9017;

public class Order {
	int id;
	String status;
	String additionalInfo;
	String updateDate;
	String message;
    String dispName;
	String mobile;
	String address;
    String customField1;
	
	Order() {
		
	}
	
	Order(int idt, String sts, String addInfo, String updDate, String msg, String name, String mob, String addr, String custF) {
		id = idt;
		status = sts;
		additionalInfo = addInfo;
		updateDate = updDate;
		message = msg;
        dispName = name;
		mobile = mob;
		address = addr;
        customField1 = custF;
	}
}
