/*
 * The caller shows the dialog and reads confirmed or yesClicked once it is dismissed. With a
 * caller's message, OK only sets both flags and closes. In the no-argument form, OK also starts a
 * background thread that builds PhotoFrameCatalog, fetches two files for every frame, stores the
 * frame version, clears the download flag and only then dismisses. So confirmed is already true
 * while that work is still running.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;

import app.catalog3.PhotoFrameCatalog;
import app.model.HeightMapInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import fenralix.app.R;

/**
 * Yes/no dialog: confirmed (also yesClicked) is true only after OK. Made without a message it
 * asks to download the photo frame data, and OK downloads it (new PhotoFrameCatalog) before the
 * dialog closes, so the caller can open the frame screen.
 */
public class ConfirmDialog extends Dialog {
    public boolean confirmed = false;
    public boolean yesClicked = false;
    public String message;
    /**
     * Set only by the constructor used, and it decides whether OK closes at once or downloads
     * first.
     */
    private final boolean frameDownload;

    public ConfirmDialog(Context context) {
        super(context);
        this.message = "사진틀 정보를 내려받아야 합니다.\n지금 내려받으시겠습니까?";
        this.frameDownload = true;
    }

    public ConfirmDialog(Context context, String message) {
        super(context);
        this.message = message;
        this.frameDownload = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // A tap outside does not close the dialog, but back still can, and then both flags stay
        // false.
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_confirm4);
        ((TextView) findViewById(R.id.txtMsg)).setText(message);
        findViewById(R.id.txtCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves both flags false.
                dismiss();
            }
        });
        findViewById(R.id.txtOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmed = true;
                yesClicked = true;
                if (!frameDownload) {
                    dismiss();
                    return;
                }
                // OK is disabled so that repeated taps cannot start a second download thread.
                view.setEnabled(false);
                // The context is taken on the UI thread and captured for the background thread.
                final Context context = getContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The catalogue is constructed before its static frame lists and
                        // frameVersion are read below.
                        new PhotoFrameCatalog(context);
                        // each frame's height map image and XML, from the catalogue's folder
                        ArrayList<HeightMapInfo> frames = new ArrayList<HeightMapInfo>(PhotoFrameCatalog.fancyFrames);
                        frames.addAll(PhotoFrameCatalog.normalFrames);
                        for (HeightMapInfo frame : frames) {
                            // Each frame needs its PNG and its XML, and each is saved under the
                            // same name in the frame folder.
                            for (String name : new String[] {frame.getPngFileName(), frame.getXmlFileName()}) {
                                AppUtils.downloadFile("https://cdn.photoprint.example/download/photoframe/" + name, StoragePaths.printFramePath + name);
                            }
                        }
                        // commit writes synchronously, which is acceptable here because the code
                        // runs off the UI thread.
                        context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).edit()
                                .putInt("PhotoFrame_Version", PhotoFrameCatalog.frameVersion).commit();
                        // Cleared only after every file and the version have been stored.
                        PhotoFrameCatalog.downloadNeeded = false;
                        // Posted to the OK view so that dismiss runs on the UI thread after all
                        // the work is done.
                        findViewById(R.id.txtOk).post(new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
