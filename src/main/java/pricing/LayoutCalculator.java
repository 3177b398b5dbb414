/*
 * Integer page-price arithmetic, with a text entry point that parses the count first.
 */
package pricing;

/** A price with the extra pages added: price + (count + base) / step * rate. */
public class LayoutCalculator {
    public static int calculatePrice(int count, int base, int rate, int step, int price) {
        // Integer division drops partial steps: count 22, base 1, step 4, rate 500 and price 10000
        // give 23 / 4 = 5, so 12500; a step of 0 throws.
        return price + (count + base) / step * rate;
    }

    /** The same, with the page count given as text. */
    public static int calculate(String count, int base, int rate, int step, int price) {
        return calculatePrice(Integer.parseInt(count.trim()), base, rate, step, price);
    }
}
