/*
 * Holds one mask product's choices and the photos picked for it, and is serializable. parseCode
 * resolves a code into display fields using the option lists in code, a MaskInfo created for each
 * instance. createPage then opens the chosen layout and fits selectedItems to its frame count
 * before turning each photo into save data.
 */
package fenralix.app.mask;

import android.content.Context;

import app.print.PhotoInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class MaskData implements Serializable {
    public long timestamp;
    public String background;
    public String bgImage;
    public String frame;
    public String backgroundPath;
    public String icon;
    public String iconImage;
    public String maskPath;
    public String layoutFile;
    public String pageName;
    public String overlayPath;
    public String thumbPath;

    public String layoutCode;

    public String layoutName;

    public int price;

    public int pageCount;
    public ArrayList<PhotoInfo> selectedItems = new ArrayList<PhotoInfo>();
    public int pageIndex;

    public void parseCode(String code) {
        String[] parts = code.split("_");
        // Only the text after the first underscore is used, and it must split on ^ into exactly
        // three names: background, frame and icon. For example, with code.bookSize A^B and the
        // name b, the background index is 1. If any name is missing from its list, the method
        // returns before assigning any field.
        if (parts.length > 1) {
            String targetCode = parts[1];
            parts = targetCode.split("\\^");
            if (parts.length == 3) {
                String backgroundName = parts[0];
                int backgroundIndex = indexOfIgnoreCase(this.code.bookSize, backgroundName);
                if (backgroundIndex == -1) return;

                String iconName = parts[2];
                int iconIndex = indexOfIgnoreCase(this.code.color, iconName);
                if (iconIndex == -1) return;

                String frameName = parts[1];
                int frameIndex = indexOfIgnoreCase(this.code.direction, frameName);
                if (frameIndex == -1) return;

                this.background = partAt(this.code.bookSize, backgroundIndex);
                this.bgImage = partAt(this.code.bookSizeName, backgroundIndex);
                this.frame = partAt(this.code.direction, frameIndex);
                this.backgroundPath = partAt(this.code.directionName, frameIndex);
                this.icon = partAt(this.code.color, iconIndex);
                this.iconImage = partAt(this.code.colorName, iconIndex);
                this.maskPath = this.code.bookContent;
                this.layoutFile = this.code.layoutItem.xmlName;
                this.pageName = this.code.bookType;
                this.overlayPath = this.code.displayInfo;
                this.thumbPath = this.code.bookCover;
                // thumbPath and salePrice must be numeric strings. If one fails to parse, the
                // fields assigned above stay set.
                this.pageIndex = Integer.parseInt(this.thumbPath);
                // The price shown and stored with the cart item is the product's sale price.
                this.price = Integer.parseInt(this.code.salePrice);
            }
        }
    }

    public MaskInfo code;

    {
        code = new MaskInfo();
    }

    /**
     * Splits n on ^ and returns the first position whose entry equals str ignoring case, or -1
     * when none does.
     */
    public int indexOfIgnoreCase(String n, String str) {
        String[] list = n.split("\\^");
        for (int i = 0; i < list.length; i++) {
            if (list[i].toLowerCase().equals(str.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    public String partAt(String str, int index) {
        String[] parts = str.split("\\^");
        // An index past the end yields an empty string, so a shorter list leaves that field empty.
        if (index >= parts.length) return "";
        return parts[index];
    }
    public MaskPage createPage(Context context) {
        MaskPage page = new MaskPage(context, layoutFile, true);

        pageCount = page.frames.size();

        // selectedItems is resized in place to one entry per frame. With 3 frames and 1 photo it
        // becomes photo, null, null; with 2 frames and 4 photos the last two are dropped. An empty
        // list stays empty.
        if (!selectedItems.isEmpty()) {
            if (pageCount > selectedItems.size()) {
                int index = selectedItems.size();
                while (index < pageCount) {
                    selectedItems.add(null);
                    index++;
                }
            } else if (pageCount < selectedItems.size()) {
                int index = selectedItems.size() - 1;
                while (index >= pageCount) {
                    selectedItems.remove(index);
                    index--;
                }
            }
        }

        for (PhotoInfo photoInfo : selectedItems) {
            if (photoInfo == null) continue;
            // Numbering follows the count of items already on the page, so on an empty page the
            // first two photos become pp_0000 and pp_0001. Null slots take no number.
            photoInfo.name = String.format("pp_%04d", page.items.size()); // its order file name
            page.items.add(photoInfo.toSaveData());
        }

        return page;
    }
}
