/*
 * Holds a sticker-book project that can be serialized, and turns it into a list of StickerPage
 * objects for the editor. Its lists are parallel: photos, editStates and stickerGroups share one
 * index per page. Both build methods reuse editStates when it already holds entries. In that case
 * they null out images whose files have vanished, then re-apply frame rotations and slot contents.
 * Otherwise they build fresh pages from photos, recount stickerCount and store a copy of each page
 * in editStates, so the next call takes the restore path. buildPagesWithLayers does the same using
 * the magnet XML path. It also turns text, icon and layered frames into editable elements.
 */
package fenralix.app.sticker;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.model.BaseElement;
import app.model.ShapeElement;
import app.model.TextElement;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerPage.IconFrame;
import fenralix.app.sticker.StickerPage.ImageFrame;
import fenralix.app.sticker.StickerPage.PageElement;
import fenralix.app.sticker.StickerPage.TextFrame;
import app.render.StoragePaths;
import app.sticker2.Project;
import app.galrilio.ui.PageImage;

// ========== 스티커북 프로젝트 데이터 ==========
public class StickerProject implements Serializable {
    public ArrayList<BookData> photos;
    /**
     * One list of slot images per page, indexed like photos and editStates; entries may be null
     * for empty slots.
     */
    public ArrayList<ArrayList<PageImage>> stickerGroups;
    public String title;
    /**
     * The total number of image frames across all pages, recomputed whenever pages are built
     * fresh.
     */
    public int stickerCount;
    public int maxCount = 5;
    public int currentIndex = 0;
    /**
     * Passed to every StickerPage constructor as its layout mode.
     */
    public int mode = 1;
    public long createdAt = 0;
    public Vector<PageImage> stickers = new Vector();
    /**
     * Saved page states; when non-empty, the build methods restore from these instead of starting
     * over.
     */
    public Vector<Project> editStates = new Vector();
    // 메타 정보
    // 프로젝트 생성 시각 (1970년 1월 1일 00:00부터의 경과 밀리세컨드)
    public long timestamp = System.currentTimeMillis();
    public ArrayList<String> photoNames = new ArrayList();

    public StickerProject() {
        this.photos = new ArrayList();
        this.stickerGroups = new ArrayList();
        this.title = "";
        this.stickerCount = 0;
        this.createdAt = System.currentTimeMillis();
        this.photoNames.clear();
    }

    /**
     * Returns one page per saved state, or one per photo on first build; stickerGroups and photos
     * must have at least as many entries as editStates.
     */
    public Vector<StickerPage> buildPages(Context context) {
        Vector<StickerPage> result = new Vector();
        if (this.editStates.size() > 0) {
            for (int i = 0; i < this.editStates.size(); i++) {
                int j;
                for (j = 0; j < this.editStates.get(i).images.size(); j++) {
                    // An image that is non-null but whose file no longer exists is cleared in both
                    // the saved state and the slot group, so the page shows an empty slot.
                    if (!(this.editStates.get(i).images.get(j) == null || this.editStates.get(i).images.get(j).exists())) {
                        this.editStates.get(i).images.set(j, null);
                        this.stickerGroups.get(i).set(j, null);
                    }
                }
                StickerPage page = new StickerPage(context, this.editStates.get(i), this.mode, this.photos.get(i), i);
                // Each slot image takes its frame's shapeType as its rotation. If the group has
                // fewer entries than frames, no rotations are applied for that page.
                for (j = 0; j < page.imageFrames.size(); j++) {
                    if (this.stickerGroups.get(i).size() < page.imageFrames.size()) {
                        break;
                    } else if (this.stickerGroups.get(i).get(j) != null) {
                        this.stickerGroups.get(i).get(j).rotation = page.imageFrames.get(j).shapeType;
                    }
                }
                // Slot images are appended only when stickers were counted, groups exist and the
                // page's image count differs from the group size. For example, a page with 0
                // images and a 3-entry group gets those 3 appended.
                if (!(this.stickerCount == 0 || this.stickerGroups.size() <= 0 || page.images.size() == this.stickerGroups.get(i).size())) {
                    for (j = 0; j < this.stickerGroups.get(i).size(); j++) {
                        page.images.add(this.stickerGroups.get(i).get(j));
                    }
                }
                result.add(page);
            }
        } else {
            int i2;
            // For a fresh build, two photos with 3 and 2 image frames give stickerCount 5.
            this.stickerCount = 0;
            for (i2 = 0; i2 < this.photos.size(); i2++) {
                StickerPage resultPage = new StickerPage(context, this.mode, this.photos.get(i2));
                this.stickerCount += resultPage.imageFrames.size();
                result.add(resultPage);
                // Storing a copy means later edits to the page do not change the saved state, and
                // the next build takes the restore path.
                this.editStates.add(resultPage.copy());
            }
        }
        return result;
    }

    /**
     * Works like buildPages but reads layouts from the magnet XML path. It converts frames into
     * editable elements on a fresh build.
     */
    public Vector<StickerPage> buildPagesWithLayers(Context context) {
        Vector<StickerPage> result = new Vector();
        int i;
        if (this.editStates.size() > 0) {
            for (i = 0; i < this.editStates.size(); i++) {
                for (int j = 0; j < this.editStates.get(i).images.size(); j++) {
                    if (!(this.editStates.get(i).images.get(j) == null || this.editStates.get(i).images.get(j).exists())) {
                        this.editStates.get(i).images.set(j, null);
                        this.stickerGroups.get(i).set(j, null);
                    }
                }
                StickerPage page = new StickerPage(context, this.editStates.get(i), this.mode, this.photos.get(i), i, StoragePaths.magnetXmlPath);
                for (int j2 = 0; j2 < page.imageFrames.size(); j2++) {
                    // Short slot groups are padded with null up to the frame count instead of
                    // stopping early, so every frame has a slot entry.
                    if (this.stickerGroups.get(i).size() <= j2) {
                        this.stickerGroups.get(i).add(null);
                    } else if (this.stickerGroups.get(i).get(j2) != null) {
                        this.stickerGroups.get(i).get(j2).rotation = page.imageFrames.get(j2).shapeType;
                    }
                }
                // Unlike buildPages, this does not check that stickerGroups is non-empty before
                // reading the entry at index i.
                if (!(this.stickerCount == 0 || page.images.size() == this.stickerGroups.get(i).size())) {
                    for (int j = 0; j < this.stickerGroups.get(i).size(); j++) {
                        page.images.add(this.stickerGroups.get(i).get(j));
                    }
                }
                result.add(page);
            }
        } else {
            this.stickerCount = 0;
            for (i = 0; i < this.photos.size(); i++) {
                StickerPage resultPage = new StickerPage(context, this.mode, this.photos.get(i), StoragePaths.magnetXmlPath);
                this.stickerCount += resultPage.imageFrames.size();
                // Each text frame becomes a TextElement in the page's stickers list, with its
                // fields copied one by one.
                for (TextFrame textFrame : resultPage.textFrames) {
                    TextElement textElement = new TextElement();
                    textElement.text = textFrame.text;
                    textElement.color = textFrame.red;
                    textElement.lineCount = textFrame.green;
                    textElement.sortIndex = textFrame.blue;
                    textElement.textColor = textFrame.layoutType;
                    textElement.alignment = textFrame.align;
                    textElement.fontName = textFrame.fontFamily;
                    textElement.fontSize = textFrame.fontSize;
                    textElement.caption = textFrame.extra;
                    textElement.strokeSize = textFrame.maxLines;
                    textElement.posX = textFrame.posX;
                    textElement.posY = textFrame.posY;
                    textElement.width = textFrame.frameWidth;
                    textElement.height = textFrame.frameHeight;
                    textElement.letterSpacing = textFrame.angle;
                    resultPage.stickers.add(textElement);
                }
                // Each icon frame becomes a ShapeElement in the page's texts list.
                for (IconFrame iconFrame : resultPage.iconFrames) {
                    ShapeElement shapeElement = new ShapeElement();
                    shapeElement.fillColor = iconFrame.elementId;
                    shapeElement.strokeColor = iconFrame.filename;
                    shapeElement.posX = iconFrame.posX;
                    shapeElement.posY = iconFrame.posY;
                    shapeElement.width = iconFrame.frameWidth;
                    shapeElement.height = iconFrame.frameHeight;
                    shapeElement.strokeWidth = iconFrame.scale;
                    shapeElement.label = iconFrame.title;
                    resultPage.texts.add(shapeElement);
                }
                // Layered elements are converted by kind: 2 to a shape, 3 to text, 1 to an image
                // placeholder. Any other kind is skipped.
                for (PageElement element : resultPage.elements) {
                    BaseElement baseElement;
                    if (element.kind == 2) {
                        IconFrame frame = (IconFrame) element;
                        baseElement = new ShapeElement();
                        ((ShapeElement) baseElement).fillColor = frame.elementId;
                        ((ShapeElement) baseElement).strokeColor = frame.filename;
                        ((ShapeElement) baseElement).posX = frame.posX;
                        ((ShapeElement) baseElement).posY = frame.posY;
                        ((ShapeElement) baseElement).width = frame.frameWidth;
                        ((ShapeElement) baseElement).height = frame.frameHeight;
                        ((ShapeElement) baseElement).strokeWidth = frame.scale;
                        ((ShapeElement) baseElement).label = frame.title;
                        // The type field records the same kind number the element came from.
                        baseElement.type = 2;
                    } else if (element.kind == 3) {
                        TextFrame frame2 = (TextFrame) element;
                        baseElement = new TextElement();
                        ((TextElement) baseElement).text = frame2.text;
                        ((TextElement) baseElement).color = frame2.red;
                        ((TextElement) baseElement).lineCount = frame2.green;
                        ((TextElement) baseElement).sortIndex = frame2.blue;
                        ((TextElement) baseElement).textColor = frame2.layoutType;
                        ((TextElement) baseElement).alignment = frame2.align;
                        ((TextElement) baseElement).fontName = frame2.fontFamily;
                        ((TextElement) baseElement).fontSize = frame2.fontSize;
                        ((TextElement) baseElement).caption = frame2.extra;
                        ((TextElement) baseElement).strokeSize = frame2.maxLines;
                        ((TextElement) baseElement).posX = frame2.posX;
                        ((TextElement) baseElement).posY = frame2.posY;
                        ((TextElement) baseElement).width = frame2.frameWidth;
                        ((TextElement) baseElement).height = frame2.frameHeight;
                        ((TextElement) baseElement).letterSpacing = frame2.angle;
                        baseElement.type = 3;
                    } else if (element.kind == 1) {
                        // The image frame's bounds become an empty PageImage. With posX 10, posY
                        // 20, width 100 and height 50 this gives offsetX 10, startX 20, offsetY
                        // 110 and startY 70.
                        ImageFrame frame3 = (ImageFrame) element;
                        PageImage image = new PageImage();
                        baseElement = image;
                        float f = frame3.posX;
                        image.offsetX = f;
                        float f2 = frame3.posY;
                        image.startX = f2;
                        image.offsetY = f + frame3.frameWidth;
                        image.startY = f2 + frame3.frameHeight;
                        baseElement.type = 1;
                    } else {
                        continue;
                    }
                    // Every converted element goes to the page's shapes list, in the source order.
                    resultPage.shapes.add(baseElement);
                }
                result.add(resultPage);
                // The saved copy includes the elements added above.
                this.editStates.add(resultPage.copy());
            }
        }
        return result;
    }
}
