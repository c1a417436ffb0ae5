/*
 * Plain data holder for one alert: two integer ids, info and message text, and a fire time kept as
 * a string.
 */
package pkg.gappdroid9017;

public  class Alert {
	int id;
	int appId;
	String info;
	String msg;
	String fireTime;
  
	Alert() {
	}
  
	Alert(int idt, int aid, String inf, String ms, String ft) {
		this.id = idt;
		this.appId = aid;
		this.info = inf;
		this.msg = ms;
		this.fireTime = ft;
	}

}
