/*
 * Guards adding a page with a price notice unless the photobook_pageadd_alarm preference is off.
 * It computes two page counts and prices from the size of addedPageIndices, using either the
 * locked design's own prices or PageRenderer lookups. It shows them in PageAddDeleteDialog and
 * calls addPage when the user confirms or ticks the no-show option, which also turns the notice
 * off for later clicks.
 */
package fenralix.app.newphotobook;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import app.calc.LayoutCalculator;
import app.printpreview.ConstructorMarker;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.PageAddDeleteDialog;

import help.PhotoBookData;

import fenralix.app.galrilio.BookData;

public class PageAddClickListener implements View.OnClickListener {
    public final PhotoBookPageManageActivity activity;

    public PageAddClickListener(PhotoBookPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SharedPreferences prefs = activity.prefs;
        // Defaults to true, so the notice keeps showing until the user opts out.
        boolean b = prefs.getBoolean("photobook_pageadd_alarm", true);
        if (b) {
            // Two pages for each added entry plus one more pair: with 3 added entries, numPages is
            // 8 and numPages2 is 10.
            final int numPages = (activity.addedPageIndices.size() + 1) * 2;
            final int numPages2 = (activity.addedPageIndices.size() + 1) * 2 + 2;
            int price;
            int price2;

            PhotoBookData photoBook = PhotoBookPageManageActivity.photoBook;
            BookData design = photoBook.coverStyle;
            if (design.locked) {
                // 디자인에 지정된 기본값이 없으면(-1) PageRenderer에서 가져옴
                int basePrice2 = design.settings.path;
                int basePrice;
                if (basePrice2 != -1) {
                    basePrice = basePrice2;
                } else {
                    basePrice = PageRenderer.getDiscountPrice(activity, photoBook.pagesPerSpread);
                    basePrice2 = PageRenderer.getDiscountPrice(activity, PhotoBookPageManageActivity.photoBook.pagesPerSpread);
                }

                // 상품 코드에 따라 디자인에 지정된 페이지당 값 선택
                int pagePrice;
                // The paper code at currentPageIndex selects premiumPagePrice when it equals "pp"
                // and pagePrice otherwise; here too, -1 means unset.
                if (StoragePaths.paperTypeCodes[PhotoBookPageManageActivity.photoBook.currentPageIndex].equals("pp")) {
                    pagePrice = PhotoBookPageManageActivity.photoBook.coverStyle.settings.premiumPagePrice;
                } else {
                    pagePrice = PhotoBookPageManageActivity.photoBook.coverStyle.settings.pagePrice;
                }

                if (pagePrice != -1) {
                    // Integer arithmetic: with numPages 26, numPages2 28, pagePrice 500 and a base
                    // of 20000, price is (26-22)/2*500+20000 = 21000 and price2 is 21500.
                    price = (numPages - 22) / 2 * pagePrice + basePrice;
                    price2 = (numPages2 - 22) / 2 * pagePrice + basePrice2;
                } else {
                    price = LayoutCalculator.calculate(numPages, -22, PageRenderer.getPagePrice(activity, PhotoBookPageManageActivity.photoBook.pagesPerSpread, PhotoBookPageManageActivity.photoBook.currentPageIndex), 2, basePrice);
                    price2 = LayoutCalculator.calculate(numPages2, -22, PageRenderer.getPagePrice(activity, PhotoBookPageManageActivity.photoBook.pagesPerSpread, PhotoBookPageManageActivity.photoBook.currentPageIndex), 2, basePrice2);
                }
            } else {
                // 선택한 책 기준 기본값 + 추가 페이지 값
                int itemCount = PageRenderer.getItemCount2(photoBook.pagesPerSpread, activity.selectedBook, photoBook.fileName);
                // Unlocked designs derive both values from the selected book and file name,
                // passing itemCount in the position the locked branch uses for the base price.
                price = LayoutCalculator.calculate(numPages, -22, PageRenderer.findItemValue(PhotoBookPageManageActivity.photoBook.pagesPerSpread, activity.selectedBook, PhotoBookPageManageActivity.photoBook.fileName), 2, itemCount);
                itemCount = PageRenderer.getItemCount2(PhotoBookPageManageActivity.photoBook.pagesPerSpread, activity.selectedBook, PhotoBookPageManageActivity.photoBook.fileName);
                price2 = LayoutCalculator.calculate(numPages2, -22, PageRenderer.findItemValue(PhotoBookPageManageActivity.photoBook.pagesPerSpread, activity.selectedBook, PhotoBookPageManageActivity.photoBook.fileName), 2, itemCount);
            }
            PageAddDeleteDialog dialog = new PageAddDeleteDialog(activity,
                    "페이지를 추가합니다.",
                    ConstructorMarker.withSuffix(numPages, "P"),
                    ConstructorMarker.withSuffix(price, "원"),
                    ConstructorMarker.withSuffix(numPages2, "P"),
                    ConstructorMarker.withSuffix(price2, "원"),
                    "적용", "취소", false);
            dialog.show();

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    PageAddDeleteDialog dialog = (PageAddDeleteDialog) dialogInterface;
                    // Ticking no-show saves the flag synchronously with commit and then falls
                    // through to addPage, even without confirmed; otherwise only a confirmed close
                    // adds the page.
                    if (dialog.noShowClicked) {
                        SharedPreferences.Editor editor = activity.prefs.edit();
                        editor.putBoolean("photobook_pageadd_alarm", false);
                        editor.commit();
                    } else {
                        if (!dialog.confirmed) {
                            return;
                        }
                    }
                    activity.addPage();
                }
            });
        } else {
            // With the notice disabled, the page is added at once and no price is shown.
            activity.addPage();
        }
    }
}
