/*
 * Holds one photo book's settings and content and turns them into displayable BookPage objects.
 * buildPages takes one of two paths. When pages is empty, it lays out a fresh book from the fixed
 * slots of items and from cover, and appends each finished page's project snapshot to pages. Once
 * pages holds snapshots, later calls rebuild from those and refresh only the date and period
 * lines. Since the class is Serializable, the snapshots travel with the object when it is
 * serialized.
 */
package fenralix.app.instagrambook;

import android.content.Context;
import android.graphics.Color;

import app.model.TextElement;
import app.render.PageRenderer;
import book.BookProject;
import book.ImageFolder;
import book.PageData;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

public class InstagramBook implements Serializable {
   private static final long serialVersionUID = 1L;
   public ImageFolder cover = new ImageFolder();
   public int orientation = 0;
   public String bookTitle = "";
   public int pageStyle = 1;
   public String startDate = "";
   public String endDate = "";
   public String note = "";
   public int layout = 1;
   public boolean showCart = true;
   public String fontName = "nanumgothic";
   public int selected;
   public String dateLine;
   public String periodLine;
   public long sequence = 0L;
   public String name = "";
   public String fileName = "";
   /**
    * Page data in fixed slots read by buildPages: 0 is the cover, 1 the intro page, 2 to 25 the
    * grid page, 26 onward one slot per photo, and photoCount + 26 the closing page. A fresh build
    * therefore needs at least photoCount + 27 entries, or Vector.get throws
    * ArrayIndexOutOfBoundsException.
    */
   public Vector<PageData> items = new Vector();
   /**
    * Project snapshots of built pages. An empty vector means no build has happened yet and selects
    * the full layout path in buildPages.
    */
   public Vector<BookProject> pages = new Vector();
   public long createdAt = System.currentTimeMillis();
   public int pageSize = 1;
   public float scale = 0.0F;
   public int photoTotal = 0;
   /**
    * Number of photos placed on photo pages. It decides how many two-photo pages follow the grid,
    * whether a single-photo page is added, and which slot the closing page reads.
    */
   public int photoCount = 0;
   /** Cart line detail: cover colour (cover shadow). */
   public String coverColor = "";

   /**
    * dateLine and periodLine have no initializer, so this constructor is what makes them empty
    * strings instead of null before buildPages copies them into frames.
    */
   public InstagramBook() {
      this.showCart = true;
      this.selected = 0;
      this.dateLine = "";
      this.periodLine = "";
      this.sequence = 0L;
      this.name = "";
      this.fileName = "";
   }

   /**
    * Returns the pages in reading order, as new BookPage objects on every call. editMode and
    * coverOnly are read only in the rebuild branch. The fresh-build branch also grows pages as a
    * side effect, so a second call always takes the rebuild branch.
    */
   public Vector buildPages(Context context, boolean editMode, boolean coverOnly) {
      Vector result = new Vector();
      if (this.pages.size() > 0) {
         // pages were built before: rebuild them from the saved projects
         for (int index = 0; index < this.pages.size(); ++index) {
            BookPage page = new BookPage(context, this.pages.get(index), this.pageSize, this.bookTitle, this.pageStyle, editMode);
            // The page's widthPx value chooses which line to refresh. With 1, the third sticker
            // and third frame get dateLine. With 3, the second pair gets periodLine. Other values
            // leave the restored page unchanged.
            int kind = page.widthPx;
            String text;
            BookPage.TextFrame frame;
            if (kind == 1) {
               // Sticker and frame at the same index are written together, so the displayed
               // element and the editable frame carry the same text.
               page.stickers.get(2).text = this.dateLine;
               frame = page.textFrames.get(2);
               text = this.dateLine;
               frame.text = text;
            } else if (kind != 0 || !coverOnly) {
               if (kind == 3) {
                  page.stickers.get(1).text = this.periodLine;
                  frame = page.textFrames.get(1);
                  text = this.periodLine;
                  frame.text = text;
               }
            }

            result.add(page);
         }
      } else {
         // first build: cover, intro, photo grid, photo pages and the closing page
         BookPage page = new BookPage(context, 1, this.pageSize, this.bookTitle, this.pageStyle);
         page.pages.add(this.items.get(0));
         page.textFrames.get(0).text = this.cover.name;
         page.textFrames.get(1).text = this.startDate + " ~ " + this.endDate;
         page.textFrames.get(2).text = this.dateLine;

         // Each frame is mirrored into a TextElement sticker carrying its text, style fields,
         // position and size. Stickers are appended in frame order, and every page below repeats
         // this step after its frames are filled.
         for (BookPage.TextFrame frame : page.textFrames) {
            TextElement element = new TextElement();
            element.text = frame.text;
            element.color = frame.colorRed;
            element.lineCount = frame.colorGreen;
            element.sortIndex = frame.colorBlue;
            element.textColor = frame.frameType;
            element.alignment = frame.textAlign;
            element.fontName = frame.fontFamily;
            element.hint = frame.fontName;
            element.fontSize = frame.fontSize;
            element.caption = frame.group;
            element.strokeSize = frame.textStyle;
            element.posX = frame.x;
            element.posY = frame.y;
            element.width = frame.width;
            element.height = frame.height;
            page.stickers.add(element);
         }

         result.add(page);
         // Each page's snapshot is stored as soon as the page is finished, so pages ends up in the
         // same order as result.
         this.pages.add(page.toProject());
         // The intro page uses slot 1. Frames holding the literal template texts "demo_user" and
         // "test Doe" are replaced with cover.name and cover.path.
         page = new BookPage(context, 2, 0, this.bookTitle, this.pageStyle, this.pageSize);
         page.pages.add(this.items.get(1));
         int countFrames = 0;

         for (int index = 0; index < page.textFrames.size(); ++index) {
            if (page.textFrames.get(index).text.equals("demo_user")) {
               page.textFrames.get(index).text = String.valueOf(this.cover.name);
            } else if (page.textFrames.get(index).text.equals("test Doe")) {
               page.textFrames.get(index).text = String.valueOf(this.cover.path);
            } else if (page.textFrames.get(index).text == null || page.textFrames.get(index).text.equals("")) {
               // the first three empty frames take the counters
               if (countFrames == 0) {
                  // Only the first three empty frames are filled: the first with the number of
                  // cover images, the next two with "0". With frames "", "demo_user", "", "", ""
                  // and 12 images, they become "12", the cover name, "0", "0", "".
                  page.textFrames.get(index).text = String.valueOf(this.cover.images.size());
                  ++countFrames;
               } else if (countFrames == 1 || countFrames == 2) {
                  page.textFrames.get(index).text = String.valueOf(0);
                  ++countFrames;
               }
            }
         }

         for (BookPage.TextFrame frame : page.textFrames) {
            TextElement element = new TextElement();
            element.text = frame.text;
            element.color = frame.colorRed;
            element.lineCount = frame.colorGreen;
            element.sortIndex = frame.colorBlue;
            element.textColor = frame.frameType;
            element.alignment = frame.textAlign;
            element.fontName = frame.fontFamily;
            element.hint = frame.fontName;
            element.fontSize = frame.fontSize;
            element.caption = frame.group;
            element.strokeSize = frame.textStyle;
            element.posX = frame.x;
            element.posY = frame.y;
            element.width = frame.width;
            element.height = frame.height;
            page.stickers.add(element);
         }

         result.add(page);
         this.pages.add(page.toProject());
         // The grid page takes all 24 slots from 2 to 25, reordered in two blocks of twelve. Each
         // block splits into three runs of four, and the runs are interleaved one item at a time,
         // so 2 to 13 becomes 2, 6, 10, 3, 7, 11, 4, 8, 12, 5, 9, 13.
         page = new BookPage(context, 5, 0, this.bookTitle, this.pageStyle, this.pageSize);
         page.pages.add(this.items.get(2));
         page.pages.add(this.items.get(6));
         page.pages.add(this.items.get(10));
         page.pages.add(this.items.get(3));
         page.pages.add(this.items.get(7));
         page.pages.add(this.items.get(11));
         page.pages.add(this.items.get(4));
         page.pages.add(this.items.get(8));
         page.pages.add(this.items.get(12));
         page.pages.add(this.items.get(5));
         page.pages.add(this.items.get(9));
         page.pages.add(this.items.get(13));
         page.pages.add(this.items.get(14));
         page.pages.add(this.items.get(18));
         page.pages.add(this.items.get(22));
         page.pages.add(this.items.get(15));
         page.pages.add(this.items.get(19));
         page.pages.add(this.items.get(23));
         page.pages.add(this.items.get(16));
         page.pages.add(this.items.get(20));
         page.pages.add(this.items.get(24));
         page.pages.add(this.items.get(17));
         page.pages.add(this.items.get(21));
         page.pages.add(this.items.get(25));

         for (BookPage.TextFrame frame : page.textFrames) {
            TextElement element = new TextElement();
            element.text = frame.text;
            element.color = frame.colorRed;
            element.lineCount = frame.colorGreen;
            element.sortIndex = frame.colorBlue;
            element.textColor = frame.frameType;
            element.alignment = frame.textAlign;
            element.fontName = frame.fontFamily;
            element.hint = frame.fontName;
            element.fontSize = frame.fontSize;
            element.caption = frame.group;
            element.strokeSize = frame.textStyle;
            element.posX = frame.x;
            element.posY = frame.y;
            element.width = frame.width;
            element.height = frame.height;
            page.stickers.add(element);
         }

         result.add(page);
         this.pages.add(page.toProject());
         // 1 when photoCount is odd, which adds one single-photo page after the pairs.
         int oddPhoto = this.photoCount % 2 == 0 ? 0 : 1;

         // two photos per page
         for (int pair = 0; pair < this.photoCount / 2; ++pair) {
            // Pair p uses slots 26 + 2p and 27 + 2p and the names of cover images 2p and 2p + 1.
            // Frames 0 to 2 describe the first photo and frames 4 and 6 the second. With
            // photoCount 5, pairs 0 and 1 use slots 26 to 29.
            page = new BookPage(context, 7, 0, this.bookTitle, this.pageStyle, this.pageSize);
            page.pages.add(this.items.get(pair * 2 + 26));
            page.textFrames.get(0).text = this.cover.images.get(pair * 2).name;
            page.textFrames.get(1).text = String.valueOf(0);
            page.textFrames.get(2).text = this.cover.name;
            page.textFrames.get(3).copy();
            Color.rgb(page.textFrames.get(3).colorRed, page.textFrames.get(3).colorGreen, page.textFrames.get(3).colorBlue);
            page.pages.add(this.items.get(pair * 2 + 26 + 1));
            page.textFrames.get(4).text = this.cover.images.get(pair * 2 + 1).name;
            page.textFrames.get(6).text = this.cover.name;
            page.textFrames.get(7).copy();
            Color.rgb(page.textFrames.get(7).colorRed, page.textFrames.get(7).colorGreen, page.textFrames.get(7).colorBlue);

            for (BookPage.TextFrame frame : page.textFrames) {
               TextElement element = new TextElement();
               element.text = frame.text;
               element.color = frame.colorRed;
               element.lineCount = frame.colorGreen;
               element.sortIndex = frame.colorBlue;
               element.textColor = frame.frameType;
               element.alignment = frame.textAlign;
               element.fontName = frame.fontFamily;
               element.hint = frame.fontName;
               element.fontSize = frame.fontSize;
               element.caption = frame.group;
               element.strokeSize = frame.textStyle;
               element.posX = frame.x;
               element.posY = frame.y;
               element.width = frame.width;
               element.height = frame.height;
               // Only photo pages copy each frame's sourceIndex into the sticker's sortKey.
               element.sortKey = frame.sourceIndex;
               page.stickers.add(element);
            }

            result.add(page);
            this.pages.add(page.toProject());
         }

         // the last photo of an odd count gets a page of its own
         if (oddPhoto != 0) {
            // The lone photo reads slot photoCount + 25 and cover image photoCount - 1. With
            // photoCount 5 that is slot 30 and image 4.
            page = new BookPage(context, 6, 0, this.bookTitle, this.pageStyle, this.pageSize);
            page.pages.add(this.items.get(this.photoCount + 26 - 1));
            page.textFrames.get(0).text = this.cover.images.get(this.photoCount - 1).name;
            page.textFrames.get(2).text = this.cover.name;
            page.textFrames.get(3).copy();
            Color.rgb(page.textFrames.get(3).colorRed, page.textFrames.get(3).colorGreen, page.textFrames.get(3).colorBlue);

            for (BookPage.TextFrame frame : page.textFrames) {
               TextElement element = new TextElement();
               element.text = frame.text;
               element.color = frame.colorRed;
               element.lineCount = frame.colorGreen;
               element.sortIndex = frame.colorBlue;
               element.textColor = frame.frameType;
               element.alignment = frame.textAlign;
               element.fontName = frame.fontFamily;
               element.hint = frame.fontName;
               element.fontSize = frame.fontSize;
               element.caption = frame.group;
               element.strokeSize = frame.textStyle;
               element.posX = frame.x;
               element.posY = frame.y;
               element.width = frame.width;
               element.height = frame.height;
               element.sortKey = frame.sourceIndex;
               page.stickers.add(element);
            }

            result.add(page);
            this.pages.add(page.toProject());
         }

         page = new BookPage(context, 3, 0, this.bookTitle, this.pageStyle, this.pageSize);
         // The closing page always reads the slot right after the last photo. With photoCount 5
         // that is slot 31 after slot 30; with 4 it is slot 30 after slots 26 to 29.
         page.pages.add(this.items.get(this.photoCount + 26));
         int infoFrames = 0;

         // Empty frames are filled in order: the first with periodLine, the second with today's
         // date formatted by PageRenderer.formatDate, the third with cover.path. Any further empty
         // frames stay empty.
         for (int index = 0; index < page.textFrames.size(); ++index) {
            if (page.textFrames.get(index).text == null || page.textFrames.get(index).text.equals("")) {
               if (infoFrames == 0) {
                  page.textFrames.get(index).text = this.periodLine;
                  ++infoFrames;
               } else if (infoFrames != 1) {
                  if (infoFrames == 2) {
                     page.textFrames.get(index).text = this.cover.path;
                     ++infoFrames;
                  }
               } else {
                  page.textFrames.get(index).text = PageRenderer.formatDate(new Date());
                  ++infoFrames;
               }
            }
         }

         for (BookPage.TextFrame frame : page.textFrames) {
            TextElement element = new TextElement();
            element.text = frame.text;
            element.color = frame.colorRed;
            element.lineCount = frame.colorGreen;
            element.sortIndex = frame.colorBlue;
            element.textColor = frame.frameType;
            element.alignment = frame.textAlign;
            element.fontName = frame.fontFamily;
            element.hint = frame.fontName;
            element.fontSize = frame.fontSize;
            element.caption = frame.group;
            element.strokeSize = frame.textStyle;
            element.posX = frame.x;
            element.posY = frame.y;
            element.width = frame.width;
            element.height = frame.height;
            page.stickers.add(element);
         }

         result.add(page);
         // After this snapshot, pages holds one project per built page, matching result one to
         // one.
         this.pages.add(page.toProject());
      }

      return result;
   }
}
