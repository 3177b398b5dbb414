package app.quasaria;

import android.content.Context;

import app.print.PhotoInfo;
import fenralix.app.aluminum.StickerLayout;
import fenralix.app.galrilio.BookData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One saved cart entry; it is Serializable, so every field type must stay serializable too.
 */
public class CartItem implements Serializable {

	public String bookTitle;
	public long timestamp;
	public int pageCount;
	public BookData book = new BookData();
	public ArrayList<PhotoInfo> decorations = new ArrayList<PhotoInfo>();
	public String backgroundFile;
	public String layoutFile;
	public String frameFile;
	public String printType;
	public String sizeCode;
	public String frameCode;
	public String uuid;
	public int copies;
	
	/**
	 * Builds the editor for this item's size and frame code, and resizes decorations to match the
	 * editor's frame count.
	 */
	public StickerLayout buildEditor(Context context) {
		StickerLayout editor = new StickerLayout(context, sizeCode, frameCode, true);
		pageCount = editor.frames.size();
		// Keep one decoration slot per frame
		if (!decorations.isEmpty()) {
			if (pageCount > decorations.size()) {
				// Pads with null so index i still lines up with frame i.
				for (int i=decorations.size(); i<pageCount; i++) {
					decorations.add(null);
				}
			} else if (pageCount < decorations.size()) {
				// Trims from the end so the remaining indices keep their positions.
				for (int i=decorations.size()-1; i>=pageCount; i--) {
					decorations.remove(i);
				}
			}
		}
		// Null slots are skipped, so photoData may be shorter than the frame count. Each photo's
		// order file name is its place among them, "pp_0000" first, as the upload names its copy.
		for (PhotoInfo f : decorations) {
			if (f == null) continue;
			f.name = String.format("pp_%04d", editor.photoData.size());
			editor.photoData.add(f.toSaveData());
		}
		return editor;
	}
}
