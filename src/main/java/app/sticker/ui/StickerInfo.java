/*
 * Serializable description of one sticker page, kept in ProjectState.stickerInfos. The file name
 * comes from the current millisecond time, so two infos made in the same millisecond share a name;
 * renewFileName draws a fresh one.
 */
package app.sticker.ui;

import java.io.Serializable;
import java.util.ArrayList;

import app.galrilio.ui.PageImage;

public class StickerInfo implements Serializable, Cloneable {
    public long stamp=0;
    public int     type = 0;
    public String title = "";
    public String subtitle = "";
    public int quantity = 1;
    public ArrayList<PageImage>  items = new ArrayList();
    public String fileName = "";
    public boolean selected = false;

    public StickerInfo() { this.fileName = "" + System.currentTimeMillis() + ".png"; }

    public void renewFileName() { this.fileName = "" + System.currentTimeMillis() + ".png"; }
}
