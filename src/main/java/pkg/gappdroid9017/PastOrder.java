/*
 * Groups the items of an earlier order with its id, extra info and summary text. addOrdereableItem
 * keeps items sorted by sortOrder, newest first among equals. The list-taking constructor and
 * setOItems store the given list as is, unsorted.
 */
package pkg.gappdroid9017;

import java.util.ArrayList;

public class PastOrder {
	int id;
	String additionalInfo;
	String orderSummary;
	ArrayList<OrderableItem> items;
	
	PastOrder() {
		items = new ArrayList<OrderableItem>();
	}
	
	PastOrder(int idt, String addInfo, String os) {
		id = idt;
		additionalInfo = addInfo;
		orderSummary = os;
		items = new ArrayList<OrderableItem>();
	}
	
	/**
	 * Keeps a reference to the given list, so later additions through addOrdereableItem also
	 * change the caller's list.
	 */
	PastOrder(int idt, String addInfo, String os, ArrayList<OrderableItem> itms) {
		id = idt;
		additionalInfo = addInfo;
		orderSummary = os;
		items = itms;
	}
	
	public void addOrdereableItem(OrderableItem oi) {
		boolean newItemInserted = false;
		if (items != null) {
			if (items.size() > 0) {
				for(int i=0; i<items.size(); i++) {		// Insert sort
					OrderableItem existingOi = items.get(i);
					if (existingOi.sortOrder >= oi.sortOrder) {
						items.add(i, oi);
						newItemInserted = true;
						break;
					}
				}
				if (! newItemInserted) {	// If the new item was not inserted in the list above, add to the end of the list.
					items.add(oi);
				}
			} else {
				items.add(oi);
			}
		} else {
			items = new ArrayList<OrderableItem>();
			items.add(oi);
		}
	}
	
	public void clearOrderableItems() {
		items.clear();
	}
	
	public void setOItems(ArrayList<OrderableItem> oItems) {
		this.items = oItems;
	}
	
	public ArrayList<OrderableItem> getOItems() {
		return this.items;
	}
}
