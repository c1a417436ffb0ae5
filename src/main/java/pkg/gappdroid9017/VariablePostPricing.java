/*
 * A named, priced option with two lists, toppings and extras, each kept in ascending sortOrder as
 * items are added. The getters return the stored lists themselves, so changes a caller makes show
 * up here.
 */
package pkg.gappdroid9017;

import java.math.BigDecimal;
import java.util.ArrayList;

public class VariablePostPricing {
    int id;
    String name, vppType;
    BigDecimal price;
    int sortOrder;

    ArrayList<Topping> toppings;
    ArrayList<Extra> extras;

    VariablePostPricing() {
        toppings = new ArrayList<>();
        extras = new ArrayList<>();
    }

    VariablePostPricing(int idIn, String nameIn, String vppTypeIn, String priceIn, int sortOrderIn) {
        id = idIn;
        name = nameIn;
        vppType = vppTypeIn;
        // The price is parsed exactly as written, so "2.50" keeps scale 2. Text that is not a
        // number throws NumberFormatException.
        price = new BigDecimal(priceIn);
        sortOrder = sortOrderIn;

        toppings = new ArrayList<>();
        extras = new ArrayList<>();
    }

    /**
     * Inserts the new item before the first existing item whose sortOrder is greater than or equal
     * to its own. Equal orders therefore put the newest first. For example, adding order 3 to [1,
     * 3, 5] lands at index 1, giving [1, 3 (new), 3, 5].
     */
    public void addTopping(Topping topping) {
        boolean newItemInserted = false;
        if(toppings != null) {
            if(toppings.size() > 0) {
                for(int i = 0; i < toppings.size() ;++i) {
                    Topping existingTopping = toppings.get(i);
                    if(existingTopping.sortOrder >= topping.sortOrder) {
                        toppings.add(i, topping);
                        newItemInserted = true;
                        break;
                    }
                }

                // No existing item had an order at least as large, so the new item goes at the
                // end.
                if(!newItemInserted) toppings.add(topping);
            } else {
                toppings.add(topping);
            }
        } else {
            // Rebuilds the list if it was set to null, so adding still works.
            toppings = new ArrayList<>();
            toppings.add(topping);
        }
    }

    public void clearToppings() {
        toppings.clear();
    }

    public ArrayList<Topping> getToppings() {
        // Returns the live list rather than a copy, so adding to it directly bypasses the
        // ordering.
        return toppings;
    }

    /**
     * Uses the same ordered insertion as addTopping, applied to extras.
     */
    public void addExtra(Extra extra) {
        boolean newItemInserted = false;
        if(extras != null) {
            if(extras.size() > 0) {
                for(int i=0; i < extras.size(); ++i) {
                    Extra existingExtra = extras.get(i);
                    if(existingExtra.sortOrder >= extra.sortOrder) {
                        extras.add(i, extra);
                        newItemInserted = true;
                        break;
                    }
                }

                if(!newItemInserted) extras.add(extra);
            } else {
                extras.add(extra);
            }
        } else {
            extras = new ArrayList<>();
            extras.add(extra);
        }
    }

    public void clearExtras() {
        extras.clear();
    }

    public ArrayList<Extra> getExtras() {
        return extras;
    }
}
