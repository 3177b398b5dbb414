/*
 * Opens the asset by path through the AssetManager and sets the decoded GifDrawable on the view,
 * which then animates it.
 */
package gif;

import android.content.Context;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** Plays an animated GIF from the app's assets (the upload/download animation) in a GifImageView. */
public class GifLoader {

    public static void load(GifImageView view, Context context, String assetPath) {
        try {
            view.setImageDrawable(new GifDrawable(context.getAssets(), assetPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
