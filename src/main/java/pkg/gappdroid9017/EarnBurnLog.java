/*
 * One log entry: a date string, an earnBurn string and an integer point count.
 */
package pkg.gappdroid9017;

public  class EarnBurnLog {
	String dt;
	String earnBurn;
	int points;
  
	EarnBurnLog() {
	}
  
	EarnBurnLog(String ebDt, String eb, int pts) {
		this.dt = ebDt;
		this.earnBurn = eb;
		this.points = pts;
	}

}
