/*
 * Handles a tap on a photo cell of the host page. It always stores the cell's tag as
 * selectedIndex. Then, except on the prolog page (kind 2), it opens the one-photo picker with
 * request code 15, but only for cells whose drawDefault flag is set. It sends the same MIN_WIDTH
 * and MIN_HEIGHT extras as ChangePhotoClickListener, but not the CHANGE_PHOTOBOOK_PHOTO flag.
 */
package fenralix.app.dravelin;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;

import fenralix.app.drag.DraveLinImageCell;
import fenralix.app.general.LandOnePhotoSelectActivity;
import app.render.PageRenderer;

/**
 * 페이지 셀 선택 리스너
 * 
 */
public class PhotoCellClickListener implements View.OnClickListener {
	public final DraveLinPageFragment host;
	
    /**
     * 페이지 셀 선택 리스너 생성자
     * @param a_host PageFragment 객체
     */
    public PhotoCellClickListener(DraveLinPageFragment a_host) {
        host = a_host;
    }

    /**
     * 페이지의 셀을 선택하고 사진 선택 화면을 연다.
     * @param v 셀 객체
     */
    @Override
    public void onClick(View v) {
    	// The selection is set before the prolog check, so even a tap on the prolog page changes
    	// selectedIndex.
    	host.pageData.selectedIndex = (Integer) v.getTag();
        
        // 권두언 페이지는 사진을 바꾸지 않는다
        if (host.pageData.mode == 2) {
            return;
        }
        
        // Only cells with drawDefault set go on to open the picker; for other cells the tap just
        // updates the selection.
        if (((DraveLinImageCell) v).drawDefault) {
        	host.pageData.selectedIndex = (Integer) v.getTag();
            int layerIndex = 0;
            
            if (host.pageData.mode == 1) {
                layerIndex = host.bookData.selectedIndex;
            }
            
            // The minimum size is derived from the selected frame's width and height against half
            // the page width and the full page height, the same way as in
            // ChangePhotoClickListener.
            int minWidth = PageRenderer.computeScaledWidth(
            		150, 
                    host.pageData.getPageWidth() / 2.0F, 
                    host.pageData.getPageHeight(), 
                    "8x8", 
                    host.pageData.imageFrames.get(host.pageData.selectedIndex).width, 
                    "8x8");
            
            int minHeight = PageRenderer.computeScaledHeight(
            		150, 
                    host.pageData.getPageWidth() / 2.0F, 
                    host.pageData.getPageHeight(), 
                    "8x8", 
                    host.pageData.imageFrames.get(host.pageData.selectedIndex).height, 
                    "8x8");
            
            BookmarkStore.bookmarks.clear();
            
            Intent intent = new Intent(host.context, LandOnePhotoSelectActivity.class);
            intent.putExtra("MIN_WIDTH", minWidth);
            intent.putExtra("MIN_HEIGHT", minHeight);
            
            host.getActivity().startActivityForResult(intent, 15);
        }
    }
}
