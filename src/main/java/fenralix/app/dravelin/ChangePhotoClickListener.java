/*
 * Replaces the photo in the host fragment's currently selected cell. It stores that cell's tag as
 * the page's selectedIndex and works out a minimum width and height for the selected frame. It
 * then starts the one-photo picker through the host activity with request code 15 and the
 * CHANGE_PHOTOBOOK_PHOTO flag set.
 */
package fenralix.app.dravelin;

import android.content.Intent;
import android.view.View;

import app.model.BookmarkStore;

import fenralix.app.general.LandOnePhotoSelectActivity;
import app.render.PageRenderer;

/**
 * 선택 사진 변경 리스너
 * 
 */
public class ChangePhotoClickListener implements View.OnClickListener {
	public final DraveLinPageFragment host;
	
    /**
     * 선택 사진 변경 리스너 생성자
     * @param a_host PageFragment 객체
     */
    public ChangePhotoClickListener(DraveLinPageFragment a_host) {
        host = a_host;
    }

    /**
     * 선택 사진을 변경한다.
     * @param v 사진 셀 객체
     */
    @Override
    public void onClick(View v) {
        // With no selected cell there is no tag to read, so the tap does nothing.
        if (host.selectedCell == null) {
            return;
        }
        
        int layerIndex = 0;
        
        if (host.pageData.mode == 1) {
            layerIndex = host.pageData.bookIndex;
        }
        
        host.pageData.selectedIndex = (Integer) host.selectedCell.getTag();
        
        // The selected frame's width and height are scaled against half the page width and the
        // full page height, and the results are sent to the picker as MIN_WIDTH and MIN_HEIGHT.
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
        
        // The shared bookmark list is cleared before the picker opens.
        BookmarkStore.bookmarks.clear();
        
        Intent intent = new Intent(host.context, LandOnePhotoSelectActivity.class);
        intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
        intent.putExtra("MIN_WIDTH", minWidth);
        intent.putExtra("MIN_HEIGHT", minHeight);
        
        host.getActivity().startActivityForResult(intent, 15);
    }
}
