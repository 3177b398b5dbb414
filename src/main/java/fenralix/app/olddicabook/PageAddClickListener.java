/*
 * Adds a page to the book being managed. Unless the user has turned the notice off in preferences,
 * it first shows a dialog comparing the current page count and price with the values after the
 * addition.
 */
package fenralix.app.olddicabook;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import app.printpreview.ConstructorMarker;

import app.network.ColorProfileUtil;

import pricing.LayoutCalculator;

import app.render.PageRenderer;

import app.upload.PageAddDeleteDialog;

public class PageAddClickListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public PageAddClickListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // The notice is shown by default until "galrilio_pageadd_alarm" is saved as false.
        boolean bEnable = activity.prefs.getBoolean("galrilio_pageadd_alarm", true);
        if (bEnable) {
            // dialog 띄워서 확인합니다.
            int pagecount = activity.pageNumbers.size() * 2;
            int addpagecount = ColorProfileUtil.sizeTimesOffset(activity.pageNumbers, 2, 2);
            // Both prices use the book's version with the same calculator and constants as the
            // settings screen, so the numbers match the price shown there.
            int pagePrice = LayoutCalculator.calculatePrice(pagecount, -16, PageRenderer.getPagePrice(activity, activity.book.version), 2, PageRenderer.getCoverDiscountPrice(activity, activity.book.version));
            int priceAfter = LayoutCalculator.calculatePrice(addpagecount, -16, PageRenderer.getPagePrice(activity, activity.book.version), 2, PageRenderer.getCoverDiscountPrice(activity, activity.book.version));

            PageAddDeleteDialog confirmDlg = new PageAddDeleteDialog(activity,
                    "페이지를 추가합니다.",
                    ConstructorMarker.format(pagecount, "P"),
                    ConstructorMarker.format(pagePrice, "원"),
                    ConstructorMarker.format(addpagecount, "P"),
                    ConstructorMarker.format(priceAfter, "원"),
                    "적용", "취소",
                    false);
            confirmDlg.show();
            // The listener is attached after show(), which works because dismissal comes later.
            confirmDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    PageAddDeleteDialog dlg0 = (PageAddDeleteDialog) dialogInterface;
                    // Choosing not to show the notice again saves false and still adds the page.
                    // Without that choice, the page is added only when the dialog was confirmed.
                    if (dlg0.noShowClicked) {
                        SharedPreferences.Editor edit = activity.prefs.edit();
                        edit.putBoolean("galrilio_pageadd_alarm", false);
                        // commit writes synchronously, so the saved flag is already in place on
                        // the next click.
                        edit.commit();
                    }
                    else if(!dlg0.confirmed)
                    {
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
