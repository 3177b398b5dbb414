/*
 * Fills the order list screen from the OrderListTask's fetched orders. It closes the loading
 * dialog, then either shows an empty state or inflates one row per order into the activity's
 * listLayout. Each row shows the order number, the subject and a cover image whose view is resized
 * by the order's book_type and book_size. Tapping the row or its detail button opens
 * OrderDetailActivity, unless publish_process holds the cancellation status, in which case a
 * message dialog is shown instead. Because it changes views, run must execute on the UI thread.
 */
package fenralix.app;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.upload.HtmlMessageDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import imageloader.ImageLoader;

import fenralix.app.R;

public class LayoutLoader implements Runnable {

	/**
	 * Supplies the order array, the loading dialog and the activity whose views are filled; read
	 * only inside run.
	 */
	public final QuestionListActivity.OrderListTask task;

	public LayoutLoader(QuestionListActivity.OrderListTask task) {
		this.task = task;
	}

	@Override
	public void run() {
        // Dismissed first, so the dialog closes in both branches, including for a null or empty
        // list.
        task.loadingDialog.dismiss();

        // A null list and an empty array both fall to the else branch.
        if (task.orderList != null && task.orderList.length() > 0) {
            task.activity.scrollView.setVisibility(View.VISIBLE);
            task.activity.findViewById(R.id.txtNoRow).setVisibility(View.GONE);

            for (int i = 0; i < task.orderList.length(); i++) {
                try {
                    // Each order has its own try, so a missing key, a non-object element or a bad
                    // number skips only that row and the loop goes on.
                    JSONObject lastOrderData = task.orderList.getJSONObject(i);

                    LayoutInflater inflater = LayoutInflater.from(task.activity);
                    // Inflated without a parent; the row is attached by addView at the end of the
                    // loop body.
                    View row = inflater.inflate(R.layout.row_orderlist, null);
                    ((TextView) row.findViewById(R.id.txtOrderNo)).setText(lastOrderData.getString("order_no"));

                    // Skips the image load when delegate_img is empty or equals the fixed marker
                    // string; a missing key throws and skips the whole row.
                    if(!lastOrderData.getString("delegate_img").equals("이미지없음") && !lastOrderData.getString("delegate_img").equals("")){
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        // Hands the image URL to the shared ImageLoader instance, which is told to
                        // fill imgUserPhoto.
                        imageLoader.load(lastOrderData.getString("delegate_img"))
                                .into((ImageView) row.findViewById(R.id.imgUserPhoto));
                    }

                    // Only book_type "G" together with book_size "app_prt" keeps the layout's own
                    // image sizing. Every other order enters the type branches, and a type that
                    // matches none of them is also left unchanged.
                    if(!lastOrderData.getString("book_type").equals("G") || !lastOrderData.getString("book_size").equals("app_prt")) {
                        if (lastOrderData.getString("book_type").equals("H")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            // Each branch first removes the image view's background drawable
                            // before resizing.
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int w = params.width;
                            // Adds 30% of the width using integer division, so the tenth is
                            // truncated first: width 200 gives 200/10*3 = 60 and a height of 260,
                            // and 205 also adds only 60. If the layout width is MATCH_PARENT (-1)
                            // or WRAP_CONTENT (-2), w/10 is 0 and the value stays negative.
                            int resizeheight = w + (w / 10 * 3);
                            params.height = resizeheight;

                            // Square sizes make the image square, with the width set to the same
                            // enlarged value, for example 260 by 260.
                            if (lastOrderData.getString("book_size").equals("8x8") || lastOrderData.getString("book_size").equals("6x6") || lastOrderData.getString("book_size").equals("10x10") || lastOrderData.getString("book_size").equals("12x12")) {
                                params.width = resizeheight;
                            }


                            imgView.setLayoutParams(params);

                            // The imgLayout container gets the same height, so it matches the
                            // enlarged image.
                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("HS")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            // Unlike type H, HS scales from the current height: 200 becomes 260.
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            if (lastOrderData.getString("book_size").equals("8x8") || lastOrderData.getString("book_size").equals("6x6") || lastOrderData.getString("book_size").equals("10x10") || lastOrderData.getString("book_size").equals("12x12")) {
                                params.width = resizeheight;
                            }

                            imgView.setLayoutParams(params);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("HK")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            // HK uses the same height-based 30% growth as HS, and squares the
                            // image for the listed square sizes.
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            if (lastOrderData.getString("book_size").equals("8x8") || lastOrderData.getString("book_size").equals("6x6") || lastOrderData.getString("book_size").equals("10x10") || lastOrderData.getString("book_size").equals("12x12")) {
                                params.width = resizeheight;
                            }

                            imgView.setLayoutParams(params);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("I")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            imgView.setLayoutParams(params);
                            // Padding is cleared so the image uses the full resized view.
                            imgView.setPadding(0, 0, 0, 0);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("IS") || lastOrderData.getString("book_type").equals("IJ") || lastOrderData.getString("book_type").equals("IM") || lastOrderData.getString("book_type").equals("WA")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int w = params.width;
                            int h = params.height;

                            // book_size is read as "WxH". A landscape size widens the image by
                            // 30%, a portrait size adds 30% to the height, and a square size
                            // copies the width into the height. For "8x10", 8 < 10, so a height of
                            // 200 becomes 260.
                            String booksize = lastOrderData.getString("book_size");
                            if (booksize != null && !booksize.equals("")) {
                                // A size without "x", or with non-numeric parts, throws here; the
                                // exception is caught below and the row is not added.
                                String[] booksizes = booksize.split("x");
                                int wsize = Integer.parseInt(booksizes[0]);
                                int hsize = Integer.parseInt(booksizes[1]);
                                if (wsize > hsize) {
                                    int resizeheight = w + (w / 10 * 3);
                                    params.width = resizeheight;
                                } else if (wsize < hsize) {
                                    int resizeheight = h + (h / 10 * 3);
                                    params.height = resizeheight;
                                } else {
                                    // Square sizes copy the original width into the height and
                                    // leave the width as it is.
                                    params.height = params.width;
                                }
                            } else {
                                // An empty size falls back to the portrait rule, adding 30% to the
                                // height.
                                int resizeheight = h + (h / 10 * 3);
                                params.height = resizeheight;
                            }

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);

                            ViewGroup.LayoutParams layoutParams = row.findViewById(R.id.imgLayout).getLayoutParams();
                            // The container takes whatever height the branch produced, which is
                            // the unchanged height when only the width grew.
                            layoutParams.height = params.height;
                            row.findViewById(R.id.imgLayout).setLayoutParams(layoutParams);
                        } else if (lastOrderData.getString("book_type").equals("UU")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("HA")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            // HA first makes a square whose side is the height plus 30%, then
                            // narrows one side to the book's proportions.
                            params.height = resizeheight;
                            params.width = resizeheight;

                            String[] booksizes = lastOrderData.getString("book_size").split("x");

                            // shrink the shorter side to the book's aspect ratio
                            if (!booksizes[0].equals(booksizes[1])) {

                                // Example with height 200 and size "10x8": the square side is 260,
                                // and since 10 > 8 the height becomes (int)(260 * 0.8) = 208 while
                                // the width stays 260. "8x10" gives width 208 instead. A size with
                                // one part throws an index error, and that row is skipped.
                                if (Float.parseFloat(booksizes[0]) > Float.parseFloat(booksizes[1])) {
                                    float imgH = (float) params.height;
                                    params.height = (int) (imgH * (Float.parseFloat(booksizes[1]) / Float.parseFloat(booksizes[0])));
                                } else {
                                    float imgW = (float) params.width;
                                    params.width = (int) (imgW * (Float.parseFloat(booksizes[0]) / Float.parseFloat(booksizes[1])));
                                }

                            }

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            // The container uses the full square side, 260 in the example, not the
                            // shortened image height.
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("CC") || lastOrderData.getString("book_type").equals("C2")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            // CC and C2 only widen the image to 1.3 times its height, so 200 high
                            // gives 260 wide; the container keeps its size.
                            params.width = resizeheight;

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);
                        } else if (lastOrderData.getString("book_type").equals("DD")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            // Float math gives a 4:5 width: height 250 gives 250 / 5 * 4 = 200.
                            // The int cast truncates, so 251 gives 200.8, which becomes 200.
                            float resizeWidth = h / 5.0f * 4.0f;
                            params.width = (int) resizeWidth;

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);
                        } else if (lastOrderData.getString("book_type").equals("G") && !lastOrderData.getString("book_size").equals("app_prt")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);
                            // setAdjustViewBounds lets the ImageView fit its bounds to the
                            // drawable's aspect ratio. G, YA, UT, UZ and CE use it.
                            imgView.setAdjustViewBounds(true);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("YA")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);
                            imgView.setAdjustViewBounds(true);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("UT") || lastOrderData.getString("book_type").equals("UZ")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);
                            imgView.setAdjustViewBounds(true);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        } else if (lastOrderData.getString("book_type").equals("CE")) {
                            ImageView imgView = row.findViewById(R.id.imgUserPhoto);
                            imgView.setBackgroundDrawable(null);

                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            int h = params.height;
                            int resizeheight = h + (h / 10 * 3);
                            params.height = resizeheight;

                            imgView.setLayoutParams(params);
                            imgView.setPadding(0, 0, 0, 0);
                            imgView.setAdjustViewBounds(true);

                            params = row.findViewById(R.id.imgLayout).getLayoutParams();
                            params.height = resizeheight;
                            row.findViewById(R.id.imgLayout).setLayoutParams(params);
                        }
                    }

                    // result unused; a malformed count skips the row
                    Integer.parseInt(lastOrderData.getString("order_count"));
                    ((TextView) row.findViewById(R.id.txtOrderType)).setText(lastOrderData.getString("book_subject"));
                    String publish_process = lastOrderData.getString("publish_process");

                    // The tags carry the order number and status into the click listeners, which
                    // read them from the clicked view rather than from loop variables. The plain
                    // setTag and the keyed setTag store separate values.
                    row.setTag(lastOrderData.getString("order_no"));
                    row.setTag(R.string.KEY_PARAM_1, publish_process);

                    row.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // A status equal to the fixed cancellation string shows an HTML
                            // message dialog and returns before any navigation.
                            if (((String) v.getTag(R.string.KEY_PARAM_1)).equals("주문취소")) {
                                HtmlMessageDialog md3 = new HtmlMessageDialog(task.activity, "결제 취소된 주문입니다. <br/><br/>취소 주문은 포토북웹 <a href='https://www.photobook.example'>www.photobook.example</a>에서만 확인 가능합니다.");
                                md3.show();

                                return;
                            }

                            String order_no = (String) v.getTag();
                            Intent intent = new Intent(task.activity, OrderDetailActivity.class);
                            // Passes order_no so the detail screen gets the order's number.
                            // overridePendingTransition(0, 0) turns off the switch animation.
                            intent.putExtra("order_no", order_no);
                            task.activity.startActivity(intent);
                            task.activity.overridePendingTransition(0, 0);
                        }
                    });

                    // The detail button carries the same two tags, and tapping it behaves exactly
                    // like tapping the row.
                    row.findViewById(R.id.btnGoDetail).setTag(lastOrderData.getString("order_no"));
                    row.findViewById(R.id.btnGoDetail).setTag(R.string.KEY_PARAM_1, publish_process);

                    row.findViewById(R.id.btnGoDetail).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (((String) v.getTag(R.string.KEY_PARAM_1)).equals("주문취소")) {
                                HtmlMessageDialog md3 = new HtmlMessageDialog(task.activity, "결제 취소된 주문입니다. <br/><br/>취소 주문은 포토북웹 <a href='https://www.photobook.example'>www.photobook.example</a>에서만 확인 가능합니다.");
                                md3.show();

                                return;
                            }

                            String order_no = (String) v.getTag();
                            Intent intent = new Intent(task.activity, OrderDetailActivity.class);
                            intent.putExtra("order_no", order_no);
                            task.activity.startActivity(intent);
                            task.activity.overridePendingTransition(0, 0);
                        }
                    });

                    // The row is added only after every field above was read successfully, so a
                    // failure earlier leaves no partial row.
                    task.activity.listLayout.addView(row);
                } catch(Exception e) {
                    // The error is printed and the loop continues with the next order.
                    e.printStackTrace();
                }
            }
        } else {
            task.activity.scrollView.setVisibility(View.GONE);
            task.activity.findViewById(R.id.txtNoRow).setVisibility(View.VISIBLE);
            // The empty state also hides the count area, which the non-empty branch leaves
            // unchanged.
            task.activity.viewCountLayout.setVisibility(View.GONE);
        }
	}

}
