/*
 * Fills the design-detail screen once its data has loaded. It shows the original price struck
 * through, the selling price, and a title chosen by matching the design against the StoragePaths
 * size list. It then fills the basic product info fields and the detail images. Every value is
 * read from the host task's activity and written straight into that activity's views, so it must
 * run on the UI thread after those fields are set.
 */
package fenralix.app.tumbler;

import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.printsquare.PriceFormatter;
import app.render.StoragePaths;

import java.text.DecimalFormat;

import image.ImageRequest;
import imageloader.ImageLoader;

import fenralix.app.R;


public class DetailUpdater implements Runnable {
	public final TumblerDesignDetailActivity.LoadDetailTask host;

	public DetailUpdater(TumblerDesignDetailActivity.LoadDetailTask host) {
		this.host = host;
	}

	@Override
	public void run() {
		TumblerDesignDetailActivity activity = host.outer;

		// original price, struck through
		TextView originalPrice = activity
				.findViewById(R.id.txtOriginalPrice);
		// The pattern groups thousands and drops decimals, so 12000 renders as 12,000, and 원 is
		// passed as the suffix.
		DecimalFormat mFormat = new DecimalFormat("#,##0");
		StringBuilder sb = new StringBuilder();
		originalPrice
				.setText(PriceFormatter.format(mFormat, activity.designInfo.coverKind, sb,
						"원"));
		// OR-ing in the flag adds the strike-through while keeping any paint flags already set on
		// the view.
		originalPrice.setPaintFlags(originalPrice.getPaintFlags()
				| Paint.STRIKE_THRU_TEXT_FLAG);

		// 가격 set
		TextView sellingPrice = activity
				.findViewById(R.id.txtSellingPrice);
		sb = new StringBuilder();
		sellingPrice.setText(PriceFormatter.format(mFormat, activity.designInfo.sizeType, sb, "원"));

		// 제목 설정

		for (int i = 0; i < StoragePaths.velroViaSizes.length; i++) {
			// sizeCode is matched against velroViaSizes, and the same index picks the name from
			// velroViaTypes, so the two arrays must stay aligned. If nothing matches, the title
			// keeps its layout text.
			if (activity.designInfo.thumbnail
					.equals(StoragePaths.velroViaSizes[i])) {

				TextView title = activity
						.findViewById(R.id.txtTitle);
				title.setText("텀블러 " + StoragePaths.velroViaTypes[i]);
				break;
			}
		}

		// 제목 가격 표시
		View txtPriceInterval = activity
				.findViewById(R.id.txtPriceInterval);
		txtPriceInterval.setVisibility(View.VISIBLE);

		// 기본 정보 정보 설정
		TextView txtProductSize = activity
				.findViewById(R.id.txtProductSize);
		txtProductSize.setText(activity.productSize);

		TextView txtProductQuantity = activity
				.findViewById(R.id.txtProductQuanlity);
		txtProductQuantity.setText(activity.productQuality);

		TextView txtProductMakeDay = activity
				.findViewById(R.id.txtProductMakeDay);
		txtProductMakeDay.setText(activity.productMakeDay);

		TextView txtProductOption = activity
				.findViewById(R.id.txtProductOption);
		txtProductOption.setText(activity.productDistinction);

		TextView txtDeliveryPrice = activity
				.findViewById(R.id.txtDeliveryPrice);
		txtDeliveryPrice.setText(activity.deliveryMethod);

		// 제품 이미지 얻기
		for (int i = 0; i < activity.detailImageIds.length; i++) {
			// Only as many slots as there are product images get filled. With 5 slots and 3
			// images, slots 0 to 2 load and slots 3 and 4 keep their layout content; images beyond
			// the slot count are ignored.
			if (i < activity.productImages.size()) {
				ImageRequest req = ImageLoader.getInstance().load(
						activity.productImages.get(i));
				req.transform(activity.imageTransform);
				req.into(
						activity
								.findViewById(activity.detailImageIds[i]),
						null);
			}
		}
	}
}
