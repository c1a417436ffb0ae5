/*
 * Data holder for one page tied to an app and an outlet, with a title and sort order.
 */
package pkg.gappdroid9017;

public  class DynamicPage {
	int id;
	int appId;
	int outletId;
	String title;
	int sortOrder;
  
	DynamicPage() {
	}
  
	DynamicPage(int idt, int aid, int oid, String ttl, int so) {
		this.id = idt;
		this.appId = aid;
		this.outletId = oid;
		this.title = ttl;
		this.sortOrder = so;
	}

}
