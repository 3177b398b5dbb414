/*
 * Lets the user choose one coupon for a single cart item and shows how the order's product total,
 * discount, delivery fee and final price change with that choice. onCreate takes the coupon list
 * and the item position from the intent, works directly on the static cartItems list, and detaches
 * the coupon already on that item while keeping it selected. onResume starts CouponLoadTask, which
 * builds a DiscountEventLoader off the UI thread and then calls refreshCouponList; that method
 * filters coupons by the item's product type and ends in selectCoupon, which calls
 * applyCouponDiscounts, which writes per-item discount fields and then calls updatePrices. The
 * OrderItem fields extraFlagM0, extraFlagN0 and the extraCount fields carry state between these
 * methods, so applyCouponDiscounts must run before updatePrices reads them. Apply returns the
 * chosen and original coupon indices; back and close return a cancelled result.
 */
package fenralix.app;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.quasaria.CartItem;
import app.velrovia.support.VelroViaDraft;
import app.model.Project;
import util.ExitTaskMarker;
import app.calendar.ui.CalendarProject;
import order.CanvasFrameOrder;
import app.catalog3.PhotoFrameCatalog;
import app.printpreview.CouponHelper;
import app.printpreview.ViewUtils;
import data.StoreProvider;
import app.cart.CartStore;
import app.layoutchange.DesignState;
import app.download2.DiagonalOrder;
import app.upload.LoadingDialog;
import app.printsquare.DiscountEventLoader;
import app.photoframe.PhotoFrameOrder;
import app.product.ProductConfigLoader;
import app.model.Book;
import app.model.BookData;
import app.model.BookLayout;
import app.model.BookState;
import app.model.ContentGroup;
import app.model.DocumentState;
import app.model.HeightMapInfo;
import app.model.DeliveryPriceEvent;
import app.model.OrderItem;
import app.model.PhotoBook;
import model.PrintSizeEvent;
import app.model.TumblerBook;
import help.PhotoBookData;
import app.photo.PriceHolder;
import fenralix.app.quanezo.QuaneZoData;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.mask.MaskData;
import fenralix.app.vallalix.VallaLixDesign;
import fenralix.app.sticker.StickerProject;
import app.render.AppUtils;
import app.render.PageRenderer;

import java.util.ArrayList;

/**
 * Handles its five buttons in onClick by view id; coupon rows get their own anonymous listeners in
 * refreshCouponList, and both paths end in selectCoupon when a row is chosen.
 */
public class CouponApplyActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Must be filled before the activity starts, with an entry at the position passed as CartNo,
     * because onCreate indexes it at once. onCreate points cartItemList at this same list rather
     * than copying it, so the discount fields written by applyCouponDiscounts and the detachment
     * done in onCreate remain on these objects after finish.
     */
    public static ArrayList<OrderItem> cartItems = new ArrayList<>();
    /**
     * Position in cartItemList of the item whose coupon is being chosen, read from the CartNo
     * extra with 0 as default and sent back unchanged in the apply result.
     */
    public int cartIndex;
    /**
     * Created at the end of onCreate; updatePrices passes it to each item's size-text and
     * code-suffix lookups, and refreshCouponList opens and closes it around the print-product load
     * for product type 5.
     */
    public CartStore dbHelper;
    /**
     * Stays null until CouponLoadTask builds it on a worker thread, and is not replaced when no
     * network is available; updatePrices returns at once while it is null. Its priceList is cast
     * to PriceHolder to reach the print-size events and the delivery rules.
     */
    public DiscountEventLoader loader;
    /**
     * Rows added here are inflated layouts, and a RadioGroup only coordinates RadioButtons that
     * are its direct children, so the group does not uncheck other rows by itself; selectCoupon
     * sets every row's radio explicitly.
     */
    public RadioGroup couponRadioGroup;
    /**
     * Both tab buttons are restyled inside refreshCouponList's row loop: the active tab gets the
     * underline drawable and black text, the other gets no background and grey text.
     */
    public Button usableTabButton;
    public Button allTabButton;
    /**
     * Filled from the CouponList extra. A cartingItemNo above 0 ties the coupon to the cart item
     * with that id: applyCouponDiscounts applies it to that item, and refreshCouponList hides it
     * unless it belongs to the edited item.
     */
    public ArrayList<CartPaymentActivity.Coupon> couponList = new ArrayList<>();
    /**
     * Refers to the same list as cartItems once onCreate has run; the empty list it starts with is
     * replaced before any use.
     */
    public ArrayList<OrderItem> cartItemList = new ArrayList<>();
    /**
     * 0 shows only coupons usable for the edited item, as selectable rows; 1 shows every listed
     * coupon for display only.
     */
    public int tabMode = 0;
    /**
     * Index in couponList, not a coupon number, of the coupon attached to the item when the screen
     * opened, or -1 when none matched; sent back as OldCouponNo so the caller can compare the old
     * and new choices.
     */
    public int originalCouponIndex = -1;
    /**
     * Current choice as an index in couponList, -1 meaning no coupon. onCreate starts it at
     * originalCouponIndex, selectCoupon replaces it, and applyCouponDiscounts applies this coupon
     * to the edited item whatever its cartingItemNo holds.
     */
    public int selectedCouponIndex = -1;
    public ArrayList<View> couponViews = new ArrayList<>();
    /**
     * The four amounts are rebuilt from zero on each updatePrices run and written to the price
     * views; totalPrice ends as productTotal minus discountTotal plus deliveryFee.
     */
    public int productTotal = 0;
    public int discountTotal = 0;
    public int deliveryFee = 0;
    public int totalPrice = 0;
    /**
     * Sum of the discounts set through coupons of type 4, rebuilt by applyCouponDiscounts.
     * updatePrices adds it back to the discounted total before comparing with the delivery
     * threshold, so these discounts cannot push an order under it.
     */
    public int eventDiscountSum = 0;
    /**
     * Set by applyCouponDiscounts when any applied coupon has deliveryType 1; while true,
     * updatePrices charges no delivery fee.
     */
    public boolean hasFreeDelivery = false;
    /**
     * updatePrices sets this to true when a delivery price rule fully matches some cart item; a
     * true value removes the delivery fee and shows the delivery event label unless
     * hasFreeDelivery is also set.
     */
    public boolean noUsableCoupon = false;

    /**
     * Recomputes product total, discount, delivery fee and final price for the whole cart from the
     * fields applyCouponDiscounts wrote, then writes them to the text views. Per item it adds the
     * item's amount, print-size event discounts on prints the coupons left uncovered, and the
     * coupon discount in extraFlagM0, and it tests the delivery rules until one matches. It
     * touches views, so it has to run on the UI thread.
     */
    public final void updatePrices() {
        // While the loader is missing nothing is recomputed, so the total fields and the price
        // views keep whatever they last held.
        if (loader == null) {
            return;
        }
        // Event quotas are restored to limitCount on every run and then consumed item by item in
        // cart order, so repeated recalculations never double-count prints, and an earlier item
        // can use up a quota before a later item reaches it.
        for (int i = 0; i < ((PriceHolder) loader.priceList).printSizes.size(); i++) {
            PrintSizeEvent size = (PrintSizeEvent) ((PriceHolder) loader.priceList).printSizes.get(i);
            size.remainingCount = size.limitCount;
        }
        noUsableCoupon = false;
        productTotal = 0;
        discountTotal = 0;
        deliveryFee = 0;
        totalPrice = 0;
        for (OrderItem item : cartItemList) {
            // Type 0 items add width as their amount; every other type adds sortOrder times width
            // and gets no print-size event discount.
            if (item.productType == 0) {
                productTotal += item.width;
                // The event discount for this item is summed on its own and added to the discount
                // carried over from earlier items once all events have been checked.
                int previousDiscount = discountTotal;
                int eventDiscount = 0;
                // Print sizes still covered by an event get their event discount, until the event count runs out
                for (int i = 0; i < ((PriceHolder) loader.priceList).printSizes.size(); i++) {
                    PrintSizeEvent size = (PrintSizeEvent) ((PriceHolder) loader.priceList).printSizes.get(i);
                    // Each event consumes from its remaining count the item's uncovered prints of
                    // one slot. With remainingCount 10 and extraCountY 4, count stays 4 and 6
                    // remain; a next item with 8 gets count 6 and leaves 0, and events at 0 are
                    // skipped. Names are compared with equals, so an event matches at most one
                    // block, and names outside this list discount nothing.
                    if (size.sizeName.equals("3x4") && size.remainingCount != 0) {
                        int count = item.extraCountY;
                        if (size.remainingCount > count) {
                            // The strict comparison matters when the counts are equal: count equal
                            // to remainingCount takes the else branch, keeps count and sets the
                            // remainder to exactly 0.
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        // The slot's print price for index 0, the event's discount and the covered
                        // count go to accumulateAmount together with the running sum, and its
                        // result becomes the new running sum for this item.
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 0), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("3x5") && size.remainingCount != 0) {
                        int count = item.extraCountZ;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 1), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("D4") && size.remainingCount != 0) {
                        int count = item.extraCountA0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 2), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("4x6") && size.remainingCount != 0) {
                        int count = item.extraCountB0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 3), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("5x7") && size.remainingCount != 0) {
                        int count = item.extraCountC0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 4), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("6x8") && size.remainingCount != 0) {
                        int count = item.extraCountD0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 5), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("8x10") && size.remainingCount != 0) {
                        int count = item.extraCountE0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 6), size.discount, count, eventDiscount);
                    }
                    // The price index passed for each name is fixed per block and does not follow
                    // block order: A4 reads extraCountF0 with index 10, while the next three names
                    // use indices 7, 8 and 9.
                    if (size.sizeName.equals("A4") && size.remainingCount != 0) {
                        int count = item.extraCountF0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 10), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("10x14") && size.remainingCount != 0) {
                        int count = item.extraCountG0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 7), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("11x14") && size.remainingCount != 0) {
                        int count = item.extraCountH0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 8), size.discount, count, eventDiscount);
                    }
                    if (size.sizeName.equals("12x17") && size.remainingCount != 0) {
                        int count = item.extraCountI0;
                        if (size.remainingCount > count) {
                            size.remainingCount -= count;
                        } else {
                            count = size.remainingCount;
                            size.remainingCount = 0;
                        }
                        eventDiscount = ExitTaskMarker.accumulateAmount(PageRenderer.getPrintPrice(this, 9), size.discount, count, eventDiscount);
                    }
                }
                // Same effect as adding eventDiscount to discountTotal, since the event loop above
                // never changes discountTotal.
                discountTotal = previousDiscount + eventDiscount;
            } else {
                productTotal += item.sortOrder * item.width;
            }
            // extraFlagM0 is the coupon discount applyCouponDiscounts stored on the item, 0 when
            // no coupon reached it; it is added for every product type.
            discountTotal += item.extraFlagM0;
            // Once a rule has matched one item, later items are not tested and the flag stays true
            // for the rest of the loop.
            if (!noUsableCoupon) {
                // Ends true only when the loop leaves through the score-4 break; running past the
                // last rule sets it false.
                boolean ruleMatched = true;
                int i = 0;
                while (true) {
                    if (i >= ((PriceHolder) loader.priceList).deliveryRules.size()) {
                        ruleMatched = false;
                        break;
                    }
                    DeliveryPriceEvent rule = (DeliveryPriceEvent) ((PriceHolder) loader.priceList).deliveryRules.get(i);
                    // A rule applies only when type, size, code and coupon condition all match
                    ruleCheck: {
                        int score;
                        // A rule earns its first point for the product type: an empty title
                        // accepts any type, a title containing ^ lists several type codes of which
                        // the item's must be one, and any other title must equal the item's code.
                        // A failed type check leaves the labelled block and moves on to the next
                        // rule.
                        if (!rule.title.isEmpty()) {
                            if (rule.title.contains("^")) {
                                String[] codes = rule.title.split("\\^");
                                score = 0;
                                for (String code : codes) {
                                    if (code.equals(item.getTypeCode(this))) {
                                        score = 1;
                                        break;
                                    }
                                }
                                if (score == 0) {
                                    break ruleCheck;
                                }
                            } else {
                                if (!rule.title.equals(item.getTypeCode(this))) {
                                    break ruleCheck;
                                }
                                score = 1;
                            }
                        } else {
                            score = 1;
                        }
                        // An empty url or checksum accepts any item; otherwise they must equal the
                        // item's size text and code suffix. The checks are nested, so a size
                        // mismatch also skips the checksum and coupon tests and the score stays
                        // below 4.
                        if (rule.url.isEmpty() || rule.url.equals(item.getSizeText(dbHelper, this))) {
                            score++;
                            if (rule.checksum.isEmpty() || rule.checksum.equals(item.getCodeSuffix(dbHelper))) {
                                score++;
                                // The fourth point comes from a nonzero rule sortOrder, or else
                                // from the item carrying no coupon: for the edited item that means
                                // selectedCouponIndex is -1, for any other item that extraFlagN0
                                // is 0. Example: title "A^B", item code B, empty url, matching
                                // checksum and no coupon give 1+1+1+1 = 4.
                                if (rule.sortOrder != 0 || (item.id == cartItemList.get(cartIndex).id
                                        ? selectedCouponIndex == -1 : item.extraFlagN0 == 0)) {
                                    score++;
                                }
                                // This unlabelled break leaves the while loop with ruleMatched
                                // still true; a lower score falls through to the next rule.
                                if (score == 4) {
                                    break;
                                }
                            }
                        }
                    }
                    i++;
                }
                // Only the first matching item sets the flag; the rule that matched is not kept.
                noUsableCoupon = ruleMatched;
            }
        }
        // Example with no free-delivery coupon and no matched rule: product 32,000 and discount
        // 4,000 give total 28,000. If the whole 4,000 came from a type-4 coupon, the compared
        // value is 32,000 and delivery is free; otherwise 28,000 is below the threshold and
        // totalPrice becomes 31,000. An empty cart, with product 0, is never charged.
        int product = productTotal;
        int total = product - discountTotal;
        totalPrice = total;
        boolean freeDelivery = hasFreeDelivery;
        // Orders under 30,000 won pay a 3,000 won delivery fee
        if (!freeDelivery && eventDiscountSum + total < 30000 && product != 0 && !noUsableCoupon) {
            // Only this branch charges the fee, shows it in dark text and hides the event label;
            // every other path sets deliveryFee to 0 and leaves totalPrice at the discounted
            // total.
            totalPrice = total + 3000;
            deliveryFee = 3000;
            ((TextView) findViewById(R.id.txtDeliveryPrice)).setText(String.format("%,d\uc6d0", Integer.valueOf(deliveryFee)));
            ((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FF2b2b2b"));
            findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
        } else {
            // A matched delivery rule without a free-delivery coupon shows the free label in a
            // highlight colour with the event label visible; a free-delivery coupon, an order at
            // or over the threshold, or an empty cart shows it in dark text with the label hidden.
            if (!freeDelivery && noUsableCoupon) {
                ((TextView) findViewById(R.id.txtDeliveryPrice)).setText("\ubb34\ub8cc");
                ((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FFf04124"));
                findViewById(R.id.txtDeliveryEvent).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.txtDeliveryPrice)).setText("\ubb34\ub8cc");
                ((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FF2b2b2b"));
                findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
            }
            // Cleared here so a fee from an earlier run never survives into a free-delivery
            // result.
            deliveryFee = 0;
        }
        ((TextView) findViewById(R.id.txtProductPrice)).setText(String.format("%,d\uc6d0", Integer.valueOf(productTotal)));
        ((TextView) findViewById(R.id.txtDiscountPrice)).setText(String.format("%,d\uc6d0", Integer.valueOf(discountTotal)));
        ((TextView) findViewById(R.id.txtTotalPrice)).setText(String.format("%,d\uc6d0", Integer.valueOf(totalPrice)));
    }

    @Override
    public void onBackPressed() {
        // No coupon extras are returned on this path.
        setResult(RESULT_CANCELED);
        finish();
        // Called after finish with zero resources, which removes the exit animation; the apply
        // path in onClick finishes without this call.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Reads the intent, detaches the item's current coupon and wires the buttons; the coupon
        // rows themselves are built later, from onResume through CouponLoadTask.
        super.onCreate(bundle);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog-styled window do not finish the activity, so the only exits
        // are close, back and apply.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.coupon_apply);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shows the activity as a centred dialog over a transparent background.
        getWindow().setGravity(Gravity.CENTER);
        // The CouponList extra is required: the loop below reads its size straight away.
        this.couponList = (ArrayList) getIntent().getSerializableExtra("CouponList");
        // Points at the static list instead of copying it, so the edits below land on the same
        // item objects.
        this.cartItemList = cartItems;
        // Defaults to 0 when CartNo is absent, which selects the first cart entry.
        this.cartIndex = getIntent().getIntExtra("CartNo", 0);
        // The coupon whose couponNo equals the item's extraFlagN0 becomes the original choice;
        // when several match, the last index wins.
        for (int i = 0; i < this.couponList.size(); i++) {
            if (this.cartItemList.get(this.cartIndex).extraFlagN0 == this.couponList.get(i).couponNo) {
                this.originalCouponIndex = i;
            }
        }
        int original = this.originalCouponIndex;
        this.selectedCouponIndex = original;
        // Clearing both links returns the coupon to the pool: with cartingItemNo 0 it is listed as
        // a free coupon by refreshCouponList, and applyCouponDiscounts reaches it only through
        // selectedCouponIndex, which was just set to it, so the item opens with its old coupon
        // still selected.
        if (original >= 0) {
            this.cartItemList.get(this.cartIndex).extraFlagN0 = 0;
            this.couponList.get(this.originalCouponIndex).cartingItemNo = 0L;
        }
        this.couponRadioGroup = findViewById(R.id.radioGroup);
        findViewById(R.id.btnClose).setOnClickListener(this);
        Button button = findViewById(R.id.btnUsableCoupon);
        this.usableTabButton = button;
        button.setOnClickListener(this);
        Button button2 = findViewById(R.id.btnAllCoupon);
        this.allTabButton = button2;
        button2.setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnCouponApply).setOnClickListener(this);
        // Created last in onCreate; onResume always follows onCreate, so it exists before any list
        // or price code uses it.
        this.dbHelper = new CartStore(this);
    }

    @Override
    public void onResume() {
        // A new task runs on every resume, so returning to this screen rebuilds the loader, the
        // rows and all totals.
        super.onResume();
        new CouponLoadTask().execute(new Void[0]);
    }

    @Override
    public void onClick(View view) {
        // Ids not listed fall to default and do nothing.
        switch (view.getId()) {
            // Switching tabs only changes tabMode and rebuilds the rows; selectedCouponIndex is
            // kept, so a choice made in tab 0 survives a visit to tab 1.
            case R.id.btnAllCoupon:
                this.tabMode = 1;
                refreshCouponList();
                return;
            // Selects no coupon and recalculates, but keeps the screen open so the choice can
            // still be changed or applied.
            case R.id.btnCancel:
                selectCoupon(-1);
                return;
            // Closing goes through onBackPressed, so it produces the same cancelled result as the
            // back key.
            case R.id.btnClose:
                onBackPressed();
                return;
            case R.id.btnCouponApply:
                Intent intent = new Intent();
                // The result carries the item position and two couponList indices, letting the
                // caller detach the old coupon and attach the new one by index.
                intent.putExtra("CartNo", this.cartIndex);
                intent.putExtra("OldCouponNo", this.originalCouponIndex);
                intent.putExtra("CouponNo", this.selectedCouponIndex);
                // CouponNo is an index into couponList, where -1 means no coupon,
                // and not a coupon number.
                setResult(RESULT_OK, intent);
                finish();
                return;
            case R.id.btnUsableCoupon:
                this.tabMode = 0;
                refreshCouponList();
                return;
            default:
                return;
        }
    }

    /**
     * An inner, non-static AsyncTask, so its callbacks reach the activity's fields through
     * CouponApplyActivity.this.
     */
    public class CouponLoadTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog;

        public CouponLoadTask() {
        }

        @Override
        public void onPreExecute() {
            // The dialog is shown on the UI thread before the background step and cannot be
            // cancelled, so the user waits until onPostExecute dismisses it.
            LoadingDialog loadingDialog = new LoadingDialog(CouponApplyActivity.this);
            this.progressDialog = loadingDialog;
            loadingDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Without a network the loader is left as it was. onPostExecute still rebuilds the
            // list, and prices are redrawn only once a loader exists.
            if (!AppUtils.isNetworkAvailable(CouponApplyActivity.this)) {
                return null;
            }
            // The loader is built on the worker thread; AsyncTask makes fields written in
            // doInBackground visible to onPostExecute, which reads them on the UI thread.
            CouponApplyActivity couponApplyActivity = CouponApplyActivity.this;
            couponApplyActivity.loader = new DiscountEventLoader(couponApplyActivity);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            Dialog dialog = this.progressDialog;
            // progressDialog is set only in onPreExecute, so the null check guards a task whose
            // setup did not run.
            if (dialog != null) {
                dialog.dismiss();
            }
            // refreshCouponList already ends in selectCoupon, which runs applyCouponDiscounts and
            // updatePrices; the next call repeats that work with the same inputs and yields the
            // same totals.
            CouponApplyActivity.this.refreshCouponList();
            CouponApplyActivity.this.applyCouponDiscounts();
        }
    }

    /**
     * Recomputes for every cart item, starting from scratch, the coupon discount in extraFlagM0,
     * the coupon number in extraFlagN0 and the per-slot counts of prints left for event discounts.
     * Each coupon attached to an item is applied to it, and the selected coupon is applied to the
     * edited item. It also rebuilds eventDiscountSum and hasFreeDelivery and ends by calling
     * updatePrices.
     */
    public void applyCouponDiscounts() {
        // Resetting first makes the method repeatable: every extraCount field starts at the full
        // count of its slot and is lowered only by coupons applied below. extraFlagN0 is not
        // reset, so an item keeps the last coupon number written to it.
        for (OrderItem orderItem : this.cartItemList) {
            orderItem.extraFlagM0 = 0;
            // Each extraCount field is paired with one sizeCount field exactly as listed here, and
            // updatePrices relies on this pairing when it matches event names, so changing one
            // side requires changing the other.
            orderItem.extraCountY = orderItem.sizeCount3x5;
            orderItem.extraCountZ = orderItem.sizeCountD4;
            orderItem.extraCountA0 = orderItem.sizeCount4x6;
            orderItem.extraCountB0 = orderItem.sizeCount5x7;
            orderItem.extraCountC0 = orderItem.sizeCount6x8;
            orderItem.extraCountD0 = orderItem.sizeCount8x10;
            orderItem.extraCountE0 = orderItem.sizeCountA4;
            orderItem.extraCountF0 = orderItem.sizeCount10x14;
            orderItem.extraCountG0 = orderItem.sizeCount11x14;
            orderItem.extraCountH0 = orderItem.sizeCount12x17;
            orderItem.extraCountI0 = orderItem.sizeCountExtra;
        }
        this.hasFreeDelivery = false;
        this.eventDiscountSum = 0;
        // Coupons are applied in list order; when two reach the same item, a later coupon that
        // sets a discount replaces the earlier one's extraFlagM0.
        for (int i = 0; i < this.couponList.size(); i++) {
            CartPaymentActivity.Coupon coupon = this.couponList.get(i);
            OrderItem target = null;
            // A coupon takes part only when it is attached to an item or is the current choice;
            // all others are skipped.
            if (coupon.cartingItemNo > 0L || i == this.selectedCouponIndex) {
                // For an attached coupon that is not selected, the target is the item whose id
                // equals cartingItemNo; when no item has that id the coupon is ignored.
                if (i != this.selectedCouponIndex) {
                    for (OrderItem next : this.cartItemList) {
                        if (next.id == coupon.cartingItemNo) {
                            target = next;
                            break;
                        }
                    }
                } else {
                    // The selected coupon targets the edited item even if its cartingItemNo points
                    // elsewhere.
                    target = this.cartItemList.get(this.cartIndex);
                }
                if (target != null) {
                    int couponType = coupon.couponType;
                    discount: {
                        if (couponType == 11) {
                            // Percentage coupon
                            int rate = coupon.couponPrice;
                            // couponPrice is read as a rate. Above 100 the whole width is taken;
                            // otherwise the value is (100 minus rate) percent of width, truncated
                            // to int: rate 30 on width 10,000 gives 7,000.
                            target.extraFlagM0 = rate > 100 ? target.width : (int) ((100.0F - rate) * target.width / 100.0F);
                            target.extraFlagN0 = coupon.couponNo;
                        } else if (couponType == 1 || couponType == 2 || couponType == 3 || couponType == 4) {
                            if (target.productType == 0) {
                                // couponSize: codes_size_option_count
                                String[] parts = coupon.couponSize.split("_");
                                int length = parts.length;
                                String size = parts.length >= 2 ? parts[1] : "";
                                String option;
                                String count;
                                if (parts.length >= 4) {
                                    option = parts[2];
                                    count = parts[3];
                                } else {
                                    count = "";
                                    option = "";
                                }
                                // Without the p or P option the coupon is a fixed amount per slot;
                                // with it, couponPrice is an amount per print.
                                if (!option.equals("p") && !option.equals("P")) {
                                    // With no size, every slot holding prints gets a discount of
                                    // couponPrice capped at its print price times its count. Each
                                    // slot overwrites extraFlagM0, so the item's discount is that
                                    // of the last slot with prints, while each slot's extraCount
                                    // is recomputed from the value written for that slot.
                                    if (size.equals("")) {
                                        // Example: at a slot price of 200 with 10 prints the cap
                                        // is 2,000, so a 3,000 coupon discounts 2,000 and a 1,500
                                        // coupon discounts 1,500.
                                        if (target.sizeCount3x5 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 0) * target.sizeCount3x5 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 0) * target.sizeCount3x5;
                                            target.extraFlagN0 = coupon.couponNo;
                                            // computeCouponValue receives the slot's price index,
                                            // its discount and its print count; its result becomes
                                            // the slot's count left for event discounts in
                                            // updatePrices.
                                            target.extraCountY = CouponHelper.computeCouponValue(this, 0, target.extraFlagM0, target.sizeCount3x5);
                                        }
                                        if (target.sizeCountD4 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 1) * target.sizeCountD4 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 1) * target.sizeCountD4;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountZ = CouponHelper.computeCouponValue(this, 1, target.extraFlagM0, target.sizeCountD4);
                                        }
                                        if (target.sizeCount4x6 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 2) * target.sizeCount4x6 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 2) * target.sizeCount4x6;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountA0 = CouponHelper.computeCouponValue(this, 2, target.extraFlagM0, target.sizeCount4x6);
                                        }
                                        if (target.sizeCount5x7 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 3) * target.sizeCount5x7 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 3) * target.sizeCount5x7;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountB0 = CouponHelper.computeCouponValue(this, 3, target.extraFlagM0, target.sizeCount5x7);
                                        }
                                        if (target.sizeCount6x8 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 4) * target.sizeCount6x8 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 4) * target.sizeCount6x8;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountC0 = CouponHelper.computeCouponValue(this, 4, target.extraFlagM0, target.sizeCount6x8);
                                        }
                                        if (target.sizeCount8x10 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 5) * target.sizeCount8x10 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 5) * target.sizeCount8x10;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountD0 = CouponHelper.computeCouponValue(this, 5, target.extraFlagM0, target.sizeCount8x10);
                                        }
                                        if (target.sizeCountA4 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 6) * target.sizeCountA4 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 6) * target.sizeCountA4;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountE0 = CouponHelper.computeCouponValue(this, 6, target.extraFlagM0, target.sizeCountA4);
                                        }
                                        if (target.sizeCount10x14 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 10) * target.sizeCount10x14 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 10) * target.sizeCount10x14;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountF0 = CouponHelper.computeCouponValue(this, 10, target.extraFlagM0, target.sizeCount10x14);
                                        }
                                        if (target.sizeCount11x14 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 7) * target.sizeCount11x14 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 7) * target.sizeCount11x14;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountG0 = CouponHelper.computeCouponValue(this, 7, target.extraFlagM0, target.sizeCount11x14);
                                        }
                                        if (target.sizeCount12x17 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 8) * target.sizeCount12x17 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 8) * target.sizeCount12x17;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountH0 = CouponHelper.computeCouponValue(this, 8, target.extraFlagM0, target.sizeCount12x17);
                                        }
                                        // The last slot is finished after the if-else: when it is
                                        // empty the coupon switch is left early, so extraFlagN0
                                        // stays as earlier slots set it, or untouched when no slot
                                        // held prints.
                                        if (target.sizeCountExtra <= 0) {
                                            break discount;
                                        }
                                        target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 9) * target.sizeCountExtra ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 9) * target.sizeCountExtra;
                                    } else {
                                        // With a size given, a slot takes part only when size
                                        // contains its name, so one value can name several slots,
                                        // and the last matching slot again decides extraFlagM0.
                                        if (size.contains("3x4") && target.sizeCount3x5 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 0) * target.sizeCount3x5 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 0) * target.sizeCount3x5;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountY = CouponHelper.computeCouponValue(this, 0, target.extraFlagM0, target.sizeCount3x5);
                                        }
                                        if (size.contains("3x5") && target.sizeCountD4 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 1) * target.sizeCountD4 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 1) * target.sizeCountD4;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountZ = CouponHelper.computeCouponValue(this, 1, target.extraFlagM0, target.sizeCountD4);
                                        }
                                        if (size.contains("D4") && target.sizeCount4x6 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 2) * target.sizeCount4x6 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 2) * target.sizeCount4x6;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountA0 = CouponHelper.computeCouponValue(this, 2, target.extraFlagM0, target.sizeCount4x6);
                                        }
                                        if (size.contains("4x6") && target.sizeCount5x7 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 3) * target.sizeCount5x7 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 3) * target.sizeCount5x7;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountB0 = CouponHelper.computeCouponValue(this, 3, target.extraFlagM0, target.sizeCount5x7);
                                        }
                                        if (size.contains("5x7") && target.sizeCount6x8 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 4) * target.sizeCount6x8 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 4) * target.sizeCount6x8;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountC0 = CouponHelper.computeCouponValue(this, 4, target.extraFlagM0, target.sizeCount6x8);
                                        }
                                        if (size.contains("6x8") && target.sizeCount8x10 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 5) * target.sizeCount8x10 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 5) * target.sizeCount8x10;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountD0 = CouponHelper.computeCouponValue(this, 5, target.extraFlagM0, target.sizeCount8x10);
                                        }
                                        if (size.contains("8x10") && target.sizeCountA4 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 6) * target.sizeCountA4 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 6) * target.sizeCountA4;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountE0 = CouponHelper.computeCouponValue(this, 6, target.extraFlagM0, target.sizeCountA4);
                                        }
                                        if (size.contains("A4") && target.sizeCount10x14 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 10) * target.sizeCount10x14 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 10) * target.sizeCount10x14;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountF0 = CouponHelper.computeCouponValue(this, 10, target.extraFlagM0, target.sizeCount10x14);
                                        }
                                        if (size.contains("10x14") && target.sizeCount11x14 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 7) * target.sizeCount11x14 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 7) * target.sizeCount11x14;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountG0 = CouponHelper.computeCouponValue(this, 7, target.extraFlagM0, target.sizeCount11x14);
                                        }
                                        if (size.contains("11x14") && target.sizeCount12x17 > 0) {
                                            target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 8) * target.sizeCount12x17 ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 8) * target.sizeCount12x17;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountH0 = CouponHelper.computeCouponValue(this, 8, target.extraFlagM0, target.sizeCount12x17);
                                        }
                                        // The last slot is reached only when size contains 12x17
                                        // and the slot holds prints; otherwise extraCountI0 keeps
                                        // its full count.
                                        if (!size.contains("12x17")) {
                                            break discount;
                                        }
                                        if (target.sizeCountExtra <= 0) {
                                            break discount;
                                        }
                                        target.extraFlagM0 = coupon.couponPrice < PageRenderer.getPrintPrice(this, 9) * target.sizeCountExtra ? coupon.couponPrice : PageRenderer.getPrintPrice(this, 9) * target.sizeCountExtra;
                                    }
                                    target.extraFlagN0 = coupon.couponNo;
                                    // Both fixed-amount paths finish the last slot here: its
                                    // remaining count is its print count minus the discount
                                    // divided by its price, in whole prints. Example: 6 prints at
                                    // 500 with a 1,200 discount give 1,200 / 500 = 2, leaving 4.
                                    target.extraCountI0 = target.sizeCountExtra - target.extraFlagM0 / PageRenderer.getPrintPrice(this, 9);
                                } else {
                                    // Per-print coupon: the discount applies to "count" prints of each matching size
                                    target.extraFlagM0 = 0;
                                    // Each slot is taken when size contains its name or is exactly
                                    // ALL; used is the number of that slot's prints the coupon
                                    // covers.
                                    if (size.contains("3x4") || size.equals("ALL")) {
                                        int available = target.sizeCount3x5;
                                        if (available > 0) {
                                            int used;
                                            // A count of ALL covers every print of the slot; a
                                            // number covers that many, capped at the slot's count.
                                            if (!count.equals("ALL")) {
                                                used = 0;
                                                // In this first slot a count that fails to parse
                                                // leaves used at 0, so the slot gets no discount;
                                                // the later slots fall back to covering all their
                                                // prints instead.
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                }
                                            } else {
                                                used = available;
                                            }
                                            // The discount is used times couponPrice, capped at
                                            // used times the print price. Example: couponPrice
                                            // 100, count 5, 8 prints priced 300 give used 5, a 500
                                            // discount and 3 prints left for events.
                                            target.extraFlagM0 = coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 0) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 0) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            // After the cap used never exceeds available, so this
                                            // is available minus used in practice.
                                            target.extraCountY = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("3x5") || size.equals("ALL")) {
                                        int available = target.sizeCountD4;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            // From the second slot on the discount is added, so
                                            // the item's discount is the sum over all matching
                                            // slots.
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 1) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 1) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountZ = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("D4") || size.equals("ALL")) {
                                        int available = target.sizeCount4x6;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 2) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 2) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountA0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("4x6") || size.equals("ALL")) {
                                        int available = target.sizeCount5x7;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 3) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 3) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountB0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("5x7") || size.equals("ALL")) {
                                        int available = target.sizeCount6x8;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 4) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 4) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountC0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("6x8") || size.equals("ALL")) {
                                        int available = target.sizeCount8x10;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 5) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 5) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountD0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("8x10") || size.equals("ALL")) {
                                        int available = target.sizeCountA4;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 6) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 6) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountE0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("A4") || size.equals("ALL")) {
                                        int available = target.sizeCount10x14;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 10) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 10) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountF0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("10x14") || size.equals("ALL")) {
                                        int available = target.sizeCount11x14;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 7) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 7) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountG0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("11x14") || size.equals("ALL")) {
                                        int available = target.sizeCount12x17;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 8) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 8) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            target.extraCountH0 = available >= used ? available - used : 0;
                                        }
                                    }
                                    if (size.contains("12x17") || size.equals("ALL")) {
                                        int available = target.sizeCountExtra;
                                        if (available > 0) {
                                            int used;
                                            if (!count.equals("ALL")) {
                                                try {
                                                    used = Integer.parseInt(count);
                                                    if (used > available) {
                                                        used = available;
                                                    }
                                                } catch (Exception e) {
                                                    used = available;
                                                }
                                            } else {
                                                used = available;
                                            }
                                            target.extraFlagM0 += coupon.couponPrice * used < PageRenderer.getPrintPrice(this, 9) * used ? coupon.couponPrice * used : PageRenderer.getPrintPrice(this, 9) * used;
                                            target.extraFlagN0 = coupon.couponNo;
                                            // The last slot writes extraCountI0 directly, the same
                                            // way the other slots write their own count fields.
                                            target.extraCountI0 = available < used ? 0 : available - used;
                                        }
                                    }
                                }
                            } else {
                                // Any product other than prints gets couponPrice capped at its
                                // width, and its print counts stay as reset.
                                target.extraFlagM0 = target.width > coupon.couponPrice ? coupon.couponPrice : target.width;
                                target.extraFlagN0 = coupon.couponNo;
                            }
                        }
                    }
                    // The target's extraFlagM0 as left after this coupon is added to
                    // eventDiscountSum, which updatePrices adds back before the delivery threshold
                    // test.
                    if (coupon.couponType == 4) {
                        this.eventDiscountSum += target.extraFlagM0;
                    }
                    // This flag and the type-4 sum are set for any coupon that found a target,
                    // including coupon types that set no discount above.
                    if (coupon.deliveryType == 1) {
                        this.hasFreeDelivery = true;
                    }
                }
            }
        }
        // Prices are redrawn after every coupon recalculation, once CouponLoadTask has set loader.
        updatePrices();
    }

    /**
     * Rebuilds the coupon rows for the current tab from scratch. A coupon is a candidate when it
     * is free or belongs to the edited item; the codes, size and option in its couponSize are then
     * matched against the item's product type and stored data to decide usable. Tab 0 gets
     * selectable rows for usable coupons plus a no-coupon row; tab 1 lists every candidate for
     * display. It ends by reselecting selectedCouponIndex, which recalculates the prices.
     */
    public void refreshCouponList() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService("layout_inflater");
        // Old rows and their tags are dropped so selectCoupon only sees rows from this build.
        this.couponRadioGroup.removeAllViews();
        this.couponViews.clear();
        for (int i = 0; i < this.couponList.size(); i++) {
            CartPaymentActivity.Coupon coupon = this.couponList.get(i);
            // Coupons attached to other items are hidden in both tabs; the edited item's own
            // coupon stays because its couponNo equals the item's extraFlagN0.
            if (coupon.cartingItemNo <= 0L || this.cartItemList.get(this.cartIndex).extraFlagN0 == this.couponList.get(i).couponNo) {
                View inflate = layoutInflater.inflate(R.layout.coupon_apply_item, null);
                ((TextView) inflate.findViewById(R.id.txtCouponName)).setText(coupon.couponName);
                ((TextView) inflate.findViewById(R.id.txtCouponExt)).setText("~" + coupon.couponEndDate.replaceAll("-", "."));
                TextView priceView = inflate.findViewById(R.id.txtCouponPrice);
                // usable starts at 1, and each product branch below keeps it, sets it, or clears
                // it.
                int usable = 1;
                priceView.setText(String.format("%,d\uc6d0", Integer.valueOf(coupon.couponPrice)));
                // couponSize: codes_size_option_count, codes joined by "^"
                String[] parts = coupon.couponSize.split("_");
                // codes are the ^-separated entries of the first part; size and option come from
                // the second and third parts, and a missing part reads as empty, which most
                // branches accept as matching anything.
                String[] codes = parts.length >= 1 ? parts[0].split("\\^") : new String[0];
                String size = parts.length >= 2 ? parts[1] : "";
                String option = parts.length >= 3 ? parts[2] : "";
                if (parts.length >= 4) {
                    String count = parts[3];
                }
                // The nested labels steer the result: leaving noMatch by a break or by reaching
                // its end sets usable to 0, break keepResult keeps usable as it stands, and break
                // decided skips even that assignment.
                decided: {
                    keepResult: {
                        noMatch: {
                            // Print items accept only a G code. Without the p option, size must be
                            // empty or equal one slot name whose slot holds prints; with it, size
                            // must contain such a name or be ALL, so an empty size matches
                            // nothing. The name-to-count pairing is the one applyCouponDiscounts
                            // uses.
                            if (this.cartItemList.get(this.cartIndex).productType == 0) {
                                for (String code : codes) {
                                    if (code.equals("G") && (!option.equals("p") && !option.equals("P")
                                            ? size.equals("") || size.equals("3x4") && this.cartItemList.get(this.cartIndex).sizeCount3x5 > 0
                                            || size.equals("3x5") && this.cartItemList.get(this.cartIndex).sizeCountD4 > 0
                                            || size.equals("4x6") && this.cartItemList.get(this.cartIndex).sizeCount5x7 > 0
                                            || size.equals("D4") && this.cartItemList.get(this.cartIndex).sizeCount4x6 > 0
                                            || size.equals("5x7") && this.cartItemList.get(this.cartIndex).sizeCount6x8 > 0
                                            || size.equals("6x8") && this.cartItemList.get(this.cartIndex).sizeCount8x10 > 0
                                            || size.equals("8x10") && this.cartItemList.get(this.cartIndex).sizeCountA4 > 0
                                            || size.equals("10x14") && this.cartItemList.get(this.cartIndex).sizeCount11x14 > 0
                                            || size.equals("11x14") && this.cartItemList.get(this.cartIndex).sizeCount12x17 > 0
                                            || size.equals("12x17") && this.cartItemList.get(this.cartIndex).sizeCountExtra > 0
                                            : size.contains("3x4") && this.cartItemList.get(this.cartIndex).sizeCount3x5 > 0
                                            || size.contains("3x5") && this.cartItemList.get(this.cartIndex).sizeCountD4 > 0
                                            || size.contains("4x6") && this.cartItemList.get(this.cartIndex).sizeCount5x7 > 0
                                            || size.contains("D4") && this.cartItemList.get(this.cartIndex).sizeCount4x6 > 0
                                            || size.contains("5x7") && this.cartItemList.get(this.cartIndex).sizeCount6x8 > 0
                                            || size.contains("6x8") && this.cartItemList.get(this.cartIndex).sizeCount8x10 > 0
                                            || size.contains("8x10") && this.cartItemList.get(this.cartIndex).sizeCountA4 > 0
                                            || size.contains("10x14") && this.cartItemList.get(this.cartIndex).sizeCount11x14 > 0
                                            || size.contains("11x14") && this.cartItemList.get(this.cartIndex).sizeCount12x17 > 0
                                            || size.contains("12x17") && this.cartItemList.get(this.cartIndex).sizeCountExtra > 0
                                            || size.equals("ALL"))) {
                                        break keepResult;
                                    }
                                }
                            } else {
                                // All types except 0 and 5 are decided inside the rejected block;
                                // type 5 skips it and is checked against its print product further
                                // down.
                                if (this.cartItemList.get(this.cartIndex).productType != 5) {
                                    rejected: {
                                        // Type 1 skips every check inside, so it always ends with
                                        // usable 0.
                                        if (this.cartItemList.get(this.cartIndex).productType != 1) {
                                            // Type 12 starts from not usable and looks for an H
                                            // code: an empty size accepts; otherwise size must
                                            // equal the book's size label, and then an empty
                                            // option accepts, an option equal to the pattern
                                            // letter accepts unless the cover code is LF, and any
                                            // other option is split on ^ and compared with the
                                            // cover code.
                                            if (this.cartItemList.get(this.cartIndex).productType == 12) {
                                                CartStore store = StoreProvider.get(this);
                                                PhotoBookData photoBook = store.getPhotoBook(this.cartItemList.get(this.cartIndex).productRowId);
                                                store.close();
                                                usable = 0;
                                                int index = 1;
                                                int j = 0;
                                                while (j < codes.length) {
                                                    if (codes[j].equals("H")) {
                                                        if (size.equals("")) {
                                                            usable = 1;
                                                            break;
                                                        }
                                                        if (size.equals(PageRenderer.getSizeLabel4(photoBook.pagesPerSpread))) {
                                                            if (option.equals("")) {
                                                                usable = 1;
                                                                break;
                                                            }
                                                            if (option.equals(PageRenderer.getPatternLetter(photoBook.pagesPerSpread))) {
                                                                if (PageRenderer.getCoverCode(photoBook.pagesPerSpread, photoBook.currentPageIndex).equals("LF")) {
                                                                    break;
                                                                }
                                                                usable = 1;
                                                                break;
                                                            }
                                                            String[] options = option.split("\\^");
                                                            // index starts at 1 and is reset for each code, so
                                                            // the first ^ entry of option is never compared.
                                                            for (; index < options.length; index++) {
                                                                if (PageRenderer.getCoverCode(photoBook.pagesPerSpread, photoBook.currentPageIndex).equals(options[index])) {
                                                                    usable = 1;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    j++;
                                                    index = 1;
                                                }
                                                // The result of the search above stands, whether it
                                                // found a match or not.
                                                break keepResult;
                                            }
                                            // Breaking out of accepted sets usable to 1 and keeps
                                            // it; break noMatch inside gives 0.
                                            accepted: {
                                                // Type 8 bypasses the branches below and is accepted
                                                // by an HS code.
                                                if (this.cartItemList.get(this.cartIndex).productType != 8) {
                                                    // Calendars use DD when cardType is 33 and CC
                                                    // otherwise, replaced by the calendar name for
                                                    // template S8; size must be empty or equal the item
                                                    // title for cardType.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 9) {
                                                        CartStore store = StoreProvider.get(this);
                                                        CalendarProject calendar = store.loadPhotoBook(this.cartItemList.get(this.cartIndex).productRowId);
                                                        store.close();
                                                        String[] lines = calendar.memo.split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (calendar.memo.length() > 8) {
                                                            calendar.memo.substring(0, 8);
                                                        }
                                                        String productCode = calendar.cardType == 33 ? "DD" : "CC";
                                                        String templateCode = calendar.templateCode;
                                                        if (templateCode != null && templateCode.equals("S8")) {
                                                            productCode = calendar.name;
                                                        }
                                                        for (String code : codes) {
                                                            if (code.equals(productCode)
                                                                    && (size.equals("") || size.equals(PageRenderer.getItemTitle(calendar.cardType)))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Cards are accepted by a DD code alone, whatever
                                                    // the stored card holds.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 4) {
                                                        CartStore store = StoreProvider.get(this);
                                                        store.loadCard(this.cartItemList.get(this.cartIndex).productRowId);
                                                        store.close();
                                                        for (String code : codes) {
                                                            if (code.equals("DD")) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 10 picks HA for coverType 1 and HB otherwise,
                                                    // then HC for a special layout and SS for a special
                                                    // cover, the last test winning. The code must equal
                                                    // it, and size must be empty or equal the paper size
                                                    // name with option empty or equal to the cover type
                                                    // code.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 10) {
                                                        CartStore store = StoreProvider.get(this);
                                                        Project photoBook = store.getPhotoBook(this.cartItemList.get(this.cartIndex).productRowId);
                                                        store.close();
                                                        String[] lines = photoBook.title.split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            photoBook.title.substring(0, 8);
                                                        }
                                                        String productCode = photoBook.coverType == 1 ? "HA" : "HB";
                                                        if (PageRenderer.isSpecialLayout(photoBook.layoutType)) {
                                                            productCode = "HC";
                                                        }
                                                        if (PageRenderer.isSpecialCover(photoBook.layoutType)) {
                                                            productCode = "SS";
                                                        }
                                                        for (String code : codes) {
                                                            if (code.equals(productCode) && (size.equals("")
                                                                    || size.equals(PageRenderer.getPaperSizeName2(photoBook.layoutType))
                                                                    && (option.equals("") || option.equals(PageRenderer.getCoverTypeCode(photoBook.layoutType))))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // From here usable is already 1, so each branch only
                                                    // needs break keepResult to accept or break noMatch
                                                    // to reject.
                                                    usable = 1;
                                                    // Type 18 with designType 22 needs a G code and a
                                                    // size that is empty or contains the design path,
                                                    // also compared upper-cased; other design types need
                                                    // an NA code with an empty size or the paper size
                                                    // name for designType.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 18) {
                                                        CartStore store = StoreProvider.get(this);
                                                        DesignState design = store.loadCoverDesign(this.cartItemList.get(this.cartIndex).productRowId);
                                                        store.close();
                                                        if (design.designType == 22) {
                                                            for (String code : codes) {
                                                                if (code.equals("G") && (size.equals("")
                                                                        || size.contains(design.path)
                                                                        || size.toUpperCase().contains(design.path.toUpperCase()))) {
                                                                    break keepResult;
                                                                }
                                                            }
                                                            break noMatch;
                                                        }
                                                        for (String code : codes) {
                                                            if (code.equals("NA")
                                                                    && (size.equals("") || size.equals(PageRenderer.getPaperSizeName3(design.designType)))) {
                                                                break keepResult;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 32 compares size with the thumbnail of the
                                                    // first loaded product config rather than anything
                                                    // stored for this item, so that list must not be
                                                    // empty.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 32) {
                                                        fenralix.app.galrilio.BookData bookData = ProductConfigLoader.loadProducts(this, false).get(0);
                                                        for (String code : codes) {
                                                            if ((code.equals("CE") || code.equals("CD^CE") || code.equals("CE^CD"))
                                                                    && (size.equals("") || size.equals(bookData.thumbnail))) {
                                                                break keepResult;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Stickers choose the accepted code by mode: 5 NQ, 8
                                                    // NS, 12 TD, 7 NM, 13 NJ, 9 to 11 TB, any other NR,
                                                    // each also accepted in its listed ^ pairings. Size
                                                    // must be empty or equal the size for the mode,
                                                    // except mode 13, which compares with the first
                                                    // photo's fontFace.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 21) {
                                                        CartStore store = StoreProvider.get(this);
                                                        StickerProject sticker = store.getStickerProject(this.cartItemList.get(this.cartIndex).productRowId);
                                                        store.close();
                                                        int mode = sticker.mode;
                                                        if (mode == 5) {
                                                            for (String code : codes) {
                                                                if ((code.equals("NQ") || code.equals("NP^NQ") || code.equals("NQ^NP"))
                                                                        && (size.equals("") || size.equals(PageRenderer.codeToStickerSize(sticker.mode)))) {
                                                                    break keepResult;
                                                                }
                                                            }
                                                            break noMatch;
                                                        }
                                                        if (mode == 8) {
                                                            for (String code : codes) {
                                                                if ((code.equals("NS") || code.equals("NS^NO") || code.equals("NO^NS")
                                                                        || codes.equals("NS_5x8") || codes.equals("NS_5x8_S"))
                                                                        && (size.equals("") || size.equals(PageRenderer.codeToStickerSize(sticker.mode)))) {
                                                                    break keepResult;
                                                                }
                                                            }
                                                            break noMatch;
                                                        }
                                                        // Modes 9, 10 and 11 skip this block and reach the
                                                        // TB check at its end.
                                                        if (mode != 9 && mode != 10 && mode != 11) {
                                                            if (mode == 12) {
                                                                for (String code : codes) {
                                                                    if ((code.equals("TD") || code.equals("TD^TC") || code.equals("TC^TD"))
                                                                            && (size.equals("") || size.equals(PageRenderer.codeToStickerSize(sticker.mode)))) {
                                                                        break keepResult;
                                                                    }
                                                                }
                                                                break noMatch;
                                                            }
                                                            if (mode == 7) {
                                                                for (String code : codes) {
                                                                    if ((code.equals("NM") || code.equals("NM^NL") || code.equals("NL^NM"))
                                                                            && (size.equals("") || size.equals(PageRenderer.codeToStickerSize(sticker.mode)))) {
                                                                        break keepResult;
                                                                    }
                                                                }
                                                                break noMatch;
                                                            }
                                                            if (mode == 13) {
                                                                for (String code : codes) {
                                                                    // Mode 13 reads photos.get(0), so the sticker must
                                                                    // hold at least one photo.
                                                                    if ((code.equals("NJ") || code.equals("NI^NJ") || code.equals("NJ^NI"))
                                                                            && (size.equals("") || size.equals(sticker.photos.get(0).fontFace))) {
                                                                        break keepResult;
                                                                    }
                                                                }
                                                                break noMatch;
                                                            }
                                                            for (String code : codes) {
                                                                if ((code.equals("NR") || code.equals("NR^NK") || code.equals("NK^NR"))
                                                                        && (size.equals("") || size.equals(PageRenderer.codeToStickerSize(sticker.mode)))) {
                                                                    break keepResult;
                                                                }
                                                            }
                                                            break noMatch;
                                                        }
                                                        for (String code : codes) {
                                                            if ((code.equals("TB") || code.equals("TB^TA") || code.equals("TA^TB"))
                                                                    && (size.equals("") || size.equals(PageRenderer.codeToStickerSize(sticker.mode)))) {
                                                                break keepResult;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Types 25, 26 and 30 need no stored data: a fixed
                                                    // code and a size that is empty or one fixed value.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 25) {
                                                        for (String code : codes) {
                                                            if ((code.equals("ND") || code.equals("NC^ND") || code.equals("ND^NC"))
                                                                    && (size.equals("") || size.equals("3x5"))) {
                                                                break keepResult;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    if (this.cartItemList.get(this.cartIndex).productType == 26) {
                                                        for (String code : codes) {
                                                            if ((code.equals("NF") || code.equals("NE^NF") || code.equals("NF^NE"))
                                                                    && (size.equals("") || size.equals("3x5"))) {
                                                                break keepResult;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    if (this.cartItemList.get(this.cartIndex).productType == 30) {
                                                        for (String code : codes) {
                                                            if (code.equals("NH") && (size.equals("") || size.equals("55x160"))) {
                                                                break keepResult;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 27 loads its design only for a matching code
                                                    // with a non-empty size, once per such code.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 27) {
                                                        for (String code : codes) {
                                                            if (code.equals("NV") || code.equals("NN^NV") || code.equals("NV^NN")) {
                                                                if (size.equals("")) {
                                                                    break keepResult;
                                                                }
                                                                CartStore store = StoreProvider.get(this);
                                                                VallaLixDesign vallaLix = store.loadVallaLix(this.cartItemList.get(this.cartIndex).productRowId);
                                                                store.close();
                                                                if (size.equals(vallaLix.getSizeName())) {
                                                                    break keepResult;
                                                                }
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 11 needs HK with an empty size, or size 8x8
                                                    // with option empty or equal to the orientation code
                                                    // for pageStyle.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 11) {
                                                        CartStore store = StoreProvider.get(this);
                                                        BookDocument draveLin = store.loadDraveLin(this.cartItemList.get(this.cartIndex).productRowId);
                                                        store.close();
                                                        String[] lines = draveLin.subtitle.split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            draveLin.subtitle.substring(0, 8);
                                                        }
                                                        for (String code : codes) {
                                                            if (code.equals("HK")) {
                                                                if (size.equals("")) {
                                                                    break accepted;
                                                                }
                                                                int defaultMode = PageRenderer.defaultMode;
                                                                if (size.equals("8x8")
                                                                        && (option.equals("") || option.equals(PageRenderer.getOrientationCode(draveLin.pageStyle)))) {
                                                                    break accepted;
                                                                }
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Frames need the code prefix for their quantity,
                                                    // and a size that is empty or equals the frame title
                                                    // together with an empty option.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 13) {
                                                        CartStore store = StoreProvider.get(this);
                                                        PhotoFrameOrder photoFrame = this.cartItemList.get(this.cartIndex).getFrameInfo(store);
                                                        store.close();
                                                        String[] lines = (PageRenderer.getFrameTypeLabel(photoFrame.quantity) + photoFrame.title).split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            title.substring(0, 8);
                                                        }
                                                        for (String code : codes) {
                                                            if (code.equals(PageRenderer.getCodePrefix(photoFrame.quantity))
                                                                    && (size.equals("") || size.equals(photoFrame.title) && option.equals(""))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Types 20, 23, 24, 29 and 28 share one pattern: a
                                                    // fixed code, then size empty or equal to a stored
                                                    // size with option empty or S. Types 24, 29 and 28
                                                    // test the code with contains, so a code that merely
                                                    // includes LB, TM2 or LD also matches.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 20) {
                                                        CartStore store = StoreProvider.get(this);
                                                        CanvasFrameOrder canvasFrame = store.loadCanvasFrame(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        String[] lines = ("\uce94\ubc84\uc2a4 \uc561\uc790 " + canvasFrame.title).split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            title.substring(0, 8);
                                                        }
                                                        for (String code : codes) {
                                                            if (code.equals("WD") && (size.equals("") || size.equals(canvasFrame.size)
                                                                    && (option.equals("") || option.equals("S")))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    if (this.cartItemList.get(this.cartIndex).productType == 23) {
                                                        CartStore store = StoreProvider.get(this);
                                                        VelroViaDraft velroVia = store.loadVelroViaCart(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        String[] lines = ("\ub300\ud615\ucd9c\ub825 " + velroVia.product.fontFace).split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            title.substring(0, 8);
                                                        }
                                                        for (String code : codes) {
                                                            if (code.equals("LL") && (size.equals("")
                                                                    || size.equals(PageRenderer.getPaperSizeName(velroVia.frameType))
                                                                    && (option.equals("") || option.equals("S")))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    if (this.cartItemList.get(this.cartIndex).productType == 24) {
                                                        CartStore store = StoreProvider.get(this);
                                                        CartItem aluminum = store.loadAluminumCart(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        String[] lines = ("\uc54c\ub8e8\ubbf8\ub284\uc561\uc790 " + aluminum.book.fontFace).split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            title.substring(0, 8);
                                                        }
                                                        for (String code : codes) {
                                                            if (code.contains("LB") && (size.equals("") || size.equals(aluminum.frameFile)
                                                                    && (option.equals("") || option.equals("S")))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    if (this.cartItemList.get(this.cartIndex).productType == 29) {
                                                        CartStore store = StoreProvider.get(this);
                                                        MaskData mask = store.loadMaskInfo(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        String[] lines = "\ub9c8\uc2a4\ud06c".split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            title.substring(0, 8);
                                                        }
                                                        for (String code : codes) {
                                                            if (code.contains("TM2") && (size.equals("") || size.equals(mask.background)
                                                                    && (option.equals("") || option.equals("S")))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    if (this.cartItemList.get(this.cartIndex).productType == 28) {
                                                        CartStore store = StoreProvider.get(this);
                                                        DiagonalOrder diagonal = store.loadDiagonalCart(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        String[] lines = ("\uc6d0\ubaa9\uc0ac\uc120\uc561\uc790 " + diagonal.book.fontFace).split("/n");
                                                        String title = "";
                                                        for (int j = 0; j < lines.length; j++) {
                                                            title = title + lines[j];
                                                        }
                                                        if (title.length() > 8) {
                                                            title.substring(0, 8);
                                                        }
                                                        for (String code : codes) {
                                                            if (code.contains("LD") && (size.equals("") || size.equals(diagonal.size)
                                                                    && (option.equals("") || option.equals("S")))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 7 needs UT, with size empty or equal the
                                                    // stored label and option empty or equal the stored
                                                    // name.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 7) {
                                                        CartStore store = StoreProvider.get(this);
                                                        new ArrayList<>();
                                                        ContentGroup cydaVo = store.loadCydaVo(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        for (String code : codes) {
                                                            if (code.equals("UT") && (size.equals("") || size.equals(cydaVo.label)
                                                                    && (option.equals("") || option.equals(cydaVo.name)))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 17 is accepted by any UZ code regardless of
                                                    // size and option.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 17) {
                                                        for (String code : codes) {
                                                            if (code.equals("UZ")) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // For a library entry named Note9s the code must be
                                                    // one of the note9s forms, or a plain UU form with
                                                    // size note9s; for any other entry a plain UU form
                                                    // is enough and size is not checked.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 3) {
                                                        BookData libraryEntry = this.cartItemList.get(this.cartIndex).getLibraryEntry();
                                                        for (String code : codes) {
                                                            if (libraryEntry.bookName.equals("Note9s")
                                                                    ? code.equals("UU_note9s") || code.equals("UU^U_note9s")
                                                                    || code.equals("U^UU_note9s") || code.equals("UU_note9s_H")
                                                                    || code.equals("UU^U_note9s_H") || code.equals("U^UU_note9s_H")
                                                                    || (code.equals("UU") || code.equals("UU^U") || code.equals("U^UU"))
                                                                    && size.equals("note9s")
                                                                    : code.equals("UU") || code.equals("UU^U") || code.equals("U^UU")) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 6 needs a code containing YA, with size empty
                                                    // or equal the size label for selectedIndex and
                                                    // option empty or H.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 6) {
                                                        CartStore store = StoreProvider.get(this);
                                                        DocumentState metalFrame = store.loadMetalframeInfo(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        for (String code : codes) {
                                                            if (code.contains("YA") && (size.equals("")
                                                                    || size.equals(PageRenderer.getSizeLabel(metalFrame.selectedIndex))
                                                                    && (option.equals("") || option.equals("H")))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Type 14 needs HX with size empty or equal the
                                                    // stored size name.
                                                    if (this.cartItemList.get(this.cartIndex).productType == 14) {
                                                        CartStore store = StoreProvider.get(this);
                                                        BookLayout xBanner = store.loadXBannerProduct(this.cartItemList.get(this.cartIndex).id);
                                                        store.close();
                                                        for (String code : codes) {
                                                            if (code.equals("HX") && (size.equals("") || size.equals(xBanner.stats.sizeName))) {
                                                                break accepted;
                                                            }
                                                        }
                                                        break noMatch;
                                                    }
                                                    // Types 19, 16, 22 and 15 need option H or S once a
                                                    // size is given, and type 2 only a size match; all
                                                    // exit through acceptedOther to usable 1 or through
                                                    // rejected to usable 0, and any type not named in
                                                    // this method ends in rejected.
                                                    acceptedOther: {
                                                        if (this.cartItemList.get(this.cartIndex).productType != 19) {
                                                            if (this.cartItemList.get(this.cartIndex).productType == 16) {
                                                                CartStore store = StoreProvider.get(this);
                                                                Book elderen = store.loadElderenInfo(this.cartItemList.get(this.cartIndex).id, this);
                                                                store.close();
                                                                for (String code : codes) {
                                                                    if (code.equals("YG") && (size.equals("")
                                                                            || size.equals(elderen.cacheStore.sizeName)
                                                                            && (option.equals("H") || option.equals("S")))) {
                                                                        break acceptedOther;
                                                                    }
                                                                }
                                                                break rejected;
                                                            }
                                                            if (this.cartItemList.get(this.cartIndex).productType == 22) {
                                                                CartStore store = StoreProvider.get(this);
                                                                TumblerBook tumbler = store.loadTumblerProduct(this.cartItemList.get(this.cartIndex).id, this);
                                                                store.close();
                                                                for (String code : codes) {
                                                                    if ((code.equals("NU") || code.equals("NU^NT") || code.equals("NT^NU"))
                                                                            && (size.equals("") || size.equals(tumbler.settings.sizeName)
                                                                            && (option.equals("H") || option.equals("S")))) {
                                                                        break acceptedOther;
                                                                    }
                                                                }
                                                                break rejected;
                                                            }
                                                            if (this.cartItemList.get(this.cartIndex).productType == 15) {
                                                                CartStore store = StoreProvider.get(this);
                                                                PhotoBook photoBtn = store.loadPhotoBtn(this.cartItemList.get(this.cartIndex).id, this);
                                                                store.close();
                                                                for (String code : codes) {
                                                                    if (code.equals("HN") && (size.equals("")
                                                                            || size.equals(photoBtn.settings.sizeName)
                                                                            && (option.equals("H") || option.equals("S")))) {
                                                                        break acceptedOther;
                                                                    }
                                                                }
                                                                break rejected;
                                                            }
                                                            if (this.cartItemList.get(this.cartIndex).productType == 2) {
                                                                for (String code : codes) {
                                                                    if (code.equals("I")) {
                                                                        SQLiteOpenHelper helper = new CartStore.DbHelper(this);
                                                                        helper.getWritableDatabase().enableWriteAheadLogging();
                                                                        HeightMapInfo frameInfo = findCouponById(this.cartItemList.get(this.cartIndex).categoryCode);
                                                                        helper.close();
                                                                        if (size.equals("") || size.contains(frameInfo.baseName)) {
                                                                            break acceptedOther;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                            // Reached by type 2 without a match and by every
                                                            // type not handled above.
                                                            break rejected;
                                                        }
                                                        // Type 19 accepts a G code with size empty or equal
                                                        // the book size and option H or S; finding none
                                                        // leaves through rejected.
                                                        CartStore store = StoreProvider.get(this);
                                                        QuaneZoData quaneZo = store.loadQuanezoCart(this.cartItemList.get(this.cartIndex).id, this);
                                                        store.close();
                                                        int j = 0;
                                                        while (true) {
                                                            if (j >= codes.length) {
                                                                break rejected;
                                                            }
                                                            if (codes[j].equals("G") && (size.equals("")
                                                                    || size.equals(quaneZo.book.size)
                                                                    && (option.equals("H") || option.equals("S")))) {
                                                                break;
                                                            }
                                                            j++;
                                                        }
                                                    }
                                                    // Shared acceptance for the acceptedOther group;
                                                    // break decided keeps the 1 from being cleared.
                                                    usable = 1;
                                                    break decided;
                                                }
                                                // Type 8's check: the first HS code accepts and none
                                                // rejects.
                                                CartStore store = StoreProvider.get(this);
                                                store.loadCartInfo(this.cartItemList.get(this.cartIndex).productRowId);
                                                store.close();
                                                int j = 0;
                                                while (true) {
                                                    if (j >= codes.length) {
                                                        break noMatch;
                                                    }
                                                    if (codes[j].equals("HS")) {
                                                        break;
                                                    }
                                                    j++;
                                                }
                                            }
                                            usable = 1;
                                            break keepResult;
                                        }
                                    }
                                    // Type 1 and every break rejected end here without reaching
                                    // the shared 0 assignment.
                                    usable = 0;
                                    break decided;
                                }
                                // Type 5 reads its print product through dbHelper, opened and
                                // closed around the single load.
                                this.dbHelper.open();
                                BookState printProduct = this.dbHelper.loadPrintProduct(this.cartItemList.get(this.cartIndex).id);
                                this.dbHelper.close();
                                // continue moves on to the next coupon before the row is added, so
                                // a type 5 item with no selected page shows no coupon rows in
                                // either tab.
                                if (printProduct.selectedPage == -1) {
                                    continue;
                                }
                                // Any code containing G is checked against the page: page 0 wants
                                // the layout's book size, page 1 E5x3.5, and pages 2 to 4 a size
                                // tied to selectedItem, where an empty size also works while
                                // selectedItem is in the listed range. Other pages never match.
                                // Example: page 3, selectedItem 1 and size S5x5 match.
                                for (String code : codes) {
                                    if (code.contains("G")) {
                                        int page = printProduct.selectedPage;
                                        if (page == 0 ? size.equals("") || size.equals(printProduct.layout.getBookSize())
                                                : page == 1 ? size.equals("") || size.equals("E5x3.5")
                                                : page == 2
                                                ? (size.equals("P4x3.5") || size.equals("")) && printProduct.selectedItem == 0
                                                || (size.equals("P4x4") || size.equals("")) && printProduct.selectedItem == 1
                                                || (size.equals("P5.3x4") || size.equals("")) && printProduct.selectedItem == 2
                                                : page == 3
                                                ? (size.equals("S4x4") || size.equals("")) && printProduct.selectedItem == 0
                                                || (size.equals("S5x5") || size.equals("")) && printProduct.selectedItem == 1
                                                || (size.equals("S6x6") || size.equals("")) && printProduct.selectedItem == 2
                                                || (size.equals("S11x11") || size.equals("")) && printProduct.selectedItem == 3
                                                || (size.equals("S12x12") || size.equals("")) && printProduct.selectedItem == 4
                                                : page == 4 && ((size.equals("T4x6") || size.equals("")) && printProduct.selectedItem == 0
                                                || (size.equals("T5x7") || size.equals("")) && printProduct.selectedItem == 1
                                                || (size.equals("T8x10") || size.equals("")) && printProduct.selectedItem == 2)) {
                                            break keepResult;
                                        }
                                    }
                                }
                            }
                        }
                        // No branch matched, so the coupon stays unusable for this item.
                        usable = 0;
                    }
                }
                // Tab 0 adds only usable coupons. The row and its radio both carry the coupon's
                // index as tag, and a click on either calls selectCoupon with it.
                if (this.tabMode == 0) {
                    this.usableTabButton.setBackgroundResource(R.drawable.under_bar2);
                    this.usableTabButton.setTextColor(Color.parseColor("#000000"));
                    this.allTabButton.setBackgroundResource(0);
                    this.allTabButton.setTextColor(Color.parseColor("#999999"));
                    if (usable != 0) {
                        inflate.setTag(i);
                        inflate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CouponApplyActivity.this.selectCoupon(((Integer) v.getTag()).intValue());
                            }
                        });
                        ((RadioButton) inflate.findViewById(R.id.radioCoupon)).setTag(i);
                        ((RadioButton) inflate.findViewById(R.id.radioCoupon)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CouponApplyActivity.this.selectCoupon(((Integer) v.getTag()).intValue());
                            }
                        });
                        // Rows are registered in couponViews as well, so selectCoupon can check
                        // and colour them.
                        this.couponRadioGroup.addView(inflate);
                        this.couponViews.add(inflate);
                    }
                } else {
                    // Tab styling runs once per candidate coupon; with no candidates, the buttons
                    // keep the look of the previous build.
                    this.usableTabButton.setBackgroundResource(0);
                    this.usableTabButton.setTextColor(Color.parseColor("#999999"));
                    this.allTabButton.setBackgroundResource(R.drawable.under_bar2);
                    this.allTabButton.setTextColor(Color.parseColor("#000000"));
                    // In the all-coupons tab rows are display only. They are not added to
                    // couponViews, so selectCoupon never reads their tags.
                    inflate.findViewById(R.id.radioCoupon).setVisibility(View.INVISIBLE);
                    ((Button) inflate.findViewById(R.id.radioCoupon)).setBackgroundResource(0);
                    this.couponRadioGroup.addView(inflate);
                }
            }
        }
        // The no-coupon row is added last to the group, so it shows at the bottom, but goes first
        // in couponViews.
        if (this.tabMode == 0) {
            View inflate3 = layoutInflater.inflate(R.layout.coupon_apply_item, null);
            ((TextView) inflate3.findViewById(R.id.txtCouponName)).setText("\uc801\uc6a9\uc548\ud568");
            ((TextView) inflate3.findViewById(R.id.txtCouponExt)).setText("");
            ((TextView) inflate3.findViewById(R.id.txtCouponPrice)).setText(String.format(""));
            // Tag -1 is the same value selectedCouponIndex uses for no coupon, so selectCoupon
            // checks this row when nothing is chosen.
            inflate3.setTag(-1);
            inflate3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CouponApplyActivity.this.selectCoupon(((Integer) v.getTag()).intValue());
                }
            });
            ((RadioButton) inflate3.findViewById(R.id.radioCoupon)).setTag(-1);
            ((RadioButton) inflate3.findViewById(R.id.radioCoupon)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CouponApplyActivity.this.selectCoupon(((Integer) v.getTag()).intValue());
                }
            });
            this.couponRadioGroup.addView(inflate3);
            this.couponViews.add(0, inflate3);
        }
        // Reselecting restores the checked row and colours after the rebuild and recalculates
        // every price, in either tab.
        selectCoupon(this.selectedCouponIndex);
    }

    /**
     * Marks the row whose tag equals i as checked and coloured, unchecks and greys the rest,
     * stores i as the selection and recalculates. Only rows in couponViews are touched, so in tab
     * 1 nothing is restyled but prices still update; an i with no matching row is still stored.
     */
    public void selectCoupon(int i) {
        for (View view : this.couponViews) {
            TextView textView;
            int parseColor;
            // Tags are Integer coupon indices or -1 set in refreshCouponList; a row without such a
            // tag would fail this cast.
            if (((Integer) view.getTag()).intValue() == i) {
                ((RadioButton) view.findViewById(R.id.radioCoupon)).setChecked(true);
                // Each nested helper call takes a colour, a view and a row id and returns a
                // TextView; the outermost result is coloured again below with the same colour
                // chosen for the row.
                textView = (TextView) ViewUtils.setColorAndFindView("#FF222450",
                        (TextView) ViewUtils.setColorAndFindView("#FF222450", view.findViewById(R.id.txtCouponName),
                                view, R.id.txtCouponExt), view, R.id.txtCouponPrice);
                parseColor = Color.parseColor("#FF222450");
            } else {
                ((RadioButton) view.findViewById(R.id.radioCoupon)).setChecked(false);
                textView = (TextView) ViewUtils.setColorAndFindView("#FF9d9d9d",
                        (TextView) ViewUtils.setColorAndFindView("#FF000000", view.findViewById(R.id.txtCouponName),
                                view, R.id.txtCouponExt), view, R.id.txtCouponPrice);
                parseColor = Color.parseColor("#FF9d9d9d");
            }
            textView.setTextColor(parseColor);
        }
        // Stored before recalculating because applyCouponDiscounts and updatePrices both read
        // selectedCouponIndex.
        this.selectedCouponIndex = i;
        applyCouponDiscounts();
    }

    /**
     * Returns the frame entry whose index equals i, searching fancyFrames first and normalFrames
     * second; null when neither list holds it.
     */
    public HeightMapInfo findCouponById(int i) {
        PhotoFrameCatalog.reloadFrames();
        HeightMapInfo heightMapInfo = null;
        for (HeightMapInfo info : PhotoFrameCatalog.fancyFrames) {
            if (info.index == i) {
                heightMapInfo = info;
                break;
            }
        }
        // normalFrames is searched only when fancyFrames had no entry, so an index present in both
        // resolves to the fancy one.
        if (heightMapInfo == null) {
            for (HeightMapInfo info : PhotoFrameCatalog.normalFrames) {
                if (info.index == i) {
                    return info;
                }
            }
        }
        return heightMapInfo;
    }
}
