/*
 * Cart screen backed by the CART_INFO table, which each method reads and writes through its own
 * short-lived CartStore connection, opened and closed within that method. items holds the loaded
 * rows and selectedItems the picked ones; every load clears the selection. showItems rebuilds all
 * row views and then calls updateSelection to recompute the totals. Count changes come back from
 * the per-row listeners into refreshCart, and copies run as async tasks whose waiting dialog sets
 * needReload. order uploads unsent rows first, then marks the picked rows as status 1 and hands
 * them to DeliveryInfoInputActivity through a static field.
 */
package fenralix.app;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.cart.CartStore;
import app.model.Order;
import app.model.OrderItem;
import app.network.CartAllSelectListener;
import app.network.CartDismissListener;
import app.network.CartLayoutListener;
import app.network.CartLogoutCallback;
import app.network.CartSignInListener;
import app.render.Html5CopyTask;
import app.render.ProductCopyTask;
import app.upload.UploadDialog;
import app.upload.WaitingDialog;

/**
 * The cart: lists the CART_INFO rows, lets the customer change each row's quantity (the count
 * dialogs of the Cart*ClickListeners), pick rows, delete them, and order the picked ones, which go
 * on to the delivery form as one Order. With multi-delivery on, the text typed for it goes along
 * as the delivery message and the selection starts over.
 */
public class CartActivity extends FenralixBaseActivity implements View.OnClickListener {

    /** Request code of this screen; the listeners read it before they act on the activity. */
    public static int defaultCode = 1000;

    public View rootLayout;
    public View keyboardLayout;
    public EditText multiDeliveryEdit;
    public CheckBox multiDeliveryCheckBox;
    public Dialog progressDialog;

    /** Set when a row was changed elsewhere, so closing a dialog reloads the list. */
    public boolean needReload;
    /**
     * Handles of the copy tasks started by copyItem; each new copy overwrites the previous handle.
     */
    public AsyncTask html5CopyTask;
    public AsyncTask productCopyTask;

    /**
     * Replaced by the list CartStore.loadItems returns on every load, so a reference to an older
     * list goes stale.
     */
    public ArrayList<OrderItem> items = new ArrayList<>();
    /**
     * Final and cleared in place rather than replaced, so every row listener and the all-select
     * handler share the same list.
     */
    public final ArrayList<OrderItem> selectedItems = new ArrayList<>();
    public LinearLayout listLayout;
    public TextView txtTotalPrice;
    public TextView txtOrderCount;
    public CheckBox chkAllSelect;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cart);

        rootLayout = findViewById(R.id.rootLayout);
        keyboardLayout = findViewById(R.id.keyboardLayout);
        listLayout = findViewById(R.id.layoutList);
        txtTotalPrice = findViewById(R.id.txtTotalPrice);
        txtOrderCount = findViewById(R.id.txtOrderCount);
        multiDeliveryEdit = findViewById(R.id.editMultiDelivery);
        multiDeliveryCheckBox = findViewById(R.id.chkMultiDelivery);
        chkAllSelect = findViewById(R.id.chkAllSelect);

        multiDeliveryEdit.setEnabled(false);
        multiDeliveryCheckBox.setOnCheckedChangeListener(new CartAllSelectListener(this));
        // chkAllSelect gets a click listener, not a checked-change listener, so the setChecked
        // call in updateSelection never refills or clears the selection.
        chkAllSelect.setOnClickListener(this);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new CartLayoutListener(this));

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);
        findViewById(R.id.btnOrder).setOnClickListener(this);

        // Runs only after every view has been found, because showItems and updateSelection write
        // into them.
        loadCart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // needReload is set by showProgress and reset by loadCart, so returning after a copy
        // reloads the list once.
        if (needReload) {
            reloadCart();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
            overridePendingTransition(0, 0);
        } else if (id == R.id.chkAllSelect) {
            selectedItems.clear();
            // The box has already toggled when the click listener runs, so isChecked is the new
            // state: checked picks every row, unchecked leaves none picked.
            if (chkAllSelect.isChecked()) {
                selectedItems.addAll(items);
            }
            showItems();
        } else if (id == R.id.btnDelete) {
            deleteSelected();
        } else if (id == R.id.btnOrder) {
            order();
        }
    }

    /** Loads every cart row and clears the selection. */
    public void loadCart() {
        CartStore store = new CartStore(this);
        store.open();
        items = store.loadItems();
        store.dbHelper.close();
        // The selection is cleared on every load, so a reload never keeps rows picked.
        selectedItems.clear();
        needReload = false;
        showItems();
    }

    /**
     * Loads the cart for a multi-delivery order: the same rows, with the selection cleared, since
     * each delivery takes its items anew.
     */
    public void loadMultiDeliveryCart() {
        loadCart();
    }

    /** Loads the list again, keeping the multi-delivery choice. */
    public void reloadCart() {
        if (multiDeliveryCheckBox.isChecked()) {
            loadMultiDeliveryCart();
        } else {
            loadCart();
        }
    }

    /** Redraws the rows with the current data. */
    public void refresh() {
        showItems();
    }

    /**
     * Called after a row's quantity changed: stores the new counts of every row and recomputes
     * the totals.
     */
    public void refreshCart() {
        // Writes the count of every row, not only the changed one, each as an update keyed by idx.
        // Rows are not redrawn here, since the dismiss listener has already set the row texts.
        CartStore store = new CartStore(this);
        store.open();
        for (OrderItem item : items) {
            ContentValues values = new ContentValues();
            values.put("count", item.sortOrder);
            store.db.update("CART_INFO", values, "idx=?", new String[] { String.valueOf(item.id) });
        }
        store.dbHelper.close();
        updateSelection();
    }

    /** Shows the number of picked rows and their total, and whether all rows are picked. */
    public void updateSelection() {
        // Sums linePrice over the picked rows only. For example, a type 0 row of 12000 plus a type
        // 3 row of width 1500 and count 3 gives 16,500.
        int total = 0;
        for (OrderItem item : selectedItems) {
            total += linePrice(item);
        }
        txtOrderCount.setText(String.valueOf(selectedItems.size()));
        // %,d groups the digits with the default locale's separator.
        txtTotalPrice.setText(String.format("%,d원", total));
        // An empty cart leaves the box unchecked; otherwise zero picked out of zero rows would
        // count as all picked.
        chkAllSelect.setChecked(!items.isEmpty() && selectedItems.size() == items.size());
    }

    /** A print row (type 0) keeps its total in width; other rows keep a unit price times the count. */
    public static int linePrice(OrderItem item) {
        // A type 0 row with width 12000 returns 12000 whatever its count; a type 5 row with width
        // 1500 and count 3 returns 4500. The product is an int, so very large values wrap.
        if (item.productType == 0) {
            return item.width;
        }
        return item.width * item.sortOrder;
    }

    /** Runs when a product copy has finished: the waiting dialog, if any, is closed. */
    public static void onCopyFinished(CartActivity activity) {
        // runOnUiThread lets a copy task call this from any thread; the dismiss task itself always
        // runs on the UI thread.
        activity.runOnUiThread(new app.network.CartDialogDismissTask(activity));
    }

    /**
     * Rebuilds the whole list from items: every old row view is removed, one cart_item row is
     * inflated per item, and the totals are refreshed once at the end. Each row's listeners
     * capture that row's own item.
     */
    public void showItems() {
        listLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < items.size(); i++) {
            final OrderItem item = items.get(i);
            View row = inflater.inflate(R.layout.cart_item, listLayout, false);
            CheckBox check = row.findViewById(R.id.chkSelect);
            TextView title = row.findViewById(R.id.txtTitle);
            TextView price = row.findViewById(R.id.txtPriceValue);
            TextView count = row.findViewById(R.id.txtCount);
            View btnCount = row.findViewById(R.id.btnCount);

            title.setText(item.title);
            price.setText(String.format("%,d원", linePrice(item)));
            count.setText(String.valueOf(item.sortOrder));
            // Set before the listener is attached, so restoring the checked state does not call
            // back into selectedItems.
            check.setChecked(selectedItems.contains(item));
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // The contains check keeps a row from being added twice.
                        if (!selectedItems.contains(item)) selectedItems.add(item);
                    } else {
                        selectedItems.remove(item);
                    }
                    updateSelection();
                }
            });

            // The count dialog's dismiss listener reads the row's item and its two text views
            // from these tags.
            btnCount.setTag(item);
            btnCount.setTag(R.string.KEY_PARAM_1, price);
            btnCount.setTag(R.string.KEY_PARAM_2, count);
            btnCount.setOnClickListener(countListener(item));
            row.findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyItem(item);
                }
            });
            listLayout.addView(row);
        }
        // The empty message shows only when no rows were loaded.
        findViewById(R.id.txtEmpty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        updateSelection();
    }

    /** Each product group has its own count listener; all of them open the count dialog. */
    public View.OnClickListener countListener(OrderItem item) {
        // The remainder picks the listener: type 9 gives 1 and a CartQuantityClickListener, and
        // type 7 falls to the default. A negative type gives a negative remainder in Java, so it
        // also falls to the default.
        switch (item.productType % 8) {
        case 0:
            return new CartPriceClickListener(this, item);
        case 1:
            return new CartQuantityClickListener(this, item);
        case 2:
            return new CartOptionClickListener(this, item);
        case 3:
            return new CartCouponClickListener(this, item);
        case 4:
            return new CartDiscountClickListener(this, item);
        case 5:
            return new CartShippingClickListener(this, item);
        case 6:
            return new CartRemoveClickListener(this, item);
        default:
            return new CartCheckoutClickListener(this, item);
        }
    }

    /**
     * Touches nothing when no row is picked. Otherwise it deletes each picked row by idx over one
     * connection and loads the list again, which also clears the selection.
     */
    public void deleteSelected() {
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "삭제할 상품을 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        CartStore store = new CartStore(this);
        store.open();
        for (OrderItem item : selectedItems) {
            store.db.delete("CART_INFO", "idx=?", new String[] { String.valueOf(item.id) });
        }
        store.dbHelper.close();
        loadCart();
    }

    /**
     * Uploads the picked rows not yet on the server (UploadDialog.start), then marks them as being
     * ordered (status 1; the delivery form sets them back to 0 when the order is cancelled) and
     * opens the delivery form with them as one Order.
     */
    public void order() {
        // An empty selection shows a toast and changes nothing.
        if (selectedItems.isEmpty()) {
            Toast.makeText(this, "주문할 상품을 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // a row not yet on the server sends its order files first; the order goes on once they are sent
        for (OrderItem item : selectedItems) {
            // When UploadDialog.start returns true the method stops, and the Runnable calls order
            // again after the upload, so the loop restarts from the first picked row. A false
            // return moves on to the next row.
            if (item.uploadStatus < 2 && UploadDialog.start(this, item, new Runnable() {
                public void run() { order(); }
            })) return;
        }
        Order order = new Order();
        // The Order holds the same OrderItem objects as selectedItems.
        order.items.addAll(selectedItems);

        CartStore store = new CartStore(this);
        store.open();
        // The status is written before the next screen opens, so the rows are already marked even
        // if that screen is left.
        for (OrderItem item : selectedItems) {
            ContentValues values = new ContentValues();
            values.put("status", 1);
            store.db.update("CART_INFO", values, "idx=?", new String[] { String.valueOf(item.id) });
        }
        store.dbHelper.close();

        // The order travels through this static field, not through the Intent, so it must be set
        // before startActivity.
        DeliveryInfoInputActivity.sharedCartData = order;
        Intent intent = new Intent(this, DeliveryInfoInputActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Puts one more copy of a row in the cart. A product made on the web (its bookInfo set) is
     * copied through the web page, the others straight in the cart database.
     */
    public void copyItem(OrderItem item) {
        // Only the bookInfo path shows the waiting dialog and so sets needReload; the other copy
        // runs without the dialog.
        if (item.bookInfo != null && !item.bookInfo.isEmpty()) {
            showProgress();
            html5CopyTask = new Html5CopyTask(new CartLogoutCallback(this), this, 1, item).execute();
        } else {
            productCopyTask = new ProductCopyTask(new CartSignInListener(this), this, 1, item).execute();
        }
    }

    /** Shows the waiting dialog while a copy runs; closing it reloads the list when needed. */
    public void showProgress() {
        // The dialog and its dismiss listener are created once and reused for later copies.
        if (progressDialog == null) {
            progressDialog = new WaitingDialog(this);
            progressDialog.setOnDismissListener(new CartDismissListener(this));
        }
        // Set before show, so that a dismiss or a later onResume reloads the list.
        needReload = true;
        progressDialog.show();
    }
}
