/*
 * Holds one topping's id, name, pricing type, price and sort order.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;

public class Topping 
{
	int id;
	String name;
	String pricingType;
	boolean hasPriceImplication;
	BigDecimal price;
	int sortOrder;
	
	
	Topping()
	{
	}
	
	Topping(int idt, String nm, String pricingTyp, String hPI, String pr, int so)
	{
		this.id = idt;
		this.name = nm;
		this.pricingType = pricingTyp;
		// Only the exact string "0" means no price implication; any other value counts as true.
		this.hasPriceImplication = hPI.equals("0") ? false : true;
		this.price = new BigDecimal(pr);
		this.sortOrder = so;
	}
}
