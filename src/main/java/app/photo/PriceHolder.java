/*
 * Six raw lists that start empty, never null, for the loader to fill. They have no element type,
 * so whoever reads an entry must cast it.
 */
package app.photo;

import java.util.ArrayList;

/**
 * The discount data read by DiscountEventLoader: product and delivery events, the delivery
 * rules, the print sizes on offer and the price list. Each list holds the loader's own entries.
 */
@SuppressWarnings("rawtypes")
public class PriceHolder {
    public ArrayList prices = new ArrayList();
    public ArrayList printSizes = new ArrayList();
    public ArrayList productEvents = new ArrayList();
    public ArrayList deliveryEvents = new ArrayList();
    public ArrayList deliveryRules = new ArrayList();
    public ArrayList delivery = new ArrayList();
}
