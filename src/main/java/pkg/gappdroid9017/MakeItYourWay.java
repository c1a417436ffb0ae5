/*
 * Holds one configurable item: header and footer texts, bill titles and prices for the veg and
 * non-veg variants, the currency, and a list of sections kept ordered by sortOrder, plus the
 * user's choices of veg flag, additional instructions and price. Both constructors start with veg
 * selected, no instructions and a price of -1.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MakeItYourWay {

	int id;
    String header;
    String footer;
    String vegBillTitle;
    String nonVegBillTitle;
    BigDecimal vegPrice;
    BigDecimal nonVegPrice;
    String currency;
	ArrayList<MakeItYourWaySection> sections;
	
	boolean isVeg;
	String additionalInstructions;
	BigDecimal price;
	
	MakeItYourWay(){
		sections = new ArrayList<MakeItYourWaySection>();
		isVeg = true;
		additionalInstructions = "";
		price = new BigDecimal(-1);
	}
	
	/**
	 * Parses id and both prices from text; a non-numeric value throws NumberFormatException.
	 */
	MakeItYourWay(String idt, String hdr, String ftr, String vbt, String nbt, String vp, String np, String c){
		 id = Integer.parseInt(idt);
		 header = hdr;
		 footer = ftr;
		 vegBillTitle = vbt;
		 nonVegBillTitle = nbt;
		 vegPrice = new BigDecimal(vp);
		 nonVegPrice = new BigDecimal(np);
		 currency = c;
		 
		 sections = new ArrayList<MakeItYourWaySection>();
		 isVeg = true;
			additionalInstructions = "";
			price = new BigDecimal(-1);
	}
	
	/**
	 * Inserts before the first section whose sortOrder is equal or greater, so equal values land
	 * first; e.g. orders 1 and 3 plus a new 2 give 1, 2, 3.
	 */
	public void addSection(MakeItYourWaySection sec){
		Boolean inserted = false;
		if(sections != null){
			if(sections.size() > 0){
				for(int i=0; i<sections.size(); i++){
					if(sections.get(i).sortOrder >= sec.sortOrder){
						sections.add(i, sec);
						inserted = true;
						break;
					}
				}
				if(!inserted)
					sections.add(sec);
			}
			else
				sections.add(sec);
		}
		else{
			sections = new ArrayList<MakeItYourWaySection>();
			sections.add(sec);
		}
	}
	
	public void clearSections(){
		sections.clear();
	}
	
	public void setIsVeg(boolean isv){
		isVeg = isv;
	}
	
	public boolean getIsVeg(){
		return isVeg;
	}
	
	public void setAI(String ai){
		additionalInstructions = ai;
	}
	
	public String getAI(){
		return additionalInstructions;
	}
	
	public BigDecimal getPrice(){
		return price;
	}
	
	public void setPrice(BigDecimal pr){
		price = pr;
	}
}
