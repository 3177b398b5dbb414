/*
 * Image-load callback that, once a design image has loaded into the image view, sets the holder's
 * borderImage height so that the image keeps its aspect ratio at a target width. The target width
 * is 70% of the screen width by default, 80% when the selected category's layout is "wide", and
 * 200 dp when it is "square". A failed load changes nothing.
 */
package fenralix.app.magnet;

import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.render.PageRenderer;

import image.ImageCallback;

public class DesignImageSizer implements ImageCallback {
    public final MagnetDesignSelectActivity.DesignAdapter adapter;
    public final ImageView imageView;
    public final MagnetDesignSelectActivity.DesignAdapter.DesignViewHolder holder;

    public DesignImageSizer(MagnetDesignSelectActivity.DesignAdapter adapter, ImageView imageView, MagnetDesignSelectActivity.DesignAdapter.DesignViewHolder holder) {
        this.adapter = adapter;
        this.imageView = imageView;
        this.holder = holder;
    }

    @Override
    public void onError(Exception e) {}

    @Override
    public void onSuccess() {
        int orgHeight = imageView.getDrawable().getIntrinsicHeight();
        int orgWidth = imageView.getDrawable().getIntrinsicWidth();

        Point point = new Point();
        adapter.activity.getWindowManager().getDefaultDisplay().getSize(point);

        int width = (int) (point.x * 0.7);

        if (adapter.activity.selectedCategory != null && adapter.activity.selectedCategory.layoutName.equals("wide")) {
            width = (int) (point.x * 0.8);
        } else if (adapter.activity.selectedCategory != null && adapter.activity.selectedCategory.layoutName.equals("square")) {
            width = PageRenderer.dpToPx(adapter.activity, 200.0F);
        }

        // Scales the loaded image's intrinsic height by the same factor as its width. Example: a
        // 1080 px screen with no category gives width 756, so a 600x400 image gets 756 / 600 * 400
        // = 504 px. Only the height is changed; borderImage's width comes from the layout.
        int height = (int) (width / (float) orgWidth * orgHeight);
        ViewGroup.LayoutParams params = holder.borderImage.getLayoutParams();
        params.height = height;
        holder.borderImage.setLayoutParams(params);
    }
}
