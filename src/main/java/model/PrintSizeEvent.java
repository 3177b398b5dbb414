/*
 * A plain data holder with no methods; a new instance has an empty size name and all counts at 0.
 */
package model;

/** A print size under an event: its name ("4x6"), the discount rate in percent, the sheets it covers (limitCount) and still covers. */
public class PrintSizeEvent {
    public String sizeName = "";
    public int discount;
    public int remainingCount;
    public int limitCount;
}
