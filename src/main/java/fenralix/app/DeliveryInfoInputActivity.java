/*
 * Collects the buyer's and the recipient's contact and delivery details during checkout and hands
 * them to the payment screen. onCreate binds the views, takes the cart from the static
 * sharedCartData and the buyer and delivery objects from intent extras, then starts
 * AddressListLoader. The loader fetches saved addresses and member data in the background and
 * calls refreshDeliveryView, which fills the buyer fields and switches between the saved-address
 * list and the new-address form. The pay button validates according to isAddressListMode and fills
 * deliveryInfo from the selected saved address or from the form before starting
 * CartPaymentActivity. Confirming a back press resets each cart row's status in the local
 * CART_INFO table to 0 and returns to CartActivity.
 */
package fenralix.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.appcompat.widget.PrefsAndText;

import app.model.DeliveryAddress;
import app.model.Order;
import app.model.OrderItem;
import app.model.PageTexts;

import app.upload.OkCancelDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import app.network.StringUtils;
import app.network.MiscUtils;

import app.render.AppUtils;

import app.text.TextFormatter;

import app.cart.CartStore;

public class DeliveryInfoInputActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * Filled only by AddressListLoader, with at most five entries in server order; the adapter
	 * labels index 0 as the most recent address, and the pay handler reads the selected entry from
	 * here.
	 */
	public ArrayList< DeliveryAddress > savedAddresses = new ArrayList< DeliveryAddress >();
	/**
	 * Static handoff for the cart, copied once into cartInfo in onCreate; the rest of the class
	 * uses cartInfo.
	 */
	public static Order sharedCartData;
	public Order cartInfo;
	/**
	 * Buyer details, taken from the intent extra or created empty, then overwritten by server
	 * member data and finally by the buyer fields when paying.
	 */
	public DeliveryAddress orderMember;
	/**
	 * Recipient details; in list mode the pay handler replaces this reference with the selected
	 * saved address object itself, otherwise it fills it from the form.
	 */
	public DeliveryAddress deliveryInfo;
	/**
	 * Position in savedAddresses of the chosen saved address; starting at 0 preselects the most
	 * recent one, and the list rows update it on click.
	 */
	public int selectedAddressIndex = 0;
	public ListView deliveryListView;
	public DeliveryAddressAdapter deliveryAdapter;

	public EditText orderNameEdit;
	public EditText orderPhone1Edit;
	public EditText orderPhone2Edit;
	public EditText orderPhone3Edit;
	public EditText orderEmailEdit;
	public EditText recipientNameEdit;
	public EditText recipientPhone1Edit;
	public EditText recipientPhone2Edit;
	public EditText recipientPhone3Edit;
	public EditText addressDetailEdit;
	public EditText messageEdit;
	public TextView postalCodeText;
	public TextView addressText;

	public Button addressListButton;

	public Button newAddressButton;

	/**
	 * True shows the saved-address list, false shows the entry form; it is forced to false
	 * whenever savedAddresses is empty, and it decides which checks run and where deliveryInfo
	 * comes from when paying.
	 */
	public boolean isAddressListMode = true;
	public RelativeLayout containerLayout;
	
	/**
	 * The three parts returned by the address search screen; all are cleared again when the
	 * returned address is rejected.
	 */
	public String postCodeFirst;
	public String postCodeSecond;
	public String postAddress;
	
	
	@Override 
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) { 
        // Only a successful result for request code 1, the address search started from
        // btnFindAddress, is handled.
        if(resultCode == RESULT_OK) {
            if (requestCode == 1) {
            	postCodeFirst = data.getStringExtra("Post1");
            	postCodeSecond = data.getStringExtra("Post2");
            	postAddress = data.getStringExtra("Post3");
        		// An empty first postcode part leaves the current postal code and address text
        		// untouched.
        		if ( postCodeFirst.equals("") == false ) {
        			// Shown as "first-second", the layout the pay handler later splits with
        			// substring(0, 3) and substring(4, 6); for example "123-45" yields "123" and
        			// "45".
        			postalCodeText.setText(postCodeFirst + "-" + postCodeSecond );
					// An address containing the Korean term for a post-office box is refused; the
					// postal code text is cleared so the form-mode empty postal code check blocks
					// payment until another search succeeds.
					if( postAddress.contains("사서함") == false ) {
						addressText.setText(postAddress );
					} else {
						showMessage("사서함 주소로는 배송이 불가능합니다. \n 다른 주소를 입력해 주세요.");
						postCodeFirst = "";
						postCodeSecond = "";
						postAddress = "";
						postalCodeText.setText("");
					}
        		}        		
            }
        }
    }
	
	@Override
	public void onBackPressed() {
		// The cart is reset only when the user confirms; dismissing through the cancel choice
		// leaves everything as is.
		final OkCancelDialog dialog = new OkCancelDialog(this,	"주문을 취소하시겠습니까?");
		dialog.okText = "예";
		dialog.cancelText = "아니오";
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				OkCancelDialog dialog = (OkCancelDialog) dialogInterface;
				// The dismiss listener runs for both buttons, so the confirmed flag is what
				// separates yes from no.
				if (dialog.confirmed) {
					SQLiteOpenHelper helper = new CartStore.DbHelper(DeliveryInfoInputActivity.this);
					SQLiteDatabase db = helper.getWritableDatabase();
					db.enableWriteAheadLogging();
					
					// Every item of cartInfo gets status 0 in the row whose idx equals the item's
					// id; cartInfo must be non-null here.
					for (int i=0; i<cartInfo.items.size(); i++) {
						OrderItem item = cartInfo.items.get(i);

						ContentValues values = new ContentValues();
						values.put("status", 0);

						db.update("CART_INFO",	values,	"idx=" + item.id, null);
					}

					// The helper is closed before leaving, and finish removes this screen so back
					// from the cart does not return here; the zero transition turns off the
					// animation.
					helper.close();
					Intent intent = new Intent(DeliveryInfoInputActivity.this, CartActivity.class);
					startActivity(intent);
					overridePendingTransition(0, 0);
					DeliveryInfoInputActivity.this.finish();
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.delivery_info_input);		
		// Pan mode keeps the layout size and shifts the window so the focused field stays visible
		// above the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );

		deliveryListView = findViewById(R.id.listDeliveryList);
		deliveryAdapter = new DeliveryAddressAdapter();
		deliveryListView.setAdapter(deliveryAdapter);
		orderNameEdit = findViewById(R.id.editOrderName);
		orderPhone1Edit = findViewById(R.id.editOrderPhone1);
		orderPhone2Edit = findViewById(R.id.editOrderPhone2);
		orderPhone3Edit = findViewById(R.id.editOrderPhone3);
		orderEmailEdit = findViewById(R.id.editOrderEmail);
		
		// 화면 높이에서 368dp를 뺀 만큼을 컨테이너 높이로 사용한다.
		containerLayout = findViewById(R.id.layoutContainer);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerLayout.getLayoutParams();
		Display d = getWindowManager().getDefaultDisplay();
		int iHeight = d.getHeight();
		// Worked example: a 1920 px tall display at density 3.0 gives 368 dp = 1104 px, so the
		// container gets 816 px.
		int iDpToPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 368, (getResources().getDisplayMetrics()));
		iHeight = iHeight - iDpToPixel;
		params.height = iHeight;
		containerLayout.setLayoutParams(params);
		
		// The "0000" hint shows only while the field is unfocused and is cleared on focus; the
		// same handler is repeated for the other three middle and last phone fields.
		orderPhone2Edit.setOnFocusChangeListener ( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				EditText et = (EditText)v;
				if ( hasFocus ) {
					et.setHint("");
				}
				else
				{
					et.setHint("0000");
				}
			}
		});
		orderPhone3Edit.setOnFocusChangeListener ( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				EditText et = (EditText)v;
				if ( hasFocus ) {
					et.setHint("");
				}
				else
				{
					et.setHint("0000");
				}
			}
		});
		postalCodeText = findViewById(R.id.txtPostalCode);
		addressText = findViewById(R.id.txtAddress);
		recipientNameEdit = findViewById(R.id.editName);
		recipientPhone1Edit = findViewById(R.id.editPhone1);
		recipientPhone2Edit = findViewById(R.id.editPhone2);
		recipientPhone3Edit = findViewById(R.id.editPhone3);
		recipientPhone2Edit.setOnFocusChangeListener ( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				EditText et = (EditText)v;
				if ( hasFocus ) {
					et.setHint("");
				}
				else
				{
					et.setHint("0000");
				}
			}
		});
		recipientPhone3Edit.setOnFocusChangeListener ( new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(android.view.View v, boolean hasFocus) {
				EditText et = (EditText)v;
				if ( hasFocus ) {
					et.setHint("");
				}
				else
				{
					et.setHint("0000");
				}
			}
		});
		addressDetailEdit = findViewById(R.id.editAddressDetail);
		messageEdit = findViewById(R.id.editMessage);
		final CheckBox sameAddressCheckbox = findViewById(R.id.chkSameOrder);
		// Copying happens only at the moment the box is checked; unchecking keeps the copied text,
		// and later edits to the buyer fields are not mirrored.
		sameAddressCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					recipientNameEdit.setText(orderNameEdit.getText());
					recipientPhone1Edit.setText(orderPhone1Edit.getText());
					recipientPhone2Edit.setText(orderPhone2Edit.getText());
					recipientPhone3Edit.setText(orderPhone3Edit.getText());
				}
			}
		});

		addressListButton = findViewById(R.id.btnAddressList);
		// Every button and both first-phone-part fields route to onClick; a click on a first part
		// opens a prefix picker instead of relying on typing.
		addressListButton.setOnClickListener(this);

		newAddressButton = findViewById(R.id.btnNewAddress);
		newAddressButton.setOnClickListener(this);

		((Button) findViewById(R.id.btnFindAddress)).setOnClickListener(this);
		((Button) findViewById(R.id.btnPayInfo)).setOnClickListener(this);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.editOrderPhone1).setOnClickListener(this);
		findViewById(R.id.editPhone1).setOnClickListener(this);

		cartInfo = sharedCartData;
		// A missing extra yields a fresh object, whose empty name makes refreshDeliveryView pull
		// the stored user info.
		orderMember = (DeliveryAddress) getIntent().getSerializableExtra( "OrderMemberInfo" );

		if (orderMember == null) {
			orderMember = new DeliveryAddress();
		}

		deliveryInfo = (DeliveryAddress) getIntent().getSerializableExtra( "DeliveryInfo" );

		// When a DeliveryInfo extra is present, the form is prefilled from it, with the postal
		// code shown as "postCode1-postCode2".
		if (deliveryInfo == null) {
			deliveryInfo = new DeliveryAddress();
		} else {
			recipientNameEdit.setText(deliveryInfo.name);
			addressText.setText(deliveryInfo.address);
			addressDetailEdit.setText(deliveryInfo.addressDetail);
			recipientPhone1Edit.setText(deliveryInfo.phone1);
			recipientPhone2Edit.setText(deliveryInfo.phone2);
			recipientPhone3Edit.setText(deliveryInfo.phone3);
			orderEmailEdit.setText(deliveryInfo.email);
			postalCodeText.setText(deliveryInfo.postCode1 + "-"	+ deliveryInfo.postCode2);
			messageEdit.setText(deliveryInfo.message);
		}
		// The view is first refreshed when the loader finishes; if the fetch yields no response,
		// onPostExecute returns before calling refreshDeliveryView.
		new AddressListLoader().execute();
		
	}

	/**
	 * Fills the buyer fields from orderMember and shows either the saved-address list or the form;
	 * it runs after loading, on tab clicks and on row selection.
	 */
	public void refreshDeliveryView() {
		// Stored user info is consulted only while the buyer name is empty, so server or extra
		// data wins once present.
		if ( orderMember.name.equals("") ) {
			// 최초 회원정보(이름, 전화, 이메일) 설정한다.
			PageTexts userInfo = AppUtils.getUserInfo(this);
			orderMember.name = userInfo.subtitle;
			// The stored phone must be at least 13 characters and is cut at fixed offsets:
			// "010-1234-5678" gives "010", "1234" and "5678". Anything shorter falls back to "010"
			// with empty middle and last parts.
			if (userInfo.copyright.length()>=13 ) {
				orderMember.phone1 = userInfo.copyright.substring(0, 3);
				orderMember.phone2 = userInfo.copyright.substring(4, 8);
				orderMember.phone3 = userInfo.copyright.substring(9, 13);
			} else {
				orderMember.phone1 = "010";
				orderMember.phone2 = "";
				orderMember.phone3 = "";
			}
			orderMember.email = userInfo.description;
		}
		orderNameEdit.setText(orderMember.name);
		// An empty first part leaves the field's current text, and a middle or last part of "0000"
		// is skipped so the hint shows instead.
		if ( orderMember.phone1!=null && !orderMember.phone1.equals(""))
		{
			orderPhone1Edit.setText(orderMember.phone1);	
		}

		if ( orderMember.phone2!=null && !orderMember.phone2.equals("") && !orderMember.phone2.equals("0000") )
		{
			orderPhone2Edit.setText(orderMember.phone2);
		}
		if ( orderMember.phone3!=null && !orderMember.phone3.equals("") && !orderMember.phone3.equals("0000") )
		{
			orderPhone3Edit.setText(orderMember.phone3);
		}
		orderEmailEdit.setText(orderMember.email);
		// With no saved addresses the form is forced, and the toast appears on every call while
		// the list stays empty.
		if( savedAddresses.size() == 0 ) {
			isAddressListMode = false;
			Toast.makeText(DeliveryInfoInputActivity.this, "이전 배송지 목록이 하나도 없습니다.", Toast.LENGTH_SHORT).show();
		}
		// The active tab gets the underline drawable, the other has its background removed, and
		// the message area turns grey in list mode and white in form mode.
		if (isAddressListMode) {
			addressListButton.setBackgroundResource(R.drawable.under_bar2);
			newAddressButton.setBackgroundResource(0);
			
			((ListView) findViewById(R.id.listDeliveryList)).setVisibility(View.VISIBLE);
			((ScrollView) findViewById(R.id.layoutNewDelivery)).setVisibility(View.INVISIBLE);
			((RelativeLayout) findViewById(R.id.layoutMessage)).setBackgroundColor(Color.parseColor("#e7e7e7"));
		} else {
			addressListButton.setBackgroundResource(0);
			newAddressButton.setBackgroundResource(R.drawable.under_bar2);
			
			((ListView) findViewById(R.id.listDeliveryList)).setVisibility(View.INVISIBLE);
			((ScrollView) findViewById(R.id.layoutNewDelivery)).setVisibility(View.VISIBLE);
			((RelativeLayout ) findViewById(R.id.layoutMessage)).setBackgroundColor(Color.parseColor("#ffffff") );
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;

		// Refreshing after the mode change can switch straight back to the form if no saved
		// addresses exist.
		case R.id.btnAddressList:
			isAddressListMode = true;
			refreshDeliveryView();
			break;

		case R.id.btnNewAddress:
			isAddressListMode = false;
			refreshDeliveryView();
			break;

		case R.id.btnFindAddress:
			Intent intentpost = new Intent(DeliveryInfoInputActivity.this, DaumFindAddressActivity.class);
			// Request code 1 is the one onActivityResult expects for the address search result.
			startActivityForResult(intentpost, 1);
			break;

		case R.id.editOrderPhone1: {
			AlertDialog.Builder mDialog = new AlertDialog.Builder(DeliveryInfoInputActivity.this);
			mDialog.setTitle("휴대폰 번호를 선택하세요");

			// Picking a prefix writes it into the buyer's first phone field and closes the dialog;
			// the dialog is not cancelable, so only a pick or the "취소" button closes it.
			final CharSequence[] phoneAreaCodes = { "010", "011", "016", "017", "019" };
			mDialog.setSingleChoiceItems(phoneAreaCodes, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int item) {
					orderPhone1Edit.setText(phoneAreaCodes[item]);
					dialogInterface.dismiss();
				}
			}).setCancelable(false);

			mDialog.setPositiveButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int willist) {
					dialogInterface.dismiss();
				}
			});
			mDialog.create().show();
			break;
		}

		// Same prefix picker as above, writing into the recipient's first phone field.
		case R.id.editPhone1: {
			AlertDialog.Builder mDialog = new AlertDialog.Builder(DeliveryInfoInputActivity.this);
			mDialog.setTitle("휴대폰 번호를 선택하세요");

			final CharSequence[] phoneAreaCodes = { "010", "011", "016", "017", "019" };
			mDialog.setSingleChoiceItems(phoneAreaCodes, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int item) {
					recipientPhone1Edit.setText(phoneAreaCodes[item]);
					dialogInterface.dismiss();
				}
			}).setCancelable(false);

			mDialog.setPositiveButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int willist) {
					dialogInterface.dismiss();
				}
			});
			mDialog.create().show();

			break;
		}

		// Checks run in order, and the first failure shows a message and breaks out with nothing
		// saved: buyer name, all buyer phone parts non-empty, middle part at least 3 characters,
		// last part exactly 4, no post-office box in the detail address, then a valid email. For
		// example, a middle part of "12" or a last part of "567" stops here.
		case R.id.btnPayInfo: {		
			if (orderNameEdit.getText().length() == 0) {
				Toast.makeText(DeliveryInfoInputActivity.this, "주문하시는 분의 성명을 입력해 주십시오.", Toast.LENGTH_SHORT).show();
				break;
			}

			if ( orderPhone1Edit.getText().length()==0 || orderPhone2Edit.getText().length()==0 || orderPhone3Edit.getText().length()==0) {
				Toast.makeText(DeliveryInfoInputActivity.this, "주문하시는 분의 휴대폰 번호를 입력해 주십시오.", Toast.LENGTH_SHORT).show();
				break;
			}
			
			
			int orderPhone2EditSize = PrefsAndText.textLength (orderPhone2Edit);
			if ( orderPhone2EditSize <3 ) {
				showMessage("주문하시는 분의 휴대폰 번호를 정확히 입력해 주십시오");				
				break;
			}
			int orderPhone3EditSize = PrefsAndText.textLength (orderPhone3Edit);			
			if(  orderPhone3EditSize != 4 ) {
				showMessage("주문하시는 분의 휴대폰 번호를 정확히 입력해 주십시오");				
				break;				
			}
			
			
			// This post-office box check runs in both modes, because the detail field is read in
			// both.
			if(  addressDetailEdit.getText().toString().contains("사서함") == true ) {
				showMessage("사서함 주소로는 배송이 불가능합니다. \n 다른 주소를 입력해 주세요.");
				break;				
			}
			
			String emailCheck = orderEmailEdit.getText().toString().replaceAll(" ", "");
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;

			if (emailPattern.matcher(emailCheck).matches()== false || emailCheck.length()==0 ) {
				DialogInterface.OnDismissListener h1 = new DialogInterface.OnDismissListener() {
					@Override
			        public void onDismiss(DialogInterface dialog) {
			            final EditText text = findViewById(R.id.editOrderEmail);
			            // Posting to the view defers focusing and opening the keyboard until the
			            // dialog's dismissal has been processed.
			            text.post( new Runnable() {
							@Override
							public void run() {
				            text.setFocusableInTouchMode(true);
				            text.requestFocus();				            
				            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.showSoftInput(text, 0);
							}
						});   
			        }			
				};
				Dialog dialog= new OkMessageDialog(this, "이메일을 입력해주세요");
				dialog.setOnDismissListener(h1); 
				dialog.show();				
				break;				
			}
			
			
			

			// Recipient checks run only in form mode; in list mode the recipient comes from the
			// saved entry.
			if (isAddressListMode == false) {
				if (recipientNameEdit.getText().length() == 0) {
					Toast.makeText(DeliveryInfoInputActivity.this, "받으실 분의 성명을 입력해 주십시오.", Toast.LENGTH_SHORT).show();
					break;
				}

				if ( recipientPhone1Edit.getText().length()==0 || recipientPhone2Edit.getText().length()==0 || recipientPhone3Edit.getText().length()==0) {
					Toast.makeText(DeliveryInfoInputActivity.this, "받으실 분의 휴대폰 번호를 입력해 주십시오.", Toast.LENGTH_SHORT).show();
					break;
				}

				int recipientPhone2EditSize = PrefsAndText.textLength (recipientPhone2Edit);
				if ( recipientPhone2EditSize  <3 ) {
					showMessage("받으실 분의 휴대폰 번호를 정확히 입력해 주십시오");										
					break;
				}

				int recipientPhone3EditSize = PrefsAndText.textLength (recipientPhone3Edit);
				if(  recipientPhone3EditSize != 4 ) {
					showMessage("받으실 분의 휴대폰 번호를 정확히 입력해 주십시오");					
					break;				
				}
				
				
				if (postalCodeText.getText().length() == 0) {
					Toast.makeText(DeliveryInfoInputActivity.this, "우편번호를 입력해 주십시오.", Toast.LENGTH_SHORT).show();
					break;
				}

				if (addressText.getText().length() == 0) {
					Toast.makeText(DeliveryInfoInputActivity.this, "배송지 주소를 입력해 주십시오.", Toast.LENGTH_SHORT).show();
					break;
				}

				if (addressDetailEdit.getText().length() == 0) {
					Toast.makeText(DeliveryInfoInputActivity.this, "배송지 상세주소를 입력해 주십시오.", Toast.LENGTH_SHORT).show();
					break;
				}
			}

			// Buyer data is always taken from the fields as edited, not from the server values.
			orderMember.name = orderNameEdit.getText().toString();
			orderMember.phone1 = orderPhone1Edit.getText().toString();
			orderMember.phone2 = orderPhone2Edit.getText().toString();
			orderMember.phone3 = orderPhone3Edit.getText().toString();
			orderMember.email = orderEmailEdit.getText().toString();

			if ( isAddressListMode ) {
				// A valid index reuses the saved object itself; the form is read only when the
				// index is beyond the list.
				if( savedAddresses != null && savedAddresses.size() > selectedAddressIndex ) {
					deliveryInfo = savedAddresses.get(selectedAddressIndex);
				} else {
					deliveryInfo.name = recipientNameEdit.getText().toString();
					deliveryInfo.address = addressText.getText().toString();
					deliveryInfo.addressDetail = addressDetailEdit.getText().toString();
					deliveryInfo.phone1 = recipientPhone1Edit.getText().toString();
					deliveryInfo.phone2 = recipientPhone2Edit.getText().toString();
					deliveryInfo.phone3 = recipientPhone3Edit.getText().toString();
					deliveryInfo.email = orderEmailEdit.getText().toString();					
					try {
						// A postal code text shorter than six characters makes substring throw,
						// which is reported as a missing postal code and ends the click without
						// navigating.
						deliveryInfo.postCode1 = postalCodeText.getText().toString().substring(0, 3);
						deliveryInfo.postCode2 = postalCodeText.getText().toString().substring(4, 6);
					} catch (Exception e) {
						Toast.makeText(DeliveryInfoInputActivity.this, "우편번호를 입력해 주십시오.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
			} else {
				deliveryInfo.name = recipientNameEdit.getText().toString();
				deliveryInfo.address = addressText.getText().toString();
				deliveryInfo.addressDetail = addressDetailEdit.getText().toString();
				deliveryInfo.phone1 = recipientPhone1Edit.getText().toString();
				deliveryInfo.phone2 = recipientPhone2Edit.getText().toString();
				deliveryInfo.phone3 = recipientPhone3Edit.getText().toString();
				deliveryInfo.email = orderEmailEdit.getText().toString();
				
				try {
					deliveryInfo.postCode1 = postalCodeText.getText().toString().substring(0, 3);
					deliveryInfo.postCode2 = postalCodeText.getText().toString().substring(4, 6);
				} catch (Exception e) {
					Toast.makeText(DeliveryInfoInputActivity.this, "우편번호를 입력해 주십시오.", Toast.LENGTH_SHORT).show();
					return;
				}

			}
			// The message is written into deliveryInfo in both modes, including onto the selected
			// saved address object.
			deliveryInfo.message = messageEdit.getText().toString();
			Intent intent = new Intent(DeliveryInfoInputActivity.this, CartPaymentActivity.class);
			// The cart travels through the static pendingCart field, while buyer and delivery data
			// travel as serializable extras.
			CartPaymentActivity.pendingCart = cartInfo;
			intent.putExtra("OrderMemberInfo", orderMember);
			intent.putExtra("DeliveryInfo", deliveryInfo);
			startActivity(intent);
			DeliveryInfoInputActivity.this.finish();
			overridePendingTransition(0, 0);
			break;
		}
		}
	}

	/**
	 * Rows for savedAddresses; getItem returns null, so row data is always read from
	 * savedAddresses by position.
	 */
	public class DeliveryAddressAdapter extends BaseAdapter {

		public LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount() {
			return savedAddresses.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and each call rewrites every field and the radio state, so
			// stale content from an earlier position is always replaced.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.delivery_info_input_item, null);
			}

			DeliveryAddress address = savedAddresses.get(pos);

			((TextView) convertView.findViewById(R.id.txtAddressID)).setText(pos == 0 ? "[최근배송지]" : "[과거배송지]");
			((RadioButton) convertView.findViewById(R.id.radioButton)).setChecked( selectedAddressIndex == pos);
			((TextView) convertView.findViewById(R.id.txtName)).setText(address.name);
			((TextView) convertView.findViewById(R.id.txtPhone)).setText(address.phone1	+ "-" + address.phone2 + "-" + address.phone3);
			((TextView) convertView.findViewById(R.id.txtAddress)).setText(address.address);
			((TextView) convertView.findViewById(R.id.txtAddressDetail)).setText(address.addressDetail);

			// The position stored in the tag is what the click handler reads as the index, rather
			// than a value captured in the closure.
			convertView.setTag(Integer.valueOf(pos));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int idx = ((Integer) view.getTag()).intValue();
					
					selectedAddressIndex=  idx;	
					refreshDeliveryView();
					((RadioButton) view.findViewById(R.id.radioButton)).setChecked(true);
					for( int i=0; i<parent.getChildCount(); i++ ) {
						if( i != selectedAddressIndex ) {
							((RadioButton) parent.getChildAt(i).findViewById(R.id.radioButton)).setChecked(true);							
						}
					}
					
					// Rebinding the visible rows makes getView set each radio to checked only
					// where selectedAddressIndex equals the position, which fixes the final radio
					// states after the loop.
					deliveryAdapter.notifyDataSetChanged();
				}
			});
			// The radio's click handler reads its tag as an Integer position, so that tag must
			// hold the row index.
			View radio = MiscUtils.tagAndFindView(pos, convertView.findViewById(R.id.radioButton), convertView, R.id.radioButton);
			radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) 
				{
					int idx = ((Integer) view.getTag()).intValue();
					
					selectedAddressIndex=  idx;	
					refreshDeliveryView();
					((RadioButton) view).setChecked(true);
					
					for( int i=0; i<parent.getChildCount(); i++ ) {
						if( i != selectedAddressIndex ) {
							((RadioButton) parent.getChildAt(i).findViewById(R.id.radioButton)).setChecked(true);							
						}
					}
					deliveryAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
			
	/**
	 * Shows a blocking loading dialog, fetches the address list and member data in the background,
	 * then parses the response on the main thread and refreshes the screen.
	 */
	public class AddressListLoader extends AsyncTask<Void, Void, Void> {
		
		public LoadingDialog progressDialog;

		public String str;

		
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(DeliveryInfoInputActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();	
		}

		@Override
		public Void doInBackground(Void... nothing) {
			// The query values come from this preferences file; unset keys contribute empty
			// strings.
			SharedPreferences prefs = getSharedPreferences( "fenralix_photo", MODE_PRIVATE);
			StringBuilder address = new StringBuilder();
			AppUtils.getServerUrl(DeliveryInfoInputActivity.this);
	   		address.append("https://app100.shop.example/");
			address.append("/api/order.class.asp?mode=app_address_list_s2&user_id=");
			address = StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "autologin_userid", "", address), "&sns_site=");
			address = StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "user_sns_site", "", address), "&sns_id=");
			address = StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "user_sns_id", "", address), "&sns_key=");
			address = StringUtils.newBuilder(TextFormatter.appendPreference(prefs, "user_sns_key", "", address), "&frkey=");
			// The last parameter's value is read directly from the "friend_invitation" preference,
			// empty when unset.
			address.append( prefs.getString("friend_invitation", ""));
			String url;
			url = address.toString();
			try {
				// An IOException leaves str null, which onPostExecute treats as nothing to parse.
				str = AppUtils.getEucKrPage(DeliveryInfoInputActivity.this, url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void nothing) {
			// A cancelled task leaves the dialog alone; otherwise it is dismissed before parsing.
			if (!isCancelled()) {
				progressDialog.dismiss();

				try {
					if (str == null)
						return;

					JSONObject jo = new JSONObject(str);
					// Only a "success" result replaces savedAddresses; the old list is cleared
					// first.
					if (jo.getString("result").equals("success") ) {
						savedAddresses.clear();
						
						try {
						
							JSONArray addressList = jo.getJSONArray("address_list");
	
							for (int i = 0; i < addressList.length(); i++) {
								
								// Breaking once i exceeds 4 keeps entries 0 to 4, at most five
								// addresses.
								if( i > 4 ) break; // 최대 5개의 배송지만 사용한다.
								
								JSONObject address = addressList.getJSONObject(i);
	
								DeliveryAddress item = new DeliveryAddress();
								// A name containing the text "null" is not copied, so the item's
								// default name remains.
								if ( address.getString("name").contains("null") == false ) {
									item.name = address.getString("name");
								}
								// A five-character post value such as "12345" gives "123" and
								// "45"; a shorter value throws, and the catch below ends the loop
								// while keeping the entries already added.
								item.postCode1 = address.getString("post").substring(0, 3);
								item.postCode2 = address.getString("post").substring(3, 5);
	
								item.address = address.getString("address1");
								item.addressDetail = address.getString("address2");
	
								String phone = address.getString("mobile");
								// Mobile parts are split on "-"; missing parts keep the item's
								// defaults, so "010-1234" sets only the first two.
								String[] phones = phone.split("-");
								
								if( phones.length > 0 ) item.phone1 = phones[0];
								if( phones.length > 1 ) item.phone2 = phones[1];
								if( phones.length > 2 ) item.phone3 = phones[2];
	
								item.email = address.getString("email");
								savedAddresses.add(item);
							}
						} catch ( Exception ex )
						{
							ex.printStackTrace();
						}
						// Each member entry overwrites orderMember, so the last entry wins; the
						// phone uses the same 13-character fixed-offset split as
						// refreshDeliveryView.
						JSONArray memberArray = jo.getJSONArray("member_address");
						for (int i = 0; i < memberArray.length(); i++) {
							JSONObject member = memberArray.getJSONObject(i);
							orderMember.name = member.getString("name");
							if (member.getString("mobile").length()>=13 ) {
								orderMember.phone1 = member.getString("mobile").substring(0, 3);
								orderMember.phone2 = member.getString("mobile").substring(4, 8);
								orderMember.phone3 = member.getString("mobile").substring(9, 13);
							} else {
								orderMember.phone1 = "010";
								orderMember.phone2 = "";
								orderMember.phone3 = "";
							}
							orderMember.email = member.getString("email");
						}		
						
						if( savedAddresses.size() == 0 ) {
							isAddressListMode = false;
						}
					
						// The adapter is notified before refreshing so the list shows the new
						// entries when list mode is chosen.
						deliveryAdapter.notifyDataSetChanged();
						refreshDeliveryView();
					} else {
						SharedPreferences acc = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						// For a guest ("guest" preference equal to "1"), the buyer data is blanked
						// and the method returns without refreshing the view.
						if (acc.getString("guest","0").equals("1")) {
							orderMember.name = "";
							orderMember.phone1 ="";
							orderMember.phone2 ="";
							orderMember.phone3 ="";
							orderMember.email ="";
							return;
						}
						JSONArray memberArray = jo.getJSONArray("member_address");
						for (int i = 0; i < memberArray.length(); i++) {
							JSONObject member = memberArray.getJSONObject(i);
							orderMember.name = member.getString("name");
							if (member.getString("mobile").length()>=13 ) {
								orderMember.phone1 = member.getString("mobile").substring(0, 3);
								orderMember.phone2 = member.getString("mobile").substring(4, 8);
								orderMember.phone3 = member.getString("mobile").substring(9, 13);
							} else {
								orderMember.phone1 = "010";
								orderMember.phone2 = "";
								orderMember.phone3 = "";
							}
							// Here a "0000" middle or last part is blanked so the field shows its
							// hint instead.
							if ( orderMember.phone2.equals("0000") ) orderMember.phone2= "";
							if ( orderMember.phone3.equals("0000") ) orderMember.phone3= "";
							orderMember.email = member.getString("email");
						}
						refreshDeliveryView();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response still refreshes the screen, so the buyer fields and the
					// mode are set from whatever data is already present.
					refreshDeliveryView();					
				}
			}
		}
	}

}
