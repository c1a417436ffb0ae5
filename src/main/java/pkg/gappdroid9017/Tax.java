/*
 * Holds one tax line: its id, name, type, rate, sort order, whether it is optional, its currency
 * and an accumulated total.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;

public class Tax 
{
	int id;
	String name;
	String type;
	BigDecimal rate;
	int sortOrder;
	Boolean isOptional;
	String currency;
	BigDecimal total;
	
	Tax()
	{
	}
	
	Tax(int idt, String nm, String typ, String amt, int so, Boolean iso, String ccy)
	{
		this.id = idt;
		this.name = nm;
		this.type = typ;
		// The rate is parsed from a decimal string, which throws NumberFormatException if the text
		// is not numeric.
		this.rate = new BigDecimal(amt);
		this.sortOrder = so;
		this.isOptional = iso;
		this.currency = ccy;
		// A tax created without a total starts at zero.
		this.total = new BigDecimal(0);
	}
	
	Tax(int idt, String nm, String typ, String amt, int so, Boolean iso, String ccy, String tot)
	{
		this.id = idt;
		this.name = nm;
		this.type = typ;
		this.rate = new BigDecimal(amt);
		this.sortOrder = so;
		this.isOptional = iso;
		this.currency = ccy;
		this.total = new BigDecimal(tot);
	}
}
