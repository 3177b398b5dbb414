/*
 * Handles a tap on a design cell. It narrows the select activity's shared sticker settings to the
 * single tapped design, hands those settings to MagnetDesignUpdateActivity through both an intent
 * extra and that activity's static field, and closes the select screen so the update screen
 * replaces it.
 */
package fenralix.app.magnet;

import android.content.Intent;
import android.view.View;

import fenralix.app.galrilio.BookData;

public class DesignSelectClickListener implements View.OnClickListener {
    public final MagnetDesignSelectActivity.DesignAdapter adapter;
    public final BookData data;

    public DesignSelectClickListener(MagnetDesignSelectActivity.DesignAdapter adapter, BookData data) {
        this.adapter = adapter;
        this.data = data;
    }

    @Override
    public void onClick(View v) {
        int position = (int) v.getTag();

        adapter.activity.stickerSettings.maxCount = 1;
        adapter.activity.stickerSettings.photos.clear();
        // The lists are cleared first, so photos and photoNames each hold exactly one entry and
        // index 0 below refers to data.
        adapter.activity.stickerSettings.photos.add(data);
        adapter.activity.stickerSettings.photoNames.clear();
        adapter.activity.stickerSettings.photoNames.add(adapter.activity.stickerSettings.photos.get(0).fontStyle);

        Intent intent = new Intent(adapter.activity, MagnetDesignUpdateActivity.class);
        intent.putExtra("Sticker", adapter.activity.stickerSettings);
        MagnetDesignUpdateActivity.sticker = adapter.activity.stickerSettings;
        intent.putExtra("BOOKSIZE", adapter.activity.selectedCategoryCode);
        intent.putExtra("DPI", adapter.activity.selectedCategory.pageWidth);

        adapter.activity.startActivity(intent);
        adapter.activity.finish();
    }

}
