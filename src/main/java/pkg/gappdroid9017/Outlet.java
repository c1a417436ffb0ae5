/*
 * Describes a store location with coordinates, radius, currency, phone, check-in and loyalty
 * settings, plus its email ids and tables. Tables are kept ordered by sortOrder as they are added;
 * email ids stay in arrival order.
 */
package pkg.gappdroid9017;

import java.util.ArrayList;

public class Outlet {
	int id;
	int appId;
	String name;
	Double lat;
	Double lng;
	int radius;
	String currency;
	int sortOrder;
	String phone;
	int distance;
	String nearbyDistance;
	boolean supportsCheckin;
	int checkinRadius;
	boolean loyaltyEnabled;

    ArrayList<String> inRestaurantTabEmailIds;
	ArrayList<RestaurantTable> tables;
	
	/**
	 * Leaves both lists null; the add methods create them on first use.
	 */
	Outlet() {

	}

	Outlet(int idt, int aid, String nm, String lt,
		   String lg, int rad, String ccy, int so, String ph, boolean sci, int cir, boolean le) {
		id = idt;
		appId = aid;
		name = nm;
		// Unparsable or null coordinates fall back to 0.0 instead of failing construction.
		try {
			lat = Double.parseDouble(lt);
		} catch(Exception e) {
			lat = 0.0;
		}
		try {
			lng = Double.parseDouble(lg);
		} catch(Exception e) {
			lng = 0.0;
		}
		radius = rad;
		currency = ccy;
		sortOrder = so;
		phone = ph;
		distance = -1;
		nearbyDistance = "";
        supportsCheckin = sci;
		checkinRadius = cir;
		loyaltyEnabled = le;
        inRestaurantTabEmailIds = new ArrayList<String>();
		tables = new ArrayList<RestaurantTable>();
	}

    public ArrayList<String> getInRestaurantTabEmailIds() {
        return inRestaurantTabEmailIds;
    }

    public void addInRestaurantTabEmailId(String email) {
        if (inRestaurantTabEmailIds == null) {
            inRestaurantTabEmailIds = new ArrayList<String>();
        }
        inRestaurantTabEmailIds.add(email);
    }

    public void clearInRestaurantTabEmailIds() {
        this.inRestaurantTabEmailIds.clear();
    }

	public ArrayList<RestaurantTable> getTables() {
		return tables;
	}

	/**
	 * Inserts before the first table with an equal or higher sortOrder, so orders [2,5] plus a new
	 * 5 become [2,5 new,5 old]. The loop condition stops the scan after one insertion.
	 */
	public void addTable(RestaurantTable tbl) {
		if (tables == null) {
			tables = new ArrayList<RestaurantTable>();
		}

		boolean newTblInserted = false;
		if (tables.size() > 0) {
			for (int i = 0; i < tables.size() && (! newTblInserted); i++) {
				RestaurantTable existingTbl = tables.get(i);

				if (existingTbl.sortOrder >= tbl.sortOrder) {
					tables.add(i, tbl);
					newTblInserted = true;
				}
			}

			if (! newTblInserted) {
				tables.add(tbl);
			}
		} else {
			tables.add(tbl);
		}
	}

	public void clearTables() {
		this.tables.clear();
	}
}
