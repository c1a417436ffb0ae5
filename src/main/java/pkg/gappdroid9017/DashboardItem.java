/*
 * Data holder for one dashboard entry. The grid adapter reads only its id and iconImageName.
 */
package pkg.gappdroid9017;

public  class DashboardItem {
	int id;
	String title;
	String iconImageName;
	boolean imgEmbeddedInApk;
	String pointsTo;
	int postId;
	int sortOrder;
  
	DashboardItem() {
	}
  
	DashboardItem(int idt, String ttl, String iin, boolean ieApk, String pt, int pid, int so) {
		this.id = idt;
		this.title = ttl;
		this.iconImageName = iin;
		this.imgEmbeddedInApk = ieApk;
		this.pointsTo = pt;
		this.postId = pid;
		this.sortOrder = so;
	}

}
