/*
 * Pure integer arithmetic: the discount on each sheet is rounded down before count is applied.
 */
package pricing;

/**
 * Discount sums for print events: each discounted sheet takes rate percent off the sheet's print
 * price (100 makes it free), added to what was summed before.
 */
public final class DiscountMath {
    private DiscountMath() {
    }

    public static int accumulate(int sheetPrice, int rate, int count, int sum) {
        // For example, price 150, rate 33 and count 3 give 4950 / 100 = 49, and 49 * 3 adds 147 to
        // sum.
        return sum + sheetPrice * rate / 100 * count;
    }
}
