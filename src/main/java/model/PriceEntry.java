/*
 * A plain holder with no logic: the label starts empty and the numbers start at 0. Its meanings
 * rest on how callers fill it.
 */
package model;

/**
 * A print size on a coupon's free-sheet offer: label is the size ("4x6"), left the discount rate
 * in percent, top the sheets the offer covers and right the sheets still left of them.
 */
public class PriceEntry {
    public String label = "";
    public int left;
    public int top;
    public int right;
}
