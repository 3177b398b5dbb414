package fenralix.app.dravelin;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Time;

import java.io.Serializable;
import java.util.Vector;

import app.model.PlacedImage;
import app.model.TextElement;
import app.dravelin.ui.BookProductInfo;
import fenralix.app.galrilio.BookData;
import app.render.PageRenderer;
import util.ExitTaskMarker;

public class BookDocument implements Serializable {
    public String title;
    public String subtitle;
    public String momWriter;
    public String writer;
    public String startDate;
    public String endDate;
    public String defaultBorder;
    public BookData theme;
    public String fontName;
    public long savedTime;
    /**
     * Source photos in book order. Index 0 goes on the prolog page and the rest are paired onto
     * inner pages; the restore path may replace missing entries with null.
     */
    public Vector<PlacedImage> photos;
    /**
     * Saved page snapshots. A non-empty list makes buildPages rebuild pages from it instead of
     * laying them out from photos.
     */
    public Vector<BookProductInfo> spreads;
    public long createdTime;
    /**
     * Passed, together with theme, to every PageXmlEditor that buildPages creates.
     */
    public int pageStyle;
    public int fontSize;
    public int nextPhotoIndex;
    public int pageNumber;
    public float pageWidth;
    public float pageHeight;
    public float pageMargin;
    public int selectedIndex;
    /** Cart line details: paper coating index (StoragePaths.glossyOptions) and page count. */
    public int coating;
    public int pageCount;
    
    /**
     * Starts with empty strings, empty lists and the creation time. pageNumber, the page
     * dimensions, coating and pageCount keep Java's default zero.
     */
    public BookDocument() {
        this.title = "";
        this.subtitle = "";
        this.momWriter = "";
        this.writer = "";
        this.startDate = "";
        this.endDate = "";
        this.defaultBorder = "9mm";
        this.theme = new BookData();
        this.fontName = "nanumgothic";
        this.savedTime = 0L;
        this.photos = new Vector();
        this.spreads = new Vector();
        this.createdTime = System.currentTimeMillis();
        this.pageStyle = 1;
        this.fontSize = 24;
        this.nextPhotoIndex = 0;
        this.selectedIndex = 0;
    }
    
    // ==========================================================================
    // 페이지 생성
    // 저장된 페이지 정보가 있으면 그 정보로 페이지를 복원한다.
    // 저장된 페이지 정보가 없으면 사진 목록으로 새 페이지를 생성한다.
    // 기본 페이지 구조: [커버, 권두언, 내지1, 내지2, ..., 내지N, 판권]
    // 페이지 종류: 1 커버, 2 권두언, 7 내지, 3 판권
    public Vector<PageXmlEditor> buildPages(Context a_context) {
        Vector<PageXmlEditor> result = new Vector<PageXmlEditor>();
        
        // A non-empty spreads means pages were saved earlier, so they are rebuilt rather than laid
        // out anew.
        if (this.spreads.size() > 0) {
            // 원본 사진 존재 여부 체크
            for (int i = 0; i < this.photos.size(); i++) {
                // Any photo that is null or whose exists() returns false becomes a null slot, so
                // later code sees one form for a missing source.
                if (this.photos.get(i) == null || this.photos.get(i).exists() == false) {
                    this.photos.set(i, null);
                }
            }
            
            for (int i = 0; i < this.spreads.size(); i++) {
                for (int j = 0; j < this.spreads.get(i).pages.size(); j++) {
                    // Missing page sources are nulled the same way before the spread is handed to
                    // the editor, so the editor never gets an entry whose exists() is false.
                    if (this.spreads.get(i).pages.get(j) == null || this.spreads.get(i).pages.get(j).exists() == false) {
                        this.spreads.get(i).pages.set(j, null);
                    }
                }
                
                PageXmlEditor page = new PageXmlEditor(a_context, this.spreads.get(i), this.pageStyle, this.theme);
                
                // Only inner pages (kind 7) have their icon names rebuilt from the current photo
                // types, using the same steps as the fresh layout path below.
                if (page.mode == 7) {
                    String prefix = "";
                    String extension = "";
                    
                    // 아이콘 파일명에서 번호 앞부분과 확장자를 분리
                    if (page.contentType != 3) {
                        // For example, "icon_a_005.png" splits into "icon_a_005" and "png". The
                        // extension is the second piece, and the prefix becomes "icon_a_" by
                        // rejoining every underscore part but the last. With a photo type of 12,
                        // the switch below yields "icon_a_012.png".
                        String[] nameParts = page.pageIcons.get(0).iconFilename.split("\\.");
                        extension = nameParts[1];
                        String[] prefixParts = nameParts[0].split("_");
                        
                        for (int k = 0; k < prefixParts.length - 1; k++) {
                            prefix = prefix + prefixParts[k] + "_";
                        }
                    }
                    
                    // Case 1 names the first icon after the first photo's type, and case 2 after
                    // the second photo's. Case 4 renames two icons, one from each photo. Content
                    // type 3 matches no case, so its icon names stay as loaded.
                    switch (page.contentType) {
                    case 1:
                        page.pageIcons.get(0).iconFilename = 
                                String.format("%s%03d.%s", prefix, page.pages.get(0).type, extension);
                        break;
                    
                    case 2:
                        page.pageIcons.get(0).iconFilename = 
                                String.format("%s%03d.%s", prefix, page.pages.get(1).type, extension);
                        break;
                    
                    case 4:
                        page.pageIcons.get(0).iconFilename = 
                                String.format("%s%03d.%s", prefix, page.pages.get(0).type, extension);
                        page.pageIcons.get(1).iconFilename = 
                                String.format("%s%03d.%s", prefix, page.pages.get(1).type, extension);
                        break;
                    }
                }
                
                result.add(page);
            }
        } else {
            // 커버 페이지 생성
            PageXmlEditor page = new PageXmlEditor(a_context, 1, 
                    this.pageStyle, this.theme);
            // No photo is put on the cover here; nextPhotoIndex is only moved past the cover's
            // image frames.
            this.nextPhotoIndex = this.nextPhotoIndex + page.imageFrames.size();
            result.add(page);
            
            // Each page is copied into spreads as soon as it is built, which is what sends a later
            // buildPages call down the restore path.
            this.spreads.add(page.copy());
            
            // 권두언 페이지 생성
            PageXmlEditor introPage = new PageXmlEditor(a_context, 2, 
                    this.pageStyle, this.theme);
            
            for (PageXmlEditor.TextFrame frame : introPage.textFrames) {
                if (frame.frameId.equals("book_textbox_prolog_writer")) {
                    frame.text = this.writer;
                } else if (frame.frameId.equals("book_textbox_prolog_date")) {
                    // Expects startDate and endDate as eight digits (year, month, day) and shows
                    // them as YYYY.MM.DD ~ YYYY.MM.DD. A shorter string makes substring throw.
                    frame.text = this.startDate.substring(0, 4) + "." + this.startDate.substring(4, 6) + "." 
                                + this.startDate.substring(6, 8) + " ~ " + this.endDate.substring(0, 4) + "." 
                                + this.endDate.substring(4, 6) + "." + this.endDate.substring(6, 8);
                }
            }
            
            // One TextElement is made per text frame after the frame text has been filled in, so
            // each element holds the final text and geometry. Each frame value is copied onto the
            // element field it is assigned to here, for example red to color and green to
            // lineCount.
            for (PageXmlEditor.TextFrame frame : introPage.textFrames) {
                TextElement element = new TextElement();
                element.text = frame.text;
                element.color = frame.red;
                element.lineCount = frame.green;
                element.sortIndex = frame.blue;
                element.textColor = frame.fenralixType;
                element.alignment = frame.align;
                element.fontName = frame.fontName;
                element.hint = frame.extraStyle;
                element.fontSize = frame.fontSize;
                element.caption = frame.label;
                element.strokeSize = frame.spacing;
                element.posX = frame.left;
                element.posY = frame.top;
                element.width = frame.width;
                element.height = frame.height;
                
                introPage.textBlocks.add(element);
            }
            
            // Photo 0 goes on the prolog page, which is why the inner-page loop starts at index 1.
            introPage.pages.add(this.photos.get(0));
            result.add(introPage);
            
            this.spreads.add(introPage.copy());
            
            int i = 1;
            
            // 내지 페이지는 사진 두 장씩 생성
            while (i < this.photos.size()) {
                // The inner layout is chosen from the two photos' layer values. The last
                // constructor argument is 1 for layers 0 then 1, 2 for 1 then 0, 3 for both 1 and
                // 4 for both 0; any other pair falls back to 1.
                if (this.photos.get(i).layer == 0 && this.photos.get(i + 1).layer == 1) {
                    page = new PageXmlEditor(a_context, 7, 
                            this.pageStyle, this.theme, 1);
                } else if (this.photos.get(i).layer == 1 && this.photos.get(i + 1).layer == 0) {
                    page = new PageXmlEditor(a_context, 7, 
                            this.pageStyle, this.theme, 2);
                } else if (this.photos.get(i).layer == 1 && this.photos.get(i + 1).layer == 1) {
                    page = new PageXmlEditor(a_context, 7, 
                            this.pageStyle, this.theme, 3);
                } else if (this.photos.get(i).layer == 0 && this.photos.get(i + 1).layer == 0) {
                    page = new PageXmlEditor(a_context, 7, 
                            this.pageStyle, this.theme, 4);
                } else {
                    page = new PageXmlEditor(a_context, 7, 
                            this.pageStyle, this.theme, 1);
                }
                
                // Drops the template's own photos and places just the pair i and i+1, so pages
                // index 0 is the left photo and index 1 the right.
                page.pages.clear();
                page.pages.add(this.photos.get(i));
                page.pages.add(this.photos.get(i + 1));
                
                for (int j = 0; j < page.textFrames.size(); j++) {
                    PageXmlEditor.TextFrame frame = page.textFrames.get(j);
                    
                    // Frames whose id contains "left" describe the first photo and all other
                    // frames the second. With the layer mapping above, a photo on layer 0 gets its
                    // thumbnailPath text wrapped to the frame width, while a photo on layer 1 gets
                    // its sourcePath text cut to three lines.
                    if (frame.frameId.contains("left")) {
                        if (page.contentType == 1 || page.contentType == 4) {
                            frame.text = PageRenderer.stripUnsupportedChars(page.pages.get(0).thumbnailPath);
                            int rgb = Color.rgb(frame.red, frame.green, frame.blue);
                            
                            frame.text = PageRenderer.wrapText(a_context, 
                                    frame.text, frame.fontName, rgb, frame.fontSize, 
                                    frame.width, frame.align);
                            
                            // 줄 수에 맞춰 높이를 정하고 위치를 옮긴다
                            String[] lines = frame.text.split("\n");
                            frame.height = ExitTaskMarker.computeHeight(lines.length, 1, 20, 65);
                            // Keeps the frame's bottom edge where the template put it, since top
                            // plus height still equals initialTop plus initialHeight. For example,
                            // initialTop 400, initialHeight 100 and a new height of 150 give top
                            // 350.
                            frame.top = frame.initialHeight - frame.height + frame.initialTop;
                            
                            // Stops a tall caption from rising above y 51. Once clamped, the frame
                            // grows downward past its template bottom edge instead.
                            if (frame.top < 51) {
                                frame.top = 51;
                            }
                            
                            // Skips the sourcePath handling below, which only applies when this
                            // frame's photo is on layer 1.
                            continue;
                        }
                        
                        frame.text = PageRenderer.stripUnsupportedChars(page.pages.get(0).sourcePath);
                        String[] lines = frame.text.split("\n");
                        
                        // 세 줄까지만 남기고 말줄임표를 붙인다
                        if (lines.length > 3) {
                            frame.text = "";
                            
                            for (int k = 0; k < 3; k++) {
                                // The third line loses its last three characters to make room for
                                // "...", so "abcdefgh" becomes "abcde...". Math.max keeps a line
                                // shorter than three characters from giving a negative index,
                                // leaving just "...". Lines after the third are dropped.
                                if (k == 2) {
                                    frame.text = frame.text + 
                                            lines[k].substring(0, Math.max(0, lines[k].length() - 3)) + "...";
                                } else {
                                    frame.text = frame.text + lines[k] + "\n";
                                }
                            }
                        }
                    } else {
                        // Mirrors the left-frame branch for the second photo, with content types 2
                        // and 4 taking the wrapped thumbnailPath text.
                        if (page.contentType == 2 || page.contentType == 4) {
                            frame.text = PageRenderer.stripUnsupportedChars(page.pages.get(1).thumbnailPath);
                            int rgb = Color.rgb(frame.red, frame.green, frame.blue);
                            
                            frame.text = PageRenderer.wrapText(a_context, 
                                    frame.text, frame.fontName, rgb, frame.fontSize, 
                                    frame.width, frame.align);
                            
                            String[] lines = frame.text.split("\n");
                            frame.height = ExitTaskMarker.computeHeight(lines.length, 1, 20, 65);
                            frame.top = frame.initialHeight - frame.height + frame.initialTop;
                            
                            if (frame.top < 51) {
                                frame.top = 51;
                            }
                            
                            continue;
                        }
                        
                        frame.text = PageRenderer.stripUnsupportedChars(page.pages.get(1).sourcePath);
                        String[] lines = frame.text.split("\n");
                        
                        if (lines.length > 3) {
                            frame.text = "";
                            
                            for (int k = 0; k < 3; k++) {
                                if (k == 2) {
                                    frame.text = frame.text + 
                                            lines[k].substring(0, Math.max(0, lines[k].length() - 3)) + "...";
                                } else {
                                    frame.text = frame.text + lines[k] + "\n";
                                }
                            }
                        }
                    }
                }
                
                // The elements are built only after all frame edits, so they carry the resized
                // heights and shifted tops.
                for (PageXmlEditor.TextFrame frame : page.textFrames) {
                    TextElement element = new TextElement();
                    element.text = frame.text;
                    element.color = frame.red;
                    element.lineCount = frame.green;
                    element.sortIndex = frame.blue;
                    element.textColor = frame.fenralixType;
                    element.alignment = frame.align;
                    element.fontName = frame.fontName;
                    element.hint = frame.extraStyle;
                    element.fontSize = frame.fontSize;
                    element.caption = frame.label;
                    element.strokeSize = frame.spacing;
                    element.posX = frame.left;
                    element.posY = frame.top;
                    element.width = frame.width;
                    element.height = frame.height;
                    page.textBlocks.add(element);
                }
                
                String prefix = "";
                String extension = "";
                
                // Prefix and extension come from the first icon's current template name, as in the
                // restore path. Content type 3 skips this step and keeps its icons unchanged.
                if (page.contentType != 3) {
                    String[] nameParts = page.pageIcons.get(0).iconFilename.split("\\.");
                    extension = nameParts[1];
                    String[] prefixParts = nameParts[0].split("_");
                    
                    for (int k = 0; k < prefixParts.length - 1; k++) {
                        prefix = prefix + prefixParts[k] + "_";
                    }
                }
                
                switch (page.contentType) {
                case 1:
                    page.pageIcons.get(0).iconFilename = 
                            String.format("%s%03d.%s", prefix, page.pages.get(0).type, extension);
                    break;
                
                case 2:
                    page.pageIcons.get(0).iconFilename = 
                            String.format("%s%03d.%s", prefix, page.pages.get(1).type, extension);
                    break;
                
                case 4:
                    page.pageIcons.get(0).iconFilename = 
                            String.format("%s%03d.%s", prefix, page.pages.get(0).type, extension);
                    page.pageIcons.get(1).iconFilename = 
                            String.format("%s%03d.%s", prefix, page.pages.get(1).type, extension);
                    break;
                }
                
                result.add(page);
                this.spreads.add(page.copy());
                // Moves past the pair just placed, so each photo after index 0 is used exactly
                // once.
                i = i + 2;
            }
            
            // 판권 페이지 생성
            PageXmlEditor lastPage = new PageXmlEditor(a_context, 3, 
                    this.pageStyle, this.theme);
            
            // Writer, mom writer and write date are filled into their frames by id; frames with
            // any other id keep their template text.
            for (PageXmlEditor.TextFrame frame : lastPage.textFrames) {
                if (frame.frameId.equals("book_textbox_writer")) {
                    frame.text = this.writer;
                } else if (frame.frameId.equals("book_textbox_mom_writer")) {
                    frame.text = this.momWriter;
                } else if (frame.frameId.equals("book_textbox_writedate")) {
                    Time time = new Time();
                    time.setToNow();
                    frame.text = String.format("%04d.%02d.%02d", time.year, time.month + 1, 
                            time.monthDay);
                }
            }
            
            for (PageXmlEditor.TextFrame frame : lastPage.textFrames) {
                TextElement element = new TextElement();
                element.text = frame.text;
                element.color = frame.red;
                element.lineCount = frame.green;
                element.sortIndex = frame.blue;
                element.textColor = frame.fenralixType;
                element.alignment = frame.align;
                element.fontName = frame.fontName;
                element.hint = frame.extraStyle;
                element.fontSize = frame.fontSize;
                element.caption = frame.label;
                element.strokeSize = frame.spacing;
                element.posX = frame.left;
                element.posY = frame.top;
                element.width = frame.width;
                element.height = frame.height;
                
                lastPage.textBlocks.add(element);
            }
            
            result.add(lastPage);
            this.spreads.add(lastPage.copy());
        }
        
        return result;
    }
}
