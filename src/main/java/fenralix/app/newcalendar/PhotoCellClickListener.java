/*
 * Opens a single-photo picker when a photo cell on a calendar page is tapped. It records the
 * cell's tag as page.pageId and continues only if the cell's disabled field is true. It computes
 * minimum pixel sizes from the overlay size, the tapped frame's size and the print size of the
 * template's cardType, and clears BookmarkStore.bookmarks. It then starts the portrait or
 * landscape picker, chosen by the page's layoutCode, with request code 15 and the minimums as
 * extras.
 */
package fenralix.app.newcalendar;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;
import app.model.OrderItem;

import fenralix.app.drag.CalendarImageCell;
import fenralix.app.general.LandOnePhotoSelectActivity;
import fenralix.app.general.PortOnePhotoSelectActivity;

import app.render.PageRenderer;

public class PhotoCellClickListener implements View.OnClickListener
{
    public final CalendarPageFragment host;

    public PhotoCellClickListener(CalendarPageFragment host)
    {
        this.host = host;
    }

    @Override
    public void onClick(View src)
    {
        // pageId is set before the check below, so it changes even when the tap is then ignored.
        host.page.pageId = (Integer)src.getTag();
        // The tap proceeds only when the cell's disabled field is true; otherwise the method
        // returns here.
        boolean bEnabled = ((CalendarImageCell)src).disabled;
        if(!bEnabled)
            return;
        host.page.pageId = (Integer)src.getTag();

        float width = host.page.getOverlayWidth();
        float height = host.page.getOverlayHeight();
        // pageId indexes imageFrames. The frame's width feeds the minimum width, and its height
        // feeds the minimum height.
        float dx = host.page.imageFrames.get(host.page.pageId).width;
        float dy = host.page.imageFrames.get(host.page.pageId).height;

        // The minimum height below uses the same 150 and "15x10" arguments, with the frame height
        // in place of its width.
        int minwidth = PageRenderer.computeScaledWidth(150, width, height, "15x10", dx, PageRenderer.codeToPrintSize(host.template.cardType));
        width = host.page.getOverlayWidth();
        height = host.page.getOverlayHeight();
        dx = host.page.imageFrames.get(host.page.pageId).width;
        dy = host.page.imageFrames.get(host.page.pageId).height;

        int minheight = PageRenderer.computeScaledHeight(150, width, height, "15x10", dy, PageRenderer.codeToPrintSize(host.template.cardType));
        BookmarkStore.bookmarks.clear();
        Intent intent;
        // The picker follows the page's layoutCode orientation, not the template's; only the
        // portrait picker also gets the CHANGE_PHOTOBOOK_PHOTO extra.
        if(PageRenderer.orientationName(host.page.layoutCode).equals("portrait")) {
            intent = new Intent(host.context, PortOnePhotoSelectActivity.class);
            intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
            intent.putExtra("MIN_WIDTH", minwidth);
            intent.putExtra("MIN_HEIGHT", minheight);
            if(PageRenderer.orientationName(host.template.cardType).equals("portrait")) {
                OrderItem album = CalendarEditActivity.sharedData;
            }
            else {
                OrderItem album = CalendarEditLandscapeActivity.sharedBook;
            }
        }
        else {
            intent = new Intent(host.context, LandOnePhotoSelectActivity.class);
            intent.putExtra("MIN_WIDTH", minwidth);
            intent.putExtra("MIN_HEIGHT", minheight);
            if(PageRenderer.orientationName(host.template.cardType).equals("portrait")) {
                OrderItem album = CalendarEditActivity.sharedData;
            }
            else {
                OrderItem album = CalendarEditLandscapeActivity.sharedBook;
            }
        }
        // Started from the fragment's activity, so the result arrives there under request code 15.
        host.getActivity().startActivityForResult(intent, 15);
    }
}
