/*
 * A mutable holder the order screens pass along. items starts empty, deliveryType at -1 and both
 * totals at 0 until the screens set them.
 */
package app.model;

import java.util.ArrayList;

/**
 * One order on its way from the cart through the delivery form to payment: the chosen cart items,
 * the delivery type (1 parcel, 11 lightning, -1 none chosen) and the discount totals.
 */
public class Order {

    public ArrayList<OrderItem> items = new ArrayList<>();
    public int deliveryType = -1;
    public int couponTotal;
    public int discountTotal;
}
