package app.render;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;

/**
 * Loads images referenced in HTML into placeholder drawables of a fixed size and
 * invalidates the hosting view once an image has arrived.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    /**
     * Every image is drawn at this fixed size whatever its own dimensions.
     */
    public int width, height;
    public View view;

    public HtmlImageGetter(View view, Context context, int width, int height) {
        this.view = view;
        this.width = width;
        this.height = height;
    }

    @Override
    public Drawable getDrawable(String source) {
        DelegatingDrawable urlDrawable = new DelegatingDrawable();

        // Each source gets its own task and placeholder, so images load independently.
        ImageLoadTask asyncTask = new ImageLoadTask(urlDrawable, this.width, this.height);

        asyncTask.execute(source);

        // return the placeholder; the loaded image is set into it later
        return urlDrawable;
    }

    /**
     * Downloads the image for a source URL
     */
    public class ImageLoadTask extends AsyncTask<String, Void, Drawable> {
        public DelegatingDrawable target;
        public int width;
        public int height;

        public ImageLoadTask(DelegatingDrawable target, int width, int height) {
            this.target = target;
            this.width = width;
            this.height = height;
        }

        @Override
        public Drawable doInBackground(String... params) {
            String source = params[0];
            Drawable drawable;
            try {
                drawable = Drawable.createFromStream(new org.apache.http.impl.client.DefaultHttpClient().execute(new org.apache.http.client.methods.HttpGet(source)).getEntity().getContent(), "src");
                drawable.setBounds(0, 0, this.width, this.height);
            } catch (Exception e) {
                // On any download or decode failure the result is null and the placeholder stays
                // empty.
                drawable = null;
            }
            return drawable;
        }

        @Override
        public void onPostExecute(Drawable result) {
            // The placeholder's bounds are set even when the load failed, so a blank area of that
            // size stays reserved.
            target.setBounds(0, 0, this.width, this.height);

            // change the reference of the current drawable to the result
            // from the HTTP call
            this.target.drawable = result;

            // redraw the image by invalidating the container
            HtmlImageGetter.this.view.invalidate();
        }

    }

}
