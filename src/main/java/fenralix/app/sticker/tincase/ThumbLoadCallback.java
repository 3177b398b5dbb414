/*
 * Image-load callback for a design cell. Once the thumbnail is drawn, it resizes the cell's
 * container to the thumbnail's height scaled to half the screen width less 20dp, so the border
 * fits the picture.
 */
package fenralix.app.sticker.tincase;

import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import image.ImageCallback;
import app.render.PageRenderer;

public class ThumbLoadCallback implements ImageCallback
{

    public final StickerTincaseDesignSelectActivity.DesignAdapter adapter;

    public final ImageView thumbView;

    public final RelativeLayout container;

    public ThumbLoadCallback(StickerTincaseDesignSelectActivity.DesignAdapter adapter, ImageView thumbView, RelativeLayout container)
    {
        this.adapter = adapter;
        this.thumbView = thumbView;
        this.container = container;
    }

    @Override
    public void onError(Exception exception)
    {

    }

    @Override
    public void onSuccess()
    {
        int imgH = thumbView.getDrawable().getIntrinsicHeight();
        int imgW = thumbView.getDrawable().getIntrinsicWidth();
        Point size = new Point();
        this.adapter.activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Half of the screen width minus 20dp; for example, (1080 - 60) / 2 = 510 at density 3.
        int desiredWidth = (int) ((size.x - PageRenderer.dpToPx(this.adapter.activity, 20.0f)) / 2.0f);

        // Keeps the aspect ratio: with desiredWidth 510 and a 400x600 image, rectH = 510 / 400 *
        // 600 = 765.
        int rectH = (int) (((float)desiredWidth / imgW) * imgH);

        ViewGroup.LayoutParams param = container.getLayoutParams();
        param.height = rectH;
        this.container.setLayoutParams(param);
    }

}
