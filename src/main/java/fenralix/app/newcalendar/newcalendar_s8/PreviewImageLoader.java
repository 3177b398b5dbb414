/*
 * Runnable that fills a design detail screen with page previews. For each page of the outer
 * activity's design, it builds an ImageView, starts the activity's image loader on the page's
 * preview file, and appends the view to the image layout. For items of type "single", some inner
 * pages are left out.
 */
package fenralix.app.newcalendar.newcalendar_s8;

import android.widget.ImageView;

import app.render.AppUtils;

public class PreviewImageLoader implements Runnable {
    public final CalendarS8_DesignDetailViewActivity.DetailLoadTask detailActivity;

    public PreviewImageLoader(CalendarS8_DesignDetailViewActivity.DetailLoadTask detailLoadTask) {
        this.detailActivity = detailLoadTask;
    }

    @Override // java.lang.Runnable
    public void run() {
        for (int i = 0; i < this.detailActivity.outer.design.pages.size(); i++) {
            // For type "single", pages at odd indexes between the first and the last are skipped.
            // With six pages, indexes 0, 2, 4 and 5 are shown, and 1 and 3 are not. Any other type
            // shows every page.
            if (!this.detailActivity.outer.selectedItem.type.equals("single") || i == 0 || i == this.detailActivity.outer.design.pages.size() - 1 || i % 2 != 1) {
                AppUtils.getServerUrl(this.detailActivity.outer);
                String str = "https://files.example/download/calendar_s9/preview/" + this.detailActivity.outer.design.pages.get(i).fileName;
                ImageView imageView = new ImageView(this.detailActivity.outer);
                this.detailActivity.outer.imageLoader.display(str, imageView, this.detailActivity.outer.displayOptions);
                imageView.setAdjustViewBounds(true);
                imageView.setPadding(50, 30, 50, 30);
                // Views are appended in page order, so the layout lists the previews top to bottom
                // as the pages run.
                this.detailActivity.outer.imageLayout.addView(imageView);
            }
        }
    }
}
