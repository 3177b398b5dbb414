/*
 * Handles a tap on a product row: the view's tag, which must be an Integer index into
 * owner.products, picks the entry whose attrName becomes the owner's title, and then the owner is
 * marked initialized and dismissed.
 */
package app.upload;

import android.view.View;

public class ItemSelectListener implements View.OnClickListener {
	public final PhotoCardSelectDialog owner;

	public ItemSelectListener(PhotoCardSelectDialog owner) {
		this.owner = owner;
	}
    @Override
    public void onClick(View v) {

    	int position = (Integer)v.getTag();
        owner.title = owner.products.get(position).attrName;

		owner.initialized = true;
        owner.dismiss();
    }
}
