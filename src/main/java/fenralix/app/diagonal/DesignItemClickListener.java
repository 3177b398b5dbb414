/*
 * Handles a tap on a design tile by reading the tile's position from the view tag. It passes the
 * matching design and the currently selected category to the option screen, then finishes the
 * selection screen.
 */
package fenralix.app.diagonal;

import android.content.Intent;
import android.view.View;

public class DesignItemClickListener implements View.OnClickListener {
	public final DiagonalFrameDesignSelectActivity.DesignAdapter owner;
	
	public DesignItemClickListener(DiagonalFrameDesignSelectActivity.DesignAdapter owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		// The tag must be an Integer index into designs, and any other tag type fails the cast.
		int idx = (Integer) view.getTag();
		Intent intent = new Intent(owner.activity, DiagonalFrameOptionActivity.class);
		intent.putExtra("designInfo", owner.activity.designs.get(idx));
		intent.putExtra("categoryInfo", owner.activity.categories.get(owner.activity.selectedIndex));
		owner.activity.startActivity(intent);
		owner.activity.finish();
	}
}
