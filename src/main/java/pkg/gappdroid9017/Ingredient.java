/*
 * Plain data holder for an item with an id, a title, an extra price, a vegetarian flag and a sort
 * position. The constructors take these either as raw strings or as already typed values.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;

public class Ingredient {
	int id;
	String title;
	BigDecimal extraPrice;
	Boolean isVeg;
	int sortOrder;
	
	Ingredient(){
		
	}
	
	/**
	 * Numeric strings are parsed here, so non-numeric id or sortOrder text throws
	 * NumberFormatException.
	 */
	Ingredient(String id, String title, String extraPrice, String isVeg, String sortOrder){
		this.id = Integer.parseInt(id);
		this.title = title;
		// Building the BigDecimal from a string keeps the exact decimal scale, e.g. "0.50" stays
		// 0.50.
		this.extraPrice = new BigDecimal(extraPrice);
		// Only the exact string "1" gives true; "true" or "01" give false.
		this.isVeg = (isVeg.equals("1")) ? true : false;
		this.sortOrder = Integer.parseInt(sortOrder);
	}
	
	Ingredient(int id, String title, String extraPrice, String isVeg, int sortOrder){
		this.id = id;
		this.title = title;
		this.extraPrice = new BigDecimal(extraPrice);
		this.isVeg = (isVeg.equals("1")) ? true : false;
		this.sortOrder = sortOrder;
	}
	
	Ingredient(int id, String title, String extraPrice, Boolean isVeg, int sortOrder){
		this.id = id;
		this.title = title;
		this.extraPrice = new BigDecimal(extraPrice);
		this.isVeg = isVeg;
		this.sortOrder = sortOrder;
	}
}
