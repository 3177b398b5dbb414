/*
 * Shows the order's line count, price to pay and recipient, lets the user pick economic coupons in
 * EconomicSetActivity, and then either places the order or returns its items to the cart. onCreate
 * reads the static sharedOrder, plus the orderer, the recipient and the coupon answer from the
 * intent. The three sel*Uid fields change only in onActivityResult; they are read both when
 * EconomicSetActivity opens and when PlaceOrderTask builds its form. PlaceOrderTask posts the
 * order off the main thread and reports the shop's answer in a toast. cancelOrder is reached from
 * the header button and from the Back key.
 */
package fenralix.app;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.cart.CartStore;
import app.model.DeliveryAddress;
import app.model.Order;
import app.model.OrderItem;
import app.render.AppUtils;
import app.upload.LoadingDialog;
import http.HttpParam;
import http.RequestParam;

/**
 * The last step of an order: the order (handed over in sharedOrder, like the screens before),
 * the orderer and recipient, and the economic coupons chosen for it (EconomicSetActivity).
 * Pay places the order with the shop, then goes to the shop's payment service, which cannot be
 * reached here: the order stays unpaid. Cancelling puts its items back in the cart.
 */
public class PayMethodActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * Request code for EconomicSetActivity; onActivityResult takes the chosen coupon ids only for
     * this code together with RESULT_OK.
     */
    public static final int REQUEST_ECONOMIC = 1;

    /**
     * Static hand-off from the previous screen, read once in onCreate; when it is null an empty
     * Order is used, so the screen shows no lines and a total of 0.
     */
    public static Order sharedOrder;

    public Order order;
    public DeliveryAddress orderMemberInfo;
    public DeliveryAddress deliveryInfo;
    /**
     * Filled by readEconomicCoupons in onCreate and passed whole to EconomicSetActivity; it stays
     * empty when the intent has no usable coupon answer.
     */
    public ArrayList<EconomicCoupon> economicList = new ArrayList<>();
    /**
     * Ids of the chosen economic coupons, 0 until EconomicSetActivity returns; they are sent
     * joined by "^" as economic_uid, e.g. "12^0^0" when only the first is chosen.
     */
    public int selPrintUid;
    public int selBookUid;
    public int selCalUid;
    /** The shop's number of the order placed by Pay. */
    public String orderNo;

    /** An economic coupon: its id, the product types it covers ("G", "P", "H", "CC^DD"...) and its validity. */
    public static class EconomicCoupon implements Parcelable {
        public int uid;
        public String type = "";
        public String startDate = "";
        public String endDate = "";

        public EconomicCoupon() {
        }

        protected EconomicCoupon(Parcel in) {
            uid = in.readInt();
            type = in.readString();
            startDate = in.readString();
            endDate = in.readString();
        }

        @Override
        public void writeToParcel(Parcel p, int flags) {
            p.writeInt(uid);
            p.writeString(type);
            p.writeString(startDate);
            p.writeString(endDate);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<EconomicCoupon> CREATOR = new Creator<EconomicCoupon>() {
            @Override
            public EconomicCoupon createFromParcel(Parcel in) {
                return new EconomicCoupon(in);
            }

            @Override
            public EconomicCoupon[] newArray(int size) {
                return new EconomicCoupon[size];
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_method);

        order = sharedOrder;
        if (order == null) order = new Order();
        orderMemberInfo = (DeliveryAddress) getIntent().getSerializableExtra("OrderMemberInfo");
        deliveryInfo = (DeliveryAddress) getIntent().getSerializableExtra("DeliveryInfo");
        readEconomicCoupons(getIntent().getStringExtra("Result"));

        // The shown total is the sum of CartActivity.linePrice over the lines minus both
        // discounts: lines of 12,000 and 8,000 with discountTotal 2,000 and couponTotal 1,000 show
        // "17,000원". PlaceOrderTask sends the same figure as settlement_price.
        int total = 0;
        for (OrderItem item : order.items) total += CartActivity.linePrice(item);
        total -= order.discountTotal + order.couponTotal;
        ((TextView) findViewById(R.id.txtOrderCount)).setText(String.valueOf(order.items.size()));
        ((TextView) findViewById(R.id.txtTotalPrice)).setText(String.format("%,d원", total));
        // Without a recipient the delivery text keeps whatever the layout holds.
        if (deliveryInfo != null) {
            ((TextView) findViewById(R.id.txtDeliveryName)).setText(deliveryInfo.name + " " + deliveryInfo.address);
        }

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnEconomic).setOnClickListener(this);
        findViewById(R.id.btnPay).setOnClickListener(this);
    }

    /**
     * The economic coupons of the payment screen's coupon answer ("Result", app_economic_coupon): each coupon's id,
     * the product codes it covers (the first part of coupon_size) and its validity.
     */
    public void readEconomicCoupons(String result) {
        // A missing extra leaves economicList empty.
        if (result == null) return;
        try {
            // The catch is outside the loop, so coupons parsed before a bad entry stay in the list
            // and later entries are dropped.
            org.json.JSONArray coupons = new org.json.JSONObject(result).getJSONArray("coupon");
            for (int i = 0; i < coupons.length(); i++) {
                org.json.JSONObject c = coupons.getJSONObject(i);
                EconomicCoupon coupon = new EconomicCoupon();
                // coupon_uid arrives as a string; a non-numeric value throws
                // NumberFormatException, which is caught below.
                coupon.uid = Integer.parseInt(c.getString("coupon_uid"));
                // Keeps only the text before the first underscore, e.g. "P_4x6" gives "P"; a value
                // with no underscore is kept whole.
                coupon.type = c.getString("coupon_size").split("_")[0];
                coupon.startDate = c.getString("coupon_start_date");
                coupon.endDate = c.getString("coupon_end_date");
                economicList.add(coupon);
            }
        } catch (org.json.JSONException | NumberFormatException e) {
            // no coupon answer, or "coupon":"no": no economic coupons
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            // The header's back button behaves like the Back key and cancels the order.
            cancelOrder();
        } else if (id == R.id.btnEconomic) {
            Intent intent = new Intent(this, EconomicSetActivity.class);
            // The list and the current picks go out so the coupon screen can show them; the new
            // picks come back through onActivityResult.
            intent.putParcelableArrayListExtra("EconomicList", economicList);
            intent.putExtra("SelPrintUid", selPrintUid);
            intent.putExtra("SelBookUid", selBookUid);
            intent.putExtra("SelCalUid", selCalUid);
            startActivityForResult(intent, REQUEST_ECONOMIC);
        } else if (id == R.id.btnPay) {
            // Each tap starts a new task; the non-cancelable loading dialog from onPreExecute
            // covers the screen until the answer arrives.
            new PlaceOrderTask().execute();
        }
    }

    /**
     * Pay: the order is placed with the shop (app_order_regist), which keeps it awaiting payment. It hands the shop what
     * the payment screen's checks send (the cart's basket numbers after upload, "-" between them, and the price to
     * pay), each line's kind, name ("^" between them), count, price and coupon, the discounts, the delivery and the
     * economic coupons chosen. Then the billing service, which cannot be reached here, leaves the order unpaid.
     */
    public class PlaceOrderTask extends AsyncTask<Void, Void, String> {
        /**
         * Shown in onPreExecute and dismissed first thing in onPostExecute; setCancelable(false)
         * keeps Back from closing it while the request runs.
         */
        public LoadingDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new LoadingDialog(PayMethodActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... args) {
            // Identity fields come from the "fenralix_photo" preferences; keys never written are
            // sent as empty strings.
            SharedPreferences setting = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            AppUtils.getUserInfo(PayMethodActivity.this);
            String basketNo = "", types = "", names = "", counts = "", prices = "", coupons = "";
            int total = 0;
            for (OrderItem item : order.items) {
                // The separator is empty only for the first line, because types gets a value for
                // every line; names use "^" in its place.
                String sep = types.isEmpty() ? "" : "-";
                // For productType 0 the count is the sum of all per-size print counts; every other
                // product type sends sortOrder as its count.
                int count = item.productType != 0 ? item.sortOrder : item.sizeCount3x5 + item.sizeCountD4 + item.sizeCount4x6
                        + item.sizeCount5x7 + item.sizeCount6x8 + item.sizeCount8x10 + item.sizeCountA4 + item.sizeCount10x14
                        + item.sizeCount11x14 + item.sizeCount12x17 + item.sizeCountExtra;
                basketNo += sep + item.nameText;
                types += sep + item.productType;
                names += (sep.isEmpty() ? "" : "^") + item.title;
                counts += sep + count;
                prices += sep + CartActivity.linePrice(item);
                coupons += sep + item.extraFlagN0;
                // This repeats the onCreate sum, so settlement_price equals the shown total.
                // discount_price is discountTotal plus couponTotal, while coupon_price carries
                // discountTotal alone.
                total += CartActivity.linePrice(item);
            }
            // Without a recipient the delivery fields are read from a new DeliveryAddress.
            DeliveryAddress to = deliveryInfo != null ? deliveryInfo : new DeliveryAddress();
            // Each pair becomes one form field in this order. delivery_mobile joins the three
            // phone parts with "-" (010, 1234, 5678 give "010-1234-5678"), post joins both post
            // code parts with no separator, and delivery_email falls back to the orderer's e-mail
            // when the recipient's is empty.
            String[][] fields = {{"user_id", setting.getString("autologin_userid", "")}, {"sns_site", setting.getString("user_sns_site", "")},
                    {"sns_id", setting.getString("user_sns_id", "")}, {"sns_key", setting.getString("user_sns_key", "")},
                    {"frkey", setting.getString("friend_invitation", "")}, {"basket_no", basketNo}, {"basket_type", types},
                    {"basket_name", names}, {"basket_count", counts}, {"basket_price", prices}, {"coupon_no", coupons},
                    {"settlement_price", String.valueOf(total - order.discountTotal - order.couponTotal)},
                    {"discount_price", String.valueOf(order.discountTotal + order.couponTotal)}, {"coupon_price", String.valueOf(order.discountTotal)},
                    {"economic_uid", selPrintUid + "^" + selBookUid + "^" + selCalUid}, {"delivery_type", String.valueOf(order.deliveryType)},
                    {"order_name", orderMemberInfo != null ? orderMemberInfo.name : ""}, {"delivery_name", to.name},
                    {"delivery_mobile", to.phone1 + "-" + to.phone2 + "-" + to.phone3},
                    {"delivery_email", to.email.isEmpty() && orderMemberInfo != null ? orderMemberInfo.email : to.email},
                    {"post", to.postCode1 + to.postCode2}, {"delivery_address1", to.address}, {"delivery_address2", to.addressDetail},
                    {"delivery_memo", to.message}};
            ArrayList<HttpParam> params = new ArrayList<>();
            for (String[] field : fields) params.add(new RequestParam(field[0], field[1]));
            try {
                // A network failure returns null; new JSONObject(null) then throws, and
                // onPostExecute shows the retry toast.
                return AppUtils.postFormEucKr(PayMethodActivity.this, "https://app100.shop.example//api/order.class.asp?mode=app_order_regist", params);
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String answer) {
            // Dismissed before parsing, so the dialog closes on every outcome.
            progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(answer);
                // Any result other than "success" shows the shop's result_msg and leaves orderNo
                // unchanged.
                if (!json.getString("result").equals("success")) {
                    Toast.makeText(PayMethodActivity.this, json.getString("result_msg"), Toast.LENGTH_LONG).show();
                    return;
                }
                orderNo = json.getString("order_no");
                // billing: the payment service is not reached, so the order the shop keeps stays unpaid
                Toast.makeText(PayMethodActivity.this, "주문번호 " + orderNo + ": 결제 서비스에 연결할 수 없습니다. 주문이 결제되지 않았습니다.",
                        Toast.LENGTH_LONG).show();
            } catch (JSONException | NullPointerException e) {
                // Reached for a null answer, a body that is not JSON, or a missing result,
                // result_msg or order_no key.
                Toast.makeText(PayMethodActivity.this, "주문을 접수하지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling the coupon screen keeps the previous picks.
        if (requestCode == REQUEST_ECONOMIC && resultCode == RESULT_OK && data != null) {
            // A pick missing from the returned intent resets to 0.
            selPrintUid = data.getIntExtra("SelPrintUid", 0);
            selBookUid = data.getIntExtra("SelBookUid", 0);
            selCalUid = data.getIntExtra("SelCalUid", 0);
        }
    }

    @Override
    public void onBackPressed() {
        // The Back key cancels the order rather than only closing the screen.
        cancelOrder();
    }

    /** Leaves the order unpaid: its items go back to the cart (status 0) and the cart opens. */
    public void cancelOrder() {
        // Each line's cart row, matched by idx equal to item.id, goes back to status 0; an id with
        // no row updates nothing and raises no error.
        CartStore.DbHelper helper = new CartStore.DbHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        for (OrderItem item : order.items) {
            ContentValues values = new ContentValues();
            values.put("status", 0);
            db.update("CART_INFO", values, "idx=?", new String[] { String.valueOf(item.id) });
        }
        // The database closes only after every row is written; the cart then opens and this screen
        // finishes without a transition animation.
        helper.close();
        startActivity(new Intent(this, CartActivity.class));
        finish();
        overridePendingTransition(0, 0);
    }
}
