/*
 * Checks the cart's rules directly, without the home screen: CartActivity's line and selection
 * totals, CartCountDialog's clamping, and CartStore's rows as loadItems returns them. The store
 * checks open the store, write to it, read it and close it, in that order. loadItems returns the
 * newest row first.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.cart.CartStore;
import app.model.OrderItem;
import app.upload.CartCountDialog;

@RunWith(AppRunner.class)
public class CartRulesTest {

    /** A print line costs its total whatever its count; other lines cost unit price times count; the selection sums the picked lines. */
    @Test
    public void lineAndSelectionTotals() {
        // In these lines width holds the price and sortOrder the count, the same columns CartStore
        // fills.
        OrderItem print = item(0, 12000, 4);
        OrderItem book = item(21, 8000, 3);
        // Worked through: the print's 12,000 stands whatever its count of 4, while the book's
        // 8,000 × 3 gives 24,000.
        assertEquals(12000, CartActivity.linePrice(print));
        assertEquals(24000, CartActivity.linePrice(book));

        // setup runs the lifecycle so the views exist. items and selectedItems are then set by
        // hand, and updateSelection recomputes from them: 12,000 + 24,000 = 36,000 over 2 lines.
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        cart.items = new ArrayList<>(java.util.Arrays.asList(print, book));
        cart.selectedItems.add(print);
        cart.selectedItems.add(book);
        cart.updateSelection();
        assertEquals("36,000원", cart.txtTotalPrice.getText().toString());
        assertEquals("2", cart.txtOrderCount.getText().toString());
    }

    /** The count dialog keeps a count from 1 to 9,999 whatever is typed. */
    @Test
    public void countStaysInRange() {
        CartActivity cart = Robolectric.buildActivity(CartActivity.class).setup().get();
        CartCountDialog dialog = new CartCountDialog(cart, 2);
        dialog.show();
        EditText input = dialog.findViewById(R.id.editCount);
        // Each pair is the typed text and the expected count. Text below 1 or unreadable gives 1,
        // text above 9,999 gives 9,999, and a grouping comma is dropped.
        String[][] cases = {{"0", "1"}, {"", "1"}, {"12345", "9999"}, {"1,234", "1234"}, {"x", "1"}};
        for (String[] c : cases) {
            input.setText(c[0]);
            // The typed text is the failure message, so a broken case names itself. The count
            // follows the text as it changes, with no OK press.
            assertEquals(c[0], Integer.parseInt(c[1]), dialog.count);
        }
    }

    /** Cart lines come back with their count and price columns; a saved order keeps its prints; a web product keeps its cart data. */
    @Test
    public void linesComeBackWithTheirColumns() {
        // The store is opened before any write and closed only after loadItems has read
        // everything.
        CartStore store = new CartStore(RuntimeEnvironment.getApplication()).open();
        OrderItem print = item(0, 12000, 1);
        print.sizeCount4x6 = 4;
        store.insertItem(print);
        // The count column is changed straight in SQL, so that loadItems is seen reading it into
        // sortOrder as 5.
        store.db.execSQL("update CART_INFO set count = 5 where idx = ?", new Object[]{print.id});
        // The web product is inserted second, so it comes back first, with its cart data in
        // bookInfo and its 9,000 in width.
        store.addHtml5ItemToCart(77, 9000, 3, "html5_to_basket^7001^1^NA", "book");
        ArrayList<OrderItem> lines = store.loadItems();
        store.close();

        assertEquals(2, lines.size());
        assertEquals("html5_to_basket^7001^1^NA", lines.get(0).bookInfo);
        assertEquals(9000, lines.get(0).width);
        assertEquals(5, lines.get(1).sortOrder);
        assertEquals(12000, lines.get(1).width);
        assertEquals(4, lines.get(1).sizeCount4x6);
    }

    /** A frame's cart line takes its title and price from the frame; a split print goes in as type 5, titled by its kind, its record saying that kind. */
    @Test
    public void productLinesCarryTitleAndPrice() {
        CartStore store = new CartStore(RuntimeEnvironment.getApplication()).open();
        app.download2.DiagonalOrder frame = new app.download2.DiagonalOrder();
        frame.price = 39000;
        // The frame with its price of 39,000 goes in first. The print goes in second, and
        // saveCartItem returns the new row's id, which loadPrintProduct reads back as the print's
        // record.
        store.saveDiagonal(0, frame, null);
        long print = store.saveCartItem(RuntimeEnvironment.getApplication(), null, 0, 0, 0, 1, 0, null, null, new ArrayList<>(), 4000);
        app.model.BookState record = store.loadPrintProduct(print);
        ArrayList<OrderItem> lines = store.loadItems();
        store.close();

        assertEquals("증명사진인화", lines.get(0).title);
        assertEquals(5, lines.get(0).productType);
        assertEquals(0, record.selectedPage);
        assertEquals("원목사선액자", lines.get(1).title);
        assertEquals(39000, CartActivity.linePrice(lines.get(1)));
    }

    /** The home screen's cart mark counts the lines waiting in the cart, not those being ordered. */
    @Test
    public void homeMarksLinesInTheCart() {
        // A print line is put in the cart, and a new home screen reads the cart during setup, so
        // the mark shows.
        PaymentJobTest.putPrintInCart(12000, 4);
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, home.findViewById(R.id.txtTabCartCnt).getVisibility());
        CartStore store = new CartStore(RuntimeEnvironment.getApplication()).open();
        // Setting every row's status to 1 takes the rows out of the count, so a second home screen
        // hides the mark.
        store.db.execSQL("update CART_INFO set status = 1");
        store.close();
        home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        assertEquals(android.view.View.GONE, home.findViewById(R.id.txtTabCartCnt).getVisibility());
    }

    /**
     * Builds a bare line with only the type, the price (width) and the count (sortOrder) set,
     * which are the fields the totals read.
     */
    static OrderItem item(int type, int price, int count) {
        OrderItem item = new OrderItem();
        item.productType = type;
        item.width = price;
        item.sortOrder = count;
        return item;
    }
}
