/*
 * Cart entries travel as OrderItem objects. The copy constructor copies every persistent field and
 * gives the copy its own photo lists; the transient caches are not copied and are dropped on
 * serialization. Most get...Info loaders use a CartStore the caller has already opened: record()
 * tries the product row by productRowId and falls back to the cart row by id, while some loaders
 * read only the cart row. getCydaVanGoods and findSelectedCategory open and close their own store
 * from a Context, and both leave the loaded product in libraryEntry.
 */
package app.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.cart.CartStore;
import app.catalog3.PhotoFrameCatalog;
import app.calendar.ui.CalendarProject;
import app.download2.DiagonalOrder;
import app.photocard.model.PhotoCardProject;
import app.sticker.ui.ProjectState;
import cards.CardInfo;
import app.photoframe.PhotoFrameOrder;
import app.print.PhotoInfo;
import app.quasaria.CartItem;
import app.velrovia.support.VelroViaDraft;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.instagrambook.InstagramBook;
import fenralix.app.sticker.StickerProject;
import help.PhotoBookData;

/**
 * One cart entry, or the print order being set up. id is its CART_INFO idx and productRowId the
 * product record it points at; width is the unit price, sortOrder the count. The print screens keep
 * their photos in sizeEntries and the count per print size in the sizeCount fields. The cached
 * fields keep a product record once it is read from the cart, the get...Info loaders read it.
 */
public class OrderItem implements Serializable {

    /**
     * The copy constructor copies every field from here to itemList by hand, so any new persistent
     * field must be added there as well or copies will lose it.
     */
    public long id;
    public long productRowId;
    public int productType;
    /** The print type chosen for a print order (PrintOption2Activity). */
    public int copies = 1;
    public int width;
    public int height;
    public int sortOrder = 1;
    public int priority;
    public int uploadStatus;
    public int optionName;
    public int libraryId;
    public int categoryId;
    public int categoryCode;
    public int selectedIndex = -1;
    public int bestBook;
    public boolean isDirty;

    public String nameText = "";
    public String phoneText = "";
    public String addressText = "";
    public String bookInfo = "";
    public String filePath = "";
    public String parentId = "";
    public String productId = "";
    public String itemKey = "";
    public String tagText = "";
    public String title = "";
    public String cartId = "";
    public String cartIdx = "";
    public String cartKey = "";
    public String fileName = "";
    public String frontImage = "";

    public int extraCountY, extraCountZ, extraCountA0, extraCountB0, extraCountC0, extraCountD0, extraCountE0,
            extraCountF0, extraCountG0, extraCountH0, extraCountI0;
    public int extraFlagK0, extraFlagL0, extraFlagM0, extraFlagN0;

    public int sizeCount3x5, sizeCountD4, sizeCount4x6, sizeCount5x7, sizeCount6x8, sizeCount8x10, sizeCountA4,
            sizeCount10x14, sizeCount11x14, sizeCount12x17, sizeCountExtra;

    /**
     * All three lists start empty, never null. A copy gets new lists that hold the same PhotoItem
     * objects.
     */
    public ArrayList<PhotoItem> sizeEntries = new ArrayList<PhotoItem>();
    public ArrayList<PhotoItem> photos = new ArrayList<PhotoItem>();
    public ArrayList<PhotoItem> itemList = new ArrayList<PhotoItem>();

    /**
     * Java serialization skips transient fields, and on deserialization it runs no field
     * initializers for this class. After a round trip all of them are null, cachedFrameSet
     * included.
     */
    public transient AppSettings cachedLibrary;
    public transient ArrayList<PhotoInfo> cachedFrameSet = new ArrayList<PhotoInfo>();
    public transient model.AlbumRecord cachedAlbum;
    public transient PhotoBook cachedCard;
    public transient app.model.TumblerBook cachedPoster;
    public transient fenralix.app.quanezo.QuaneZoData cachedQuaneZo;
    /** The x-banner layout, loaded on first use (cachedFrameSet holds the photo list instead). */
    public transient app.model.BookLayout cachedBannerLayout;

    /**
     * Leaves every field at its declared default: counts 0, copies and sortOrder 1, selectedIndex
     * -1, strings empty.
     */
    public OrderItem() {
    }

    /** A copy of another order's fields (the photo lists are copied, not shared). */
    public OrderItem(OrderItem o) {
        // The transient caches, libraryEntry and filterInfo are not copied. The copy gets a fresh
        // empty cachedFrameSet and nulls for the rest, which it reloads when needed.
        id = o.id; productRowId = o.productRowId; productType = o.productType; copies = o.copies;
        width = o.width; height = o.height; sortOrder = o.sortOrder; priority = o.priority;
        uploadStatus = o.uploadStatus; optionName = o.optionName; libraryId = o.libraryId;
        categoryId = o.categoryId; categoryCode = o.categoryCode; selectedIndex = o.selectedIndex;
        bestBook = o.bestBook; isDirty = o.isDirty;
        nameText = o.nameText; phoneText = o.phoneText; addressText = o.addressText;
        bookInfo = o.bookInfo; filePath = o.filePath;
        parentId = o.parentId; productId = o.productId; itemKey = o.itemKey; tagText = o.tagText;
        cartId = o.cartId; cartIdx = o.cartIdx; cartKey = o.cartKey; title = o.title; fileName = o.fileName; frontImage = o.frontImage;
        extraCountY = o.extraCountY; extraCountZ = o.extraCountZ; extraCountA0 = o.extraCountA0; extraCountB0 = o.extraCountB0;
        extraCountC0 = o.extraCountC0; extraCountD0 = o.extraCountD0; extraCountE0 = o.extraCountE0; extraCountF0 = o.extraCountF0;
        extraCountG0 = o.extraCountG0; extraCountH0 = o.extraCountH0; extraCountI0 = o.extraCountI0;
        extraFlagK0 = o.extraFlagK0; extraFlagL0 = o.extraFlagL0; extraFlagM0 = o.extraFlagM0; extraFlagN0 = o.extraFlagN0;
        sizeCount3x5 = o.sizeCount3x5; sizeCountD4 = o.sizeCountD4; sizeCount4x6 = o.sizeCount4x6; sizeCount5x7 = o.sizeCount5x7;
        sizeCount6x8 = o.sizeCount6x8; sizeCount8x10 = o.sizeCount8x10; sizeCountA4 = o.sizeCountA4; sizeCount10x14 = o.sizeCount10x14;
        sizeCount11x14 = o.sizeCount11x14; sizeCount12x17 = o.sizeCount12x17; sizeCountExtra = o.sizeCountExtra;
        // Each list is new but holds the same PhotoItem references. Adding or removing entries on
        // one order does not affect the other, but editing a PhotoItem shows in both.
        sizeEntries = new ArrayList<PhotoItem>(o.sizeEntries);
        photos = new ArrayList<PhotoItem>(o.photos);
        itemList = new ArrayList<PhotoItem>(o.itemList);
    }

    // Product records of this cart entry, read from the cart database.
    private <T> T record(CartStore store, String table) {
        // A null from the product row lookup falls through to the cart product stored under this
        // entry's id. An entry with no separate product row still loads, and null comes back only
        // if both lookups find nothing.
        T r = store.loadRecord(table, productRowId);
        return r != null ? r : store.<T>loadCartProduct(table, id);
    }

    /**
     * The border, canvas, frame, paper and print loaders read only the cart product by id and
     * never look at productRowId; all the others go through record().
     */
    public DiagonalOrder getBorderInfo(CartStore store) { return store.loadCartProduct("Diagonal", id); }
    public VelroViaDraft getCanvasInfo(CartStore store) { return store.loadCartProduct("VELROVIA", id); }
    public CalendarProject getCardInfo(CartStore store) { return record(store, "CALENDAR"); }
    public PhotoFrameOrder getFrameInfo(CartStore store) { return store.loadCartProduct("PHOTOFRAME", id); }
    public app.layoutchange.DesignState getGoodsInfo(CartStore store) { return record(store, "OUTPUT"); }
    public InstagramBook getInstaBookInfo(CartStore store) { return record(store, "INSTAGRAMBOOK"); }
    public ProjectState getLongStickerInfo(CartStore store) { return record(store, "LONGSTICKER"); }
    public BookDocument getKidsInfo(CartStore store) { return record(store, "DRAVELIN"); }
    /**
     * The generic return type lets the caller's assignment decide what type the paper record is
     * read as.
     */
    public <T> T getPaperInfo(CartStore store) { return store.loadCartProduct("CANVASFRAME", id); }
    public CartItem getPrintInfo(CartStore store) { return store.loadCartProduct("ALUMINUM", id); }
    public CardInfo getPrintItemInfo(CartStore store) { return record(store, "PHOTOCARD"); }
    public PhotoBookData getProductInfo(CartStore store) { return record(store, "PHOTOBOOK"); }
    public StickerProject getStickerInfo(CartStore store) { return record(store, "STICKER"); }
    public app.galrilio.ui.Book getTemplateInfo(CartStore store) { return record(store, "GALRILIO"); }
    public PhotoCardProject getTransparentInfo(CartStore store) { return record(store, "TRANSPHOTOCARD"); }

    /** The inch-frame size entry of this item (its categoryCode is the entry's index), or null. */
    public HeightMapInfo findPreviewEntry() {
        // Calls reloadFrames before every search, then checks fancyFrames before normalFrames. An
        // index found in both lists, say categoryCode 2, returns the fancyFrames entry.
        PhotoFrameCatalog.reloadFrames();
        for (HeightMapInfo info : PhotoFrameCatalog.fancyFrames) if (info.index == categoryCode) return info;
        for (HeightMapInfo info : PhotoFrameCatalog.normalFrames) if (info.index == categoryCode) return info;
        return null;
    }

    /**
     * Uses a new CartStore on each call and closes it in finally, whether the load returns or
     * throws.
     */
    private <T> T fromCart(Context context, String table) {
        CartStore store = new CartStore(context).open();
        try {
            return store.loadCartProduct(table, id);
        } finally {
            store.close();
        }
    }

    /** The phone case product of a phone case entry (product type 3), kept as its library entry too. */
    public BookData getCydaVanGoods(Context context) { return (BookData) (libraryEntry = fromCart(context, "CYDAVAN")); }
    /** The chosen case of a phone case entry: the case of its kind's list whose id the product keeps as its code. */
    public ResourceItem findSelectedCategory(Context context) {
        // Calling this also replaces libraryEntry through getCydaVanGoods.
        BookData goods = getCydaVanGoods(context);
        if (goods == null) return null;
        // Only bookName "Note9s" takes its cases from CydaVanManager.loadThemes; every other name
        // uses CaseCatalog.parseCaseList. Both are keyed by caseType, and the first case whose
        // itemId equals bookCode is returned.
        for (ResourceItem c : goods.bookName.equals("Note9s") ? app.catalog3.CydaVanManager.loadThemes(context, goods.caseType)
                : app.catalog3.CaseCatalog.parseCaseList(context, goods.caseType))
            if (c.itemId.equals(goods.bookCode)) return c;
        // Also null when no case in the chosen list has an itemId equal to bookCode.
        return null;
    }

    /** The library (catalog) entry this item was made from, kept when the item was filled in. */
    public transient Object libraryEntry;
    /**
     * Unchecked cast: the type is only checked where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    public <T> T getLibraryEntry() { return (T) libraryEntry; }
    /** The frame library's picture of an inch frame (its cart row's papertype, kept in libraryId; 0: a photo of the device), or null. */
    public LayerInfo loadLibraryCatalog() { return libraryId > 0 ? app.catalog3.PhotoFrameLibrary.findLibrary(libraryId) : null; }
    public transient Object filterInfo;
    /**
     * Sets filterInfo only while it is null, so later calls keep the first value. It then points
     * at the same list object as cachedFrameSet, so later changes to that list show through
     * filterInfo. After deserialization both are null, and each call tries again.
     */
    public void loadFilterInfo() {
        if (filterInfo == null) filterInfo = cachedFrameSet;
    }

    /** The product type as the coupon rules name it. */
    public String getTypeCode(Context context) { return String.valueOf(productType); }

    /** The size name kept on this item's cart row ("" if none). */
    public String getSizeText(CartStore store, Context context) { return cartColumn(store, "size"); }

    /** The cover type kept on this item's cart row ("" if none). */
    public String getCodeSuffix(CartStore store) { return cartColumn(store, "covertype"); }

    /**
     * Reads store.db directly, so the store must already be open. Only the first row matching idx
     * = id is read, passed as a bound argument. No row and an SQL NULL both give "", and the
     * cursor is closed in finally.
     */
    private String cartColumn(CartStore store, String column) {
        android.database.Cursor c = store.db.query("CART_INFO", new String[]{column}, "idx = ?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }
}
