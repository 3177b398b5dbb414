/*
 * Runs after the face scan of PhotoPrintProgressDialog and checks each photo's detected face boxes
 * against its crop rectangle, reading and writing that dialog's counters, result code and progress
 * views. doInBackground walks model.sizeEntries and counts each photo that is skipped or passes.
 * The first photo with a face corner outside its crop sets resultCode to 1 and ends the walk.
 * onPostExecute sets resultCode to 2 only when every entry was counted, then waits and dismisses
 * the dialog if it is still showing.
 */
package app.upload;

import android.os.AsyncTask;

import app.model.PhotoItem;

public class PhotoCheckTask extends AsyncTask<Void, Void, Void> {
    public final PhotoPrintProgressDialog dialog;

    public PhotoCheckTask(PhotoPrintProgressDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        this.dialog.cancelled = true;
        // Restarting the count at zero makes the progress below cover this pass only.
        this.dialog.processedCount = 0;
    }

    @Override
    public Void doInBackground(Void... arg0) {
        for (int i = 0; i < this.dialog.model.sizeEntries.size(); i++) {
            PhotoItem item = this.dialog.model.sizeEntries.get(i);
            // Photos with status 2, photos with no detected faces and photos checked in an earlier
            // pass count as passed without a bound test.
            if (item.status == 2 || item.faceBounds.size() == 0 || item.checked) {
                this.dialog.processedCount++;
                publishProgress();
            } else {
                // a face reaching outside the allowed area stops the check
                boolean pointInArea_tmp = false;
                for (int iBound = 0; iBound < item.faceBounds.size(); iBound++) {
                    float x1 = item.faceBounds.get(iBound).left;
                    float y1 = item.faceBounds.get(iBound).top;
                    float x2 = item.faceBounds.get(iBound).left + item.faceBounds.get(iBound).width;
                    float y2 = item.faceBounds.get(iBound).top + item.faceBounds.get(iBound).height;
                    // Both corners of each box must lie inside the crop rectangle, edges included.
                    // With cropLeft 0 and cropRight 100, a box at left 90 with width 20 has x2 =
                    // 110 and fails.
                    if (x1 < item.cropLeft || x1 > item.cropRight || x2 < item.cropLeft || x2 > item.cropRight || y1 < item.cropTop || y1 > item.cropBottom || y2 < item.cropTop || y2 > item.cropBottom) {
                        pointInArea_tmp = true;
                    }
                }
                if (pointInArea_tmp) {
                    // Stopping here leaves this photo unchecked and processedCount below the entry
                    // count, so onPostExecute keeps resultCode at 1 instead of setting 2.
                    this.dialog.resultCode = 1;
                    return null;
                }
                this.dialog.processedCount++;
                publishProgress();
            }
            item.checked = true;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        try {
            if (this.dialog.processedCount >= this.dialog.model.sizeEntries.size()) {
                this.dialog.resultCode = 2;
            }
            publishProgress();
            try {
                Thread.sleep(600);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // checking covers the last 10 percent
        int progress = 0;
        if (this.dialog.model.sizeEntries.size() > 0) {
            // Integer arithmetic maps the count into 90..100. For example, 3 of 6 processed gives
            // 3*10/6 + 90 = 95.
            progress = ((this.dialog.processedCount * 10) / this.dialog.model.sizeEntries.size()) + 90;
        }
        // Only increases are applied, so the bar never drops below what the scan phase showed.
        if (progress > this.dialog.progressBar.getProgress()) {
            this.dialog.progressBar.setProgress(progress);
            this.dialog.percentText.setText(progress + "%");
        }
    }
}
