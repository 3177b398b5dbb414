/*
 * Opens an image uri as a stream and decodes it into a Bitmap scaled down toward a requested size.
 * downloadBitmap calls openStream, which picks a scheme by prefix and then either follows HTTP
 * redirects or opens a drawable resource. downloadBitmap reads the bounds, takes a power-of-two
 * sample size from calculateInSampleSize and decodes a second time, running openStream again when
 * the stream cannot be rewound. A fresh request object per download carries state from openStream
 * to the finally block, which always releases the stream.
 */
package io.selvedex.sdk.b2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.selvedex.sdk.c0.b_2;
import io.selvedex.sdk.c0.c_2;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.l.e_2;
import io.selvedex.sdk.utils.HttpConnectionUtils;
import io.selvedex.sdk.z.d_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

public final class ImageDownloader {

    /**
     * Passed to the request object built for each download.
     */
    public final Context context;

    public ImageDownloader(Context context) {
        this.context = context;
    }

    /**
     * Returns the largest power of two that keeps both halved dimensions at or above the request.
     * For example, 4000x3000 with a 500x500 request gives 4, which decodes to 1000x750.
     */
    public static int calculateInSampleSize(final BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image already within the requested size keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Images between one and two times the request keep 1. For example, 1000x800 at
            // 600x600 halves to 500x400, already below 600, so there is no downsampling.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        AbxLog.d("scale = " + inSampleSize + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight, true);

        return inSampleSize;
    }

    /**
     * Opens a stream for the uri. Returns null only when a drawable resource fails to open; an
     * unmatched scheme throws instead.
     */
    public static InputStream openStream(String uri, b_2 request) throws IOException {
        // pick the first scheme whose prefix matches the uri
        c_2 scheme = c_2.UNKNOWN;
        if (uri != null) {
            // The first matching prefix wins, so the order of the enum values decides between
            // overlapping prefixes.
            for (c_2 candidate : c_2.values()) {
                // Lowercasing with Locale.US keeps the comparison independent of the device
                // language.
                if (uri.toLowerCase(Locale.US).startsWith(candidate.b)) {
                    scheme = candidate;
                    break;
                }
            }
        }

        InputStream imageStream = null;
        // Dispatch is by ordinal, so reordering the enum changes which branch runs.
        switch (scheme.ordinal()) {
            case 0:
            case 1:
                // Ordinals 0 and 1 share this HTTP path.
                request.b = HttpConnectionUtils.createConnection(uri, e_2.a_2.GET, null);

                int redirectCount = 0;
                // Follows at most 5 redirects; a sixth 3xx response is left to the 200 check
                // below.
                while (request.b.getResponseCode() / 100 == 3 && redirectCount < 5) {
                    // Each redirect opens a new GET connection to the Location header of the
                    // previous response.
                    request.b = HttpConnectionUtils.createConnection(request.b.getHeaderField("Location"), e_2.a_2.GET, null);
                    redirectCount++;
                }

                InputStream is;
                // getInputStream throws for error statuses such as 404, which sends control to the
                // catch.
                try {
                    is = request.b.getInputStream();
                } catch (IOException e) {
                    is = request.b.getErrorStream();
                    // The error body is read to its end and closed before the original exception
                    // is rethrown.
                    byte[] buffer = new byte[32768];
                    if (is != null) {
                        try {
                            while (is.read(buffer, 0, buffer.length) != -1);
                        } catch (IOException ignored) {
                        } finally {
                            d_2.a(is);
                        }
                    }
                    throw e;
                }

                // Any final status other than 200, including an unfollowed redirect, closes the
                // stream and throws.
                if (request.b.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // The content length is -1 when the server omits it; it is passed on together
                    // with a 32 KB buffered stream.
                    int contentLength = request.b.getContentLength();
                    imageStream = new io.selvedex.sdk.c0.a_2(new BufferedInputStream(is, 32 * 1024), contentLength);
                } else {
                    d_2.a(is);
                    throw new IOException("Image request failed with response code " + request.b.getResponseCode());
                }
                break;

            case 5:
                c_2 drawableScheme = c_2.DRAWABLE;
                // The prefix is checked again against DRAWABLE, so an ordinal-5 scheme with
                // another prefix fails with IllegalArgumentException instead of being parsed.
                if (!uri.toLowerCase(Locale.US).startsWith(drawableScheme.b)) {
                    throw new IllegalArgumentException(String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri,
                            drawableScheme.a));
                }
                // The text after the scheme prefix must be a decimal resource id, or parseInt
                // throws.
                int resourceId = Integer.parseInt(uri.substring(drawableScheme.b.length()));
                try {
                    // A failure here is logged and swallowed, leaving imageStream null, and
                    // downloadBitmap then returns null without decoding.
                    imageStream = request.a.getResources().openRawResource(resourceId);
                } catch (Exception e) {
                    AbxLog.w(e, true);
                }
                break;
            default:
                // Any other ordinal throws UnsupportedOperationException with the uri in its
                // message.
                throw new UnsupportedOperationException("doesn't supported uri. " + uri);
        }

        return imageStream;
    }

    /**
     * Decodes the image scaled down toward width x height. Returns null when no stream opens;
     * bitmap is null when decoding fails.
     */
    public final Bitmap downloadBitmap(String uri, int width, int height) throws IOException {

        // A new request per download, so concurrent downloads on one ImageDownloader don't share
        // connection state.
        b_2 request = new b_2(this.context);

        InputStream imageStream = openStream(uri, request);
        if (imageStream == null) {
            AbxLog.d("imageStream is null", true);
            return null;
        }

        Bitmap bitmap;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // This first pass reads only the dimensions, but it consumes the stream.
            BitmapFactory.decodeStream(imageStream, null, options);

            int reqWidth = width, reqHeight = height;
            // outWidth and outHeight stay -1 when the bounds pass cannot parse the image, which
            // leaves the sample size at 1.
            int inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inSampleSize = inSampleSize;

            boolean markSupported = imageStream.markSupported();
            boolean reset = false;
            // Rewinding is tried first. When it is not possible, the uri is fetched again for the
            // second pass.
            if (markSupported) {
                try {
                    // reset() fails when the stream was never marked or its mark is no longer
                    // valid; the exception is ignored so that the reopen path below takes over.
                    imageStream.reset();
                    reset = true;
                } catch (IOException ignored) {
                }
            }

            if (!reset) {
                d_2.a(imageStream);
                // For an http uri this repeats the whole request, redirects included, and it can
                // throw just like the first open.
                imageStream = openStream(uri, request);
            }
            options.inJustDecodeBounds = false;
            // decodeStream returns null for undecodable data, and that null reaches the caller
            // after cleanup.
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);

            if (bitmap == null) {
                AbxLog.e("can't decode image", true);
            } else {
                AbxLog.d("bitmap size - width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight(), true);
            }
        } finally {
            // Runs on success and failure alike, closing the stream and dropping any HTTP
            // connection.
            d_2.a(imageStream);
            if (request.b != null) {
                request.b.disconnect();
            }
        }
        return bitmap;
    }
}
