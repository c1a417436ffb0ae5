/*
 * Simple holder pairing a numeric id with a name.
 */
package pkg.gappdroid9017;

public class Landmark {
	int id;
	String name;
	
	Landmark() {
		
	}
	
	Landmark(int id, String name) {
		this.id = id;
		this.name = name;
	}
}
