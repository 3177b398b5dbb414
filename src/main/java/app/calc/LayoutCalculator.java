/*
 * One stateless integer formula; nothing is stored between calls.
 */
package app.calc;

/**
 * Price of a book with extra pages: the pages beyond the included ones are charged per unit of
 * pages on top of the base price.
 */
public class LayoutCalculator {

    /**
     * Returns (pages + offset) / unit * unitPrice + base, in integer steps. With 30 pages, offset
     * -22, unit 2, unit price 500 and base 10000 it is 12000.
     */
    public static int calculate(int pages, int offset, int unitPrice, int unit, int base) {
        // Division truncates before multiplying: with unit 2, 9 extra pages bill 4 units; unit 0
        // throws ArithmeticException.
        return (pages + offset) / unit * unitPrice + base;
    }
}
