/*
 * Represents a menu item in a cart or past order, carrying unit price, quantity, total and
 * optional add-ons: a customization, toppings and extras. The constructors parse the price strings
 * into BigDecimal, so a malformed or null string throws. Add-on lists start null and are assigned
 * only through the setters, which keep the caller's list itself.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;
import java.util.ArrayList;

public class OrderableItem {
	int postId;
	String title;
	BigDecimal price;
	String currency;
	int sortOrder;
	int quantity;
	BigDecimal totalPrice;
	MakeItYourWay myw;
	boolean isMyw;
	boolean hasVariablePricing;
	int vppId;
	boolean hasToppings;
	ArrayList<Topping> tpngs;
	boolean hasExtras;
	ArrayList<Extra> extras;
	
	OrderableItem() {
		isMyw = false;
		hasVariablePricing = false;
		vppId = -1;
		hasToppings = false;
		hasExtras = false;
	}
	
	/**
	 * Starts with quantity 0, total 0 and sortOrder 1; the total is not derived from the price
	 * here.
	 */
	OrderableItem(int id, String ttl, String pr, String ccy) {
		postId = id;
		title = ttl;
		this.price = new BigDecimal(pr);
		currency = ccy;
		sortOrder = 1;
		quantity = 0;
		totalPrice = new BigDecimal(0);
		isMyw = false;
		hasVariablePricing = false;
		vppId = -1;
		hasToppings = false;
		hasExtras = false;
	}
	
	OrderableItem(int id, String ttl, String pr, String ccy, int so) {
		postId = id;
		title = ttl;
		this.price = new BigDecimal(pr);
		currency = ccy;
		sortOrder = so;
		quantity = 0;
		totalPrice = new BigDecimal(0);
		isMyw = false;
		hasVariablePricing = false;
		vppId = -1;
		hasToppings = false;
		hasExtras = false;
	}
	
	/**
	 * Takes quantity and total as given, without checking that total equals price times quantity.
	 */
	OrderableItem(int id, String ttl, String pr, String ccy, int so, int qty, String totP) {
		postId = id;
		title = ttl;
		this.price = new BigDecimal(pr);
		currency = ccy;
		sortOrder = so;
		quantity = qty;
		this.totalPrice = new BigDecimal(totP);
		isMyw = false;
		hasVariablePricing = false;
		vppId = -1;
		hasToppings = false;
		hasExtras = false;
	}

    /**
     * Only this constructor sets the variable-pricing and add-on flags, yet isMyw is still set to
     * false here as well.
     */
    OrderableItem(int id, String ttl, String pr, String ccy, int so, int qty, String totP, boolean hasVPP, int vId, boolean hasTop, boolean hasExt) {
        postId = id;
        title = ttl;
        this.price = new BigDecimal(pr);
        currency = ccy;
        sortOrder = so;
        quantity = qty;
        this.totalPrice = new BigDecimal(totP);
		isMyw = false;
		hasVariablePricing = hasVPP;
		vppId = vId;
		hasToppings = hasTop;
		hasExtras = hasExt;
    }

    /**
     * Returns null until setMyw is called, since no constructor assigns myw.
     */
    public MakeItYourWay getMyw() {
        return myw;
    }

    public void setMyw(MakeItYourWay miyw) {
        myw = miyw;
    }

	public ArrayList<Topping> getToppings() {
		return tpngs;
	}

	public void setToppings(ArrayList<Topping> selToppings) {
		tpngs = selToppings;
	}

	public ArrayList<Extra> getExtras() {
		return extras;
	}

	public void setExtras(ArrayList<Extra> selExtras) {
		extras = selExtras;
	}
}
