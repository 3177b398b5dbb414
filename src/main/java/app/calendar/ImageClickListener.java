/*
 * Handles a tap on a layout thumbnail built by LayoutChangeDialog. The view's two tags give a
 * category index and a layout index, which pick that layout's file name; the name is stored on the
 * dialog as selectedImageName. If the file already sits non-empty in the calendar layout folder,
 * the dialog closes at once. Otherwise a new thread downloads the file into that folder and then
 * closes the dialog.
 */
package app.calendar;

import android.view.View;

import androidx.fragment.app.UrlAndDownload;

import app.render.StoragePaths;

import util.PathUtil;

import java.io.File;

import fenralix.app.R;

public class ImageClickListener implements View.OnClickListener {
    public final LayoutChangeDialog dialog;

    public ImageClickListener(LayoutChangeDialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) {

        // Both tags must hold Integer values; a missing tag makes the unboxing cast throw.
        int category = (int)v.getTag(R.string.KEY_PARAM_1);
        int index = (int)v.getTag(R.string.KEY_PARAM_2);

        dialog.selectedImageName = dialog.categoryData.categories.get(category).layouts.get(index).fileName;

        File imageFile = new File(StoragePaths.calendarLayoutPath + dialog.selectedImageName);
        // A zero-length file counts as absent, so it is downloaded again.
        if (imageFile.exists() && imageFile.length() != 0) {
            dialog.dismiss();
            return;
        }

        /*************** Thread 시작 ******************/
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                StringBuilder builder = new StringBuilder();
                UrlAndDownload.appendTwo(dialog.context, builder, "https://files.example/", "download/calendar_s9/layout/");
                // The file name is appended to the base URL built by UrlAndDownload.appendTwo.
                String imageUrl = builder.append(dialog.selectedImageName).toString();
                PathUtil.downloadTo(new StringBuilder().append(StoragePaths.calendarLayoutPath), dialog.selectedImageName, imageUrl);

                dialog.dismiss();
            }
        });
        thread.start();
    }
}
