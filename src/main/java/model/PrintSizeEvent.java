package model;

/** A print size under an event: its name ("4x6"), the discount rate in percent and the sheets it still covers. */
public class PrintSizeEvent {
    public String sizeName = "";
    public int discount;
    public int remainingCount;
}
