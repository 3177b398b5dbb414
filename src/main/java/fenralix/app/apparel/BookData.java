/*
 * Keeps an apparel book's template info, one PageDraft per page and one list of photo slots per
 * page, and serializes them together. buildPages turns this state into PageLayout objects. On the
 * first call there are no drafts, so it loads each template image's layout XML, converts its
 * frames into element layers, counts the image frames into shapeCount and stores a draft per page.
 * On later calls it rebuilds the layouts from the stored drafts, clears items that no longer exist
 * and aligns shapeLists with the image frames. pages and shapeLists are both indexed by page in
 * the same order as info.imageInfos.
 */
package fenralix.app.apparel;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.apparel.support.PageDraft;
import app.galrilio.ui.PageImage;
import app.model.BaseElement;
import app.model.ShapeElement;
import app.model.TextElement;
import app.render.StoragePaths;

public class BookData implements Serializable {
    public ApparelTemplate info = new ApparelTemplate();
    public ArrayList<String> names = new ArrayList<>();
    public Vector<PageDraft> pages;
    /**
     * One list per page with one slot per image frame, in frame order; slots may be null. The
     * rebuild branch calls shapeLists.get(i) for every stored page, so it needs at least as many
     * lists as there are pages.
     */
    public ArrayList<ArrayList<PageImage>> shapeLists;
    public int margin;
    public int scale;
    /**
     * Reset to 0 before each page in the first branch, so afterwards it holds the image-frame
     * count of the last page built; the rebuild branch only reads it as a guard.
     */
    public int shapeCount;
    /** Product type code saved with the cart item (apparel is 14). */
    public int productType;
    public String title;
    public long createdAt;

    /**
     * Defaults are scale 1, margin 5, an empty title and createdAt set to the construction time in
     * milliseconds.
     */
    public BookData() {
        new Vector<>();
        this.shapeLists = new ArrayList<>();
        this.pages = new Vector<>();
        this.title = "";
        this.createdAt = System.currentTimeMillis();
        this.scale = 1;
        this.margin = 5;
        this.shapeCount = 0;
        this.names.clear();
    }

    public Vector<PageLayout> buildPages(Context context) {
        Vector<PageLayout> list = new Vector<>();

        // 아직 template 에서 편집된 pages 로딩이 안된 경우...
        if (this.pages.size() <= 0) {
            this.shapeCount = 0;
            for (int i = 0; i < this.info.sides.size(); i++) {
                if (this.info.sides.get(i).sideName.equals(this.info.brand)) {
                    break;
                }

            }

            for (int i = 0; i < this.info.imageInfos.size(); i++) {
                // This constructor loads frames from the XML named after the template image, so
                // page.frames is filled before the loop below.
                PageLayout page = new PageLayout(context, this.scale, this.info.imageInfos.get(i).name, StoragePaths.apparelXmlPath);

                PageDraft pageRef = new PageDraft();
                list.add(page);
                this.shapeCount = 0;
                for (PageLayout.Frame f : page.frames) {
                    BaseElement elem = null;

                    if (f.kind == 2) {
                        PageLayout.IconFrame icon = (PageLayout.IconFrame) f;
                        ShapeElement shape = new ShapeElement();

                        elem = shape;

                        // FillColor 에 엘리먼트 아이디를 기록함...
                        shape.fillColor = icon.elementId;

                        // strokeColor (string) 에 filename 을 기록함...
                        shape.strokeColor = icon.filename;
                        shape.posX = icon.left;
                        shape.posY = icon.top;
                        shape.width = icon.width;
                        shape.height = icon.height;
                        // The icon's alpha is carried in strokeWidth; PageLayout copies it back to
                        // alpha.
                        shape.strokeWidth = icon.alpha;
                        shape.label = icon.caption;

                    } else if (f.kind == 1) {
                        PageLayout.ImageFrame pt = (PageLayout.ImageFrame) f;
                        PageImage pImage = new PageImage();

                        // The rectangle is stored as corners: offsetX left, startX top, offsetY
                        // right, startY bottom. For example, left 10, top 20, width 100 and height
                        // 50 give 10, 20, 110 and 70, and PageLayout subtracts them to get back
                        // 100 and 50.
                        pImage.offsetX = pt.left;
                        pImage.startX = pt.top;
                        pImage.offsetY = pt.width + pImage.offsetX;
                        pImage.startY = pt.height + pImage.startX;

                        pImage.type = 1;

                        // The image layer is added here, and elem stays null, so the shared add
                        // below skips it.
                        page.layers.add(pImage);

                        // 이미지 사각형 수를 셈
                        this.shapeCount++;

                    } else if (f.kind == 3) {
                        PageLayout.TextFrame f2 = (PageLayout.TextFrame) f;
                        TextElement te = new TextElement();

                        elem = te;

                        te.text = f2.text;
                        // The RGB components go into color, lineCount and sortIndex; PageLayout
                        // reads them back in that order.
                        te.color = f2.colorRed;
                        te.lineCount = f2.colorGreen;
                        te.sortIndex = f2.colorBlue;
                        te.textColor = f2.kind2;
                        te.alignment = f2.align;
                        te.fontName = f2.fontName;
                        te.fontSize = f2.fontSize;
                        te.caption = f2.hint;
                        te.strokeSize = f2.maxLines;
                        te.posX = f2.left;
                        te.posY = f2.top;
                        te.width = f2.width;
                        te.height = f2.height;
                        te.letterSpacing = f2.angle;

                    }

                    if (elem != null) {
                        elem.type = f.kind;
                        page.layers.add(elem);
                    }
                }


                // items and layers are assigned by reference, so the stored draft and the returned
                // layout share the same lists.
                pageRef.count = page.count;
                pageRef.description = page.description;
                pageRef.note = page.note;
                pageRef.items = page.items;
                pageRef.layers = page.layers;
                this.pages.add(pageRef);
            }
        } else {

            for (int i = 0; i < this.pages.size(); i++) {
                for (int j = 0; j < this.pages.get(i).items.size(); j++) {
                    // Entries whose exists() returns false are nulled both in the draft items and
                    // in the same slot of shapeLists, which keeps the two lists aligned by index.
                    // Null entries are left as they are.
                    if (this.pages.get(i).items.get(j) == null || this.pages.get(i).items.get(j).exists()) {
                    } else {
                        this.pages.get(i).items.set(j, null);
                        this.shapeLists.get(i).set(j, null);
                    }
                }

                String filename = this.info.imageInfos.get(i).name;
                // The draft constructor rebuilds frames from the draft's layers and reuses its
                // items list.
                PageLayout page2 = new PageLayout(context, this.pages.get(i), this.scale, i, StoragePaths.apparelXmlPath);
                int shapeIndex = 0;

                for (int j2 = 0; j2 < page2.frames.size(); j2++) {
                    PageLayout.Frame f = page2.frames.get(j2);
                    if (f.kind == 1) {
                        // The list is padded with null until it has a slot for each image frame.
                        // The existing slot is looked up by shapeIndex, which counts the image
                        // frames seen so far.
                        if (this.shapeLists.get(i).size() <= shapeIndex) {
                            this.shapeLists.get(i).add(null);
                        } else if (this.shapeLists.get(i).get(shapeIndex) == null) {
                        } else {
                            // The frame's shapeType (0 for rect, 1 for ellipse) is stored in the
                            // slot's rotation.
                            this.shapeLists.get(i).get(shapeIndex).rotation = ((PageLayout.ImageFrame) f).shapeType;
                        }
                        shapeIndex++;
                    }
                }

                // Slots are appended only when shapeCount is nonzero and the sizes differ. For
                // example, 0 items and 3 slots give 3 items, but 2 items and 3 slots give 5.
                // Because page2.items is the draft's own list, the stored draft grows as well.
                if (!(this.shapeCount == 0 || page2.items.size() == this.shapeLists.get(i).size())) {
                    for (int j3 = 0; j3 < this.shapeLists.get(i).size(); j3++) {
                        page2.items.add(this.shapeLists.get(i).get(j3));
                    }
                }

                list.add(page2);
            }
        }
        return list;
    }
}
