/*
 * Holds one section of a customizable item: display texts, a type, a cutoff, an ordering key, the
 * ingredients on offer and the ones chosen. addIngredient keeps the offered list ordered by each
 * ingredient's sortOrder. Chosen ingredients stay in the order they were added. Price and veg flag
 * are set after construction through the setters.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MakeItYourWaySection {
    int id;
	String header;
	String footer;
	String billTitle;
	String sectionType;
	ArrayList<Ingredient> ings;
	ArrayList<Ingredient> selectedIngs;
	int cutoff;
	int sortOrder;
	BigDecimal extraPrice;
	boolean isVeg;
	
	MakeItYourWaySection() {
		ings = new ArrayList<Ingredient>();
		selectedIngs = new ArrayList<Ingredient>();
		this.extraPrice = new BigDecimal(-1);
		isVeg = true;
	}
	
	/**
	 * Parses numbers from strings: an empty cutoff becomes 0, but an empty or non-numeric id or
	 * sort order throws NumberFormatException.
	 */
	MakeItYourWaySection(String idt, String hdr, String ftr, String bt, String st, String c, String so) {
		id = Integer.parseInt(idt);
		header = hdr;
		footer = ftr;
		billTitle = bt;
		sectionType = st;
		cutoff = c.equals("") ? 0 : Integer.parseInt(c);
		sortOrder = Integer.parseInt(so);
		ings = new ArrayList<Ingredient>();
		selectedIngs = new ArrayList<Ingredient>();
		this.extraPrice = new BigDecimal(-1);
		isVeg = true;
	}
	
	MakeItYourWaySection(int idt, String hdr, String ftr, String bt, String st, int c, int so) {
		id = idt;
		header = hdr;
		footer = ftr;
		billTitle = bt;
		sectionType = st;
		cutoff = c;
		sortOrder = so;
		ings = new ArrayList<Ingredient>();
		selectedIngs = new ArrayList<Ingredient>();
		this.extraPrice = new BigDecimal(-1);
		isVeg = true;
	}
	
	/**
	 * Insertion step: the new ingredient goes before the first one whose sortOrder is equal or
	 * greater, so among ties the newest comes first; e.g. orders [1,3] plus 2 give [1,2,3], and a
	 * further 3 lands at index 2, ahead of the old 3.
	 */
	public void addIngredient(Ingredient ing) {
		Boolean inserted = false;
		if (ings != null) {
			if (ings.size() > 0) {
				for (int i = 0; i < ings.size(); i++) {
					if (ings.get(i).sortOrder >= ing.sortOrder) {
						ings.add(i, ing);
						inserted = true;
						break;
					}
				}
				if (! inserted) {
					ings.add(ing);
				}
			} else {
				ings.add(ing);
			}
		} else {
			ings = new ArrayList<Ingredient>();
			ings.add(ing);
		}
	}
	
	public void clearIngredients() {
		ings.clear();
	}
	
	public void addSelectedIngredient(Ingredient ing) {
		if (selectedIngs == null) {
			selectedIngs = new ArrayList<Ingredient>();
		}
		selectedIngs.add(ing);
	}
	
	/**
	 * Returns the live list, so changes a caller makes alter this section's selection.
	 */
	public ArrayList<Ingredient> getSelectedIngredients() {
		return this.selectedIngs;
	}
	
	public void clearSelectedIngredients() {
		this.selectedIngs.clear();
	}
	
	public void setExtraPrice(BigDecimal exPr) {
		this.extraPrice = exPr;
	}
	
	public BigDecimal getExtraPrice() {
		return this.extraPrice;
	}
	
	public void setIsVeg(boolean isv) {
		this.isVeg = isv;
	}
	
	public boolean getIsVeg() {
		return this.isVeg;
	}
}
