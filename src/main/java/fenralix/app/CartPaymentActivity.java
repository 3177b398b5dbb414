/*
 * Drives the order payment summary screen. It takes the cart left in pendingCart, loads discount
 * events, the user's coupons and the delivery policy through a chain of AsyncTasks, applies
 * coupons to cart items and computes the product, discount, delivery and final totals, then draws
 * one row per cart item. The tasks run in a fixed order: OrderListCheckTask (only while its
 * preference flag is false), then InitTask, CouponListTask and DeliveryCheckTask, which ends in
 * renderCartItems. The tasks share the cart, couponList, the totals and the express-delivery
 * fields. Coupon picks make a round trip through CouponApplyActivity and come back in
 * onActivityResult, which recomputes the totals and asks for the policy again. The finished cart
 * is handed to PayMethodActivity, or back to DeliveryInfoInputActivity, through static fields.
 */
package fenralix.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.TextAndTotals;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.MetalFrameCatalog;
import androidx.recyclerview.widget.CountLabels;

import app.quasaria.AluminumCatalog;
import app.quasaria.CartItem;
import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.VelroViaDraft;
import app.calendar.ui.CalendarProject;
import app.cart.CartStore;
import app.cart.CydaVoThemeDbAdapter;
import app.download2.DiagonalOrder;
import app.photo.PriceHolder;
import app.photocard.model.PhotoCardProject;
import app.photoframe.PhotoFrameOrder;
import app.printsquare.DiscountEventLoader;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.sticker.ui.ProjectState;
import order.CanvasFrameOrder;
import cards.CardInfo;
import app.upload.DeliveryGuideDialog;
import app.upload.LoadingDialog;
import app.upload.DeliveryMessageDialog;
import help.PhotoBookData;
import app.model.BookLayout;
import app.model.DeliveryAddress;
import app.model.DocumentState;
import model.FreeDeliveryRule;
import app.model.HeightMapInfo;
import app.model.Order;
import app.model.OrderItem;
import app.galrilio.ui.Book;
import app.model.PhotoBook;
import app.model.ReaderSettings;
import model.PriceEntry;
import app.model.ResourceItem;
import pricing.DiscountMath;
import app.layoutchange.DesignState;
import fenralix.app.galrilio.BookData;
import fenralix.app.quanezo.QuaneZoData;
import fenralix.app.instagrambook.InstagramBook;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.mask.MaskData;
import fenralix.app.vallalix.VallaLixDesign;
import fenralix.app.sticker.StickerProject;
import app.product.ProductConfigLoader;
import ui.DesignListLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Listens for clicks on its own buttons through onClick. Apart from the fields set in onCreate,
 * its state is filled in by the task chain, so most fields are only valid after CouponListTask and
 * DeliveryCheckTask have finished.
 */
public class CartPaymentActivity extends FenralixBaseActivity implements View.OnClickListener {
	
	/**
	 * The previous screen sets this static before starting the activity. onCreate reads it once;
	 * when it is null the screen works on an empty Order, so every count and total shows zero.
	 */
	public static Order pendingCart;
	/**
	 * The order this screen changes: coupon fields on its items, couponTotal, discountTotal and
	 * deliveryType. It is passed on by reference through the next screen's static field, so those
	 * changes go with it.
	 */
	public Order cart;
	public DeliveryAddress orderMemberInfo;	//주문자 정보
	public DeliveryAddress deliveryInfo;		//배송지 정보
	/**
	 * Starts as the intent's "Result" extra, which may be null. CouponListTask replaces it with
	 * the raw coupon response when one arrives, and it is forwarded unchanged to
	 * PayMethodActivity.
	 */
	public String resultData = "";
	/**
	 * Filled from the policy XML. 0 hides the express option and forces parcel delivery in
	 * DeliveryCheckTask.onPostExecute. 1 shows it. 2 is set when a check_info of 0 arrives while
	 * the value is 1; it keeps the option visible, but dismissing the express message dialog then
	 * falls back to parcel.
	 */
	public int lightningDeliveryView = 0;
	/**
	 * Both limits come from delivery_info attributes and are only passed to DeliveryGuideDialog
	 * when the help icon is tapped; no total in this class uses them.
	 */
	public int epostOrderLimitPrice = 0;
	public int lightningOrderLimitPrice = 0;
	/**
	 * Text content of delivery_info. onPostExecute flattens it to one line, and
	 * updateDeliveryOptions shows it only when it is non-empty and a delivery type other than -1
	 * is chosen.
	 */
	public String lightningNotice = "";
	/**
	 * Comes from lightning_delivery_msg, and is replaced by a non-empty check_msg when that
	 * element comes later in the XML. It is shown in DeliveryMessageDialog when express delivery
	 * is chosen.
	 */
	public String lightningMessage = "";		//배송방법 선택시 알림 문구
	/**
	 * True only after the express dialog is dismissed while express stays allowed.
	 * DeliveryCheckTask uses it to re-show the dialog when a later policy check turns express off.
	 */
	public Boolean lightningSelected = false;	//라이트닝 선택 유무
	
	/**
	 * Opened and closed around each renderCartItems pass; updatePrices also hands it to item
	 * lookups without opening it itself.
	 */
	public CartStore dbHelper;
	public LinearLayout itemContainer;
	public TextView txtProductPrice;
	public TextView txtDiscountPrice;
	public TextView txtTotalPrice;
	/**
	 * updatePrices rebuilds all three totals from zero on each call. DeliveryCheckTask sends
	 * totalPrice as settlement_price, so the policy request reflects the most recent
	 * recomputation.
	 */
	public int productTotalPrice = 0;
	public int discountTotalPrice = 0;
	public int totalPrice = 0;
	
	/**
	 * Sum of the discounts given by type-4 coupons. updatePrices adds it back to the net amount
	 * before comparing against the 30,000 threshold, so these discounts alone do not make a fee
	 * appear. For example, 28,000 net plus 5,000 gives 33,000, so no fee is charged.
	 */
	public int deliveryCouponPrice = 0;
	/**
	 * Set by applyCoupons when any attached coupon has deliveryType 1; while true, updatePrices
	 * never adds the 3,000 fee.
	 */
	public boolean isUseDeliveryCouponNo = false;	//무료배송 쿠폰 사용 여부
	/**
	 * Set by updatePrices from the discount event's free-delivery rules. onClick also reads it and
	 * clears the two stored delivery preferences when it is false.
	 */
	public boolean isFreeDelivery = false;			//무료배송 여부
	/**
	 * Filled once by CouponListTask. CouponApplyActivity returns positions in this list (CouponNo,
	 * OldCouponNo), so its order must not change while that screen may answer.
	 */
	public ArrayList<Coupon> couponList = new ArrayList<Coupon>();
	
	/**
	 * Built in InitTask only when the network is reachable. updatePrices reads both its price list
	 * and its delivery rules, so it has to be set before applyCoupons runs.
	 */
	public DiscountEventLoader discountLoader;
	
	/**
	 * Carries one coupon between this screen and CouponApplyActivity. The list is sent as a
	 * Serializable extra, and the Parcelable side keeps a fixed field order.
	 */
	public static class Coupon implements Parcelable, Serializable {
		/**
		 * Lets a parcel holding coupons be turned back into Coupon objects, one at a time or as an
		 * array of the requested size.
		 */
		public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator() {
			public Coupon createFromParcel(Parcel p) {
				return new Coupon(p);
			}

			public Coupon[] newArray(int size) {
				return new Coupon[size];
			}
		};

		/**
		 * id of the cart item the coupon is attached to. applyCoupons only applies coupons with a
		 * value above 0; onActivityResult writes -1 to detach one, and 0 is the unattached
		 * default.
		 */
		public long cartingItemNo = 0;
		public int couponNo;
		public int couponType;
		public int deliveryType;
		public String couponName;
		public String couponStartDate;
		public String couponEndDate;
		/**
		 * Underscore-separated rule that applyCoupons reads for photo-print items. Part 1 is the
		 * paper-size filter (needs at least 2 parts); parts 2 and 3 are the manual-count flag and
		 * the count, and are read only when there are at least 4 parts.
		 */
		public String couponSize;
		public int couponPrice;

		/**
		 * Reads fields in exactly the order writeToParcel writes them, with cartingItemNo last in
		 * both; adding or reordering a field means changing both methods together.
		 */
		public Coupon(Parcel p) {
			couponNo = p.readInt();
			couponType = p.readInt();
			deliveryType = p.readInt();			
			couponName = p.readString();
			couponStartDate = p.readString();
			couponEndDate = p.readString();
			couponSize = p.readString();
			couponPrice = p.readInt();
			cartingItemNo = p.readLong();
		}
		
		public Coupon() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Write order must match the Parcel constructor; a mismatch would shift every later field
		 * when read back.
		 */
		@Override
		public void writeToParcel(Parcel p, int flag) {
			p.writeInt(couponNo);
			p.writeInt(couponType);
			p.writeInt(deliveryType);
			p.writeString(couponName);
			p.writeString(couponStartDate);
			p.writeString(couponEndDate);
			p.writeString(couponSize);
			p.writeInt(couponPrice);
			p.writeLong(cartingItemNo);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cart_payment);
		
		// Taking the static cart here makes this activity share the object with whoever set
		// pendingCart; a later change to pendingCart does not reach this screen.
		cart = pendingCart;
		if (cart == null)
			cart = new Order(); 
		
		// Both addresses are optional extras, replaced by empty DeliveryAddress objects, so later
		// code can read their fields without null checks.
		orderMemberInfo = (DeliveryAddress) getIntent().getSerializableExtra("OrderMemberInfo");
		if (orderMemberInfo == null) 
			orderMemberInfo = new DeliveryAddress();
		
		deliveryInfo = (DeliveryAddress) getIntent().getSerializableExtra("DeliveryInfo");
		if (deliveryInfo == null) 
			deliveryInfo = new DeliveryAddress();
		
		// May be null when the extra is missing; CouponListTask overwrites it on a successful
		// fetch.
		resultData = getIntent().getStringExtra("Result");
		
		// Container that renderCartItems clears and refills on each pass.
		itemContainer = findViewById(R.id.layoutList);
		
		//주문상품 건수
		((TextView) findViewById(R.id.txtOrderCount)).setText(Html.fromHtml("주문상품 <font color='#f04124'>"+ cart.items.size() +"</font>건"));
		//결제 예정금액
		((TextView) findViewById(R.id.txtPayView)).setText(Html.fromHtml("결제 예정금액 (<font color='#f04124'>"+ cart.items.size() +"</font>건)"));
		//tot 상품금액
		txtProductPrice = findViewById(R.id.txtProductPrice);
		//할인금액
		txtDiscountPrice = findViewById(R.id.txtDiscountPrice);
		//최종 구매 예정금액
		txtTotalPrice = findViewById(R.id.txtTotalPrice);

		// Every button and delivery-option view routes to the single onClick switch below.
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.btnInputDelivery).setOnClickListener(this);
		findViewById(R.id.imageDeliveryHelp).setOnClickListener(this);
		findViewById(R.id.imageParcel).setOnClickListener(this);
		findViewById(R.id.imageLightning).setOnClickListener(this);
		findViewById(R.id.txtParcel).setOnClickListener(this);
		findViewById(R.id.txtLightning).setOnClickListener(this);

		// Created here but opened only inside renderCartItems.
		dbHelper = new CartStore(this);

		// The preference is only written by OrderListCheckTask. While it is false, that task
		// checks the order history first and then starts InitTask; once it is true, the screen
		// goes straight to InitTask. Either way the same chain follows.
		Boolean isDileveryNotice = Boolean.valueOf(AppUtils.getPrefBoolean(this,
				"settlement_isdelivery_notice"));
		if (!isDileveryNotice)
			(new OrderListCheckTask()).execute();
		else
			(new InitTask()).execute();	
	}
	
	/**
	 * Recomputes every total and the delivery-fee row from the cart items, applyCoupons' per-item
	 * results and the discount event's quotas and rules. It reads the price list and rules from
	 * discountLoader and changes their remaining quotas, so it must run after InitTask.
	 * applyCoupons calls it after each coupon change.
	 */
	public final void updatePrices() {
		ArrayList<PriceEntry> prices = (ArrayList<PriceEntry>) ((PriceHolder) discountLoader.priceList).prices;
		// right is the remaining quota and top the starting one. Resetting here keeps repeated
		// calls from draining the quota further each time the coupons change.
		for (int i = 0; i < prices.size(); i++) {
			prices.get(i).right = prices.get(i).top;
		}
		// Everything below is accumulated, so each total and the free-delivery flag start fresh.
		isFreeDelivery = false;
		productTotalPrice = 0;
		discountTotalPrice = 0;
		totalPrice = 0;
		cart.couponTotal = 0;
		
		// Items are visited in cart order, and the event quotas are shared across items, so
		// earlier items use up a quota first.
		for (OrderItem stationeryItem : cart.items) {
			// Type 0 items add width as they are; other types add width × sortOrder, the same
			// product renderCartItems shows as the row price.
			if (stationeryItem.productType == 0) {
				productTotalPrice += stationeryItem.width;
				
				// Event discount for this item only; it is added to cart.couponTotal after all
				// size labels are checked.
				int couponDiscount = 0;
				// Each entry is matched by its label; an entry whose remaining quota is already 0
				// is skipped. Each label reads one extraCount field and one print-price index,
				// paired as written in each block.
				for (int i = 0; i < prices.size(); i++) {
					// Consumes min(quota, count) of the quota. With right 5 and count 3, right
					// becomes 2 and 3 prints are discounted; with right 2 and count 3, count
					// becomes 2 and right 0.
					if (prices.get(i).label.equals("3x4") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountY;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						// DiscountMath.accumulate is given the print price for index 0, the
						// entry's left value, the counted prints and the running total, and
						// returns the new running discount.
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 0), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("3x5") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountZ;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						// Same quota step for the "3x5" label, using extraCountZ and print-price
						// index 1.
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 1), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("D4") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountA0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 2), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("4x6") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountB0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						// From here the label and print-price index pairs are not in the same
						// order as the labels; "A4" uses index 10 and "10x14" uses 7, as written.
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 3), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("5x7") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountC0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 4), prices.get(i).left, count, couponDiscount);
					}

					if (prices.get(i).label.equals("6x8") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountD0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 5), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("8x10") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountE0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 6), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("A4") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountF0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 10), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("10x14") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountG0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 7), prices.get(i).left, count, couponDiscount);
					}
					
					if (prices.get(i).label.equals("11x14") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountH0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 8), prices.get(i).left, count, couponDiscount);
					}
				
					if (prices.get(i).label.equals("12x17") && prices.get(i).right != 0) {
						int count = stationeryItem.extraCountI0;
						if (prices.get(i).right > count) {
							prices.get(i).right = prices.get(i).right - count;
						} else {
							count = prices.get(i).right;
							prices.get(i).right = 0;
						}
						couponDiscount = DiscountMath.accumulate(PageRenderer.getPrintPrice(this, 9), prices.get(i).left, count, couponDiscount);
					}
				}
				// Event discounts for all items are kept apart from the coupon discounts in
				// cart.couponTotal, and both are added into the shown discount further down.
				cart.couponTotal += couponDiscount;
			} else {
				// For example, width 12,000 and sortOrder 2 add 24,000.
				productTotalPrice += stationeryItem.width * stationeryItem.sortOrder;
			}
			// extraFlagM0 holds the coupon discount applyCoupons computed for this item (0 when
			// none), so the loop sums coupon discounts here.
			discountTotalPrice += stationeryItem.extraFlagM0;
			
			// Once one item qualifies, the check is skipped for the remaining items and the flag
			// stays true for the whole order.
			if (!isFreeDelivery) {
				// A rule matches an item only when type code, size text and code suffix all match;
				// an empty field in the rule matches anything.
				ArrayList<FreeDeliveryRule> deliveryRules = (ArrayList<FreeDeliveryRule>) ((PriceHolder) discountLoader.priceList).delivery;
				boolean check = false;
				for (int i = 0; i < deliveryRules.size(); i++) {
					FreeDeliveryRule selectedDelivery = deliveryRules.get(i);
					
					// 상품 코드, 크기, 코드 접미사와 쿠폰 조건이 모두 맞아야 무료배송
					boolean typeMatched;
					// Three forms: empty matches any item; a value containing "^" is a list, so
					// "AB^CD" matches type code "CD"; otherwise the codes must be equal.
					if (selectedDelivery.typeCode.isEmpty())
						typeMatched = true;
					else if (selectedDelivery.typeCode.contains("^")) {
						typeMatched = false;
						for (String title : selectedDelivery.typeCode.split("\\^")) {
							if (title.equals(stationeryItem.getTypeCode(this))) {
								typeMatched = true;
								break;
							}
						}
					} else
						typeMatched = selectedDelivery.typeCode.equals(stationeryItem.getTypeCode(this));
					
					// Later rules are still tried when this one does not match the item.
					if (!typeMatched)
						continue;
					// Size and code suffix are only compared when the rule sets them, and each
					// comparison looks the item up through the store.
					if (!selectedDelivery.sizeText.isEmpty() && !selectedDelivery.sizeText.equals(stationeryItem.getSizeText(dbHelper, this)))
						continue;
					if (!selectedDelivery.codeSuffix.isEmpty() && !selectedDelivery.codeSuffix.equals(stationeryItem.getCodeSuffix(dbHelper)))
						continue;
					
					// A matched rule grants free delivery unless it disallows coupons
					// (couponAllowed 0) and the item carries one (extraFlagN0 set); in that case
					// the loop goes on to later rules.
					if (selectedDelivery.couponAllowed != 0 || stationeryItem.extraFlagN0 == 0) {
						check = true;
						break;
					}
				}
				// Assigned directly; since the block only runs while the flag is false, this can
				// only turn it on.
				isFreeDelivery = check;
			}
		}
		
		// cart.discountTotal keeps the coupon part alone, and the shown discount becomes coupon
		// plus event discounts. For example, 1,500 from coupons and 600 from events show 2,100.
		cart.discountTotal = discountTotalPrice;
		discountTotalPrice = cart.discountTotal + cart.couponTotal;
		// The final total before any delivery fee.
		totalPrice = productTotalPrice - discountTotalPrice;
		
		// The fee is added when all four hold: no delivery coupon, net plus deliveryCouponPrice
		// under 30,000, a non-zero product total, and no free-delivery rule. For example, 25,000 −
		// 2,000 = 23,000 gives a total of 26,000.
		if (!isUseDeliveryCouponNo && (productTotalPrice - discountTotalPrice) + deliveryCouponPrice < 30000 && productTotalPrice != 0 && !isFreeDelivery) {
			totalPrice += 3000;
			((TextView) findViewById(R.id.txtDeliveryPrice)).setText("3,000원");
			((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FF2b2b2b"));
			findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
		} else if (!isUseDeliveryCouponNo && (productTotalPrice - discountTotalPrice) + deliveryCouponPrice < 30000 && productTotalPrice != 0) {
			// The inner test is always true here, since the previous branch already took every
			// case where isFreeDelivery is false.
			if (isFreeDelivery) {
				((TextView) findViewById(R.id.txtDeliveryPrice)).setText("무료");
				((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FFff0000"));
				findViewById(R.id.txtDeliveryEvent).setVisibility(View.VISIBLE);
			} 
		} else {
			((TextView) findViewById(R.id.txtDeliveryPrice)).setText("무료");
			((TextView) findViewById(R.id.txtDeliveryPrice)).setTextColor(Color.parseColor("#FF2b2b2b"));
			findViewById(R.id.txtDeliveryEvent).setVisibility(View.GONE);
		}
		
		// "%,d" inserts the default locale's grouping, so 26000 is shown as "26,000원".
		txtTotalPrice.setText(String.format("%,d원",  totalPrice));
		txtProductPrice.setText(String.format("%,d원",  productTotalPrice));
		txtDiscountPrice.setText(String.format("%,d원",  (discountTotalPrice)));	//할인 금액
	}
	
	/**
	 * Clears every item's coupon result, applies each attached coupon in couponList order, then
	 * calls updatePrices. Besides the discount (extraFlagM0) and the coupon number (extraFlagN0),
	 * it sets the extraCount fields. These hold the prints per size still open to event pricing
	 * after a coupon takes its share, and updatePrices reads them.
	 */
	public final void applyCoupons() {
		// Starting from the raw size counts makes the method repeatable; without this, a coupon
		// removed in CouponApplyActivity would keep its old discount.
		for (OrderItem item : cart.items) {
			item.extraFlagM0 = 0;

			// Each extraCount field is seeded from one size count, paired as written; updatePrices
			// then reads them under its own label pairing.
			item.extraCountY = item.sizeCount3x5;
			item.extraCountZ = item.sizeCountD4;
			item.extraCountA0 = item.sizeCount4x6;
			item.extraCountB0 = item.sizeCount5x7;
			item.extraCountC0 = item.sizeCount6x8;
			item.extraCountD0 = item.sizeCount8x10;
			item.extraCountE0 = item.sizeCountA4;
			item.extraCountF0 = item.sizeCount10x14;
			item.extraCountG0 = item.sizeCount11x14;
			item.extraCountH0 = item.sizeCount12x17;
			item.extraCountI0 = item.sizeCountExtra;
		}
		// Delivery effects are rebuilt from the coupons still attached.
		isUseDeliveryCouponNo = false; //무료배송 쿠폰 사용 여부
		deliveryCouponPrice = 0;
		
		// Coupons with cartingItemNo 0 or -1 are skipped, as are coupons whose item is no longer
		// in the cart.
		for (Coupon coupon : couponList) {
			if (coupon.cartingItemNo > 0) {
				OrderItem selectItem = null;
				
				// The first item with a matching id wins.
				for (OrderItem item : cart.items ) {
					if (item.id == coupon.cartingItemNo) {
						selectItem = item;
						break;
					}
				}
				
				if (selectItem != null) {
					// Type 11: a couponPrice above 100 discounts the whole width. Otherwise the
					// discount is (100 − couponPrice) × width / 100, truncated; for couponPrice 20
					// and width 10,000 that is 8,000.
					if (coupon.couponType == 11) {	//할인율 쿠폰
						// extraFlagN0 records which coupon the item carries; updatePrices'
						// free-delivery rules, onClick's coupon check and the next CouponListTask
						// rematch all read it.
						selectItem.extraFlagM0 = coupon.couponPrice > 100 ? selectItem.width : (int) ((100f - coupon.couponPrice) * selectItem.width / 100f);
						selectItem.extraFlagN0 = coupon.couponNo;
					} else if (coupon.couponType == 1 || coupon.couponType == 2
							|| coupon.couponType == 3 || coupon.couponType == 4) {	//금액할인 쿠폰
						// Photo prints are discounted per paper size from couponSize; other
						// products get a flat amount in the else branch below.
						if (selectItem.productType == 0){
							// For example "x_4x6_p_10" gives paper "4x6", manual "p" and value
							// "10", while "x_D4" gives paper "D4" and empty manual and value.
							String[] couponSizeArr = coupon.couponSize.split("_");
							String couponPaperType = couponSizeArr.length >= 2 ? couponSizeArr[1] : "";
							String selectManual = couponSizeArr.length >= 4 ? couponSizeArr[2] : "";
							String value = couponSizeArr.length >= 4 ? couponSizeArr[3] : "";
								
							// Without the manual flag, each matching size with prints assigns the
							// discount with "=", so when several sizes match, the last matching
							// size decides both the discount and the coupon record.
							if (!selectManual.equals("p") && !selectManual.equals("P")) { //지정수량 사용안함
								// 종이타입을 지정하지 않으면 모든 크기에 적용
								if (couponPaperType.equals("") || couponPaperType.contains("3x4")) {
									// An empty paper filter matches every size; otherwise
									// contains() is used, so a filter naming several sizes matches
									// each of them.
									if (selectItem.sizeCount3x5 > 0) {
										// The discount is capped at the print value. If the print
										// price were 300 and there were 3 prints, a 1,000 coupon
										// would give 900.
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 0) *  selectItem.sizeCount3x5)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 0) *  selectItem.sizeCount3x5);

										selectItem.extraFlagN0 = coupon.couponNo;
										// TextAndTotals.printTotal works out the count left for
										// event pricing from the size index, the discount just set
										// and the print count.
										selectItem.extraCountY = TextAndTotals.printTotal(this, 0, selectItem.extraFlagM0, selectItem.sizeCount3x5);
									} 
								}
								
								if (couponPaperType.equals("") || couponPaperType.contains("3x5")) {
									if (selectItem.sizeCountD4 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 1) *  selectItem.sizeCountD4)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 1) *  selectItem.sizeCountD4);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountZ = TextAndTotals.printTotal(this, 1, selectItem.extraFlagM0, selectItem.sizeCountD4);
									} 
								}

								if (couponPaperType.equals("") || couponPaperType.contains("D4")) {
									if (selectItem.sizeCount4x6 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 2) *  selectItem.sizeCount4x6)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 2) *  selectItem.sizeCount4x6);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountA0 = TextAndTotals.printTotal(this, 2, selectItem.extraFlagM0, selectItem.sizeCount4x6);
									}
								}
								
								if (couponPaperType.equals("") || couponPaperType.contains("4x6")) {
									if (selectItem.sizeCount5x7 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 3) *  selectItem.sizeCount5x7)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 3) *  selectItem.sizeCount5x7);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountB0 = TextAndTotals.printTotal(this, 3, selectItem.extraFlagM0, selectItem.sizeCount5x7);
									}
								}
								
								if (couponPaperType.equals("") || couponPaperType.contains("5x7")) {
									if (selectItem.sizeCount6x8 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 4) *  selectItem.sizeCount6x8)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 4) *  selectItem.sizeCount6x8);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountC0 = TextAndTotals.printTotal(this, 4, selectItem.extraFlagM0, selectItem.sizeCount6x8);
									}
								}
								
								if (couponPaperType.equals("") || couponPaperType.contains("6x8")) {
									if (selectItem.sizeCount8x10 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 5) *  selectItem.sizeCount8x10)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 5) *  selectItem.sizeCount8x10);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountD0 = TextAndTotals.printTotal(this, 5, selectItem.extraFlagM0, selectItem.sizeCount8x10);
									}
								}
								
								if (couponPaperType.equals("") || couponPaperType.contains("8x10")) {
									if (selectItem.sizeCountA4 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 6) *  selectItem.sizeCountA4)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 6) *  selectItem.sizeCountA4);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountE0 = TextAndTotals.printTotal(this, 6, selectItem.extraFlagM0, selectItem.sizeCountA4);
									}
								}

								if (couponPaperType.equals("") || couponPaperType.contains("A4")) {
									if (selectItem.sizeCount10x14 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 10) *  selectItem.sizeCount10x14)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 10) *  selectItem.sizeCount10x14);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountF0 = TextAndTotals.printTotal(this, 10, selectItem.extraFlagM0, selectItem.sizeCount10x14);
									}
								}

								if (couponPaperType.equals("") || couponPaperType.contains("10x14")) {
									if (selectItem.sizeCount11x14 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 7) *  selectItem.sizeCount11x14)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 7) *  selectItem.sizeCount11x14);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountG0 = TextAndTotals.printTotal(this, 7, selectItem.extraFlagM0, selectItem.sizeCount11x14);
									}
								}

								if (couponPaperType.equals("") || couponPaperType.contains("11x14")) {
									if (selectItem.sizeCount12x17 > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 8) *  selectItem.sizeCount12x17)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 8) *  selectItem.sizeCount12x17);

										selectItem.extraFlagN0 = coupon.couponNo;
										selectItem.extraCountH0 = TextAndTotals.printTotal(this, 8, selectItem.extraFlagM0, selectItem.sizeCount12x17);
									}
								}

								if (couponPaperType.equals("") || couponPaperType.contains("12x17")) {
									if (selectItem.sizeCountExtra > 0) {
										if (coupon.couponPrice < (PageRenderer.getPrintPrice(this, 9) *  selectItem.sizeCountExtra)) 
											selectItem.extraFlagM0 = coupon.couponPrice;
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 9) *  selectItem.sizeCountExtra);

										selectItem.extraFlagN0 = coupon.couponNo;
										// This size computes its remaining count inline: count −
										// discount / print price, with integer division. With 5
										// prints, a 900 discount and a 300 price, 2 remain.
										selectItem.extraCountI0 = selectItem.sizeCountExtra - selectItem.extraFlagM0 / PageRenderer.getPrintPrice(this, 9);
									}
								}
							} else { //지정 수량
								// In manual mode the discounts of the matching sizes are added up;
								// selectCount is re-derived for each size.
								int selectCount = 0;
								selectItem.extraFlagM0 = 0;
																
								// Only "ALL" or a listed size matches in this branch; an empty
								// paper filter matches nothing, so the discount stays 0.
								if (couponPaperType.contains("3x4") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount3x5 > 0) {
										// "ALL" takes every print of the size, a number is capped
										// at the print count, and a value that fails to parse also
										// takes every print. With 6 prints, "10" becomes 6 and "4"
										// stays 4.
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount3x5) {
													selectCount = selectItem.sizeCount3x5;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount3x5;
											}
										} else {
											selectCount = selectItem.sizeCount3x5;
										}
										
										// Comparing both products by the same selectCount amounts
										// to min(couponPrice, print price) per print. A 200 coupon
										// on 4 prints priced 300 gives 800.
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 0) *  selectCount)) 
											selectItem.extraFlagM0 = (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 = (PageRenderer.getPrintPrice(this, 0) *  selectCount);

										selectItem.extraFlagN0 = coupon.couponNo;

										// selectCount never exceeds the count, so the else branch
										// only guards the subtraction; the remaining prints go on
										// to event pricing.
										if (selectItem.sizeCount3x5 >= selectCount)
											selectItem.extraCountY = selectItem.sizeCount3x5 - selectCount; 
										else 
											selectItem.extraCountY = 0;
									} 
								}
								
								if (couponPaperType.contains("3x5") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCountD4 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCountD4) {
													selectCount = selectItem.sizeCountD4;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCountD4;
											}
										} else { 
											selectCount = selectItem.sizeCountD4;
										}
										
										// Later sizes use "+=" so one coupon can cover several
										// sizes at once.
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 1) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 1) *  selectCount);

										selectItem.extraFlagN0 = coupon.couponNo;

										if (selectItem.sizeCountD4 >= selectCount)
											selectItem.extraCountZ = selectItem.sizeCountD4 - selectCount; 
										else 
											selectItem.extraCountZ = 0;
									} 
								}
								
								if (couponPaperType.contains("D4") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount4x6 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount4x6) {
													selectCount = selectItem.sizeCount4x6;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount4x6;	
											}
										} else { 
											selectCount = selectItem.sizeCount4x6;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 2) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 2) *  selectCount);
									
										selectItem.extraFlagN0 = coupon.couponNo;

										if (selectItem.sizeCount4x6 >= selectCount)
											selectItem.extraCountA0 = selectItem.sizeCount4x6 - selectCount; 
										else 
											selectItem.extraCountA0 = 0;
									}
								}
								
								if (couponPaperType.contains("4x6") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount5x7 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount5x7) {
													selectCount = selectItem.sizeCount5x7;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount5x7;	
											}
										} else { 
											selectCount = selectItem.sizeCount5x7;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 3) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 3) *  selectCount);
	
										selectItem.extraFlagN0 = coupon.couponNo;
										
										if (selectItem.sizeCount5x7 >= selectCount)
											selectItem.extraCountB0 = selectItem.sizeCount5x7 - selectCount; 
										else 
											selectItem.extraCountB0 = 0;
									}
								}
								
								if (couponPaperType.contains("5x7") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount6x8 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount6x8) { 
													selectCount = selectItem.sizeCount6x8;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount6x8;	
											}
										} else { 
											selectCount = selectItem.sizeCount6x8;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 4) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 4) *  selectCount);
	
										selectItem.extraFlagN0 = coupon.couponNo;
										
										if (selectItem.sizeCount6x8 >= selectCount)
											selectItem.extraCountC0 = selectItem.sizeCount6x8 - selectCount; 
										else 
											selectItem.extraCountC0 = 0;
									}
								}
								
								if (couponPaperType.contains("6x8") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount8x10 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount8x10) { 
													selectCount = selectItem.sizeCount8x10;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount8x10;	
											}
										} else { 
											selectCount = selectItem.sizeCount8x10;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 5) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 5) *  selectCount);
										
										selectItem.extraFlagN0 = coupon.couponNo;

										if (selectItem.sizeCount8x10 >= selectCount)
											selectItem.extraCountD0 = selectItem.sizeCount8x10 - selectCount; 
										else 
											selectItem.extraCountD0 = 0;
									}
								}
								
								if (couponPaperType.contains("8x10") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCountA4 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCountA4) { 
													selectCount = selectItem.sizeCountA4;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCountA4;	
											}
										} else { 
											selectCount = selectItem.sizeCountA4;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 6) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 6) *  selectCount);
	
										selectItem.extraFlagN0 = coupon.couponNo;
										
										if (selectItem.sizeCountA4 >= selectCount)
											selectItem.extraCountE0 = selectItem.sizeCountA4 - selectCount; 
										else 
											selectItem.extraCountE0 = 0;
									}
								}
								
								if (couponPaperType.contains("A4") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount10x14 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount10x14) { 
													selectCount = selectItem.sizeCount10x14;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount10x14;	
											}
										} else { 
											selectCount = selectItem.sizeCount10x14;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 10) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 10) *  selectCount);
	
										selectItem.extraFlagN0 = coupon.couponNo;
										
										if (selectItem.sizeCount10x14 >= selectCount)
											selectItem.extraCountF0 = selectItem.sizeCount10x14 - selectCount; 
										else 
											selectItem.extraCountF0 = 0;
									}
								}
								
								if (couponPaperType.contains("10x14") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount11x14 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount11x14) { 
													selectCount = selectItem.sizeCount11x14;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount11x14;	
											}
										} else { 
											selectCount = selectItem.sizeCount11x14;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 7) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 7) *  selectCount);
	
										selectItem.extraFlagN0 = coupon.couponNo;
										
										if (selectItem.sizeCount11x14 >= selectCount)
											selectItem.extraCountG0 = selectItem.sizeCount11x14 - selectCount; 
										else 
											selectItem.extraCountG0 = 0;
									}
								}
								
								if (couponPaperType.contains("11x14") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCount12x17 > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCount12x17) { 
													selectCount = selectItem.sizeCount12x17;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCount12x17;	
											}
										} else { 
											selectCount = selectItem.sizeCount12x17;
										}
										
										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 8) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 8) *  selectCount);
	
										selectItem.extraFlagN0 = coupon.couponNo;
										
										if (selectItem.sizeCount12x17 >= selectCount)
											selectItem.extraCountH0 = selectItem.sizeCount12x17 - selectCount; 
										else 
											selectItem.extraCountH0 = 0;
									}
								}
								
								if (couponPaperType.contains("12x17") || couponPaperType.equals("ALL")) {
									if (selectItem.sizeCountExtra > 0) {
										if (!value.equals("ALL")) {
											try {
												selectCount = Integer.parseInt(value);
												if (selectCount > selectItem.sizeCountExtra) {
													selectCount = selectItem.sizeCountExtra;
												}
											} catch (Exception e) {
												selectCount = selectItem.sizeCountExtra;
											}
										} else {
											selectCount = selectItem.sizeCountExtra;
										}

										if ((coupon.couponPrice * selectCount) < (PageRenderer.getPrintPrice(this, 9) *  selectCount)) 
											selectItem.extraFlagM0 += (coupon.couponPrice * selectCount);
										else
											selectItem.extraFlagM0 += (PageRenderer.getPrintPrice(this, 9) *  selectCount);
	
										selectItem.extraFlagN0 = coupon.couponNo;
										
										if (selectItem.sizeCountExtra >= selectCount)
											selectItem.extraCountI0 = selectItem.sizeCountExtra - selectCount; 
										else 
											selectItem.extraCountI0 = 0;
									}
								}
							}
						} else {
							// Compares against width alone, not width × sortOrder. A 5,000 coupon
							// on a 3,000 item gives 3,000; on an 8,000 item it gives 5,000.
							int itemPrice = selectItem.width;
							if (itemPrice > coupon.couponPrice)
								selectItem.extraFlagM0 = coupon.couponPrice;
							else
								selectItem.extraFlagM0 = itemPrice;
							
							selectItem.extraFlagN0 = coupon.couponNo;
						}
					}
					
					// Runs for every attached type-4 coupon, even when no size matched and the
					// discount stayed 0.
					if (coupon.couponType == 4)
						deliveryCouponPrice += selectItem.extraFlagM0;
					
					// Checked apart from couponType, so any attached coupon with deliveryType 1
					// waives the fee.
					if (coupon.deliveryType == 1)
						isUseDeliveryCouponNo = true;
				}
			}
		}
		
		// Totals and the fee row are redrawn only here, after all coupons are applied.
		updatePrices();
	}
	
	/**
	 * Redraws both delivery radio buttons and the notice from cart.deliveryType. DeliveryCheckTask
	 * calls it from its background thread, so the work is posted to the UI thread.
	 */
	public final void updateDeliveryOptions() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// 1 selects parcel, 11 selects express, and any other value, such as -1 for not
				// chosen, leaves both unselected.
				int deliveryType = cart.deliveryType;
				if (deliveryType == 1) { //일반 배송
					((ImageView) findViewById(R.id.imageParcel)).setImageResource(R.drawable.radio_blue_btn_on);
					((ImageView) findViewById(R.id.imageLightning)).setImageResource(R.drawable.radio_blue_btn_off);
					((TextView) findViewById(R.id.txtParcel)).setTextColor(Color.parseColor("#000000"));
					((TextView) findViewById(R.id.txtLightning)).setTextColor(Color.parseColor("#999999"));
				} else {
					((ImageView) findViewById(R.id.imageParcel)).setImageResource(R.drawable.radio_blue_btn_off);
					// The GONE set in the else branch below is always overridden by the final
					// visibility check after it.
					if (deliveryType == 11) {
						((ImageView) findViewById(R.id.imageLightning)).setImageResource(R.drawable.radio_blue_btn_on);
						((TextView) findViewById(R.id.txtParcel)).setTextColor(Color.parseColor("#999999"));
						((TextView) findViewById(R.id.txtLightning)).setTextColor(Color.parseColor("#000000"));
					} else {
						((TextView) findViewById(R.id.txtParcel)).setTextColor(Color.parseColor("#999999"));
						((ImageView) findViewById(R.id.imageLightning)).setImageResource(R.drawable.radio_blue_btn_off);
						((TextView) findViewById(R.id.txtLightning)).setTextColor(Color.parseColor("#999999"));
						findViewById(R.id.txtLightningNotice).setVisibility(View.GONE);
					}
				}
				// The notice shows for either delivery type once policy text exists, and is hidden
				// while no type is chosen.
				if (!lightningNotice.isEmpty() && cart.deliveryType != -1)
					findViewById(R.id.txtLightningNotice).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.txtLightningNotice).setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 주문 내역 유무
	 */
	public class OrderListCheckTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stored but not read inside the task.
		 */
		public final CartPaymentActivity activity = CartPaymentActivity.this;

		public OrderListCheckTask() {			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Asks the server whether the user has orders. A success result with a non-empty
		 * order_list, or a result_no of "1705", counts as yes. The answer is stored in the
		 * preference that onCreate reads, so a true answer skips this task on later visits.
		 */
		protected Void doInBackground(Void... args) {
			// Identity values come from stored preferences and are appended to the query as they
			// are stored; a missing key adds an empty value.
			SharedPreferences setting = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			AppUtils.getUserInfo(CartPaymentActivity.this);
			AppUtils.getServerUrl(CartPaymentActivity.this);
			Boolean isDelivery = false;

			String checkOrderUrl = "https://app100.shop.example"
					+ "//api/order.class.asp?mode=app_order_list_s2";
			checkOrderUrl += "&user_id="
					+ setting.getString("autologin_userid", "");

			checkOrderUrl += "&page_cnt=5";
			checkOrderUrl += "&sns_site="
					+ setting.getString("user_sns_site", "");
			checkOrderUrl += "&sns_id=" + setting.getString("user_sns_id", "");
			checkOrderUrl += "&sns_key="
					+ setting.getString("user_sns_key", "");
			checkOrderUrl += "&frkey="
					+ setting.getString("friend_invitation", "");

			// Any exception, including a missing "result_no", ends in the empty catch before the
			// preference is written, so the flag keeps its old value and the check runs again next
			// time.
			try {
				String page = AppUtils.getEucKrPage(CartPaymentActivity.this,
						checkOrderUrl);
				JSONObject json = new JSONObject(page);

				// Both a failed result and an empty order list leave the flag false.
				if (json.getString("result").equals("success")) {
					if (json.getJSONArray("order_list").length() > 0) {
						isDelivery = true;
					} else {
						isDelivery = false;
					}
				} else {
					isDelivery = false;
				}

				String result_no = json.getString("result_no");
				if (result_no.equals("1705"))
					isDelivery = true;

				// The write is posted to the UI thread; the chain does not wait for it, since
				// onPostExecute starts the next task regardless.
				if (isDelivery)
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.setPrefBoolean(CartPaymentActivity.this,
									"settlement_isdelivery_notice", true);
						}
					});
				else
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.setPrefBoolean(CartPaymentActivity.this,
									"settlement_isdelivery_notice", false);
						}
					});
			} catch (Exception ex) {
			}
			return null;
		}

		/**
		 * InitTask starts whatever the check found, so a failed request does not stop the screen
		 * from loading.
		 */
		protected void onPostExecute(Void args) {
			super.onPostExecute(args);

			(new InitTask()).execute();	
		}
	}

	/**
	 * 할인 정보 로드
	 */
	public class InitTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Modal, non-cancelable spinner shown while the discount loader is built.
		 */
		public LoadingDialog progressDialog;

		public InitTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(CartPaymentActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * The loader is built off the UI thread. With no network it is not created, and
		 * discountLoader keeps whatever value it had before.
		 */
		protected Void doInBackground(Void... args) {
			if (AppUtils.isNetworkAvailable(CartPaymentActivity.this)) {
				discountLoader = new DiscountEventLoader(CartPaymentActivity.this);
			}
			return null;
		}

		/**
		 * Starting CouponListTask here keeps the order: coupons are applied only after the loader
		 * that updatePrices needs exists.
		 */
		protected void onPostExecute(Void args) {
			if (progressDialog != null)
				progressDialog.dismiss();

			(new CouponListTask()).execute();	
		}
	}

	/**
	 * Coupon 리스트 조회 
	 */
	public class CouponListTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Raw response text; it stays null when the request throws IOException.
		 */
		public LoadingDialog progressDialog;
		public String couponPage;

		public CouponListTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(CartPaymentActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			SharedPreferences setting = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			AppUtils.getServerUrl(CartPaymentActivity.this);

			String urlStr = "https://app100.shop.example/" + "/api/coupon.class.asp?mode=app_economic_coupon";
			urlStr += "&user_id=" + setting.getString("autologin_userid", "");
			urlStr += "&sns_site=" + setting.getString("user_sns_site", "");
			urlStr += "&sns_id=" + setting.getString("user_sns_id", "");
			urlStr += "&sns_key=" + setting.getString("user_sns_key", "");
			urlStr += "&frkey=" + setting.getString("friend_invitation", "");
			
			try {
				couponPage = AppUtils.getEucKrPage(CartPaymentActivity.this, urlStr);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void args) {
			// Renders the list straight away, leaving the spinner and skipping coupons and the
			// delivery check.
			if (isCancelled()) {
				renderCartItems();
			} else {
				progressDialog.dismiss();
				try {					
					// With no response, only the item rows are drawn: coupons are not applied, so
					// the totals are not computed, and DeliveryCheckTask does not start. On a
					// response, it replaces resultData before parsing.
					if (couponPage == null) {
						renderCartItems();
						return;
					} else
						resultData = couponPage;
					
					// A failed parse jumps to the catch, which also skips applyCoupons but still
					// starts DeliveryCheckTask.
					JSONObject couponList_json = new JSONObject(couponPage);
					// A non-success result only renders the rows and ends the chain here.
					if (!couponList_json.getString("result").equals("success")) {
						renderCartItems();
						return;
					}
					
					// getString turns a JSON array into its text form, so "no" marks the empty
					// case and anything else is read as the coupon array.
					if (!couponList_json.getString("coupon").equals("no")) {
						JSONArray arry_main = couponList_json.getJSONArray("coupon");
						for (int i = 0; i < arry_main.length(); i++) {
							JSONObject couponList_inner = arry_main.getJSONObject(i);
							
							Coupon coupon = new Coupon();
							// The numeric fields arrive as strings and are parsed to int.
							coupon.couponNo = Integer.parseInt(couponList_inner.getString("coupon_uid"));
							coupon.couponType = Integer.parseInt(couponList_inner.getString("coupon_type"));
							coupon.deliveryType = Integer.parseInt(couponList_inner.getString("delivery_type"));
							coupon.couponName = couponList_inner.getString("coupon_name");
							coupon.couponStartDate = couponList_inner.getString("coupon_start_date");
							coupon.couponEndDate = couponList_inner.getString("coupon_end_date");
							coupon.couponSize = couponList_inner.getString("coupon_size");
							coupon.couponPrice = Integer.parseInt(couponList_inner.getString("coupon_price"));
							
							// Links the coupon to an item that already carries its number, so
							// earlier coupon choices come back after a reload; when several items
							// match, the last one wins because the loop does not break.
							for (OrderItem item : cart.items) {
								if (item.extraFlagN0 == coupon.couponNo)
									coupon.cartingItemNo = item.id;
							}

							// The list only grows here; couponList is not cleared first.
							couponList.add(coupon);
						}			
					}
					// Runs even with no coupons, so the totals are always computed before
					// DeliveryCheckTask reads totalPrice for settlement_price.
					applyCoupons();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				(new DeliveryCheckTask()).execute();
			}
		}
	}
	
	/**
	 * 배송 정책 조회
	 */
	public class DeliveryCheckTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stored but not read inside the task.
		 */
		public final CartPaymentActivity activity = CartPaymentActivity.this;
		public LoadingDialog progressDialog;
		
		public DeliveryCheckTask() {
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new LoadingDialog(CartPaymentActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Builds the delivery-policy query from identity preferences, the cart's item numbers, the
		 * current total, a region flag and the postal code, then reads the XML reply into the
		 * express-delivery fields. It may switch the cart to parcel delivery while parsing, which
		 * is why updateDeliveryOptions posts to the UI thread.
		 */
		protected Void doInBackground(Void... args) {
			SharedPreferences setting = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			AppUtils.getServerUrl(CartPaymentActivity.this);
			// user_id is the first parameter, so its value is appended straight after the "="
			// already in the string.
			String urlStr = "https://app100.shop.example/" + "/api/delivery.class.s5.asp?mode=delivery_check&user_id=";
			
			urlStr += "" + setting.getString("autologin_userid", "");
			urlStr += "&sns_site=" + setting.getString("user_sns_site", "");
			urlStr += "&sns_id=" + setting.getString("user_sns_id", "");
			urlStr += "&sns_key=" + setting.getString("user_sns_key", "");
			urlStr += "&frkey=" + setting.getString("friend_invitation", "");

			// Joins each item's nameText with "-", so items "101" and "205" give "101-205"; an
			// empty cart sends an empty value.
			String basketNo = "";
			for (int i = 0; i < cart.items.size(); i++) {
				OrderItem item = cart.items.get(i);
				if (basketNo.isEmpty())
					basketNo = item.nameText;
				else 
					basketNo += "-" + item.nameText;
			}
			urlStr += "&basket_no=" + basketNo;
			// Uses the totalPrice from the last updatePrices, so it includes the 3,000 fee when
			// one was added.
			urlStr += "&settlement_price=" + totalPrice;
			
			// The flag is 1 only when the delivery address starts with "서울", the prefix the code
			// checks.
			boolean isSeoulDelivery = false;

			if (deliveryInfo != null && deliveryInfo.address != null) {
				if (deliveryInfo.address.startsWith("서울"))
					isSeoulDelivery = true;	
			}
			
			int seoulDelivery = 0;
			if (isSeoulDelivery)
				seoulDelivery = 1;
			else
				seoulDelivery = 0;

			urlStr += "&seoul=" + seoulDelivery;
			
			// The two postal-code parts are concatenated with no separator.
			urlStr += "&post=" + deliveryInfo.postCode1 + deliveryInfo.postCode2;

			try {
				// A null stream skips parsing and leaves every policy field as it was.
				InputStream fstream = AppUtils.openUrlStream(urlStr);
				if (fstream != null) {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Entity references are kept unexpanded while the reply is parsed.
					dbf.setExpandEntityReferences(false);
					DocumentBuilder db;
					db = dbf.newDocumentBuilder();
					Document doc = db.parse(fstream);
					Element e = doc.getDocumentElement();
					NodeList nl = e.getChildNodes();
					// Only direct children of the root are read, in document order. check_info
					// relies on lightningDeliveryView already being set, so it only takes effect
					// when delivery_policy comes before lightning_policy in the reply.
					for (int index = 0; index < nl.getLength(); index++) {
						Node node = nl.item(index);
						//delivery_policy
						if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("delivery_policy")) {
							// Inside delivery_policy: lightning_delivery_view sets the option
							// state, delivery_info gives the limits and the notice text, and
							// lightning_delivery_msg gives the dialog message.
							NodeList childNodeList = nl.item(index).getChildNodes();
							for (int i = 0; i < childNodeList.getLength(); i++) {
								Node node1 = childNodeList.item(i);
								if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("lightning_delivery_view")) {
									Element el = (Element) node1;
									lightningDeliveryView = Integer.parseInt(el.getTextContent());
								} else if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("delivery_info")) {
									Element el = (Element) node1;
									// Missing attributes give empty strings, which
									// Integer.parseInt rejects.
									epostOrderLimitPrice = Integer.parseInt(el.getAttribute("epost_order_limit_price"));
									Integer.parseInt(el.getAttribute("epost_delivery_price"));
									lightningOrderLimitPrice = Integer.parseInt(el.getAttribute("lightning_order_limit_price"));
									// The notice is the element's full text, with newlines kept
									// until onPostExecute flattens them.
									lightningNotice = el.getTextContent();
								} else if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("lightning_delivery_msg")) {
									Element el = (Element) node1;
									lightningMessage = el.getTextContent();
								}
							}
						//lightning_policy
						} else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("lightning_policy")) {
							// Inside lightning_policy: check_info can turn express off for this
							// order, and check_msg can replace the dialog message.
							NodeList childNodeList = nl.item(index).getChildNodes();
							for (int i = 0; i < childNodeList.getLength(); i++) {
								Node node1 = childNodeList.item(i);
								//check_info
								if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("check_info")) {
									Element el = (Element) node1;
									// A view of 1 with check_info 0 becomes 2 and forces parcel
									// delivery (type 1). When check_info is not 0, or the option
									// is hidden (0), nothing changes.
									if (lightningDeliveryView == 1 && Integer.parseInt(el.getTextContent()) == 0) {
										lightningDeliveryView = 2;
										cart.deliveryType = 1;
										updateDeliveryOptions();
									}
								//check_msg
								} else if (node1.getNodeType() == Node.ELEMENT_NODE && node1.getNodeName().equals("check_msg")) {
									Element el = (Element) node1;
									// Empty check_msg text leaves the earlier message in place.
									if (!el.getTextContent().isEmpty())
										lightningMessage = el.getTextContent();
								} 
							}
						}
					}
				}	 
			}catch (IOException e) {
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Applies the parsed policy to the views on the UI thread, redraws the item list, and
		 * re-shows the express message when a chosen express option was just turned off.
		 */
		protected void onPostExecute(Void unused) {
			// When cancelled, the list is drawn without the policy changes and the spinner is not
			// dismissed.
			if (isCancelled()) {
				renderCartItems();
			} else {
				progressDialog.dismiss();
				// Both real newlines and literal backslash-n pairs become spaces, so "A\nB" shows
				// as "A B" on one line.
				if (!lightningNotice.isEmpty()) {
					lightningNotice = lightningNotice.replace("\n", " ");
					lightningNotice = lightningNotice.replace("\\n", " ");
					((TextView) findViewById(R.id.txtLightningNotice)).setText(lightningNotice);
				}
				// "<br>" tags and carriage returns become newlines for the dialog text.
				if (lightningMessage != null && !lightningMessage.isEmpty()) {
					lightningMessage = lightningMessage.replaceAll("<br>", "\n");
					lightningMessage = lightningMessage.replaceAll("\r", "\n");
				}

				// With the option hidden, the cart is forced to parcel delivery, so the next-step
				// check for a chosen type always passes.
				if (lightningDeliveryView == 0) {
					findViewById(R.id.layoutLightning).setVisibility(View.GONE);
					cart.deliveryType = 1;
				} else
					findViewById(R.id.layoutLightning).setVisibility(View.VISIBLE);

				// Needed after the possible deliveryType change above; it also refreshes the
				// notice visibility.
				updateDeliveryOptions();
				
				// Each completed delivery check rebuilds the whole list; renderCartItems clears
				// the container first, so rows are not doubled.
				renderCartItems();
				
				// Only a user who had picked express sees the message again. On dismiss the view
				// is still 2, so the cart falls back to parcel and the flag is cleared.
				if (lightningSelected && lightningDeliveryView == 2) {
					Dialog dialog = new DeliveryMessageDialog(CartPaymentActivity.this, lightningMessage);		
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {			
							// The branch reads the current field when the dialog closes, not its
							// value when the dialog opened.
							if (lightningDeliveryView == 2) {
								cart.deliveryType = 1;
								lightningSelected = false;
							} else {
								cart.deliveryType = 11;
								lightningSelected = true;
							}
							updateDeliveryOptions();
						}
					});
					dialog.show();
				}
			}
		}
	}
	
	/**
	 * Handles the answer from CouponApplyActivity, started with request code 1 from a row's coupon
	 * button. CartNo indexes cart.items; CouponNo and OldCouponNo index couponList, with negative
	 * values meaning none.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes and cancelled results leave the coupons as they were.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			int cartNo = data.getIntExtra("CartNo", 0);
			int couponNo = data.getIntExtra("CouponNo", 0);
			int oldCouponNo = data.getIntExtra("OldCouponNo", 0);
			
			// The previous coupon gets cartingItemNo -1, so applyCoupons skips it until it is
			// attached again.
			if (oldCouponNo >= 0)
				couponList.get(oldCouponNo).cartingItemNo = -1;
			
			// A negative CouponNo only clears the item's coupon number.
			if (couponNo < 0)
				cart.items.get(cartNo).extraFlagN0 = 0;
			else {
				cart.items.get(cartNo).extraFlagN0 = couponList.get(couponNo).couponNo;
				couponList.get(couponNo).cartingItemNo = cart.items.get(cartNo).id;
			}
			
			// Recomputing changes totalPrice, so the delivery policy is asked again with the new
			// settlement_price; that task ends by redrawing the rows.
			applyCoupons();
			(new DeliveryCheckTask()).execute();
		}
	}

	/**
	 * Goes back to the address input screen, handing over the cart through its static field and
	 * both addresses as extras, then closes this screen with no transition animation.
	 */
	@Override public void onBackPressed() {
		Intent idt = new Intent(CartPaymentActivity.this,DeliveryInfoInputActivity.class);
		DeliveryInfoInputActivity.sharedCartData = cart;
		idt.putExtra("OrderMemberInfo", orderMemberInfo);
		idt.putExtra("DeliveryInfo", deliveryInfo);
		startActivity(idt);
		finish();
		overridePendingTransition(0, 0);
	}
	
	/**
	 * One handler for every clickable view, chosen by view id.
	 */
	@Override
	public void onClick(View v) {
		Dialog dialog;
		switch (v.getId()) {
			case R.id.btnBack:
				onBackPressed();
				break;
			// Both buttons go to the payment-method step.
			case R.id.btnNext:
			case R.id.btnInputDelivery:
				String message = "";
				// -1 means no delivery type is chosen; the toast below is reached only in that
				// case.
				if (cart.deliveryType != -1) {
					boolean isPrincessNote9Bundle = false;
					// Payment is blocked while any type 3 item whose library entry name equals
					// "Note9s" has no coupon (extraFlagN0 is 0).
					for (OrderItem item : cart.items) {
						if (item.productType == 3 && item.<app.model.BookData>getLibraryEntry().bookName.equals("Note9s") && item.extraFlagN0 == 0) {
							isPrincessNote9Bundle = true;
							break;
						}
					}
					
					if (isPrincessNote9Bundle) {
						message = "갤럭시노트9 폰케이스에 쿠폰을 적용해 주십시오.";
						Toast.makeText(CartPaymentActivity.this, message, Toast.LENGTH_SHORT).show();	
						return;
					}
					
					// Without free delivery, the two stored delivery preferences are cleared
					// before moving on.
					if (!isFreeDelivery) {
						AppUtils.setPrefString(CartPaymentActivity.this, "settlement_delivery_price", "");
						AppUtils.setPrefString(CartPaymentActivity.this, "settlement_delivery_info", "");
					}
					
					// The cart goes through PayMethodActivity's static field, so that screen works
					// on this same object; the address extras and resultData go with the intent.
					Intent idt = new Intent(CartPaymentActivity.this,PayMethodActivity.class);
					PayMethodActivity.sharedOrder = cart;
					idt.putExtra("OrderMemberInfo", orderMemberInfo);
					idt.putExtra("DeliveryInfo", deliveryInfo);
					idt.putExtra("Result", resultData);
					startActivity(idt);
					finish();
					overridePendingTransition(0, 0);
					return;
				} else
					message = "배송방법을 선택해주세요.";
				Toast.makeText(CartPaymentActivity.this, message, Toast.LENGTH_SHORT).show();	
				break;
			// The guide dialog gets the two limits and the notice text parsed by
			// DeliveryCheckTask; before that task finishes it shows the defaults, 0 and "".
			case R.id.imageDeliveryHelp:
				dialog = new DeliveryGuideDialog(this);
				
				((DeliveryGuideDialog) dialog).paymentAmount = epostOrderLimitPrice;
				((DeliveryGuideDialog) dialog).minFreeAmount = lightningOrderLimitPrice;
				((DeliveryGuideDialog) dialog).lightningNotice = lightningNotice;
				dialog.show();
				break;
			// Chooses parcel delivery directly and clears any earlier express choice.
			case R.id.imageParcel:
			case R.id.txtParcel:
				cart.deliveryType = 1;
				lightningSelected = false;
				updateDeliveryOptions();
				break;
			// Express is set at once, but the radio buttons are only redrawn when the message
			// dialog is dismissed. On dismiss it falls back to parcel when the option is in state
			// 2 and keeps express otherwise.
			case R.id.imageLightning:
			case R.id.txtLightning:
				cart.deliveryType = 11;
				dialog = new DeliveryMessageDialog(CartPaymentActivity.this, lightningMessage);		
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						if (lightningDeliveryView == 2) {
							cart.deliveryType = 1;
							lightningSelected = false;
						} else {
							cart.deliveryType = 11;
							lightningSelected = true;
						}
						updateDeliveryOptions();
					}
				});
				dialog.show();
				break;
		}
	}
	
	//주문상품 렌더링 
	public final void renderCartItems() {
		// Draws one row per cart item, reading each product's saved project through the store, and
		// sets the coupon button on each row. Some branches overwrite cartingItem.width with the
		// stored project's price. That value only reaches the totals on the next updatePrices,
		// such as after a coupon change.
		dbHelper.open();
		// The container is cleared first because this runs again after each delivery check.
		itemContainer.removeAllViews();
		final LayoutInflater inflater = LayoutInflater.from(this);
		
		// i is the position in cart.items, including rows that are skipped, so the index later
		// handed to CouponApplyActivity still points into cart.items.
		for (int i = 0; i < cart.items.size(); i++) {
			final OrderItem cartingItem = cart.items.get(i);
			int productType = cartingItem.productType;
			String sCoverKind = "";
			View itemView;

			// Photo prints use their own layout, with one line per size that has prints.
			if (productType == 0) { 				// 상품타입 : 사진인화
				itemView = inflater.inflate(R.layout.cart_payment_item, null);
				// libraryId 1 is shown as glossy (유광); any other value as matte (무광).
				String kind = "사진인화 " + 
						((cartingItem.libraryId == 1) ? " (유광)" : " (무광)");
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(kind);
				
				String priceValue = "";

				// The first size with prints starts the text; each later one adds a newline and is
				// appended through a new StringBuilder seeded with the text so far.
				// CountLabels.appendSizeLabel writes the size label after the given prefix, and
				// appendCount adds the count with the "장" unit.
				if (cartingItem.sizeCount3x5 > 0) {
					StringBuilder builder = new StringBuilder();
					CountLabels.appendSizeLabel(0, builder, "   - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount3x5, "장");
				}
				
				if (cartingItem.sizeCountD4 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(1, builder, "   - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCountD4, "장");
				}
				if (cartingItem.sizeCount4x6 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(2, builder, "    - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount4x6, "장");
				}
				
				if (cartingItem.sizeCount5x7 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(3, builder, "   - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount5x7, "장");
				}
				
				if (cartingItem.sizeCount6x8 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(4, builder, "   - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount6x8, "장");
				}

				if (cartingItem.sizeCount8x10 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(5, builder, "   - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount8x10, "장");
				}
				
				if (cartingItem.sizeCountA4 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(6, builder, "  - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCountA4, "장");
				}
				
				if (cartingItem.sizeCount10x14 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(10, builder, "  - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount10x14, "장");
				}

				if (cartingItem.sizeCount11x14 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(7, builder, " - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount11x14, "장");
				}
				
				if (cartingItem.sizeCount12x17 > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(8, builder, " - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCount12x17, "장");
				}
				
				if (cartingItem.sizeCountExtra > 0) {
					if (!priceValue.equals(""))
						priceValue += "\n";
					StringBuilder builder = new StringBuilder(priceValue);
					CountLabels.appendSizeLabel(9, builder, " - ");
					priceValue = CountLabels.appendCount(builder, cartingItem.sizeCountExtra, "장");
				}
				
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(priceValue);
				((TextView) itemView.findViewById(R.id.txtTotalPrice)).setText(String.format("%,d원", cartingItem.width));
				// The first frame's image is the thumbnail, loaded with a bound of 1000 instead of
				// the 512 used elsewhere.
				if (cartingItem.cachedFrameSet.size() > 0) {
					Bitmap thumb = AppUtils.loadBitmap(cartingItem.cachedFrameSet.get(0).path, 1000);
					((ImageView) itemView.findViewById(R.id.imgPhoto)).setImageBitmap(thumb);
					// A single frame drops the stacked background and gets right padding instead.
					if (cartingItem.cachedFrameSet.size() == 1) {
						((ImageView) itemView.findViewById(R.id.imgPhoto)).setBackgroundDrawable(null);
						((ImageView) itemView.findViewById(R.id.imgPhoto)).setPadding(0, 0, 10, 0);
					}
				}
			} else if (productType == 1) {
				itemView = null;
			} else if (productType == 12) { // 포토북
				// Photo book (type 12): a missing record skips the row.
				PhotoBookData photoBookData = dbHelper.getPhotoBook(cartingItem.productRowId);
				if (photoBookData == null)
					continue;

				PageRenderer.getBookSpec(this, photoBookData.pagesPerSpread);
				PageRenderer.getBookPrice(this, photoBookData.pagesPerSpread, photoBookData.currentPageIndex);
				PageRenderer.getCoverOptionPrice(this, photoBookData.pagesPerSpread, photoBookData.currentPageIndex);

				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				// The cover image file is named after the book's createTime under photobookPath.
				String bookPhotoFileName = String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(photoBookData.createTime));
				Bitmap bookPhotoBmp = AppUtils.loadBitmap(bookPhotoFileName, 512);
				if (bookPhotoBmp != null) {
					// Pattern letter "H" marks a hardcover: it gets a cover shadow or a shadow
					// frame, depending on isOtherType. Other books show the plain image with right
					// padding.
					if (PageRenderer.getPatternLetter(photoBookData.pagesPerSpread).equals("H")) { //하드커버
						if (PageRenderer.isOtherType(photoBookData.pagesPerSpread))
							((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(PageRenderer.addCoverShadow(this, bookPhotoBmp, ""));
						else 
							((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(PageRenderer.addShadowFrame(this, bookPhotoBmp, ""));
					} else {
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				}
				String sTitle;
				
				// With no title, the book's defaultTitle is used as it is.
				if (photoBookData.title != null && !photoBookData.title.equals("")) {//제목
					// Pieces split on the literal "/n" marker are joined back, so "Summer/nTrip"
					// becomes "SummerTrip".
					String[] arrTitle = photoBookData.title.split("/n");
					sTitle = "";
					for (int i2 = 0; i2 < arrTitle.length; i2++) {
						sTitle = sTitle + arrTitle[i2];
					}
					// The length check uses sTitle, which has had the "/n" markers
					// removed, so substring is only taken on a joined title longer than 8
					// characters.
					if (sTitle.length() > 8)
						sTitle = sTitle.substring(0, 8) + "...";
				} else 
					sTitle = photoBookData.defaultTitle;
			
				//커버타입
				if (photoBookData.fileName != null && !photoBookData.fileName.equals("")) {
					// A known cover code picks the text; an unknown code leaves sCoverKind empty.
					switch (photoBookData.fileName) {
					case "LF":
						sCoverKind = "레이플랫 ";
						break;
					case "MP":
						sCoverKind = "무광 ";
						break;
					case "GP":
						sCoverKind = "유광 ";
						break;
					case "PP":
						sCoverKind = "프리미엄 ";
						break;
					}
				} else {
					// Without a code, index 0 shows glossyOptions[1] and index 1 shows
					// glossyOptions[0]; any other index is used directly.
					if (photoBookData.currentPageIndex == 0) 
						sCoverKind = StoragePaths.glossyOptions[1] + " ";
					else
						sCoverKind = (photoBookData.currentPageIndex == 1) ? 
							StoragePaths.glossyOptions[0] + " " : StoragePaths.glossyOptions[photoBookData.currentPageIndex] + " ";
				}
				
				// The extra badge is shown only for books with useAiro set.
				if (photoBookData.useAiro)
					((ImageView) itemView.findViewById(R.id.imgAiro)).setVisibility(View.VISIBLE);
				else
					((ImageView) itemView.findViewById(R.id.imgAiro)).setVisibility(View.GONE);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);

				// The label combines the pattern tag, the cover type, the cover kind and maxPages.
				if (PageRenderer.getPatternLetter(photoBookData.pagesPerSpread).equals("H")) { //하드커버
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(
							PageRenderer.getPatternTag(photoBookData.pagesPerSpread) + "하드커버 포토북 (" + sCoverKind + photoBookData.maxPages + "P)");
				} else {
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(
							PageRenderer.getPatternTag(photoBookData.pagesPerSpread) + "소프트커버 포토북 (" + sCoverKind + photoBookData.maxPages + "P)");
				}
				
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width * cartingItem.sortOrder) + "원");
			} else if (productType == 9) {	// 달력
				// Calendar (type 9): a missing record skips the row.
				CalendarProject projectInfo = dbHelper.loadPhotoBook(cartingItem.productRowId);
				if (projectInfo == null)
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String bookPhotofileName = String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(projectInfo.createdAt));
				Bitmap bookPhotoBmp = AppUtils.loadBitmap(bookPhotofileName, 512);				
			
				// cardType 21 adds padding and sets the image only when it loaded; other card
				// types always set it, even to null.
				if (projectInfo.cardType == 21) {
					if (bookPhotoBmp != null) {
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else
					((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);
				
				String sTitle = "";
				String[] arrTitle = projectInfo.name.split("/n");
				for (int i2 = 0; i2 < arrTitle.length; i2++) {
					sTitle = sTitle + arrTitle[i2];
				}
				// The length check and the cut use the raw name with its "/n" markers, so a name
				// over 8 characters shows its first 8 raw characters followed by "...".
				if (projectInfo.name.length() > 8)
					sTitle = projectInfo.name.substring(0, 8) + "...";
				
				// layout indexes glossyOptions directly, with no range check.
				String subTitle = " (" + StoragePaths.glossyOptions[projectInfo.layout] + ")";
				
				String period = "";
				// Only the "S8" template shows a month range and takes its price from the project.
				if (projectInfo.templateCode != null && projectInfo.templateCode.equals("S8")) {
					subTitle = " (" + StoragePaths.glossyOptions[projectInfo.layout] + " / ";
					
					// monthPerPage comes from PageRenderer.sizeGroup for the card type.
					int monthPerPage = PageRenderer.sizeGroup(projectInfo.cardType);
					// Two pages are left out of the count, so 14 pages at 1 month per page give
					// 12.
					int totalPage = (projectInfo.pageCount - 2) / monthPerPage;
					// endMonth is a 0-based month counter: with currentMonth 3 and 12 months it is
					// 3 + 12 − 2 = 13.
					int endMonth = projectInfo.currentMonth + totalPage - 1 - 1;
					// From 13 this gives month 2 (13 % 12 + 1) of currentYear + 1 (13 / 12 = 1),
					// so the label runs from March to February of the next year.
					int endCalMonth = endMonth % 12 + 1;
					int endCalYear = endMonth / 12 + projectInfo.currentYear;

					period = String.format("%d년 %d월 ~ %d년 %d월)", 
							projectInfo.currentYear, 
							projectInfo.currentMonth, 
							endCalYear, 
							endCalMonth);
				}
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(PageRenderer.getItemTitle(projectInfo.cardType) + subTitle + period);
				// For this template the item's width becomes the project's style value before the
				// price line is drawn.
				if (projectInfo.templateCode != null && projectInfo.templateCode.equals("S8"))
					cartingItem.width = projectInfo.style;
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width) * cartingItem.sortOrder) + "원");
			} else if (productType == 10) {	// 인화포토북
				// the print photo book is the galrilio book its edit screen keeps (GALRILIO record, its id the cover image's name)
				Book printBook = dbHelper.loadCartInfo(cartingItem.productRowId);
				// Type 10 book: a missing record skips the row.
				if (printBook == null)
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String bookPhotofileName = String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(printBook.createdAt));
				Bitmap bookPhotoBmp = AppUtils.loadBitmap(bookPhotofileName, 512);
				// The padded, image-only form is used when the version has no cover thumbnail.
				if (!PageRenderer.hasCoverThumbnail(printBook.version)) {
					if (bookPhotoBmp != null) {
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else
					((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);
				
				String sTitle = "";
				String[] arrTitle = printBook.bookName.split("/n");
				for (int i2 = 0; i2 < arrTitle.length; i2++) {
					sTitle = sTitle + arrTitle[i2];
				}
				if (printBook.bookName.length() > 8)
					sTitle = printBook.bookName.substring(0, 8) + "...";
				// A simple book or special cover replaces the title, and the special cover wins
				// when both checks are true.
				if (PageRenderer.isSimpleBook(printBook.version))
					sTitle = "심플북";
				if (PageRenderer.isSpecialCover(printBook.version))
					sTitle = "프로포토북";
				
				String coatingName = StoragePaths.glossyOptions[printBook.coating];
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);
				
				String bookType;
				// Cover code "H" reads as hardcover unless coverOption is 1; any code other than
				// "S" reads as leather/fabric; "S" reads as a stand for simple books and as
				// softcover otherwise.
				if (PageRenderer.getCoverTypeCode(printBook.version).equals("H")) {
					if (printBook.coverOption != 1)
						bookType = PageRenderer.getPaperSizeName2(printBook.version) + " 하드커버 인화포토북 (" + printBook.maxPages + "P)";
					else
						bookType = PageRenderer.getPaperSizeName2(printBook.version) + " 소프트커버 인화포토북 (" + printBook.maxPages + "P)";
				} else if (!PageRenderer.getCoverTypeCode(printBook.version).equals("S"))
					bookType = PageRenderer.getPaperSizeName2(printBook.version) + " 레더/패브릭 인화포토북 (" + printBook.maxPages + "P)";
				else if (PageRenderer.isSimpleBook(printBook.version))
					bookType = PageRenderer.getPaperSizeName2(printBook.version) + " / 거치대";
				else
					bookType = PageRenderer.getPaperSizeName2(printBook.version) + " 소프트커버 인화포토북 (" + printBook.maxPages + "P)";
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(bookType);
				
				if (PageRenderer.isSpecialCover(printBook.version)) {
					// logoPosition "2" is shown as bottom right (우측하단); any other value as center
					// (중앙).
					String position = printBook.logoPosition.equals("2") ? "우측하단" : "중앙";
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(
							PageRenderer.getPaperSizeName2(printBook.version) + " / 레더 / " + printBook.leatherColor + " / "
							+ printBook.foilColor + " / " + position + "/ " + printBook.foilText + " / " + printBook.maxPages + "p");
				}
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width * cartingItem.sortOrder) + "원");
			} else if (productType == 18) {	// 출력물
				// the print project is the design its edit screen keeps (OUTPUT record, its id the image's name under outputPath;
				// the design's name, print flags and design code as the edit screen's product line reads them)
				DesignState printProject = dbHelper.loadCoverDesign(cartingItem.productRowId);
				// Output (type 18): a missing record skips the row.
				if (printProject == null)
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String photoFileName = String.format("%s%s.png", StoragePaths.outputPath, String.valueOf(printProject.createdAt));
				Bitmap bitmap = AppUtils.loadBitmap(photoFileName, 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				String sizeName = PageRenderer.getPaperSizeName3(printProject.designType);
				int sheetCount = printProject.pageCount;
				// Single-sided designs show half of pageCount, so 10 pages show as 5 sheets;
				// dual-page designs keep the full count and get the "방수" prefix.
				int halfCount = sheetCount / 2;
				String sTitle;
				if (printProject.dualPage)
					sTitle = "방수";
				else {
					sheetCount = halfCount;
					sTitle = "";
				}
				
				// The cut-line type picks the product name; slogan and postcard show a sheet
				// count, the poster does not.
				if (PageRenderer.getCutlineType(printProject.designType).equals("slogan")) {
					sTitle = sTitle + "종이슬로건";
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(sizeName + "(" + sheetCount + "장)/" + printProject.galriLio.fontFace);
				} else if (PageRenderer.getCutlineType(printProject.designType).equals("poster")) {
					sTitle = sTitle + "포스터";
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(sizeName + "/" + printProject.galriLio.fontFace);
				} else if (PageRenderer.getCutlineType(printProject.designType).equals("postcard")) {
					sTitle = sTitle + "포토엽서";
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(sizeName + "(" + sheetCount + "장)/" + printProject.galriLio.fontFace);
				} else if (printProject.designType == 22) {
					try {
						String coating = "무광";
						// outputWidth 1 reads as glossy and outputHeight 1 adds the retouch
						// suffix.
						if (printProject.outputWidth == 1)
							coating = "유광";
						sTitle = "디자인 증명사진";
						String option;
						if (printProject.outputHeight == 1)
							option = printProject.path.replaceAll("did", "") + " / " + coating + " / 보정";
						else
							option = printProject.path.replaceAll("did", "") + " / " + coating;
						((TextView) itemView.findViewById(R.id.txtBookType)).setText(option);
						// The item's width is replaced with the price DesignListLoader gives for
						// the design path.
						if (printProject.path != null && !printProject.path.equals(""))
							cartingItem.width = (int) DesignListLoader.load(this, printProject.path).getPrice();
					} catch (Exception e) {
					}
				} else
					sTitle = sTitle + "출력";
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width * cartingItem.sortOrder) + "원");
			} else if (productType == 21) {	// 스티커
				// Sticker (type 21): a missing record skips the row.
				StickerProject stickerProject = dbHelper.getStickerProject(cartingItem.productRowId);
				if (stickerProject == null)
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				int kind = stickerProject.mode;
				// Modes 9, 10, 11 and 13 store their image under the sheet path; other modes use
				// stickerPath.
				String photoFileName = (kind != 9 && kind != 10 && kind != 13 && kind != 11)
						? String.format("%s%s.png", StoragePaths.stickerPath, String.valueOf(stickerProject.createdAt))
						: String.format("%s%s.png", StoragePaths.stickerSheetPath, String.valueOf(stickerProject.createdAt));
				Bitmap bitmap = AppUtils.loadBitmap(photoFileName, 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(PageRenderer.getStickerTypeName(stickerProject.mode));
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(stickerProject.stickerCount + "매");
				
				kind = stickerProject.mode;
				// Modes 9 to 11 show a size label and "실버" when the first photo's description is
				// "svr", "화이트" otherwise. Mode 12 shows the first photo's fontFace, mode 13 its
				// thumbnail value with "cm", and other modes keep the count line.
				if (kind != 9 && kind != 10 && kind != 11) {
					if (kind == 12) {
						if (stickerProject.photos.size() > 0)
							((TextView) itemView.findViewById(R.id.txtBookType)).setText(stickerProject.photos.get(0).fontFace);
					} else if (kind == 13 && stickerProject.photos.size() > 0)
						((TextView) itemView.findViewById(R.id.txtBookType)).setText(stickerProject.photos.get(0).thumbnail + "cm");
				} else {
					String kindName = PageRenderer.getStickerSizeLabel(stickerProject.mode) + " / ";
					boolean isSilver = stickerProject.photos.get(0).description.equals("svr");
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(kindName + (isSilver ? "실버" : "화이트"));
				}
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width * cartingItem.sortOrder) + "원");
			} else if (productType == 32) { // 디카북
				// Type 32 always uses the first product from ProductConfigLoader for its title and
				// type text.
				BookData book = ProductConfigLoader.loadProducts(this, false).get(0);

				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				// The thumbnail is named after productRowId, not a creation time.
				String fileName = String.format("%s%s.png", StoragePaths.galrilioPath, String.valueOf(cartingItem.productRowId));
				Bitmap bitmap = AppUtils.loadBitmap(fileName, 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
			
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(book.fontFace);
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(book.makerText);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width  * cartingItem.sortOrder)) + "원");
			} else if (productType == 25) { // 투명포토카드
				// Type 25: a missing record skips the row; the type text is fixed.
				PhotoCardProject projectInfo = dbHelper.getPhotoCardProject(cartingItem.productRowId);
				if (projectInfo == null)
					continue;

				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				String bookPhotoFileName = String.format("%s%s.png", StoragePaths.transPhotocardPath, 
						String.valueOf(projectInfo.createdAt));

				Bitmap bookPhotoBmp = AppUtils.loadBitmap(bookPhotoFileName, 512);					
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);

				((TextView) itemView.findViewById(R.id.txtTitle)).setText("투명포토카드");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText("17장");
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width  * cartingItem.sortOrder)) + "원");
			} else if (productType == 26) { // 포토카드
				// Type 26: a missing record skips the row; the image is named after the card's
				// idx.
				CardInfo cardInfo = dbHelper.loadCard(cartingItem.productRowId);
				if (cardInfo == null)
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
	
				String bookPhotoFileName = String.format("%s%s.png", StoragePaths.photocardPath, 
						String.valueOf(cardInfo.idx));

				Bitmap bookPhotoBmp = AppUtils.loadBitmap(bookPhotoFileName, 512);					
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);

				((TextView) itemView.findViewById(R.id.txtTitle)).setText("포토카드");
				
				// paperType 0 is shown as matte; any other value as glossy.
				if (cardInfo.paperType == 0)
					((TextView) itemView.findViewById(R.id.txtBookType)).setText("17장 / 무광");
				else
					((TextView) itemView.findViewById(R.id.txtBookType)).setText("17장 / 유광");
					
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width  * cartingItem.sortOrder)) + "원");
			} else if (productType == 30) { // 롱포토 스티커
				// Type 30: a missing record skips the row, and the count shown is the project's
				// maxPages.
				ProjectState projectInfo = dbHelper.getLongPhotoProject(cartingItem.productRowId);
				if (projectInfo == null)
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String bookPhotoFileName = String.format("%s%s.png", StoragePaths.longPhotoPath, 
						String.valueOf(projectInfo.createdAt));

				Bitmap bookPhotoBmp = AppUtils.loadBitmap(bookPhotoFileName, 512);					
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);

				((TextView) itemView.findViewById(R.id.txtTitle)).setText("롱포토 스티커");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(projectInfo.maxPages + "장");
					
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width  * cartingItem.sortOrder)) + "원");
			} else if (productType == 27) { // 네임스티커
				// Type 27: sizeType 0 is small (소형); any other value is medium (중형).
				VallaLixDesign vallaLixDesign = dbHelper.loadVallaLix(cartingItem.productRowId);
				if (vallaLixDesign == null)
					continue;

				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				String photoFileName = String.format("%s%s.png", StoragePaths.vallaLixPath,
						String.valueOf(vallaLixDesign.createdTime));

				Bitmap bitmap = AppUtils.loadBitmap(photoFileName, 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("네임스티커");

				((TextView) itemView.findViewById(R.id.txtBookType)).setText(
						(vallaLixDesign.sizeType == 0 ? "소형 / " : "중형 / ") + vallaLixDesign.getTotalCount() + "개");
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width  * cartingItem.sortOrder)) + "원");
			} else if (productType == 11) {	// 키즈곰곰북
				// Type 11 book: a missing record skips the row.
				BookDocument photoBookData = dbHelper.loadDraveLin(cartingItem.productRowId);
				if (photoBookData == null) 
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String bookPhotofileName = String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(photoBookData.createdTime));
				Bitmap bookPhotoBmp = AppUtils.loadBitmap(bookPhotofileName, 512);
				
				// pageStyle 1 gets a cover shadow and style 2 the plain image; other styles leave
				// the image and the type text empty.
				if (photoBookData.pageStyle == 1) {
					if (bookPhotoBmp != null)
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(PageRenderer.addCoverShadow(CartPaymentActivity.this, bookPhotoBmp, ""));
				} else if (photoBookData.pageStyle == 2 && bookPhotoBmp != null)
					((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bookPhotoBmp);
				
				String sTitle = "";
				String[] arrTitle = photoBookData.title.split("/n");
				for (int i2 = 0; i2 < arrTitle.length; i2++) {
					sTitle = sTitle + arrTitle[i2];
				}
				// As in the calendar branch, the length check and the cut use the raw title.
				if (photoBookData.title.length() > 8)
					sTitle = photoBookData.title.substring(0, 8) + "...";
				
				String coverKindText = StoragePaths.glossyOptions[photoBookData.coating];

				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);
				
				if (photoBookData.pageStyle == 1)
					((TextView) itemView.findViewById(R.id.txtBookType)).setText("8x8하드커버 키즈곰곰북 ("+ photoBookData.pageCount + "P)");
				else if (photoBookData.pageStyle == 2)
					((TextView) itemView.findViewById(R.id.txtBookType)).setText("8x8소프트커버 키즈곰곰북 ("+ photoBookData.pageCount + "P)");
				
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(
						String.format("%,d", (cartingItem.width * cartingItem.sortOrder)) + "원");
			} else if (productType == 13) { // 액자
				// Frame (type 13): the item's width is replaced by the frame's stored price before
				// the row is drawn.
				PhotoFrameOrder photoframe = cartingItem.getFrameInfo(dbHelper);
				// There is no null check here, unlike the branches that skip missing records.
				cartingItem.width = photoframe.price;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.photoFrameFileName(cartingItem.id), 512);
				
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(PageRenderer.getFrameTypeLabel(photoframe.frameType) + "액자");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(photoframe.optionText);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width  * cartingItem.sortOrder)) + "원");
			} else if (productType == 20) { // 캔버스 액자
				// Canvas frame (type 20): looked up by item id, with its width replaced by
				// salePrice.
				CanvasFrameOrder frameOption = dbHelper.loadCanvasFrame(cartingItem.id);
				cartingItem.width = frameOption.salePrice;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getCanvasFramePath(cartingItem.id), 512);
				ImageView iv = ((ImageView) itemView.findViewById(R.id.imgBookPhoto));
				iv.setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("캔버스 액자");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(frameOption.size + " / " + frameOption.product.productName);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width  * cartingItem.sortOrder)) + "원");
			} else if (productType == 23) { // 대형출력
				// Large print (type 23): the width comes from the draft's pageCount field, and the
				// type text is built from the frame type and copyCount through the config loader.
				VelroViaDraft velroViaData = dbHelper.loadVelroViaCart(cartingItem.id);
				cartingItem.width = velroViaData.pageCount;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.velroViaFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("대형출력 - " + velroViaData.product.fontFace);
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(PageRenderer.getPaperSizeName(velroViaData.frameType) + " / " + 
						PageRenderer.getSizeLabel(velroViaData.copyCount) + " / " + 
						VelroViaConfigLoader.getDisplayName(PageRenderer.getPaperSizeName(velroViaData.frameType),
								PageRenderer.getSurfaceName(velroViaData.copyCount), velroViaData.widthKey, 
								velroViaData.copyCount, CartPaymentActivity.this));

				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width * cartingItem.sortOrder)) + "원");
			} else if (productType == 24) { // 알루미늄액자
				// Aluminum frame (type 24): the width is taken from the stored copies field.
				CartItem frameOption = dbHelper.loadAluminumCart(cartingItem.id);
				cartingItem.width = frameOption.copies;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getAluminumFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("알루미늄액자");
				// Only a background file equal to "frame" drops the mat (매트) suffix.
				if (frameOption.backgroundFile.equals("frame")) 
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(frameOption.frameFile + " / " + AluminumCatalog.getDisplayName(frameOption.frameFile, frameOption.backgroundFile, frameOption.uuid, frameOption.layoutFile, CartPaymentActivity.this));
				else
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(frameOption.frameFile + " / " + AluminumCatalog.getDisplayName(frameOption.frameFile, frameOption.backgroundFile, frameOption.uuid, frameOption.layoutFile, CartPaymentActivity.this) + " / 매트");

				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width * cartingItem.sortOrder)) + "원");
			} else if (productType == 29) { // 마스크
				// Mask (type 29): the title and options come from the loaded record's code object.
				MaskData mask = dbHelper.loadMaskInfo(cartingItem.id);
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getMaskPath(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(mask.code.displayInfo);
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(mask.code.bookSizeName + " / " + mask.code.colorName + " / " + mask.code.directionName);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width * cartingItem.sortOrder)) + "원");
			} else if (productType == 28) { // 원목사선액자
				// Diagonal frame (type 28): the width is replaced by the stored price, and any
				// type other than "frame" adds the mat suffix.
				DiagonalOrder frameOption = dbHelper.loadDiagonalCart(cartingItem.id);
				cartingItem.width = frameOption.price;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getDiagonalFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("원목사선액자");
				if (frameOption.type.equals("frame")) 
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(frameOption.size);
				else
					((TextView) itemView.findViewById(R.id.txtBookType)).setText(frameOption.size + " / 매트");

				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", (cartingItem.width * cartingItem.sortOrder)) + "원");
			} else if (productType == 2) { // 인치 액자
				// Inch frame (type 2): the size and folder come from the item's preview entry.
				HeightMapInfo heightMapInfo = cartingItem.findPreviewEntry();
				if (heightMapInfo == null)
					return;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String fileName = String.format("%s%s.png", StoragePaths.photobookPath, "printframe_" + String.valueOf(cartingItem.id));
				
				Bitmap bitmap = AppUtils.loadBitmap(fileName, 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap((bitmap));
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(heightMapInfo.baseName + " inch");
				
				// optionName 0 is a plain frame (일반); any other value a mat frame (매트).
				String matType = cartingItem.optionName == 0 ? "일반" : "매트";
				matType += "액자 > " + heightMapInfo.folder;
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(matType);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 3) { // 폰케이스			
				// Phone case (type 3): the row is skipped when either the goods or the selected
				// category cannot be found.
				cartingItem.getLibraryEntry();
				app.model.BookData cydavanGoods = cartingItem.getCydaVanGoods(this);
				ResourceItem c = cartingItem.findSelectedCategory(this);

				if (cydavanGoods == null || c == null)
					continue;

				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String fileName = String.format("%s%s.png", StoragePaths.photobookPath, "cydavan_" + String.valueOf(cartingItem.id));
				
				Bitmap bitmap = AppUtils.loadBitmap(fileName, 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap((bitmap));
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("폰케이스");
				
				// Only the text before the first "[" is kept, so "Model A [Red]" shows "Model A ".
				String[] optionSplit = cydavanGoods.bookName.split("\\[");
				// caseType 1 is shown as a hard case; any other value as a tough case.
				String bookType = cydavanGoods.caseType == 1 ? "하드케이스" : "터프케이스";
				String optionStr = optionSplit[0]  + " / " + bookType;
	
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(optionStr);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 4) { // 탁상 달력
				// Desk calendar (type 4): a missing record skips the row.
				app.model.AppSettings calendar = dbHelper.loadPhotoBook(cartingItem.productRowId);
				if (calendar == null)
					continue;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String fileName = String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(calendar.lastModified));
				Bitmap bitmap = AppUtils.loadBitmap(fileName, 512);
				// Version 11 pads the image only when it loaded. Version 33 sets it only when
				// loaded; other versions always set it.
				if (calendar.version == 11) {
					if (bitmap != null) {
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else if (calendar.version != 33 || bitmap != null)
					((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(calendar.name);
				// Only versions 11 and 33 get a type line; version 33 also pads the image by fixed
				// dp margins.
				if (calendar.version == 11)
					((TextView) itemView.findViewById(R.id.txtBookType)).setText("탁상용 스탠다드 달력");
				else if (calendar.version == 33) {
					((TextView) itemView.findViewById(R.id.txtBookType)).setText("탁상용 미니 달력");
					((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setPadding(PageRenderer.dpToPx(this, 15.0F),
							PageRenderer.dpToPx(this, 15.0F), PageRenderer.dpToPx(this, 25.0F),
							PageRenderer.dpToPx(this, 15.0F));
				}
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 5) { // 분할사진인화
				// Split print (type 5): printType -1 skips the row, as do values above 4.
				app.model.ContentItem splitPrint = dbHelper.getSplitPrint(cartingItem.id);
				int printType = splitPrint.printType;
				if (printType == -1)
					continue;
				
				String sTitle = "분할사진인화";
				String option;
				// printType 0 to 4 pick the title; types 2 to 4 also put a size name, taken from
				// sizeType, in front of the paper name.
				if (printType == 0) {
					option = splitPrint.paper.getName();
					sTitle = "증명사진인화";
				} else if (printType == 1) {
					option = splitPrint.paper.getName();
					sTitle = "지갑사진인화";
				} else if (printType == 2) {
					String sizeName;
					if (splitPrint.sizeType == 0)
						sizeName = "오리지널";
					else if (splitPrint.sizeType == 1)
						sizeName = "미디엄";
					else if (splitPrint.sizeType == 2)
						sizeName = "와이드";
					else
						sizeName = "";
					option = sizeName + "/" + splitPrint.paper.getName();
					sTitle = "폴라로이드사진인화";
				} else if (printType == 3) {
					String sizeName;
					if (splitPrint.sizeType == 0)
						sizeName = "4x4";
					else if (splitPrint.sizeType == 1)
						sizeName = "5x5";
					else if (splitPrint.sizeType == 2)
						sizeName = "6x6";
					else if (splitPrint.sizeType == 3)
						sizeName = "11x11";
					else if (splitPrint.sizeType == 4)
						sizeName = "12x12";
					else
						sizeName = "";
					option = sizeName + "/" + splitPrint.paper.getName();
					sTitle = "정사각형사진인화";
				} else {
					if (printType != 4)
						continue;
					String sizeName;
					if (splitPrint.sizeType == 0)
						sizeName = "미니";
					else if (splitPrint.sizeType == 1)
						sizeName = "오리지널";
					else if (splitPrint.sizeType == 2)
						sizeName = "라지";
					else
						sizeName = "";
					option = sizeName + "/" + splitPrint.paper.getName();
					// The frame is added only when both its code and its color are set.
					if (!splitPrint.frame.getCode().equals("") && !splitPrint.frame.getColor().equals(""))
						option = option + "/" + splitPrint.frame.getName() + "액자";
				}
				// Glossy 1 adds "유광", otherwise "무광", and a positive retouch adds "/보정"; for
				// example "미디엄/paper/유광/보정".
				String kind = option + String.format("%s%s", "/", splitPrint.glossy == 1 ? "유광" : "무광")
						+ (splitPrint.retouch > 0 ? "/보정" : "");
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				itemView.findViewById(R.id.imgBookPhoto).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getPrintProductFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(kind);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 6) { // 메탈액자
				// Metal frame (type 6): the size name comes from sizeType and the option text from
				// the stored options.
				DocumentState documentState = dbHelper.loadMetalframeInfo(cartingItem.id);
				String paperKind = PageRenderer.getMetalSizeName(documentState.sizeType);
				String sTitle = "메탈액자 " + paperKind;
				String option = documentState.options.name;
				MetalFrameCatalog.price(this, paperKind);
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				itemView.findViewById(R.id.imgBookPhoto).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getMetalFrameFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(option);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 14) { //미니배너
				// Mini banner (type 14): the record is read by item id.
				BookLayout bookLayout = dbHelper.loadXBannerProduct(cartingItem.id);
				
				// Thumbnail codes "6x13" and "6x12" are small (소형); any other code is medium (중형).
				String name = (!bookLayout.stats.thumbnail.equals("6x13") && !bookLayout.stats.thumbnail.equals("6x12") ? "중형" : "소형")
						+ "/" + bookLayout.subtitle + "/" + bookLayout.title;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				itemView.findViewById(R.id.imgBookPhoto).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getBannerFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("미니배너");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(name);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 19) {	// 인생네컷
				// Type 19: glossy when paperFlag is 1 and retouch when borderFlag is 1.
				QuaneZoData quanezo = dbHelper.loadQuanezoCart(cartingItem.id, this);
				String kind =  quanezo.book.fontFace + 
						((quanezo.paperFlag == 1) ? "/유광" : "/무광") +
						((quanezo.borderFlag == 1) ? "/보정" : "");
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				// The thumbnail gets a 1-pixel black padding.
				Bitmap bitmap = AppUtils.addPadding(AppUtils.loadBitmap(PageRenderer.makeQuanezoFileName(cartingItem.id), 512), 1, Color.BLACK);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("인생컷");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(kind);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width * cartingItem.sortOrder) + "원");
			} else if (productType == 16) { // 포토머그컵
				// Mug (type 16): the option name is read from the stored record.
				String eldeRenOption = dbHelper.getEldeRen(cartingItem.id, this).option.name;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				itemView.findViewById(R.id.imgBookPhoto).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getEldeRenFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("포토머그컵");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(eldeRenOption);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 22) { // 텀블러
				// Tumbler (type 22): the option name is read from the stored record.
				String tumblerOption = dbHelper.getTumbler(cartingItem.id, this).option.name;
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				itemView.findViewById(R.id.imgBookPhoto).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.tumblerFileName(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("텀블러");
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(tumblerOption);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 15) { //포토버튼
				// Photo button (type 15): the record is read by item id.
				PhotoBook book = dbHelper.loadPhotoBtn(cartingItem.id, this);
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				itemView.findViewById(R.id.imgBookPhoto).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				
				Bitmap bitmap = AppUtils.loadBitmap(PageRenderer.getPhotoButtonImage(cartingItem.id), 512);
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText("포토버튼");
				// Uses the first two characters of the settings thumbnail code and the mount
				// option at currentIndex.
				String prductType = book.settings.thumbnail.substring(0, 2) + "/" + StoragePaths.mountButtonOptions[book.currentIndex];
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(prductType);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 7 || productType == 17) { // 포토팩
				// Photo pack (types 7 and 17): type 17 changes only the title.
				app.model.ContentGroup cydaVo = dbHelper.loadCydaVo(cartingItem.id);
				CydaVoThemeDbAdapter sizeStore = new CydaVoThemeDbAdapter(this);
				sizeStore.open();
				// The theme comes from a separate adapter that is opened and closed around this
				// one lookup.
				ReaderSettings packSize = sizeStore.getTheme(cydaVo.order);
				sizeStore.close();
				String sizeText = cydaVo.label;
				String sTitle = cartingItem.productType == 17 ? "아이첼린지 포토팩" : "포토팩";
				// A label such as "4x4", with equal sides, reads as square (스퀘어) and "3x4" as
				// polaroid (폴라로이드); a label without "x" shows the theme only.
				String[] sizeSplit = sizeText.split("x");
				String option = (sizeSplit.length > 1 ? sizeSplit[0].equals(sizeSplit[1]) ? "스퀘어 " : "폴라로이드 " : "")
						+ " (" + packSize.theme + ")";
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				itemView.findViewById(R.id.imgBookPhoto).setPadding(0, 0, AppUtils.dipToPx(this, 8.0F), 0);
				
				Bitmap bitmap = PageRenderer.addBorder(AppUtils.loadBitmap(PageRenderer.getCydavoPath(cartingItem.id), 512));
				((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(sTitle);
				((TextView) itemView.findViewById(R.id.txtBookType)).setText(option);
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else if (productType == 8) { // 인스타그램북
				// Type 8 book: a missing record skips the row.
				InstagramBook instagramBook = dbHelper.getInstagramBook(cartingItem.productRowId);
				if (instagramBook == null)
					continue;
				
				int extraPages = instagramBook.photoTotal - 24;
				if (extraPages > 0) {
					int extraSheets = extraPages / 2;
					PageRenderer.getBookPrice(this, instagramBook.pageSize);
				}
				
				itemView = inflater.inflate(R.layout.cart_payment_bookitem, null);
				String fileName = String.format("%s%s.png", StoragePaths.photobookPath, String.valueOf(instagramBook.createdAt));
				Bitmap bitmap = AppUtils.loadBitmap(fileName, 512);
				// pageSize 1 draws a shadow frame in the book's coverColor and gets a type line;
				// other sizes show the plain image and no type line.
				if (instagramBook.pageSize == 1) {
					if (bitmap != null) {
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(PageRenderer.addShadowFrame(this, bitmap, instagramBook.coverColor));
						((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setPadding(0, 0, 10, 0);
					}
				} else
					((ImageView) itemView.findViewById(R.id.imgBookPhoto)).setImageBitmap(bitmap);
				
				((TextView) itemView.findViewById(R.id.txtTitle)).setText(instagramBook.dateLine);
				String coatingName = StoragePaths.glossyOptions[instagramBook.orientation];
				if (instagramBook.pageSize == 1)
					((TextView) itemView.findViewById(R.id.txtBookType)).setText("8×6 하드커버 (" + coatingName + "/" + instagramBook.photoTotal + "p)");
				((TextView) itemView.findViewById(R.id.txtPriceValue)).setText(String.format("%,d", cartingItem.width  * cartingItem.sortOrder) + "원");
			} else {
				// Any product type not handled above gets no row.
				itemView = null;
			}
			// a product with no payment view (type 1, and the types not named above) is left off the page, as the rows skipped above
			if (itemView == null)
				continue;
			
			((TextView) itemView.findViewById(R.id.txtApplyCoupon)).setTag(R.string.KEY_PARAM_1, i);
			((TextView) itemView.findViewById(R.id.txtApplyCoupon)).setTag(cartingItem);
			((TextView) itemView.findViewById(R.id.txtApplyCoupon)).setOnClickListener(new View.OnClickListener() {
				// Each row's coupon button carries its cart position and its item as view tags,
				// set just above.
				@Override
				public void onClick(View v) {
					OrderItem cartingItem = (OrderItem) v.getTag();
					// The index counts every cart item, including skipped rows, so it matches the
					// CartNo that onActivityResult uses to index cart.items.
					int cartNo = (Integer) v.getTag(R.string.KEY_PARAM_1);
					
					Intent intent = new Intent(CartPaymentActivity.this, CouponApplyActivity.class);
					// The item list goes through a static field, while couponList goes as an
					// extra; CouponApplyActivity answers with positions in both.
					CouponApplyActivity.cartItems = cart.items;
					intent.putExtra("CartNo",cartNo);
					intent.putExtra("CouponList",couponList);
					// Request code 1 is the only code onActivityResult handles.
					startActivityForResult(intent, 1);
				}
			});

			// Rows are added in cart order.
			itemContainer.addView(itemView);
		}
		// Closes the store opened at the top of the method.
		dbHelper.close();
	}
}
