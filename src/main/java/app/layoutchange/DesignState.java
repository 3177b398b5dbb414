/*
 * Holds the serializable state of an output design (size, title, book data, pages and a per-page
 * grid of images) and turns it into OutputBookPage objects. createPages has two modes. When pages
 * already exist, it clears entries whose image files are gone and rebuilds each page from its
 * saved PageData. Otherwise it generates pageCount fresh pages, sums their frames into totalCount,
 * and records a PageData and an image-grid row for each. itemGrid stays index-aligned with pages,
 * so row i belongs to page i.
 */
package app.layoutchange;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Vector;

import app.galrilio.ui.PageImage;

import fenralix.app.galrilio.BookData;
import fenralix.app.output.OutputBookPage;

public class DesignState implements Serializable {
 public int outputWidth;
 public int outputHeight;
 public String title;
 public String path;
 public BookData galriLio;
 public long timestamp;
 public Vector<PageImage> items;
 public ArrayList<ArrayList<PageImage>> itemGrid;
 public Vector<PageData> pages;
 public long createdAt;
 public int designType;
 public int pageCount;
 public int totalCount;
 public int offset;
 public boolean dualPage;

 /**
  * The defaults describe an empty design of type 1 with 8 pages, single-page indexing, and a
  * creation time of now.
  */
 public DesignState() {
	  title = "";
	  path = "";
	  galriLio = new BookData();
	  timestamp = 0;
	  items = new Vector<PageImage>();
	  itemGrid = new ArrayList<ArrayList<PageImage>>();
	  pages = new Vector<PageData>();
	  createdAt = System.currentTimeMillis();
	  designType = 1;
	  pageCount = 8;
	  totalCount = 0;
	  offset = 0;
	  dualPage = false;
 }

 public Vector<OutputBookPage> createPages(Context context, boolean from) {
	  Vector<OutputBookPage> vector=new Vector<OutputBookPage>();

	  if (pages.size() > 0) {
		   for (int i=0; i < pages.size(); i++) {
				// Drop images whose files no longer exist
				for (int j=0; j < pages.get(i).itemList.size(); j++) {
					 // Missing images become null instead of being removed, so positions in
					 // itemList and itemGrid stay aligned.
					 if (pages.get(i).itemList.get(j) != null && !pages.get(i).itemList.get(j).exists()) {
						  pages.get(i).itemList.set(j, null);
						  itemGrid.get(i).set(j, null);
					 }
				}

				// In dual-page mode each entry covers two pages, so the index doubles: entry 3
				// becomes index 6.
				int index = (dualPage) ? i*2 : i;
				OutputBookPage outputBook = new OutputBookPage(
																									  context,
																									  pages.get(i),
																									  designType,
																									  galriLio,
																									  from,
																									  index);
				// When the built page's item count differs from the saved grid row, every item of
				// that row is appended to the page's list.
				if (outputBook.itemList.size() != itemGrid.get(i).size()) {
					 for (int j=0; j < itemGrid.get(i).size(); j++) {
						  outputBook.itemList.add(itemGrid.get(i).get(j));
					 }
				}

				vector.add(outputBook);
		   }
	  } else {
		   // totalCount is reset first, so generating again does not add to an earlier total.
		   totalCount = 0;
			for (int i=0; i < pageCount; i++) {
				int index = (dualPage) ? i*2 : i;
				OutputBookPage outputBook = new OutputBookPage(context, index, designType, galriLio, true);
				totalCount += outputBook.frames.size();
				vector.add(outputBook);

			   PageData pageData = new PageData();
			   pageData.type = outputBook.type;
			   pageData.layoutName = outputBook.layoutName;
			   pageData.thumbnail = outputBook.thumbnail;
			   pageData.fontName = outputBook.fontName;
			   // PageData shares the page's own list, while itemGrid receives a separate copy made
			   // by the ArrayList constructor.
			   pageData.itemList = outputBook.itemList;

			   pages.add(pageData);
			   itemGrid.add(new ArrayList<PageImage>(outputBook.itemList));
		   }

	  }


	  return vector;
 }
}
