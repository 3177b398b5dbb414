/*
 * Runs after designs load: hides the Next button in display mode 1 and shows it otherwise, then
 * rebuilds the design list and refreshes the grid adapter.
 */
package fenralix.app.sticker;

import android.view.View;

import fenralix.app.R;

/**
 * 다음 버튼 표시 여부 설정 후 디자인 목록 갱신
 */
public class StickerDesignButtonUpdater implements Runnable {
    public final StickerDesignSelectActivity.LoadDesignsTask owner;

    public StickerDesignButtonUpdater(StickerDesignSelectActivity.LoadDesignsTask task) {
        super();
        this.owner = task;
    }

    @Override
    public void run() {
        StickerDesignSelectActivity activity = this.owner.activity;
        int displayMode = activity.design.mode;
        activity.findViewById(R.id.btnNext).setVisibility(displayMode == 1 ? View.GONE : View.VISIBLE);
        // The list is rebuilt before notifyDataSetChanged so the grid redraws with the new data.
        StickerDesignSelectActivity.updateDesignList(this.owner.activity);
        this.owner.activity.gridAdapter.notifyDataSetChanged();
    }
}
