/*
 * Holds one priced extra option. The constructor parses the price text into a BigDecimal, and any
 * flag other than "0" means it affects price.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;

public class Extra {
	int id;
	String name;
	String pricingType;
	boolean hasPriceImplication;
	BigDecimal price;
	int sortOrder;
	
	Extra(){
		
	}
	
	Extra(int idt, String nm, String pricingTyp, String hPI, String pr, int so){
		id = idt;
		name = nm;
		pricingType = pricingTyp;
	    hasPriceImplication = !hPI.equals("0");
	    price = new BigDecimal(pr);
	    sortOrder = so;
	}

}
