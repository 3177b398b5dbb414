package app.render;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import account.AccountHelper;
import fenralix.app.newphotobook.BookSpec;

// Static helpers for price lookups, cover and size code conversions,
// bitmap handling, file unzipping and payment URL handling.
public class PageRenderer {

    /**
     * The pattern groups thousands, so 12345 becomes "12,345" in the default locale's separator.
     */
    public static String formatPrice(int price) {
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format((long) price);
    }

    public static boolean isExpired(String orderDate) {
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd");
            Date currentTime = Calendar.getInstance().getTime();
            Date beginingDate = dt.parse(orderDate.substring(0, 8));
            // 86400000 ms is one day, so an order counts as expired once 30 whole days have
            // passed. For example, an order dated the 1st expires on the 31st. The date is read
            // from the first eight characters as yyyyMMdd. A short, null or unparseable value
            // gives false.
            if ((currentTime.getTime() - beginingDate.getTime()) / 86400000 > 29) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getSizeLabel3(int bookNo) {
        switch (bookNo) {
            case 1:
            case 2:
                return "8x6";
            default:
                return "";
        }
    }

    /**
     * Size strings are "<size>^<H|S>", matching the cover letters from getCoverTypeCode2. Unknown
     * strings fall back to code 3.
     */
    public static int getSizeCode3(String size) {
        switch (size) {
            case "8x11^H":
                return 10;
            case "6x6^H":
                return 6;
            case "6x8^H":
                return 2;
            case "6x8^S":
                return 7;
            case "6x6^S":
                return 4;
            case "8x8^S":
                return 9;
            case "8x11^S":
                return 11;
            case "10x10^H":
                return 5;
            case "12x12^H":
                return 8;
            default:
                return 3;
        }
    }

    public static String getCoverTypeCode2(int bookNo) {
        switch (bookNo) {
            case 1:
                return "H";
            case 2:
                return "S";
            default:
                return "";
        }
    }

    /**
     * bookNo 1 to 11 selects a cached price table in the "fenralix_photo" preferences.
     * availablePrice indexes StoragePaths.productCodes to pick the key within that table. Any
     * other bookNo, or a missing key or table, leaves the price at 0.
     */
    public static int getCoverOptionPrice(Context context, int bookNo, int availablePrice) {
        JSONObject jo;
        int price = 0;
        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", 0);
        String key = StoragePaths.productCodes[availablePrice];
        try {
            switch (bookNo) {
                case 1:
                    jo = new JSONObject(pref.getString("soft57CoverPrice", "{}"));
                    break;
                case 2:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
                case 3:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
                case 4:
                    jo = new JSONObject(pref.getString("soft66CoverPrice", "{}"));
                    break;
                case 5:
                    jo = new JSONObject(pref.getString("hard1010CoverPrice", "{}"));
                    break;
                case 6:
                    jo = new JSONObject(pref.getString("hard66CoverPrice", "{}"));
                    break;
                case 7:
                    jo = new JSONObject(pref.getString("soft68CoverPrice", "{}"));
                    break;
                case 8:
                    jo = new JSONObject(pref.getString("hard1212CoverPrice", "{}"));
                    break;
                case 9:
                    jo = new JSONObject(pref.getString("soft88CoverPrice", "{}"));
                    break;
                case 10:
                    jo = new JSONObject(pref.getString("hard811CoverPrice", "{}"));
                    break;
                case 11:
                    jo = new JSONObject(pref.getString("soft811CoverPrice", "{}"));
                    break;
                default:
                    jo = null;
                    break;
            }
            // With the default branch jo is null. The resulting NullPointerException is caught
            // below and the price stays 0.
            price = Integer.parseInt(jo.getString(key));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return price;
    }

    /**
     * An unknown bookNo falls back to the hard68 table. A missing or zero discount falls back to
     * fixed amounts for bookNo 1 to 4 only; other books return 0.
     */
    public static int getDiscountPrice(Context context, int bookNo) {
        JSONObject jo;
        int discountPrice = 0;
        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", 0);
        try {
            switch (bookNo) {
                case 1:
                    jo = new JSONObject(pref.getString("soft57CoverPrice", "{}"));
                    break;
                case 2:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
                case 3:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
                case 4:
                    jo = new JSONObject(pref.getString("soft66CoverPrice", "{}"));
                    break;
                case 5:
                    jo = new JSONObject(pref.getString("hard1010CoverPrice", "{}"));
                    break;
                case 6:
                    jo = new JSONObject(pref.getString("hard66CoverPrice", "{}"));
                    break;
                case 7:
                    jo = new JSONObject(pref.getString("soft68CoverPrice", "{}"));
                    break;
                case 8:
                    jo = new JSONObject(pref.getString("hard1212CoverPrice", "{}"));
                    break;
                case 9:
                    jo = new JSONObject(pref.getString("soft88CoverPrice", "{}"));
                    break;
                case 10:
                    jo = new JSONObject(pref.getString("hard811CoverPrice", "{}"));
                    break;
                case 11:
                    jo = new JSONObject(pref.getString("soft811CoverPrice", "{}"));
                    break;
                default:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
            }
            discountPrice = Integer.parseInt(jo.getString("discount_price"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (discountPrice == 0) {
            if (bookNo == 2) {
                discountPrice = 9900;
            } else if (bookNo == 1) {
                discountPrice = 9400;
            } else if (bookNo == 3) {
                discountPrice = 13800;
            } else if (bookNo == 4) {
                discountPrice = 11800;
            }
        }
        return discountPrice;
    }

    public static Boolean isSpecialCover(int materialType) {
        if (materialType == 22 || materialType == 23) {
            return true;
        }
        return false;
    }

    /**
     * availablePrice 2 reads the premium page price and every other value reads the regular page
     * price. An unknown bookNo uses the hard88 table.
     */
    public static int getPagePrice(Context context, int bookNo, int availablePrice) {
        JSONObject jo;
        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", 0);
        String price = "";
        try {
            switch (bookNo) {
                case 1:
                    jo = new JSONObject(pref.getString("soft57CoverPrice", "{}"));
                    break;
                case 2:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
                case 3:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
                case 4:
                    jo = new JSONObject(pref.getString("soft66CoverPrice", "{}"));
                    break;
                case 5:
                    jo = new JSONObject(pref.getString("hard1010CoverPrice", "{}"));
                    break;
                case 6:
                    jo = new JSONObject(pref.getString("hard66CoverPrice", "{}"));
                    break;
                case 7:
                    jo = new JSONObject(pref.getString("soft68CoverPrice", "{}"));
                    break;
                case 8:
                    jo = new JSONObject(pref.getString("hard1212CoverPrice", "{}"));
                    break;
                case 9:
                    jo = new JSONObject(pref.getString("soft88CoverPrice", "{}"));
                    break;
                case 10:
                    jo = new JSONObject(pref.getString("hard811CoverPrice", "{}"));
                    break;
                case 11:
                    jo = new JSONObject(pref.getString("soft811CoverPrice", "{}"));
                    break;
                default:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
            }
            switch (availablePrice) {
                case 2:
                    price = jo.getString("premium_page_price");
                    break;
                default:
                    price = jo.getString("page_price");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // If the lookup failed, price is still "" and parseInt throws NumberFormatException to the
        // caller rather than returning 0.
        return Integer.parseInt(price);
    }

    /**
     * This map and toCoverName are inverses for the four known values. Anything else maps to "".
     */
    public static String toCoverCode(String coverTypeName) {
        switch (coverTypeName) {
            case "유광":
                return "GP";
            case "프리미엄":
                return "PP";
            case "무광":
                return "MP";
            case "레이플랫":
                return "LF";
            default:
                return "";
        }
    }

    public static String toCoverName(String code) {
        switch (code) {
            case "GP":
                return "유광";
            case "PP":
                return "프리미엄";
            case "MP":
                return "무광";
            case "LF":
                return "레이플랫";
            default:
                return "";
        }
    }

    /**
     * Cover type 2 maps to "PP" except on sizes 2 and 6, where it becomes "LF". Unknown types give
     * "".
     */
    public static String getCoverCode(int sizeCode, int coverType) {
        // Sizes 2 and 6 use lay-flat paper for cover type 2
        if ((sizeCode == 2 || sizeCode == 6) && coverType == 2) {
            return "LF";
        }
        switch (coverType) {
            case 0:
                return "MP";
            case 1:
                return "GP";
            case 2:
                return "PP";
            case 3:
                return "LF";
            default:
                return "";
        }
    }

    public static Boolean isSpecialLayout(int layoutType) {
        switch (layoutType) {
            case 18:
            case 19:
            case 20:
            case 21:
                return true;
            default:
                return false;
        }
    }

    public static void unzip(File zip, File targetDirectory) throws IOException {
        // The stream is closed in the finally below, so an exception from any entry still releases
        // the zip file.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] buffer = new byte[8192];
            // Canonical form resolves ".." and symbolic links, so the prefix check below compares
            // real locations.
            String targetPath = targetDirectory.getCanonicalPath();
            while (true) {
                ZipEntry ze = zin.getNextEntry();
                if (ze != null) {
                    File file = new File(targetDirectory, ze.getName());
                    // Refuse entries that would land outside the target directory
                    String filePath = file.getCanonicalPath();
                    // Appending the separator keeps a sibling such as "target2" from passing as
                    // inside "target"; the directory itself is allowed so a "./" entry does not
                    // fail.
                    if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                        throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                    }
                    // A file entry may come before any entry for its parent folder, so the parent
                    // is created on demand.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    // isDirectory is checked first because mkdirs returns false when the directory
                    // already exists.
                    if (dir.isDirectory() || dir.mkdirs()) {
                        if (!ze.isDirectory()) {
                            FileOutputStream fout = new FileOutputStream(file);
                            try {
                                while (true) {
                                    // Reading the ZipInputStream returns -1 at the end of the
                                    // current entry, not the end of the archive, so each file gets
                                    // only its own bytes.
                                    int bufreadSize = zin.read(buffer);
                                    if (bufreadSize == -1) {
                                        break;
                                    }
                                    fout.write(buffer, 0, bufreadSize);
                                }
                            } finally {
                                fout.close();
                            }
                        }
                    } else {
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    }
                } else {
                    // A null entry means the archive is exhausted; this is the only normal exit
                    // from the loop.
                    return;
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * count takes the label of the last paper whose code matches, and only when the spec's size
     * and kind match the index. Otherwise it stays 0. A non-numeric label throws
     * NumberFormatException.
     */
    public static int getItemCount(int index, BookSpec spec, String paperCode) {
        int count = 0;
        for (int j = 0; j < spec.papers.size(); j++) {
            BookSpec.Paper paper = spec.papers.get(j);
            if (spec.size.equals(getSizeLabel4(index)) && paper.code.equals(paperCode) && spec.kind.equals(getPatternLetter(index))) {
                count = Integer.valueOf(paper.label);
            }
        }
        return count;
    }

    /**
     * The result is 1 if the product is in the basket, 2 if it is not, and 3 if the basket check
     * threw.
     */
    public static int checkStoredStatus(Context context, String userNo, String prodCode) {
        try {
            if (AppUtils.isInBasket(context, prodCode, AppUtils.buildBasketListUrl(context, userNo, AccountHelper.getKey(context)))) {
                return 1;
            }
            return 2;
        } catch (Exception e) {
            return 3;
        }
    }

    public static String makeQuanezoFileName(long j) {
        return String.format("%s%s.png", new Object[]{StoragePaths.skinPath, "quanezo_" + j});
    }

    public static boolean handlePaymentUrl(String url, Context context, WebView view) {
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
            view.loadUrl(url);
            return true;
        }
        Intent intent;
        try {
            // Flag 1 is Intent.URI_INTENT_SCHEME, which parses "intent:" URIs including their
            // package and extras.
            intent = Intent.parseUri(url, 1);
        } catch (URISyntaxException e) {
            return false;
        }
        // Only the data string of the parsed intent is kept; it is re-sent as a plain VIEW intent.
        Uri uri = Uri.parse(intent.getDataString());
        intent = new Intent("android.intent.action.VIEW", uri);
        // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which startActivity needs when the context
        // is not an Activity.
        intent.setFlags(268435456);
        try {
            context.startActivity(intent);
            if (url.startsWith("wonderprint://")) {
                return true;
            }
            return true;
        } catch (ActivityNotFoundException e2) {
            if (url.startsWith("wonderprint://")) {
                return true;
            } else if (url.startsWith("ispmobile://")) {
                return false;
            } else {
                // When no app handles an "intent:" URL, the store is searched for the package
                // named in the URI.
                if (url.startsWith("intent:")) {
                    try {
                        Intent excepIntent = Intent.parseUri(url, 1);
                        String packagename = excepIntent.getPackage();
                        Log.d("<INIPAYMOBILE>", "excepIntent getPackage : " + packagename);
                        Intent rIntent = new Intent("android.intent.action.VIEW");
                        rIntent.setData(Uri.parse("market://search?q=" + packagename));
                        rIntent.setFlags(268435456);
                        context.startActivity(rIntent);
                        return true;
                    } catch (URISyntaxException e0) {
                        Log.e("<INIPAYMOBILE>", "INTENT:// 인입될시 예외 처리  오류 : " + e0);
                        return true;
                    }
                }
                return true;
            }
        }
    }

    /**
     * "LIMIT 0" returns no rows but still exposes the column names. The table name is concatenated
     * into the SQL, so it must be an identifier from the app itself. Any error is treated as
     * "column absent".
     */
    public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // rawQuery throws on a missing table, which leads to false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            return cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            Log.e("GlobalFunction",
                    "... - existsColumnInTable  When checking whether a column exists in the table, an error occurred: "
                    + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Bitmap decodeSampledBitmap(String filename, int reqW, int reqH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            File file = new File(filename);
            // A missing file returns null before any decoding is tried.
            if (!file.exists()) {
                return null;
            }
            FileInputStream is = new FileInputStream(file);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int height = options.outHeight;
        int width = options.outWidth;
        // The sample size grows only while both halved dimensions stay above the request. For
        // example, 4000x3000 with a 1000x1000 request halves to 2000x1500 and sets 2, then stops
        // at a width of 1000. If the bounds pass failed, both dimensions are 0 and the sample size
        // stays 1.
        int inSampleSize = 1;
        while (true) {
            width /= 2;
            if (width <= reqW) {
                break;
            }
            height /= 2;
            if (height <= reqH) {
                break;
            }
            inSampleSize *= 2;
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = inSampleSize;
        Bitmap bitmap = null;
        try {
            FileInputStream is2 = new FileInputStream(new File(filename));
            bitmap = BitmapFactory.decodeStream(is2, null, options2);
            is2.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (OutOfMemoryError e3) {
            // Out of memory: return whatever was decoded, possibly null
        }
        return bitmap;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 is 27.5, which gives 28.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public static Bitmap flipBitmap(Bitmap src, boolean isX, boolean isY) {
        Matrix matrix = new Matrix();
        float scaleX = isX ? -1.0f : 1.0f;
        float scaleY = isY ? -1.0f : 1.0f;
        // Scaling by -1 about the centre keeps the flipped image in the same bounds. With neither
        // flag set, the result has the same content as the source.
        matrix.postScale(scaleX, scaleY, ((float) src.getWidth()) / 2.0f, ((float) src.getHeight()) / 2.0f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * The first accessory whose "book_type" equals paperCode is returned. The result is null when
     * there is no match or the stored JSON cannot be parsed.
     */
    public static JSONObject findAccessoryPrice(Context context, String paperCode) {
        try {
            JSONArray jArray = new JSONArray(AppUtils.getPrefString(context, "AccessaryPrice"));
            for (int i = 0; i < jArray.length(); i++) {
                if (paperCode.equals(jArray.getJSONObject(i).getString("book_type"))) {
                    return jArray.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean hasGalleryImages(Context context) {
        // A cast is made to Activity, so a non-Activity context throws ClassCastException. The
        // method reports only whether the query returned a cursor, not whether any rows exist.
        Cursor cursor = ((Activity) context).getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_size"}, null, null, "datetaken desc");
        if (cursor == null) {
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Sizes 2 and 3 share 4.0; sizes not listed, including 0 and 1, get 3.5.
     */
    public static float getPageSizeCm(int bookSize) {
        switch (bookSize) {
            case 2:
            case 3:
                return 4.0f;
            case 4:
                return 5.0f;
            case 5:
                return 6.0f;
            case 6:
                return 8.0f;
            case 7:
                return 10.0f;
            case 8:
                return 11.0f;
            case 9:
                return 12.0f;
            case 10:
                return 8.5f;
            default:
                return 3.5f;
        }
    }

    public static float getAspectRatio(int bookSize) {
        switch (bookSize) {
            case 0:
                return 4.011236f;
            case 1:
                return 4.994382f;
            case 2:
                return 5.3333335f;
            case 3:
                return 5.9607844f;
            case 4:
                return 7.007874f;
            case 5:
                return 7.909091f;
            case 6:
                return 10.009852f;
            case 7:
                return 14.015748f;
            case 8:
                return 14.035842f;
            case 9:
                return 16.957376f;
            case 10:
                return 12.021428f;
            default:
                return 4.0f;
        }
    }
}
