/*
 * Serializable draft record for a page, holding text fields, image and element lists, and an image
 * file name.
 */
package app.apparel.support;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.BaseElement;
import app.galrilio.ui.PageImage;

public class PageDraft implements Serializable, Cloneable
{
    public long stamp = 0;
    public int count = 0;

    public String title = "";
    public String description = "";
    public String note = "";

    public ArrayList<PageImage> items = new ArrayList<PageImage>();
    public ArrayList<BaseElement> layers = new ArrayList<BaseElement>();

    public String imageName = "";

    public PageDraft()
    {
        // The name is the millisecond clock value plus .png, so drafts created in the same
        // millisecond share a name.
        imageName = "" + System.currentTimeMillis() + ".png";
    }

}
