/*
 * Lets the user pick one economic coupon for each of three product groups (photo print, photobook
 * and calendar) and hands the picks back to the caller. onCreate reads the coupon list and any
 * earlier picks from the launching intent. It splits the coupons by type into parallel label and
 * uid arrays, then adds one row for each group that has coupons, showing the current pick. Each
 * row's touch listener gets this activity, so the public arrays and sel fields are state shared
 * with those listeners. Apply returns all three uids with RESULT_OK; Back and Cancel close without
 * setting a result.
 */
package fenralix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class EconomicSetActivity extends FenralixBaseActivity implements View.OnClickListener
{
	public LinearLayout couponContainer;
	/**
	 * Filled from the "EconomicList" extra; onCreate walks it with no null check, so the launching
	 * intent must supply it.
	 */
	public ArrayList<PayMethodActivity.EconomicCoupon> economicList;

	/**
	 * Parallel arrays: printLabels[i] is the text for the coupon whose uid is printUids[i], and
	 * the book and calendar pairs work the same way. Indexes stay aligned because each pair is
	 * filled in the same loop branch.
	 */
	public String[] printLabels;
	public Integer[] printUids;
	public String[] bookLabels;
	public Integer[] bookUids;
	public String[] calLabels;
	public Integer[] calUids;

	/**
	 * Uid of the chosen coupon in each group; 0 means no choice yet, and onCreate then picks the
	 * group's first coupon if the group has any.
	 */
	public int selPrintUid;
	public int selBookUid;
	public int selCalUid;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_set);

		couponContainer = findViewById(R.id.layoutList);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnApply).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);

		economicList = getIntent().getParcelableArrayListExtra("EconomicList");
		selPrintUid = getIntent().getIntExtra("SelPrintUid", 0);
		selBookUid = getIntent().getIntExtra("SelBookUid", 0);
		selCalUid = getIntent().getIntExtra("SelCalUid", 0);

		ArrayList<String> printLabelList = new ArrayList<>();
		ArrayList<String> bookLabelList = new ArrayList<>();
		ArrayList<String> calLabelList = new ArrayList<>();
		ArrayList<Integer> printUidList = new ArrayList<>();
		ArrayList<Integer> bookUidList = new ArrayList<>();
		ArrayList<Integer> calUidList = new ArrayList<>();
		int i;

		for (i = 0; i < economicList.size(); ++i)
		{
			PayMethodActivity.EconomicCoupon coupon = economicList.get(i);
			// The row text is the coupon's start and end date, so coupons in one group differ on
			// screen only by this range.
			String label = "유효기간 " + coupon.startDate + " ~ " + coupon.endDate;

			// Types G, P and G^P all go to the photo print group, H to photobook and CC^DD to
			// calendar; any other type is dropped and never shown.
			if (coupon.type.equals("G") || coupon.type.equals("P") || coupon.type.equals("G^P"))
			{
				printLabelList.add(label);
				printUidList.add(coupon.uid);
			}
			else if (coupon.type.equals("H"))
			{
				bookLabelList.add(label);
				bookUidList.add(coupon.uid);
			}
			else if (coupon.type.equals("CC^DD"))
			{
				calLabelList.add(label);
				calUidList.add(coupon.uid);
			}
		}

		// Exact-size arrays are built from the lists before the rows below, which index them by
		// position.
		printLabels = new String[printLabelList.size()];
		printLabelList.toArray(printLabels);
		printUids = new Integer[printUidList.size()];
		printUidList.toArray(printUids);

		bookLabels = new String[bookLabelList.size()];
		bookLabelList.toArray(bookLabels);

		calLabels = new String[calLabelList.size()];
		calLabelList.toArray(calLabels);
		bookUids = new Integer[bookUidList.size()];
		bookUidList.toArray(bookUids);
		calUids = new Integer[calUidList.size()];
		calUidList.toArray(calUids);

		LayoutInflater inflater = LayoutInflater.from(this);

		if (printUids.length > 0)
		{
			View view = inflater.inflate(R.layout.coupon_set_item, null);

			((TextView) view.findViewById(R.id.txtCouponName)).setText("알뜰상품권 - 사진인화");

			String selPrintLabel = "";

			// A positive uid passed in is looked up; if no coupon in this group matches, the label
			// stays empty and the uid is kept, so Apply returns it unchanged.
			if (selPrintUid > 0)
			{
				for (i = 0; i < printUids.length; i++)
				{
					if (selPrintUid == printUids[i])
					{
						selPrintLabel = printLabels[i];
						break;
					}
				}
			}
			else
			{
				// With no earlier pick, the first coupon is preselected, so every group that is
				// shown returns a real uid.
				selPrintUid = printUids[0];
				selPrintLabel = printLabels[0];
			}

			((TextView) view.findViewById(R.id.editSelCart)).setText(selPrintLabel);
			view.findViewById(R.id.editSelCart).setOnTouchListener(new EconomicSetPhotoPickListener(this));

			couponContainer.addView(view);
		}

		if (bookUids.length > 0)
		{
			View view = inflater.inflate(R.layout.coupon_set_item, null);

			((TextView) view.findViewById(R.id.txtCouponName)).setText("알뜰상품권 - 포토북");
	
			String selBookLabel = "";
	
			if (selBookUid > 0)
			{
				for (i = 0; i < bookUids.length; i++)
				{
					if (selBookUid == bookUids[i])
					{
						selBookLabel = bookLabels[i];
						break;
					}
				}
			}
			else
			{
				selBookUid = bookUids[0];
				selBookLabel = bookLabels[0];
			}

			((TextView) view.findViewById(R.id.editSelCart)).setText(selBookLabel);
			view.findViewById(R.id.editSelCart).setOnTouchListener(new EconomicSetPocketPickListener(this));

			couponContainer.addView(view);
		}

		if (calUids.length > 0)
		{
			View view = inflater.inflate(R.layout.coupon_set_item, null);

			((TextView) view.findViewById(R.id.txtCouponName)).setText("알뜰상품권 - 달력");
	
			String selCalLabel = "";
	
			if (selCalUid > 0)
			{
				for (i = 0; i < calUids.length; i++)
				{
					if (selCalUid == calUids[i])
					{
						selCalLabel = calLabels[i];
						break;
					}
				}
			}
			else
			{
				selCalUid = calUids[0];
				selCalLabel = calLabels[0];
			}
	
			((TextView) view.findViewById(R.id.editSelCart)).setText(selCalLabel);
			view.findViewById(R.id.editSelCart).setOnTouchListener(new EconomicSetPrintPickListener(this));

			couponContainer.addView(view);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.btnBack)
			finish();
		if (view.getId() == R.id.btnCancel)
			finish();
		// All three uids are sent back; a group with no coupons and no incoming pick still sends
		// 0.
		if (view.getId() == R.id.btnApply)
		{
			Intent intent = new Intent();

			intent.putExtra("SelPrintUid", selPrintUid);
			intent.putExtra("SelBookUid", selBookUid);
			intent.putExtra("SelCalUid", selCalUid);

			setResult(RESULT_OK, intent);

			finish();
		}
	}
}
