/*
 * Handles the add-page button on the page-manage screen. While the stored warning flag is on, it
 * shows a dialog comparing page counts and prices. It calls addPage on apply or on "don't show
 * again", and does nothing on cancel. Choosing "don't show again" also clears the flag, so later
 * taps add the page directly without a prompt.
 */
package fenralix.app.galrilio;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import app.network.ColorProfileUtil;
import app.printpreview.ConstructorMarker;
import app.render.PageRenderer;
import app.upload.PageAddDeleteDialog;

import pricing.LayoutCalculator;

public class PageAddClickListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageAddClickListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Defaults to true, so the prompt appears until the user opts out.
        if (activity.prefs.getBoolean("galrilio_pageadd_alarm", true)) {
            // Two pages per entry in addedPages, e.g. 3 entries give 6.
            int addCount = activity.addedPages.size() * 2;
            int baseCount = ColorProfileUtil.sizeTimesOffset(activity.addedPages, 2, 2);
            // Both prices use the same page price and cover discount for the book's version; only
            // the page count passed in differs.
            int addCost = LayoutCalculator.calculatePrice(
                    addCount,
                    -16,
                    PageRenderer.getPagePrice(activity, activity.book.version),
                    2,
                    PageRenderer.getCoverDiscountPrice(activity, activity.book.version)
            );
            int baseCost = LayoutCalculator.calculatePrice(
                    baseCount,
                    -16,
                    PageRenderer.getPagePrice(activity, activity.book.version),
                    2,
                    PageRenderer.getCoverDiscountPrice(activity, activity.book.version)
            );
            PageAddDeleteDialog dialog = new PageAddDeleteDialog(
                    activity,
                    "페이지를 추가합니다.",
                    ConstructorMarker.formatLabel(addCount, "P"),
                    ConstructorMarker.formatLabel(addCost, "원"),
                    ConstructorMarker.formatLabel(baseCount, "P"),
                    ConstructorMarker.formatLabel(baseCost, "원"),
                    "적용",
                    "취소",
                    false
            );
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    PageAddDeleteDialog dialog2 = (PageAddDeleteDialog) d;
                    // Checked before confirmed, so "don't show again" stores the flag with a
                    // synchronous commit and still falls through to addPage even without pressing
                    // apply.
                    if (dialog2.noShowClicked) {
                        SharedPreferences.Editor editor = activity.prefs.edit();
                        editor.putBoolean("galrilio_pageadd_alarm", false);
                        editor.commit();
                    } else if (!dialog2.confirmed) {
                        // Cancel leaves the pages unchanged.
                        return;
                    }
                    activity.addPage();
                }
            });
        } else {
            activity.addPage();
        }
    }
}
