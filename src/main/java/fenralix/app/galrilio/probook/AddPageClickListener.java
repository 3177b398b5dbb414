/*
 * Handles the add-page button. When the reminder preference is on (it defaults to on), it shows a
 * dialog that compares the page count and price before and after adding one spread. It then adds
 * the page on confirm. When the preference is off, it adds the page immediately. Either path ends
 * in the activity's addPage, and picking the dialog's no-show option turns the preference off for
 * later clicks.
 */
package fenralix.app.galrilio.probook;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import app.printsquare.PriceFormatter;

import app.network.ColorProfileUtil;

import app.printpreview.ConstructorMarker;
import app.render.PageRenderer;
import app.upload.PageAddDeleteDialog;

import pricing.LayoutCalculator;

import java.text.DecimalFormat;

public class AddPageClickListener implements View.OnClickListener {
    public final GalriLioPageManageActivity activity;

    public AddPageClickListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.prefs.getBoolean("galrilio_pageadd_alarm", true)) {
            final int currentPageCount = ColorProfileUtil.sizeTimesOffset(this.activity.newPageNumbers, 2, 2);
            // The page count after the add is two pages per newPageNumbers entry plus 2 plus 2, so
            // 10 entries give 10*2+2+2 = 24.
            final int newPageCount = this.activity.newPageNumbers.size() * 2 + 2 + 2;
            int coverPrice1 = PageRenderer.getCoverDiscountPrice(this.activity, this.activity.bookData.version);
            // Both prices use the same per-page price and cover discount for the book version and
            // differ only in the page count passed in.
            int nPrice1 = LayoutCalculator.calculatePrice(currentPageCount, -30, PageRenderer.getPagePrice(this.activity, this.activity.bookData.version), 2, coverPrice1);
            int coverPrice2 = PageRenderer.getCoverDiscountPrice(this.activity, this.activity.bookData.version);
            int nPrice2 = LayoutCalculator.calculatePrice(newPageCount, -30, PageRenderer.getPagePrice(this.activity, this.activity.bookData.version), 2, coverPrice2);
            DecimalFormat format = new DecimalFormat("#,##0");
            // The pattern groups thousands with commas and drops decimals, so 123456 shows as
            // 123,456 before the suffix.
            Dialog dialog = new PageAddDeleteDialog(this.activity, "페이지를 추가합니다.", ConstructorMarker.withSuffix(currentPageCount, "P"), PriceFormatter.format(format, nPrice1, new StringBuilder(), "원"), ConstructorMarker.withSuffix(newPageCount, "P"), PriceFormatter.format(format, nPrice2, new StringBuilder(), "원"), "적용", "취소", false);
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PageAddDeleteDialog pageAddDeleteDialog = (PageAddDeleteDialog) dialog;
                    // A no-show choice turns the reminder off and adds the page whatever confirmed
                    // says. Otherwise the page is added only when confirmed is true.
                    if (!pageAddDeleteDialog.noShowClicked) {
                        if (!pageAddDeleteDialog.confirmed) return;
                    } else {
                        SharedPreferences.Editor edit = AddPageClickListener.this.activity.prefs.edit();
                        edit.putBoolean("galrilio_pageadd_alarm", false);
                        edit.commit();
                    }
                    AddPageClickListener.this.activity.addPage();
                }
            });
            // Returning here keeps the direct addPage below from running before the dialog is
            // answered.
            return;
        }
        this.activity.addPage();
    }
}
