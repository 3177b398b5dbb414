/*
 * Runnable built by the activity's load task to rebuild the category strip and decide on the
 * bottom banner. Each category gets a freshly inflated cell showing subtitle when its index equals
 * categoryIndex and author otherwise. Each cell's click listener later swaps those images in place
 * without rebuilding. The banner step reads priceSettings fields as a start day, an end day and an
 * aspect ratio. Any exception in that step is only printed, and the banner's visibility is left as
 * it was before.
 */
package fenralix.app.galrilio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Date;

import image.ImageRequest;
import imageloader.ImageLoader;

import app.model.ContentInfo;
import app.render.AppUtils;
import app.galrilio.ui.BookInfo;
import app.galrilio.ui.FriendInviteClickListener;

import fenralix.app.R;

public class DesignSelectRefresher implements Runnable {
    public final GalriLioDesignSelectActivity.LoadTask owner;

    public DesignSelectRefresher(GalriLioDesignSelectActivity.LoadTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        GalriLioDesignSelectActivity activity = owner.activity;
        activity.themeAdapter.notifyDataSetChanged();
        activity.categoryLayout.removeAllViews();
        for (int i = 0; i < activity.themeCategories.size(); i++) {
            View cell = new View(activity);
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
            );
            // Inflating with a null parent means the item root's XML layout params are not
            // applied; addView below gives the cell the container's default params.
            cell = inflater.inflate(R.layout.photobook_theme_category_item, null);
            BookInfo info = activity.themeCategories.get(i);
            if (i == activity.categoryIndex) {
                activity.imageLoader.displayImage(
                        info.subtitle,
                        cell.findViewById(R.id.txtImg),
                        activity.displayOptions
                );
            } else {
                activity.imageLoader.displayImage(
                        info.author,
                        cell.findViewById(R.id.txtImg),
                        activity.displayOptions
                );
            }
            activity.categoryLayout.addView(cell);
            // The position tag is what DesignItemClickListener casts back to Integer to find the
            // category and to tell the tapped child from the others.
            cell.setTag(i);
            cell.setOnClickListener(new DesignItemClickListener(activity, activity.categoryLayout));
        }
        try {
            ContentInfo priceSettings = activity.priceSettings;
            // An empty bookId counts as no banner configured, so the banner is hidden just as when
            // priceSettings is null.
            if (priceSettings != null && !priceSettings.bookId.equals("")) {
                // The bottom banner is shown only between its start and end dates
                long current = System.currentTimeMillis();
                // bookName and coverPath are treated as day strings; appending 00:00:00 and
                // 23:59:59 makes both end days inclusive in the device's default time zone, and a
                // malformed day throws ParseException into the catch below.
                Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(priceSettings.bookName + " 00:00:00");
                Date endDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(priceSettings.coverPath + " 23:59:59");
                if (current >= startDate.getTime() && current <= endDate.getTime()) {
                    activity.findViewById(R.id.bottomImageView).setVisibility(View.VISIBLE);
                    ImageView bottomImage = activity.findViewById(R.id.bottomImageView);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bottomImage.getLayoutParams();
                    params.width = activity.getWindowManager().getDefaultDisplay().getWidth();
                    // Keeps the ratio sortOrder : pageCount at full screen width, multiplied
                    // before integer division; e.g. width 1080, sortOrder 200, pageCount 720 gives
                    // 1080*200/720 = 300. A zero pageCount throws ArithmeticException into the
                    // catch.
                    params.height = params.width * priceSettings.sortOrder / priceSettings.pageCount;
                    bottomImage.setLayoutParams(params);
                    ImageLoader loader = ImageLoader.getInstance();
                    ImageRequest request = loader.load(
                            AppUtils.getServerUrl(activity) + priceSettings.language
                    );
                    request.transform(activity.bitmapTransform);
                    request.into(bottomImage, null);
                    bottomImage.setOnClickListener(new FriendInviteClickListener(activity));
                } else {
                    activity.findViewById(R.id.bottomImageView).setVisibility(View.GONE);
                }
            } else {
                activity.findViewById(R.id.bottomImageView).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
