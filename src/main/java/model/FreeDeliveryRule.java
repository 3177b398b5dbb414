/*
 * A plain data holder with no logic. A new rule starts with all texts empty and couponAllowed at
 * 0.
 */
package model;

/**
 * A free-delivery rule: the product type codes it covers ('^'-separated, empty = all), a code
 * suffix and size text the item must match (empty = any), and whether items bought with a
 * coupon count (couponAllowed != 0).
 */
public class FreeDeliveryRule {
    public String typeCode = "";
    public String codeSuffix = "";
    public String sizeText = "";
    public int couponAllowed;
}
