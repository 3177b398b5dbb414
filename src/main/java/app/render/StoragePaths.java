/*
 * Keeps the app's on-disk folder and file paths as mutable static strings, along with fixed option
 * tables, and prepares that storage. The static initializer builds the paths under the device's
 * external storage root. migrateStorage moves the root to the app's external files directory,
 * copies the old .Fenralix tree there once, and rebuilds the same paths. Both end by calling
 * setAliasPaths, which copies the current values into a second set of fields under other names, so
 * the aliases match only the latest build. prepareStorage creates folders, clears some of them
 * once, and ensures database tables exist; it uses whatever paths are current, so migrateStorage
 * has to run first for those folders to land under the new root.
 */
package app.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.model.BookmarkStore;
import app.cart.CalendarThemeDb;
import app.cart.CartStore;
import app.cart.FontDb;
import app.cart.FrameDb;
import app.cart.InstagramBookDb;
import app.cart.LayoutDbAdapter;
import app.cart.LibraryLikeDb;
import app.cart.CydaVoThemeDbAdapter;
import app.cart.StickerDbAdapter;
import app.cart.ThemeDbAdapter;
import fenralix.app.photobook.PhotoBookRegistry;

/**
 * Every field and method is static and the class is used without instances. The path fields are
 * public and non-final, so they change in place when migrateStorage rebuilds them. Code that
 * copied a path string into its own variable before that call keeps the old root.
 */
public class StoragePaths {
    /** External storage root at first; replaced by the app's external files directory in migrateStorage. */
    public static String externalRootPath;
    /**
     * Declared ahead of the static block, so this empty-string initializer runs before the block
     * does. Nothing in this class reassigns it afterwards.
     */
    public static String tempPath = "";

    static {
        // The static block runs once, at class load, in textual order with the field initializers.
        // The path fields declared further down have no initializers, so the values assigned here
        // survive. Adding an initializer such as = null to any of them would run after this block
        // and wipe its value. The qualified form StoragePaths.x is what lets this block read
        // fields declared below it; a simple name read before the declaration would not compile.
        StoragePaths.externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // With a root of /storage/emulated/0 this gives /storage/emulated/0/.Fenralix/, and most
        // paths below are that prefix plus a subfolder. Each build in this class ends it with a
        // slash, so callers append names to it directly.
        StoragePaths.appDataPath = StoragePaths.externalRootPath + "/.Fenralix/";
        StoragePaths.skinPath = StoragePaths.appDataPath + "skin/";
        // Values ending in an underscore are name prefixes, not folders. A caller appends the rest
        // of the name, so with the example root, photobookPath + "1" becomes
        // /storage/emulated/0/.Fenralix/photobook_1, a sibling of the other entries in .Fenralix
        // rather than something inside a photobook folder.
        StoragePaths.photobookPath = StoragePaths.appDataPath + "photobook_";
        StoragePaths.outputPath = StoragePaths.appDataPath + "output_";
        StoragePaths.stickerPath = StoragePaths.appDataPath + "sticker_";
        StoragePaths.newStickerPath = StoragePaths.appDataPath + "new_sticker_";
        StoragePaths.transPhotocardPath = StoragePaths.appDataPath + "transphotocard_";
        StoragePaths.photocardPath = StoragePaths.appDataPath + "photocard_";
        StoragePaths.longStickerPath = StoragePaths.appDataPath + "longsticker_";
        StoragePaths.vallaLixPath = StoragePaths.appDataPath + "vallalix_";
        StoragePaths.previewPath = StoragePaths.appDataPath + "preview/";
        StoragePaths.cardSleevePath = StoragePaths.appDataPath + "cardsleeve_";
        StoragePaths.accessaryPath = StoragePaths.appDataPath + "accessary_";
        StoragePaths.keyringPath = StoragePaths.appDataPath + "keyring_";
        StoragePaths.uploadTempPath = StoragePaths.appDataPath + "upload_temp/";
        // From here on, many paths spell out externalRootPath + "/.Fenralix/" instead of building
        // on appDataPath. The two give the same prefix, so stickerRootPath equals appDataPath +
        // "sticker/". Either form follows the root change, because migrateStorage rebuilds both
        // families from the new root.
        StoragePaths.stickerRootPath = StoragePaths.externalRootPath + "/.Fenralix/sticker/";
        StoragePaths.framePath = StoragePaths.externalRootPath + "/.Fenralix/frame/";
        StoragePaths.layoutPath = StoragePaths.externalRootPath + "/.Fenralix/layout/";
        StoragePaths.fontPath = StoragePaths.externalRootPath + "/.Fenralix/font/";
        StoragePaths.themePath = StoragePaths.externalRootPath + "/.Fenralix/theme/";
        // Unlike its neighbours, this value is not prefixed with the storage root, and
        // migrateStorage never reassigns it, so it keeps this value after the root moves.
        StoragePaths.cydavoDownloadPath = "/download/cydavo/";
        StoragePaths.cydavoPath = StoragePaths.externalRootPath + "/.Fenralix/cydavo/";
        // A subfolder path is built from its parent field, so the parent must be assigned earlier
        // in the block. If this line moved above the cydavoPath assignment, concatenation would
        // read a null field and produce a string starting with "null".
        StoragePaths.cydavoSamplePath = StoragePaths.cydavoPath + "sample/";
        StoragePaths.cydavoXmlPath = StoragePaths.cydavoPath + "xml/";
        StoragePaths.cydavoIconPath = StoragePaths.externalRootPath + "/.Fenralix/cydavo_ic/";
        StoragePaths.cydavoIconXmlPath = StoragePaths.cydavoIconPath + "xml/";
        StoragePaths.photoButtonPath = StoragePaths.externalRootPath + "/.Fenralix/photobtn/";
        StoragePaths.elderenPath = StoragePaths.externalRootPath + "/.Fenralix/elderen/";
        StoragePaths.metalFramePath = StoragePaths.externalRootPath + "/.Fenralix/metalframe/";
        StoragePaths.printFramePath = StoragePaths.externalRootPath + "/.Fenralix/printframe/";
        StoragePaths.printFrameLibraryPath = StoragePaths.externalRootPath + "/.Fenralix/printframelibrary/";
        StoragePaths.calendarPath = StoragePaths.externalRootPath + "/.Fenralix/calendar/";
        StoragePaths.calendarS8Path = StoragePaths.externalRootPath + "/.Fenralix/calendar_s8/";
        StoragePaths.cydaVanPath = StoragePaths.externalRootPath + "/.Fenralix/cydavan/";
        StoragePaths.cydaVan9Path = StoragePaths.externalRootPath + "/.Fenralix/cydavan9/";
        StoragePaths.bookLayoutPath = StoragePaths.externalRootPath + "/.Fenralix/booklayout/";
        StoragePaths.cydaVanSamplePath = StoragePaths.externalRootPath + "/.Fenralix/cydavan/sampleimage/";
        StoragePaths.cydaVan9SamplePath = StoragePaths.externalRootPath + "/.Fenralix/cydavan9/sampleimage/";
        StoragePaths.tumblerPath = StoragePaths.externalRootPath + "/.Fenralix/tumbler/";
        StoragePaths.textPath = StoragePaths.appDataPath + "text/";
        // Names a file, text.xml inside textPath, not a folder. It depends on textPath being set
        // on the line above.
        StoragePaths.textXmlPath = StoragePaths.textPath + "text.xml";
        StoragePaths.calendarBackgroundPath = StoragePaths.calendarPath + "background/";
        StoragePaths.calendarLayoutPath = StoragePaths.calendarPath + "layout/";
        StoragePaths.calendarGridPath = StoragePaths.calendarPath + "grid/";
        StoragePaths.calendarIconPath = StoragePaths.calendarPath + "icon/";
        StoragePaths.calendarPreviewPath = StoragePaths.calendarPath + "preview/";
        StoragePaths.galrilioPath = StoragePaths.externalRootPath + "/.Fenralix/galrilio/";
        StoragePaths.galrilioShadowPath = StoragePaths.galrilioPath + "shadow/";
        StoragePaths.galrilioBackgroundPath = StoragePaths.galrilioPath + "background/";
        StoragePaths.galrilioLayoutPath = StoragePaths.galrilioPath + "layout/";
        StoragePaths.galrilioDecoPath = StoragePaths.galrilioPath + "deco/";
        StoragePaths.galrilioPreviewPath = StoragePaths.galrilioPath + "preview/";
        StoragePaths.galrilioV2Path = StoragePaths.externalRootPath + "/.Fenralix/galrilio_v2/";
        StoragePaths.galrilioV2ShadowPath = StoragePaths.galrilioV2Path + "shadow/";
        StoragePaths.galrilioV2BackgroundPath = StoragePaths.galrilioV2Path + "background/";
        StoragePaths.galrilioV2LayoutPath = StoragePaths.galrilioV2Path + "layout/";
        StoragePaths.galrilioV2DecoPath = StoragePaths.galrilioV2Path + "deco/";
        StoragePaths.galrilioV2PreviewPath = StoragePaths.galrilioV2Path + "preview/";
        StoragePaths.photobookRootPath = StoragePaths.externalRootPath + "/.Fenralix/photobook/";
        StoragePaths.photobookShadowPath = StoragePaths.photobookRootPath + "shadow/";
        StoragePaths.photobookBackgroundPath = StoragePaths.photobookRootPath + "background/";
        StoragePaths.photobookLayoutPath = StoragePaths.photobookRootPath + "layout/";
        StoragePaths.photobookDecoPath = StoragePaths.photobookRootPath + "deco/";
        StoragePaths.photobookPreviewPath = StoragePaths.photobookRootPath + "preview/";
        StoragePaths.photobookPreviewAiroPath = StoragePaths.photobookRootPath + "preview_airo/";
        StoragePaths.dravelinPath = StoragePaths.appDataPath + "dravelin/";
        StoragePaths.dravelinImagePath = StoragePaths.dravelinPath + "image/";
        StoragePaths.dravelinBackgroundPath = StoragePaths.dravelinPath + "background/";
        StoragePaths.dravelinLayoutPath = StoragePaths.dravelinPath + "layout/";
        StoragePaths.dravelinDecoPath = StoragePaths.dravelinPath + "deco/";
        StoragePaths.dravelinPreviewPath = StoragePaths.dravelinPath + "preview/";
        StoragePaths.outputRootPath = StoragePaths.externalRootPath + "/.Fenralix/output/";
        StoragePaths.outputXmlPath = StoragePaths.outputRootPath + "xml/";
        StoragePaths.outputBackgroundPath = StoragePaths.outputRootPath + "background/";
        StoragePaths.outputLayoutPath = StoragePaths.outputRootPath + "layout/";
        StoragePaths.outputDecoPath = StoragePaths.outputRootPath + "deco/";
        StoragePaths.designIdPath = StoragePaths.externalRootPath + "/.Fenralix/designid/";
        StoragePaths.designIdXmlPath = StoragePaths.designIdPath + "xml/";
        StoragePaths.designIdBackgroundPath = StoragePaths.designIdPath + "background/";
        StoragePaths.designIdLayoutPath = StoragePaths.designIdPath + "layout/";
        StoragePaths.designIdDecoPath = StoragePaths.designIdPath + "deco/";
        StoragePaths.quaneZoPath = StoragePaths.externalRootPath + "/.Fenralix/quanezo/";
        StoragePaths.quaneZoBackgroundPath = StoragePaths.quaneZoPath + "background/";
        StoragePaths.quaneZoIconPath = StoragePaths.quaneZoPath + "icon/";
        StoragePaths.quaneZoXmlPath = StoragePaths.quaneZoPath + "xml/";
        StoragePaths.quaneZoPreviewPath = StoragePaths.quaneZoPath + "prevew/";
        StoragePaths.xBannerPath = StoragePaths.appDataPath + "xbanner/";
        StoragePaths.canvasPath = StoragePaths.appDataPath + "canvas/";
        StoragePaths.canvasBackgroundPath = StoragePaths.canvasPath + "background/";
        StoragePaths.canvasIconPath = StoragePaths.canvasPath + "icon/";
        StoragePaths.canvasXmlPath = StoragePaths.canvasPath + "xml/";
        StoragePaths.canvasPreviewPath = StoragePaths.canvasPath + "prevew/";
        StoragePaths.canvasDownloadPath = StoragePaths.canvasPath + "download/";
        StoragePaths.stickerPPath = StoragePaths.appDataPath + "sticker_p/";
        StoragePaths.stickerPBackgroundPath = StoragePaths.stickerPPath + "background/";
        StoragePaths.stickerPIconPath = StoragePaths.stickerPPath + "icon/";
        StoragePaths.stickerPXmlPath = StoragePaths.stickerPPath + "xml/";
        StoragePaths.stickerPDownloadPath = StoragePaths.stickerPPath + "download/";
        StoragePaths.cardSleeveFolderPath = StoragePaths.appDataPath + "cardsleeve/";
        StoragePaths.longStickerFolderPath = StoragePaths.appDataPath + "longsticker/";
        StoragePaths.longStickerIconPath = StoragePaths.longStickerFolderPath + "icon/";
        StoragePaths.longStickerXmlPath = StoragePaths.longStickerFolderPath + "xml/";
        StoragePaths.longStickerDownloadPath = StoragePaths.longStickerFolderPath + "download/";
        StoragePaths.longStickerPreviewPath = StoragePaths.longStickerFolderPath + "preview/";
        StoragePaths.longStickerBackgroundPath = StoragePaths.longStickerFolderPath + "background/";
        // Each of these four names a PNG file inside the download folder of stickerPPath. They
        // repeat the "download/" segment rather than reading stickerPDownloadPath, so renaming
        // that folder means changing both places.
        StoragePaths.customStickerIndexPath = StoragePaths.stickerPPath + "download/custom_sticker_index.png";
        StoragePaths.cardStickerIndexPath = StoragePaths.stickerPPath + "download/card_sticker_index.png";
        StoragePaths.tattooStickerIndexPath = StoragePaths.stickerPPath + "download/tattoo_sticker_index.png";
        StoragePaths.tincaseStickerIndexPath = StoragePaths.stickerPPath + "download/tincase_sticker_index.png";
        StoragePaths.tincaseStickerPath = StoragePaths.appDataPath + "sticker_tincase/";
        StoragePaths.magnetPath = StoragePaths.appDataPath + "magnet_s1/";
        StoragePaths.magnetBackgroundPath = StoragePaths.magnetPath + "background/";
        StoragePaths.magnetIconPath = StoragePaths.magnetPath + "icon/";
        StoragePaths.magnetXmlPath = StoragePaths.magnetPath + "xml/";
        StoragePaths.magnetDownloadPath = StoragePaths.magnetPath + "download/";
        StoragePaths.magnetPreviewPath = StoragePaths.magnetPath + "preview/";
        StoragePaths.smartTokStickerPath = StoragePaths.appDataPath + "sticker_smarttok/";
        StoragePaths.frameXmlPath = StoragePaths.framePath + "xml/";
        StoragePaths.shadowPath = StoragePaths.appDataPath + "shadow/";
        // A file path directly under appDataPath, not a folder, so prepareStorage has nothing to
        // create for it.
        StoragePaths.emptyImagePath = StoragePaths.appDataPath + "empty_image.png";
        StoragePaths.snsbookPath = StoragePaths.externalRootPath + "/.Fenralix/snsbook/";
        StoragePaths.instagramPath = StoragePaths.snsbookPath + "instagram/";
        // Five slots read by position. Slot 0 holds no folder, and prepareStorage's loop starts at
        // index 1, so only slots 1 to 4 are treated as folders. For the example root, slot 1 is
        // /storage/emulated/0/.Fenralix/kakao/, which is the same string as appDataPath +
        // "kakao/".
        String[] webEntry = new String[]{"", StoragePaths.externalRootPath + "/.Fenralix/kakao/", StoragePaths.externalRootPath + "/.Fenralix/google/", StoragePaths.externalRootPath + "/.Fenralix/facebook/", StoragePaths.externalRootPath + "/.Fenralix/instagram/"};
        // Each build makes a new array. The alias arrays that setAliasPaths sets point at this
        // same object, so a write to one element shows through all of them until the next build
        // replaces the array.
        StoragePaths.snsSharePaths = webEntry;
        StoragePaths.printPhotoPath = StoragePaths.appDataPath + "printphoto/";
        StoragePaths.printPhotoPreviewPath = StoragePaths.printPhotoPath + "preview/";
        StoragePaths.idPhotoPath = StoragePaths.printPhotoPath + "idphoto/";
        StoragePaths.walletPhotoPath = StoragePaths.printPhotoPath + "walletphoto/";
        StoragePaths.walletPhotoAltPath = StoragePaths.printPhotoPath + "walletphoto/";
        StoragePaths.squarePhotoPath = StoragePaths.printPhotoPath + "squarephoto/";
        StoragePaths.partitionPhotoPath = StoragePaths.printPhotoPath + "partitionphoto/";
        // Names a file inside the tumbler folder, so tumblerPath must already be set when this
        // line runs.
        StoragePaths.maskPath = StoragePaths.tumblerPath + "mask.png";
        StoragePaths.velroViaPath = StoragePaths.externalRootPath + "/.Fenralix/velrovia/";
        StoragePaths.velroViaBackgroundPath = StoragePaths.velroViaPath + "background/";
        StoragePaths.velroViaIconPath = StoragePaths.velroViaPath + "icon/";
        StoragePaths.velroViaXmlPath = StoragePaths.velroViaPath + "xml/";
        StoragePaths.velroViaPreviewPath = StoragePaths.velroViaPath + "prevew/";
        StoragePaths.velroViaShadowPath = StoragePaths.velroViaPath + "shadow/";
        StoragePaths.velroViaLayoutPath = StoragePaths.velroViaPath + "layout/";
        StoragePaths.aluminumPath = StoragePaths.externalRootPath + "/.Fenralix/aluminum/";
        StoragePaths.aluminumBackgroundPath = StoragePaths.aluminumPath + "background/";
        StoragePaths.aluminumIconPath = StoragePaths.aluminumPath + "icon/";
        StoragePaths.aluminumXmlPath = StoragePaths.aluminumPath + "xml/";
        StoragePaths.aluminumPreviewPath = StoragePaths.aluminumPath + "prevew/";
        StoragePaths.aluminumShadowPath = StoragePaths.aluminumPath + "shadow/";
        StoragePaths.aluminumLayoutPath = StoragePaths.aluminumPath + "layout/";
        // Unlike most folder paths here, this one has no trailing slash, so a caller has to add a
        // separator before appending a file name.
        StoragePaths.heicPath = StoragePaths.appDataPath + "heic";
        StoragePaths.transPhotocardFolderPath = StoragePaths.externalRootPath + "/.Fenralix/transphotocard/";
        StoragePaths.transXmlPath = StoragePaths.transPhotocardFolderPath + "xml/";
        StoragePaths.transPreviewPath = StoragePaths.transPhotocardFolderPath + "preview/";
        StoragePaths.transBackgroundPath = StoragePaths.transPhotocardFolderPath + "background/";
        StoragePaths.transIconPath = StoragePaths.transPhotocardFolderPath + "icon/";
        StoragePaths.photocardFolderPath = StoragePaths.externalRootPath + "/.Fenralix/photocard/";
        StoragePaths.photocardXmlPath = StoragePaths.photocardFolderPath + "xml/";
        StoragePaths.photocardPreviewPath = StoragePaths.photocardFolderPath + "preview/";
        StoragePaths.photocardBackgroundPath = StoragePaths.photocardFolderPath + "background/";
        StoragePaths.photocardIconPath = StoragePaths.photocardFolderPath + "icon/";
        StoragePaths.vallaLixFolderPath = StoragePaths.externalRootPath + "/.Fenralix/vallalix/";
        StoragePaths.vallaLixXmlPath = StoragePaths.vallaLixFolderPath + "xml/";
        StoragePaths.vallaLixPreviewPath = StoragePaths.vallaLixFolderPath + "preview/";
        StoragePaths.vallaLixBackgroundPath = StoragePaths.vallaLixFolderPath + "background/";
        StoragePaths.vallaLixIconPath = StoragePaths.vallaLixFolderPath + "icon/";
        StoragePaths.diagonalPath = StoragePaths.externalRootPath + "/.Fenralix/diagonal/";
        StoragePaths.diagonalBackgroundPath = StoragePaths.diagonalPath + "background/";
        StoragePaths.diagonalIconPath = StoragePaths.diagonalPath + "icon/";
        StoragePaths.diagonalXmlPath = StoragePaths.diagonalPath + "xml/";
        StoragePaths.diagonalPreviewPath = StoragePaths.diagonalPath + "prevew/";
        StoragePaths.diagonalShadowPath = StoragePaths.diagonalPath + "shadow/";
        StoragePaths.diagonalLayoutPath = StoragePaths.diagonalPath + "layout/";
        StoragePaths.maskFolderPath = StoragePaths.externalRootPath + "/.Fenralix/mask/";
        StoragePaths.maskDownloadPath = StoragePaths.maskFolderPath + "download/";
        StoragePaths.maskXmlPath = StoragePaths.maskFolderPath + "xml/";
        StoragePaths.apparelPath = StoragePaths.appDataPath + "apparel/";
        StoragePaths.apparelBackgroundPath = StoragePaths.apparelPath + "background/";
        StoragePaths.apparelIconPath = StoragePaths.apparelPath + "icon/";
        StoragePaths.apparelXmlPath = StoragePaths.apparelPath + "xml/";
        StoragePaths.apparelDownloadPath = StoragePaths.apparelPath + "download/";
        // Must stay the last statement. setAliasPaths copies the values as they are at this
        // moment, so a field assigned after the call would leave its alias holding the earlier
        // value.
        setAliasPaths();
    }
    /**
     * Has no initializer, so the value the static block gave it stays in place. migrateStorage
     * later replaces it with the same suffix on the new root.
     */
    public static String appDataPath;

    public static String skinPath;

    public static String photobookPath;

    public static String outputPath;

    public static String stickerPath;

    public static String newStickerPath;

    public static String transPhotocardPath;

    public static String photocardPath;

    public static String longStickerPath;

    public static String vallaLixPath;

    public static String previewPath;

    public static String cardSleevePath;

    public static String accessaryPath;

    public static String keyringPath;

    public static String uploadTempPath;

    public static String stickerRootPath;

    public static String framePath;

    public static String layoutPath;

    public static String fontPath;

    public static String themePath;

    public static String cydavoDownloadPath;

    public static String cydavoPath;

    public static String cydavoSamplePath;

    public static String cydavoXmlPath;

    public static String cydavoIconPath;

    public static String cydavoIconXmlPath;

    public static String photoButtonPath;

    public static String elderenPath;

    public static String metalFramePath;

    public static String printFramePath;

    public static String printFrameLibraryPath;

    public static String calendarPath;

    public static String calendarS8Path;

    public static String cydaVanPath;

    public static String cydaVan9Path;

    public static String bookLayoutPath;

    public static String cydaVanSamplePath;

    public static String cydaVan9SamplePath;

    public static String tumblerPath;

    public static String textPath;

    public static String textXmlPath;

    public static String calendarBackgroundPath;

    public static String calendarLayoutPath;

    public static String calendarGridPath;

    public static String calendarIconPath;

    public static String calendarPreviewPath;

    public static String galrilioPath;

    public static String galrilioShadowPath;

    public static String galrilioBackgroundPath;

    public static String galrilioLayoutPath;

    public static String galrilioDecoPath;

    public static String galrilioPreviewPath;

    public static String galrilioV2Path;

    public static String galrilioV2ShadowPath;

    public static String galrilioV2BackgroundPath;

    public static String galrilioV2LayoutPath;

    public static String galrilioV2DecoPath;

    public static String galrilioV2PreviewPath;

    public static String photobookRootPath;

    public static String photobookShadowPath;

    public static String photobookBackgroundPath;

    public static String photobookLayoutPath;

    public static String photobookDecoPath;

    public static String photobookPreviewPath;

    public static String photobookPreviewAiroPath;

    public static String dravelinPath;

    public static String dravelinImagePath;

    public static String dravelinBackgroundPath;

    public static String dravelinLayoutPath;

    public static String dravelinDecoPath;

    public static String dravelinPreviewPath;

    public static String outputRootPath;

    public static String outputXmlPath;

    public static String outputBackgroundPath;

    public static String outputLayoutPath;

    public static String outputDecoPath;

    public static String designIdPath;

    public static String designIdXmlPath;

    public static String designIdBackgroundPath;

    public static String designIdLayoutPath;

    public static String designIdDecoPath;

    public static String quaneZoPath;

    public static String quaneZoBackgroundPath;

    public static String quaneZoIconPath;

    public static String quaneZoXmlPath;

    public static String quaneZoPreviewPath;

    public static String xBannerPath;

    public static String canvasPath;

    public static String canvasBackgroundPath;

    public static String canvasIconPath;

    public static String canvasXmlPath;

    public static String canvasPreviewPath;

    public static String canvasDownloadPath;

    public static String cardSleeveFolderPath;

    public static String stickerPPath;

    public static String stickerPBackgroundPath;

    public static String stickerPIconPath;

    public static String stickerPXmlPath;

    public static String stickerPDownloadPath;

    public static String customStickerIndexPath;

    public static String cardStickerIndexPath;

    public static String tattooStickerIndexPath;

    public static String tincaseStickerIndexPath;

    public static String tincaseStickerPath;

    public static String apparelPath;

    public static String apparelBackgroundPath;

    public static String apparelIconPath;

    public static String apparelXmlPath;

    public static String apparelDownloadPath;

    public static String magnetPath;

    public static String magnetBackgroundPath;

    public static String magnetIconPath;

    public static String magnetXmlPath;

    public static String magnetDownloadPath;

    public static String magnetPreviewPath;

    public static String smartTokStickerPath;

    public static String longStickerFolderPath;

    public static String longStickerBackgroundPath;

    public static String longStickerIconPath;

    public static String longStickerXmlPath;

    public static String longStickerDownloadPath;

    public static String longStickerPreviewPath;

    public static int retryCount = 3;

    public static String longStickerPopupDismissKey = "longsticker_popup_dismiss";

    public static String sizeCode2x6 = "2x6";

    public static String frameXmlPath;

    /**
     * A path relative to the server, not a file path. Nothing in this class joins it to the
     * storage root.
     */
    public static String economicCouponPath = "service_s7/coupon/economic_coupon.asp";

    public static String shadowPath;

    public static String emptyImagePath;

    public static String snsbookPath;

    public static String instagramPath;

    // searchUrl: search page URL; the query is appended to it.
    public static String searchUrl = "https://app100.photoprint.example/service/search/index.asp?q=";

    /**
     * Has no initializer, so the array built in the static block is kept. Each build replaces the
     * whole array rather than updating it in place.
     */
    public static String[] snsSharePaths;

    public static String printPhotoPath;

    public static String printPhotoPreviewPath;

    public static String idPhotoPath;

    public static String walletPhotoPath;

    public static String walletPhotoAltPath;

    public static String squarePhotoPath;

    public static String partitionPhotoPath;

    /**
     * final fixes only the array reference; any caller can still replace its elements.
     * paperFitOptions, declared further down, holds this same array object, so a change made
     * through either name shows through both.
     */
    public static final String[] photoFitOptionLabels = {"\uc778\ud654\uc9c0\ub9de\ucda4", "\uc774\ubbf8\uc9c0 \ub9de\ucda4"};

    public static final String[] borderOptionLabels = {"\ud14c\ub450\ub9ac \uc788\uc74c", "\ud14c\ub450\ub9ac \uc5c6\uc74c"};

    public static final String[] shootingDateOptionLabels = {"\ucd2c\uc601\uc77c \uc785\ub825", "\ucd2c\uc601\uc77c \ubbf8\uc785\ub825"};

    /**
     * Pairs by index with paperTypeLabels; both hold four entries, so entry 2 of this array goes
     * with entry 2 of the labels. Adding a code means adding a label at the same position.
     */
    public static final String[] paperTypeCodes = {"gp", "mp", "pp", "lf"};

    public static final String[] paperTypeLabels = {"\uc720\uad11", "\ubb34\uad11", "\ud504\ub9ac\ubbf8\uc5c4",
            "\ub808\uc774\ud50c\ub81b"};

    /**
     * Holds three entries and has no code array of its own in this class.
     */
    public static final String[] premiumPaperLabels = {"\uace0\uae09\uc720\uad11\uc9c0", "\uace0\uae09\ubb34\uad11\uc9c0",
            "\ud504\ub9ac\ubbf8\uc5c4"};

    /**
     * Pairs by index with photoButtonTypeCodes, three entries each; for example entry 1 of this
     * array goes with "mag".
     */
    public static final String[] photoButtonTypeLabels = {"\ud540\ubc84\ud2bc", "\uc790\uc11d\ubc84\ud2bc", "\uac70\uc6b8\ubc84\ud2bc"};

    public static final String[] photoButtonTypeCodes = {"pin", "mag", "mir"};

    /** Tumbler sizes (the design list's book_size values PageRenderer.applyTumblerMask knows) and their labels. */
    public static final String[] velroViaSizes = {"3x5", "3x7"};
    /**
     * Holds the same values as velroViaSizes but is a separate array, so changing an element of
     * one does not change the other.
     */
    public static final String[] velroViaTypes = {"3x5", "3x7"};

    /**
     * Pairs by index with printSizeLabels, six entries each. largePrintSizeCodes repeats the last
     * four codes, so largePrintSizeCodes[i] equals printSizeCodes[i + 2]; for example, index 0 of
     * the large list is "6x8", which is index 2 here.
     */
    public static final String[] printSizeCodes = {"4x6", "5x7", "6x8", "8x10", "11x14", "12x17"};

    public static final String[] printSizeLabels = {"4x6 inch", "5x7 inch", "6x8 inch", "8x10 inch", "11x14 inch", "12x17 inch"};

    /**
     * Pairs by index with largePrintSizeLabels, four entries each; for example "11x14" sits at
     * index 2 in both arrays.
     */
    public static final String[] largePrintSizeCodes = {"6x8", "8x10", "11x14", "12x17"};

    public static final String[] largePrintSizeLabels = {"6x8 inch", "8x10 inch", "11x14 inch", "12x17 inch"};

    /**
     * Set by the builds to a file inside tumblerPath, so its value moves together with the tumbler
     * folder.
     */
    public static String maskPath;

    /**
     * Holds the same two codes as velroViaSizes and velroViaTypes, but as a separate array object.
     */
    public static final String[] compactSizeCodes = {"3x5", "3x7"};

    public static final String[] gradeLabels = {"\uace0\uae09\ud615", "\ud504\ub9ac\ubbf8\uc5c4"};

    public static String velroViaPath;

    public static String velroViaBackgroundPath;

    public static String velroViaIconPath;

    public static String velroViaXmlPath;

    public static String velroViaPreviewPath;

    public static String velroViaShadowPath;

    public static String velroViaLayoutPath;

    public static String aluminumPath;

    public static String aluminumBackgroundPath;

    public static String aluminumIconPath;

    public static String aluminumXmlPath;

    public static String aluminumPreviewPath;

    public static String aluminumShadowPath;

    public static String aluminumLayoutPath;

    public static String heicPath;

    public static String transPhotocardFolderPath;

    public static String transXmlPath;

    public static String transPreviewPath;

    public static String transBackgroundPath;

    public static String transIconPath;

    public static String photocardFolderPath;

    public static String photocardXmlPath;

    public static String photocardPreviewPath;

    public static String photocardBackgroundPath;

    public static String photocardIconPath;

    public static String vallaLixFolderPath;

    public static String vallaLixXmlPath;

    public static String vallaLixPreviewPath;

    public static String vallaLixBackgroundPath;

    public static String vallaLixIconPath;

    public static String diagonalPath;

    public static String diagonalBackgroundPath;

    public static String diagonalIconPath;

    public static String diagonalXmlPath;

    public static String diagonalPreviewPath;

    public static String diagonalShadowPath;

    public static String diagonalLayoutPath;

    public static String maskFolderPath;

    public static String maskDownloadPath;

    public static String maskXmlPath;

    /**
     * A path relative to the server, like economicCouponPath; nothing here joins it to a host or
     * to the storage root.
     */
    public static String attendanceUrl = "service_s7/event/2023/230223_attendance/attendance_check.asp";

    // skinNames: display labels for the calendar types.
    public static final String[] skinNames = {"\ud0c1\uc0c1 \uc2a4\ud0e0\ub2e4\ub4dc", "\ud0c1\uc0c1 \ub77c\uc9c0",
            "2\ub2e8\ubcbd\uac78\uc774 \uc2a4\ud0e0\ub2e4\ub4dc", "2\ub2e8\ubcbd\uac78\uc774 \ub77c\uc9c0",
            "\ud0c1\uc0c1 \uc2ac\ub9bc", "\ud0c1\uc0c1 \uc640\uc774\ub4dc",
            "\uc6b0\ub4dc\ud0c1\uc0c1 \uc2a4\ud0e0\ub2e4\ub4dc", "\uc6b0\ub4dc\ud0c1\uc0c1 \uc640\uc774\ub4dc",
            "\uc6b0\ub4dc\ubcbd\uac78\uc774 \uc2a4\ud0e0\ub2e4\ub4dc", "\ubcbd\uac78\uc774 \uc2a4\ud0e0\ub2e4\ub4dc",
            "\ubcbd\uac78\uc774 \ub77c\uc9c0", "\uc2a4\ucf00\uc904\ub7ec", "\ubbf8\ub2c8",
            "\ubcbd\uac78\uc774 \ub77c\uc9c0 \ud50c\ub7ec\uc2a4"};

    // paperSizeDimensions: physical sizes in cm.
    public static final String[] paperSizeDimensions = {"21x15cm", "29.4x21cm", "29.4x21cm", "38x27.2cm", "15x21cm", "20.4x9.5cm",
            "21x15cm", "20.4x9.5cm", "29.9x41.9cm", "29.9x41.9cm", "38.8x54.4cm", "29.4x21cm", "10x12cm", "50.1x70cm"};

    // skinIconResIds: drawable ids paired by index with skinNames.
    public static final int[] skinIconResIds = {fenralix.app.R.drawable.calendar_desktop_standard,
            fenralix.app.R.drawable.calendar_desktop_large, fenralix.app.R.drawable.calendar_wall2_standard,
            fenralix.app.R.drawable.calendar_wall2_large, fenralix.app.R.drawable.calendar_desktop_standard,
            fenralix.app.R.drawable.calendar_desktop_large, fenralix.app.R.drawable.calendar_desktop_standard,
            fenralix.app.R.drawable.calendar_desktop_large, fenralix.app.R.drawable.calendar_wall2_standard,
            fenralix.app.R.drawable.calendar_wall_standard, fenralix.app.R.drawable.calendar_wall_large,
            fenralix.app.R.drawable.calendar_wall_large, fenralix.app.R.drawable.calendar_wall_large,
            fenralix.app.R.drawable.calendar_wall_large};

    // woodPaperSizeCodes: size codes with "_wood" suffixes for the wood types.
    public static final String[] woodPaperSizeCodes = {"8x6", "11x8D", "11x8W", "15x10", "6x8", "8x4", "8x6_wood", "8x4_wood",
            "11x16_wood", "11x16", "15x22", "11x8S", "4x5", "20x28"};

    /**
     * Like skinNames, paperSizeDimensions, skinIconResIds, woodPaperSizeCodes and paperSizeCodes,
     * this array holds 14 entries, so one index is valid in each of them. For example, index 6
     * gives "21x15cm" in paperSizeDimensions, "8x6_wood" in woodPaperSizeCodes, "8x6W" here and
     * "8x6" in paperSizeCodes.
     */
    public static final String[] wrappedPaperSizeCodes = {"8x6", "11x8D", "11x8L", "15x10", "6x8", "8x4", "8x6W", "8x4W", "11x16W", "11x16",
            "15x22", "11x8S", "4x5", "20x28"};

    /**
     * Holds exactly the same 14 codes as wrappedPaperSizeCodes, but as a separate array, so a
     * change to one does not reach the other.
     */
    public static final String[] paperSizeCodesAlt = {"8x6", "11x8D", "11x8L", "15x10", "6x8", "8x4", "8x6W", "8x4W", "11x16W", "11x16",
            "15x22", "11x8S", "4x5", "20x28"};

    public static final int[] photoSizeFlags = {0, 41, 25, 25, 25, 25, 25, 25, 25, 25};

    /**
     * Indexes 6, 7 and 8 repeat the codes at 0, 5 and 9. A search that returns the first match
     * therefore gives index 0 for "8x6" and never 6, and the same happens for "8x4" and "11x16".
     */
    public static final String[] paperSizeCodes = {"8x6", "11x8D", "11x8W", "15x10", "6x8", "8x4", "8x6", "8x4", "11x16", "11x16",
            "15x22", "11x8S", "4x5", "20x28"};

    /**
     * Switches the storage root from shared external storage to the app's external files
     * directory, copies the old tree over once, then rebuilds the path fields in the same order as
     * the static block and refreshes the aliases. It can run more than once: later calls skip the
     * copy because of the stored flag and just rebuild the same paths.
     */
    public static void migrateStorage(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("GlobalConst.PREFERENCE_NAME", Context.MODE_PRIVATE);
        // The flag is read before anything changes and controls the one-time copy below. The
        // getBoolean result is boxed here and unboxed again at the test.
        Boolean rootCopied = preferences.getBoolean("ROOT_COPY_FLAG", false);
        // Read from Environment rather than from externalRootPath, because externalRootPath is
        // overwritten below and, after an earlier call, already points at the app directory. This
        // keeps the copy source on the shared storage root.
        String legacyRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        Environment.getExternalStorageState();
        // Uses externalRootPath before the switch. On the first call that is the shared storage
        // root; on a repeat call it is already the app directory.
        PageRenderer.ensureDirectory(StoragePaths.externalRootPath + "/.Fenralix/");

        try {
            // getExternalFilesDir can return null when the storage is not available.
            // getAbsolutePath then throws, and the catch below handles that like any other
            // failure.
            StoragePaths.externalRootPath = context.getExternalFilesDir(null).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            // Returning here leaves every path field, and the aliases, on the previous root. The
            // copy and the rebuild are both skipped.
            return;
        }

        // Creates the copy target up front. copyDirectory writes straight into the target it is
        // given and only creates the subfolders it finds inside the source.
        PageRenderer.ensureDirectory(StoragePaths.externalRootPath + "/.Fenralix/");

        // Copy the old external-storage data into the app directory once
        if (!rootCopied) {
            try {
                // copyDirectory catches failures on each file itself, so the flag below is written
                // once the walk finishes, even if some files were not copied. Only an exception
                // that escapes the walk leaves the flag unset and allows another attempt on the
                // next call.
                StoragePaths.copyDirectory(new File(legacyRootPath + "/.Fenralix/"),
                        new File(StoragePaths.externalRootPath + "/.Fenralix/"));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("ROOT_COPY_FLAG", true);
                // commit writes synchronously, so the flag is stored before the rebuild begins.
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // From here the method reassigns the same fields as the static block, in the same
        // parent-before-child order, against the new root. With the app directory ending in
        // /files, appDataPath becomes .../files/.Fenralix/.
        StoragePaths.appDataPath = StoragePaths.externalRootPath + "/.Fenralix/";
        StoragePaths.appDataPath = StoragePaths.externalRootPath + "/.Fenralix/";
        StoragePaths.skinPath = StoragePaths.appDataPath + "skin/";
        StoragePaths.photobookPath = StoragePaths.appDataPath + "photobook_";
        StoragePaths.outputPath = StoragePaths.appDataPath + "output_";
        StoragePaths.stickerPath = StoragePaths.appDataPath + "sticker_";
        StoragePaths.newStickerPath = StoragePaths.appDataPath + "new_sticker_";
        StoragePaths.cardSleevePath = StoragePaths.appDataPath + "cardsleeve_";
        StoragePaths.accessaryPath = StoragePaths.appDataPath + "accessary_";
        StoragePaths.keyringPath = StoragePaths.appDataPath + "keyring_";
        StoragePaths.transPhotocardPath = StoragePaths.appDataPath + "transphotocard_";
        StoragePaths.photocardPath = StoragePaths.appDataPath + "photocard_";
        StoragePaths.longStickerPath = StoragePaths.appDataPath + "longsticker_";
        StoragePaths.vallaLixPath = StoragePaths.appDataPath + "vallalix_";
        StoragePaths.previewPath = StoragePaths.appDataPath + "preview/";
        StoragePaths.uploadTempPath = StoragePaths.appDataPath + "upload_temp/";
        // These lines go back to the externalRootPath + "/.Fenralix/" form, which now resolves to
        // the same prefix as appDataPath under the app directory.
        StoragePaths.stickerRootPath = StoragePaths.externalRootPath + "/.Fenralix/sticker/";
        StoragePaths.framePath = StoragePaths.externalRootPath + "/.Fenralix/frame/";
        StoragePaths.layoutPath = StoragePaths.externalRootPath + "/.Fenralix/layout/";
        StoragePaths.fontPath = StoragePaths.externalRootPath + "/.Fenralix/font/";
        StoragePaths.themePath = StoragePaths.externalRootPath + "/.Fenralix/theme/";
        StoragePaths.cydavoPath = StoragePaths.externalRootPath + "/.Fenralix/cydavo/";
        StoragePaths.cydavoSamplePath = StoragePaths.cydavoPath + "sample/";
        StoragePaths.cydavoXmlPath = StoragePaths.cydavoPath + "xml/";
        StoragePaths.cydavoIconPath = StoragePaths.externalRootPath + "/.Fenralix/cydavo_ic/";
        StoragePaths.cydavoIconXmlPath = StoragePaths.cydavoIconPath + "xml/";
        StoragePaths.photoButtonPath = StoragePaths.externalRootPath + "/.Fenralix/photobtn/";
        StoragePaths.elderenPath = StoragePaths.externalRootPath + "/.Fenralix/elderen/";
        StoragePaths.metalFramePath = StoragePaths.externalRootPath + "/.Fenralix/metalframe/";
        StoragePaths.printFramePath = StoragePaths.externalRootPath + "/.Fenralix/printframe/";
        StoragePaths.printFrameLibraryPath = StoragePaths.externalRootPath + "/.Fenralix/printframelibrary/";
        StoragePaths.calendarPath = StoragePaths.externalRootPath + "/.Fenralix/calendar/";
        StoragePaths.calendarS8Path = StoragePaths.externalRootPath + "/.Fenralix/calendar_s8/";
        StoragePaths.cydaVanPath = StoragePaths.externalRootPath + "/.Fenralix/cydavan/";
        StoragePaths.cydaVan9Path = StoragePaths.externalRootPath + "/.Fenralix/cydavan9/";
        StoragePaths.bookLayoutPath = StoragePaths.externalRootPath + "/.Fenralix/booklayout/";
        StoragePaths.cydaVanSamplePath = StoragePaths.externalRootPath + "/.Fenralix/cydavan/sampleimage/";
        StoragePaths.cydaVan9SamplePath = StoragePaths.externalRootPath + "/.Fenralix/cydavan9/sampleimage/";
        StoragePaths.tumblerPath = StoragePaths.externalRootPath + "/.Fenralix/tumbler/";
        StoragePaths.textPath = StoragePaths.appDataPath + "text/";
        StoragePaths.textXmlPath = StoragePaths.textPath + "text.xml";
        StoragePaths.calendarBackgroundPath = StoragePaths.calendarPath + "background/";
        StoragePaths.calendarLayoutPath = StoragePaths.calendarPath + "layout/";
        StoragePaths.calendarGridPath = StoragePaths.calendarPath + "grid/";
        StoragePaths.calendarIconPath = StoragePaths.calendarPath + "icon/";
        StoragePaths.calendarPreviewPath = StoragePaths.calendarPath + "preview/";
        StoragePaths.galrilioPath = StoragePaths.externalRootPath + "/.Fenralix/galrilio/";
        StoragePaths.galrilioShadowPath = StoragePaths.galrilioPath + "shadow/";
        StoragePaths.galrilioBackgroundPath = StoragePaths.galrilioPath + "background/";
        StoragePaths.galrilioLayoutPath = StoragePaths.galrilioPath + "layout/";
        StoragePaths.galrilioDecoPath = StoragePaths.galrilioPath + "deco/";
        StoragePaths.galrilioPreviewPath = StoragePaths.galrilioPath + "preview/";
        StoragePaths.galrilioV2Path = StoragePaths.externalRootPath + "/.Fenralix/galrilio_v2/";
        StoragePaths.galrilioV2ShadowPath = StoragePaths.galrilioV2Path + "shadow/";
        StoragePaths.galrilioV2BackgroundPath = StoragePaths.galrilioV2Path + "background/";
        StoragePaths.galrilioV2LayoutPath = StoragePaths.galrilioV2Path + "layout/";
        StoragePaths.galrilioV2DecoPath = StoragePaths.galrilioV2Path + "deco/";
        StoragePaths.galrilioV2PreviewPath = StoragePaths.galrilioV2Path + "preview/";
        // The photobook folder family is rebuilt from the new root; photobookPath above is the
        // name prefix, and this is the folder.
        StoragePaths.photobookRootPath = StoragePaths.externalRootPath + "/.Fenralix/photobook/";
        StoragePaths.photobookShadowPath = StoragePaths.photobookRootPath + "shadow/";
        StoragePaths.photobookBackgroundPath = StoragePaths.photobookRootPath + "background/";
        StoragePaths.photobookLayoutPath = StoragePaths.photobookRootPath + "layout/";
        StoragePaths.photobookDecoPath = StoragePaths.photobookRootPath + "deco/";
        StoragePaths.photobookPreviewPath = StoragePaths.photobookRootPath + "preview/";
        StoragePaths.photobookPreviewAiroPath = StoragePaths.photobookRootPath + "preview_airo/";
        StoragePaths.dravelinPath = StoragePaths.appDataPath + "dravelin/";
        StoragePaths.dravelinImagePath = StoragePaths.dravelinPath + "image/";
        StoragePaths.dravelinBackgroundPath = StoragePaths.dravelinPath + "background/";
        StoragePaths.dravelinLayoutPath = StoragePaths.dravelinPath + "layout/";
        StoragePaths.dravelinDecoPath = StoragePaths.dravelinPath + "deco/";
        StoragePaths.dravelinPreviewPath = StoragePaths.dravelinPath + "preview/";
        StoragePaths.outputRootPath = StoragePaths.externalRootPath + "/.Fenralix/output/";
        StoragePaths.outputXmlPath = StoragePaths.outputRootPath + "xml/";
        StoragePaths.outputBackgroundPath = StoragePaths.outputRootPath + "background/";
        StoragePaths.outputLayoutPath = StoragePaths.outputRootPath + "layout/";
        StoragePaths.outputDecoPath = StoragePaths.outputRootPath + "deco/";
        StoragePaths.designIdPath = StoragePaths.externalRootPath + "/.Fenralix/designid/";
        StoragePaths.designIdXmlPath = StoragePaths.designIdPath + "xml/";
        StoragePaths.designIdBackgroundPath = StoragePaths.designIdPath + "background/";
        StoragePaths.designIdLayoutPath = StoragePaths.designIdPath + "layout/";
        StoragePaths.designIdDecoPath = StoragePaths.designIdPath + "deco/";
        StoragePaths.quaneZoPath = StoragePaths.externalRootPath + "/.Fenralix/quanezo/";
        StoragePaths.quaneZoBackgroundPath = StoragePaths.quaneZoPath + "background/";
        StoragePaths.quaneZoIconPath = StoragePaths.quaneZoPath + "icon/";
        StoragePaths.quaneZoXmlPath = StoragePaths.quaneZoPath + "xml/";
        StoragePaths.quaneZoPreviewPath = StoragePaths.quaneZoPath + "prevew/";
        StoragePaths.xBannerPath = StoragePaths.appDataPath + "xbanner/";
        StoragePaths.canvasPath = StoragePaths.appDataPath + "canvas/";
        StoragePaths.canvasBackgroundPath = StoragePaths.canvasPath + "background/";
        StoragePaths.canvasIconPath = StoragePaths.canvasPath + "icon/";
        StoragePaths.canvasXmlPath = StoragePaths.canvasPath + "xml/";
        StoragePaths.canvasPreviewPath = StoragePaths.canvasPath + "prevew/";
        StoragePaths.canvasDownloadPath = StoragePaths.canvasPath + "download/";
        StoragePaths.stickerPPath = StoragePaths.appDataPath + "sticker_p/";
        StoragePaths.stickerPBackgroundPath = StoragePaths.stickerPPath + "background/";
        StoragePaths.stickerPIconPath = StoragePaths.stickerPPath + "icon/";
        StoragePaths.stickerPXmlPath = StoragePaths.stickerPPath + "xml/";
        StoragePaths.stickerPDownloadPath = StoragePaths.stickerPPath + "download/";
        StoragePaths.cardSleeveFolderPath = StoragePaths.appDataPath + "cardsleeve/";
        StoragePaths.longStickerFolderPath = StoragePaths.appDataPath + "longsticker/";
        StoragePaths.longStickerIconPath = StoragePaths.longStickerFolderPath + "icon/";
        StoragePaths.longStickerXmlPath = StoragePaths.longStickerFolderPath + "xml/";
        StoragePaths.longStickerDownloadPath = StoragePaths.longStickerFolderPath + "download/";
        StoragePaths.longStickerPreviewPath = StoragePaths.longStickerFolderPath + "preview/";
        StoragePaths.longStickerBackgroundPath = StoragePaths.longStickerFolderPath + "background/";
        StoragePaths.customStickerIndexPath = StoragePaths.stickerPPath + "download/custom_sticker_index.png";
        StoragePaths.cardStickerIndexPath = StoragePaths.stickerPPath + "download/card_sticker_index.png";
        StoragePaths.tattooStickerIndexPath = StoragePaths.stickerPPath + "download/tattoo_sticker_index.png";
        StoragePaths.tincaseStickerIndexPath = StoragePaths.stickerPPath + "download/tincase_sticker_index.png";
        StoragePaths.tincaseStickerPath = StoragePaths.appDataPath + "sticker_tincase/";
        StoragePaths.magnetPath = StoragePaths.appDataPath + "magnet_s1/";
        StoragePaths.magnetBackgroundPath = StoragePaths.magnetPath + "background/";
        StoragePaths.magnetIconPath = StoragePaths.magnetPath + "icon/";
        StoragePaths.magnetXmlPath = StoragePaths.magnetPath + "xml/";
        StoragePaths.magnetDownloadPath = StoragePaths.magnetPath + "download/";
        StoragePaths.magnetPreviewPath = StoragePaths.magnetPath + "preview/";
        StoragePaths.smartTokStickerPath = StoragePaths.appDataPath + "sticker_smarttok/";
        StoragePaths.frameXmlPath = StoragePaths.framePath + "xml/";
        StoragePaths.shadowPath = StoragePaths.appDataPath + "shadow/";
        StoragePaths.emptyImagePath = StoragePaths.appDataPath + "empty_image.png";
        StoragePaths.snsbookPath = StoragePaths.externalRootPath + "/.Fenralix/snsbook/";
        StoragePaths.instagramPath = StoragePaths.snsbookPath + "instagram/";
        // A fresh array replaces the one from the static block, so existing alias arrays still
        // point at the old-root array until setAliasPaths runs at the end of this method.
        String[] sharePaths = new String[]{"", StoragePaths.externalRootPath + "/.Fenralix/kakao/", StoragePaths.externalRootPath + "/.Fenralix/google/", StoragePaths.externalRootPath + "/.Fenralix/facebook/", StoragePaths.externalRootPath + "/.Fenralix/instagram/"};
        StoragePaths.snsSharePaths = sharePaths;
        StoragePaths.printPhotoPath = StoragePaths.appDataPath + "printphoto/";
        StoragePaths.printPhotoPreviewPath = StoragePaths.printPhotoPath + "preview/";
        StoragePaths.idPhotoPath = StoragePaths.printPhotoPath + "idphoto/";
        StoragePaths.walletPhotoPath = StoragePaths.printPhotoPath + "walletphoto/";
        StoragePaths.walletPhotoAltPath = StoragePaths.printPhotoPath + "walletphoto/";
        StoragePaths.squarePhotoPath = StoragePaths.printPhotoPath + "squarephoto/";
        StoragePaths.partitionPhotoPath = StoragePaths.printPhotoPath + "partitionphoto/";
        StoragePaths.maskPath = StoragePaths.tumblerPath + "mask.png";
        StoragePaths.velroViaPath = StoragePaths.externalRootPath + "/.Fenralix/velrovia/";
        StoragePaths.velroViaBackgroundPath = StoragePaths.velroViaPath + "background/";
        StoragePaths.velroViaIconPath = StoragePaths.velroViaPath + "icon/";
        StoragePaths.velroViaXmlPath = StoragePaths.velroViaPath + "xml/";
        StoragePaths.velroViaPreviewPath = StoragePaths.velroViaPath + "prevew/";
        StoragePaths.velroViaShadowPath = StoragePaths.velroViaPath + "shadow/";
        StoragePaths.velroViaLayoutPath = StoragePaths.velroViaPath + "layout/";
        StoragePaths.aluminumPath = StoragePaths.externalRootPath + "/.Fenralix/aluminum/";
        StoragePaths.aluminumBackgroundPath = StoragePaths.aluminumPath + "background/";
        StoragePaths.aluminumIconPath = StoragePaths.aluminumPath + "icon/";
        StoragePaths.aluminumXmlPath = StoragePaths.aluminumPath + "xml/";
        StoragePaths.aluminumPreviewPath = StoragePaths.aluminumPath + "prevew/";
        StoragePaths.aluminumShadowPath = StoragePaths.aluminumPath + "shadow/";
        StoragePaths.aluminumLayoutPath = StoragePaths.aluminumPath + "layout/";
        // Like the static block, this leaves heicPath without a trailing slash.
        StoragePaths.heicPath = StoragePaths.appDataPath + "heic";
        StoragePaths.transPhotocardFolderPath = StoragePaths.externalRootPath + "/.Fenralix/transphotocard/";
        StoragePaths.transXmlPath = StoragePaths.transPhotocardFolderPath + "xml/";
        StoragePaths.transPreviewPath = StoragePaths.transPhotocardFolderPath + "preview/";
        StoragePaths.transBackgroundPath = StoragePaths.transPhotocardFolderPath + "background/";
        StoragePaths.transIconPath = StoragePaths.transPhotocardFolderPath + "icon/";
        StoragePaths.photocardFolderPath = StoragePaths.externalRootPath + "/.Fenralix/photocard/";
        StoragePaths.photocardXmlPath = StoragePaths.photocardFolderPath + "xml/";
        StoragePaths.photocardPreviewPath = StoragePaths.photocardFolderPath + "preview/";
        StoragePaths.photocardBackgroundPath = StoragePaths.photocardFolderPath + "background/";
        StoragePaths.photocardIconPath = StoragePaths.photocardFolderPath + "icon/";
        StoragePaths.vallaLixFolderPath = StoragePaths.externalRootPath + "/.Fenralix/vallalix/";
        StoragePaths.vallaLixXmlPath = StoragePaths.vallaLixFolderPath + "xml/";
        StoragePaths.vallaLixPreviewPath = StoragePaths.vallaLixFolderPath + "preview/";
        StoragePaths.vallaLixBackgroundPath = StoragePaths.vallaLixFolderPath + "background/";
        StoragePaths.vallaLixIconPath = StoragePaths.vallaLixFolderPath + "icon/";
        StoragePaths.diagonalPath = StoragePaths.externalRootPath + "/.Fenralix/diagonal/";
        StoragePaths.diagonalBackgroundPath = StoragePaths.diagonalPath + "background/";
        StoragePaths.diagonalIconPath = StoragePaths.diagonalPath + "icon/";
        StoragePaths.diagonalXmlPath = StoragePaths.diagonalPath + "xml/";
        StoragePaths.diagonalPreviewPath = StoragePaths.diagonalPath + "prevew/";
        StoragePaths.diagonalShadowPath = StoragePaths.diagonalPath + "shadow/";
        StoragePaths.diagonalLayoutPath = StoragePaths.diagonalPath + "layout/";
        StoragePaths.maskFolderPath = StoragePaths.externalRootPath + "/.Fenralix/mask/";
        StoragePaths.maskDownloadPath = StoragePaths.maskFolderPath + "download/";
        StoragePaths.maskXmlPath = StoragePaths.maskFolderPath + "xml/";
        StoragePaths.apparelPath = StoragePaths.appDataPath + "apparel/";
        StoragePaths.apparelBackgroundPath = StoragePaths.apparelPath + "background/";
        StoragePaths.apparelIconPath = StoragePaths.apparelPath + "icon/";
        StoragePaths.apparelXmlPath = StoragePaths.apparelPath + "xml/";
        StoragePaths.apparelDownloadPath = StoragePaths.apparelPath + "download/";
        // Re-points every alias at the rebuilt values and the new SNS array. Without this call the
        // aliases would keep the old-root strings from the earlier build.
        setAliasPaths();
    }

    /**
     * Copies the tree under source into target, depth first. When source is not a directory or
     * cannot be listed, listFiles returns null; an empty folder gives length 0. In both cases
     * nothing happens. Existing files in target with the same name are overwritten, because
     * FileOutputStream truncates them. The caller has to make sure target itself exists.
     */
    public static void copyDirectory(File source, File target) {
        File[] children = source.listFiles();
        if (children != null && children.length != 0) {
            for (File child : children) {
                // Builds the destination name from target's absolute path, File.separator and the
                // child's own name; for example, target/sticker for a child folder named sticker.
                File destination = new File(target.getAbsolutePath() + File.separator + child.getName());
                if (child.isDirectory()) {
                    // mkdir creates a single level, which works because its parent is the target
                    // created by the caller or by the level above. Its result is not checked; if
                    // it fails, the file copies inside that folder fail and are caught one by one.
                    destination.mkdir();
                    StoragePaths.copyDirectory(child, destination);
                } else {
                    FileInputStream input = null;
                    FileOutputStream output = null;
                    try {
                        input = new FileInputStream(child);
                        output = new FileOutputStream(destination);
                        // Copies in 4096-byte chunks. A 10000-byte file takes reads of 4096, 4096
                        // and 1808 bytes, then read returns -1 and the loop ends. Each write uses
                        // only the count just read, so the last chunk does not carry stale bytes
                        // from the buffer.
                        byte[] buffer = new byte[4096];
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            output.write(buffer, 0, read);
                        }
                    } catch (Exception e) {
                        // The failure is only printed, and the loop moves on to the next child. A
                        // destination file that was opened before the failure stays behind,
                        // holding whatever had been written so far.
                        e.printStackTrace();
                    } finally {
                        // Runs whether the copy finished or failed, and closes each stream that
                        // was opened.
                        try {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the storage folders under the current paths, clears the calendar grid folder and the
     * SNS folders once each, empties two shared collections, and ensures the local database tables
     * exist. It relies on the current path fields, so calling it before migrateStorage puts
     * everything under the shared storage root.
     */
    public static void prepareStorage(final Context context) {
        // Uses a different preferences file from the one migrateStorage reads. The grid flag and
        // the per-folder SNS flags are all stored here.
        final SharedPreferences preferences = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        // One-time clear of the calendar grid folder. The flag is written only when the folder
        // exists; if the folder is missing, the check runs again on the next call.
        if (!preferences.getBoolean("photocalendar_grid_download", false)) {
            final File calendarGridDirectory = new File(StoragePaths.calendarGridPath);
            if (calendarGridDirectory.isDirectory()) {
                for (final String fileName : calendarGridDirectory.list()) {
                    // File.delete removes a file or an empty folder but fails on a folder that
                    // still has content, so subfolders with files in them survive this clear.
                    new File(calendarGridDirectory, fileName).delete();
                }
                final SharedPreferences.Editor versionEditor = preferences.edit();
                versionEditor.putBoolean("photocalendar_grid_download", true);
                versionEditor.commit();
            }
        }
        // appDataPath comes first. Parents appear before their children in this list, for example
        // printPhotoPath before printPhotoPreviewPath and longStickerFolderPath before its icon
        // and xml folders.
        PageRenderer.ensureDirectory(StoragePaths.appDataPath);
        PageRenderer.ensureDirectory(StoragePaths.heicPath);
        PageRenderer.ensureDirectory(StoragePaths.printPhotoPath);
        PageRenderer.ensureDirectory(StoragePaths.printPhotoPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.idPhotoPath);
        PageRenderer.ensureDirectory(StoragePaths.walletPhotoPath);
        PageRenderer.ensureDirectory(StoragePaths.walletPhotoAltPath);
        PageRenderer.ensureDirectory(StoragePaths.squarePhotoPath);
        PageRenderer.ensureDirectory(StoragePaths.partitionPhotoPath);
        PageRenderer.ensureDirectory(StoragePaths.quaneZoPath);
        PageRenderer.ensureDirectory(StoragePaths.metalFramePath);
        PageRenderer.ensureDirectory(StoragePaths.xBannerPath);
        PageRenderer.ensureDirectory(StoragePaths.elderenPath);
        PageRenderer.ensureDirectory(StoragePaths.canvasPath);
        PageRenderer.ensureDirectory(StoragePaths.stickerPPath);
        PageRenderer.ensureDirectory(StoragePaths.longStickerFolderPath);
        PageRenderer.ensureDirectory(StoragePaths.longStickerBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.longStickerIconPath);
        PageRenderer.ensureDirectory(StoragePaths.longStickerXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.longStickerDownloadPath);
        PageRenderer.ensureDirectory(StoragePaths.longStickerPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.tincaseStickerPath);
        PageRenderer.ensureDirectory(StoragePaths.magnetPath);
        PageRenderer.ensureDirectory(StoragePaths.photoButtonPath);
        PageRenderer.ensureDirectory(StoragePaths.tumblerPath);
        PageRenderer.ensureDirectory(StoragePaths.cydavoPath);
        PageRenderer.ensureDirectory(StoragePaths.cydavoXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.cydavoIconPath);
        PageRenderer.ensureDirectory(StoragePaths.cydavoIconXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.cydavoSamplePath);
        PageRenderer.ensureDirectory(StoragePaths.previewPath);
        PageRenderer.ensureDirectory(StoragePaths.skinPath);
        PageRenderer.ensureDirectory(StoragePaths.uploadTempPath);
        PageRenderer.ensureDirectory(StoragePaths.stickerRootPath);
        PageRenderer.ensureDirectory(StoragePaths.framePath);
        PageRenderer.ensureDirectory(StoragePaths.layoutPath);
        PageRenderer.ensureDirectory(StoragePaths.fontPath);
        PageRenderer.ensureDirectory(StoragePaths.themePath);
        PageRenderer.ensureDirectory(StoragePaths.themePath + "/background");
        PageRenderer.ensureDirectory(StoragePaths.themePath + "/shadow");
        PageRenderer.ensureDirectory(StoragePaths.printFrameLibraryPath);
        PageRenderer.ensureDirectory(StoragePaths.cydaVanPath);
        PageRenderer.ensureDirectory(StoragePaths.cydaVan9Path);
        PageRenderer.ensureDirectory(StoragePaths.cydaVanSamplePath);
        PageRenderer.ensureDirectory(StoragePaths.cydaVan9SamplePath);
        PageRenderer.ensureDirectory(StoragePaths.apparelPath);
        PageRenderer.ensureDirectory(StoragePaths.apparelBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.apparelIconPath);
        PageRenderer.ensureDirectory(StoragePaths.apparelXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.apparelDownloadPath);
        BookmarkStore.initSessions();
        // Create each SNS folder, or clear it once and remember that in the preferences
        for (int index = 1; index < 5; ++index) {
            final File file = new File(StoragePaths.snsSharePaths[index]);
            if (!file.isDirectory()) {
                // mkdir creates one level. Its parent, .Fenralix under the current root, is the
                // same folder as appDataPath, which was ensured above.
                file.mkdir();
            } else if (!preferences.getBoolean(StoragePaths.snsSharePaths[index], false)) {
                final String[] fileNames = file.list();
                for (int i = 0; i < fileNames.length; ++i) {
                    final File child = new File(file, fileNames[i]);
                    // Only direct children are deleted. As with the grid clear, a subfolder that
                    // still holds files is left in place.
                    if (child.exists()) {
                        child.delete();
                    }
                }
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean(StoragePaths.snsSharePaths[index], true);
                editor.commit();
            }
        }
        PageRenderer.ensureDirectory(StoragePaths.textPath);
        PageRenderer.ensureDirectory(StoragePaths.snsbookPath);
        PageRenderer.ensureDirectory(StoragePaths.instagramPath);
        PageRenderer.ensureDirectory(StoragePaths.calendarPath);
        PageRenderer.ensureDirectory(StoragePaths.calendarPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.galrilioPath);
        PageRenderer.ensureDirectory(StoragePaths.galrilioShadowPath);
        PageRenderer.ensureDirectory(StoragePaths.galrilioV2Path);
        PageRenderer.ensureDirectory(StoragePaths.galrilioV2ShadowPath);
        PageRenderer.ensureDirectory(StoragePaths.galrilioV2LayoutPath);
        PageRenderer.ensureDirectory(StoragePaths.galrilioV2PreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.galrilioV2BackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.galrilioV2DecoPath);
        PageRenderer.ensureDirectory(StoragePaths.dravelinPath);
        PageRenderer.ensureDirectory(StoragePaths.outputRootPath);
        PageRenderer.ensureDirectory(StoragePaths.outputXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.designIdPath);
        PageRenderer.ensureDirectory(StoragePaths.designIdLayoutPath);
        PageRenderer.ensureDirectory(StoragePaths.designIdBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.designIdDecoPath);
        PageRenderer.ensureDirectory(StoragePaths.photobookRootPath);
        PageRenderer.ensureDirectory(StoragePaths.photobookShadowPath);
        PageRenderer.ensureDirectory(StoragePaths.photobookBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.photobookLayoutPath);
        PageRenderer.ensureDirectory(StoragePaths.photobookDecoPath);
        PageRenderer.ensureDirectory(StoragePaths.photobookPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.photobookPreviewAiroPath);
        PageRenderer.ensureDirectory(StoragePaths.velroViaPath);
        PageRenderer.ensureDirectory(StoragePaths.aluminumPath);
        PageRenderer.ensureDirectory(StoragePaths.aluminumBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.aluminumIconPath);
        PageRenderer.ensureDirectory(StoragePaths.aluminumXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.aluminumPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.aluminumShadowPath);
        PageRenderer.ensureDirectory(StoragePaths.aluminumLayoutPath);
        PageRenderer.ensureDirectory(StoragePaths.diagonalPath);
        PageRenderer.ensureDirectory(StoragePaths.diagonalBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.diagonalIconPath);
        PageRenderer.ensureDirectory(StoragePaths.diagonalXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.diagonalPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.diagonalShadowPath);
        PageRenderer.ensureDirectory(StoragePaths.diagonalLayoutPath);
        PageRenderer.ensureDirectory(StoragePaths.printFramePath);
        PageRenderer.ensureDirectory(StoragePaths.transPhotocardFolderPath);
        PageRenderer.ensureDirectory(StoragePaths.transXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.transPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.transBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.transIconPath);
        PageRenderer.ensureDirectory(StoragePaths.photocardFolderPath);
        PageRenderer.ensureDirectory(StoragePaths.photocardXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.photocardPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.photocardBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.photocardIconPath);
        PageRenderer.ensureDirectory(StoragePaths.vallaLixFolderPath);
        PageRenderer.ensureDirectory(StoragePaths.vallaLixXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.vallaLixPreviewPath);
        PageRenderer.ensureDirectory(StoragePaths.vallaLixBackgroundPath);
        PageRenderer.ensureDirectory(StoragePaths.vallaLixIconPath);
        PageRenderer.ensureDirectory(StoragePaths.maskFolderPath);
        PageRenderer.ensureDirectory(StoragePaths.maskDownloadPath);
        PageRenderer.ensureDirectory(StoragePaths.maskXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.smartTokStickerPath);
        PageRenderer.ensureDirectory(StoragePaths.magnetPath);
        PageRenderer.ensureDirectory(StoragePaths.magnetDownloadPath);
        PageRenderer.ensureDirectory(StoragePaths.magnetXmlPath);
        PageRenderer.ensureDirectory(StoragePaths.magnetIconPath);
        PageRenderer.ensureDirectory(StoragePaths.magnetPreviewPath);
        // Empties two shared collections, so each call starts them from nothing, whatever an
        // earlier screen left in them.
        PhotoBookRegistry.usageEntries.clear();
        PhotoBookRegistry.photoFiles.clear();
        // Each store follows the same steps: construct it, open it, ensure its tables, then close
        // its helper so no connection stays open after this method. The tables must be ensured
        // after open, because that call needs the opened store.
        final CartStore cartStore = new CartStore(context);
        cartStore.open();
        cartStore.createOrUpgradeTables();
        cartStore.dbHelper.close();
        final StickerDbAdapter stickerDbAdapter = new StickerDbAdapter(context);
        stickerDbAdapter.open();
        stickerDbAdapter.createTables();
        stickerDbAdapter.helper.close();
        final FrameDb frameDb = new FrameDb(context);
        frameDb.open();
        frameDb.createTable();
        frameDb.dbHelper.close();
        final LayoutDbAdapter layoutDbAdapter = new LayoutDbAdapter(context);
        layoutDbAdapter.open();
        layoutDbAdapter.createTables();
        layoutDbAdapter.dbHelper.close();
        final FontDb fontDb = new FontDb(context);
        fontDb.open();
        fontDb.createTable();
        fontDb.dbHelper.close();
        final ThemeDbAdapter themeDbAdapter = new ThemeDbAdapter(context);
        themeDbAdapter.open();
        themeDbAdapter.createOrUpgradeTable();
        themeDbAdapter.dbHelper.close();
        final CydaVoThemeDbAdapter cydaVoThemeDbAdapter = new CydaVoThemeDbAdapter(context);
        cydaVoThemeDbAdapter.open();
        cydaVoThemeDbAdapter.ensureTable();
        cydaVoThemeDbAdapter.helper.close();
        final LibraryLikeDb libraryLikeDb = new LibraryLikeDb(context);
        final SQLiteDatabase writableDatabase = libraryLikeDb.getWritableDatabase();
        // sqlite_master lists the schema objects of an SQLite database. A query for
        // name='LIBRARY_LIKE' that returns no rows means the table does not exist yet, so it is
        // created once and left alone on later calls.
        final Cursor queryWithStatus = writableDatabase.query(true, "sqlite_master", new String[] { "name" }, "name='LIBRARY_LIKE'", null, null, null, null, null);
        if (queryWithStatus.getCount() == 0) {
            // idx uses AUTOINCREMENT, so SQLite does not reuse the id of a deleted highest row.
            writableDatabase.execSQL(" create table LIBRARY_LIKE (idx integer primary key autoincrement, flid integer )");
        }
        // The cursor is closed before the helper, because a cursor open on a closed database
        // cannot be used.
        queryWithStatus.close();
        libraryLikeDb.close();
        final CalendarThemeDb calendarThemeDb = new CalendarThemeDb(context);
        calendarThemeDb.open();
        calendarThemeDb.createTable();
        calendarThemeDb.dbHelper.close();
        final InstagramBookDb.InstagramBookDbHelper instagramBookDbHelper = new InstagramBookDb.InstagramBookDbHelper(context);
        final SQLiteDatabase writableDatabase2 = instagramBookDbHelper.getWritableDatabase();
        // Same existence check as for LIBRARY_LIKE, against the INSTAGRAMBOOK_THEME_INFO table in
        // this helper's own database.
        final Cursor queryWithStatus2 = writableDatabase2.query(true, "sqlite_master", new String[] { "name" }, "name='INSTAGRAMBOOK_THEME_INFO'", null, null, null, null, null);
        if (queryWithStatus2.getCount() == 0) {
            // New rows get status 0 and islocal 0 unless the insert sets them. idx is a plain
            // integer primary key without AUTOINCREMENT, so SQLite may reuse the id of a deleted
            // highest row.
            writableDatabase2.execSQL(" create table INSTAGRAMBOOK_THEME_INFO (idx integer primary key, name char(200), path char(200), type char(200), size float, version integer, hot integer, status integer default 0, islocal integer default 0 )");
        }
        queryWithStatus2.close();
        instagramBookDbHelper.close();
    }

    // ---- the same folders and lists under the names the screens use (set by setAliasPaths) ----
    public static String CARD_STICKER_INDEX_PATH;
    /**
     * Like the path fields above, these have no initializers, so the values setAliasPaths sets
     * during the static block are kept. Each one holds whatever its source field held at the last
     * setAliasPaths call.
     */
    public static String CUSTOM_STICKER_INDEX_PATH;
    public static String TATTOO_STICKER_INDEX_PATH;
    public static String TINCASE_STICKER_INDEX_PATH;
    public static String TINCASE_STICKER_PATH;
    public static String DESIGNID_BACKGROUND_DIR;
    public static String DESIGNID_DECO_DIR;
    public static String DESIGNID_LAYOUT_DIR;
    public static String designIdDownloadPath;
    public static String ICON_PATH;
    public static String TEMPLATE_PATH;
    public static String STICKER_XML_PATH;
    public static String STICKER_P_BG_PATH;
    public static String STICKER_P_ICON_PATH;
    public static String MAGNET_BG_PATH;
    public static String MAGNET_ICON_PATH;
    public static String MAGNET_XML_PATH;
    public static String MAGNET_DOWNLOAD_ROOT;
    public static String XBANNER_DIR;
    public static String galrilioV2Background;
    public static String galrilioV2Deco;
    public static String galrilioV2Layout;
    public static String galrilioV2Preview;
    public static String galrilioV2Shadow;
    public static String galrilioV2ResourcePath;
    public static String velroViaBackgroundDir;
    public static String velroViaIconDir;
    public static String velroViaShadowDir;
    public static String textXml;
    public static String textboxXmlPath;
    public static String textBoxFilePath;
    public static String textFrameXmlPath;
    public static String text;
    public static String rootPath;
    public static String appDir;
    public static String basePath;
    public static String bookBasePath;
    public static String previewFolder;
    public static String printDir;
    public static String cydaVanRootPath;
    public static String samplePath;
    public static String mobileCoverPath;
    public static String photoFramePath;
    public static String photoCardPath;
    public static String backgroundFolder;
    public static String gridFolder;
    public static String backgroundPath;
    public static String layoutDir;
    public static String iconPath;
    public static String designIconPath;
    public static String designBackgroundPath;
    public static String decoPath;
    public static String thumbFrameDir;
    public static String templateDir;
    public static String longPhotoPath;
    public static String stickerSheetPath;
    public static String html5PreviewPath;
    public static String accessoryPreviewPath;
    public static String cardSleevePreviewPath;
    public static String tumblerOverlayPath;
    /**
     * These seven array fields end up pointing at the same array object as snsSharePaths.
     */
    public static String[] SNS_DIRS;
    public static String[] snsCacheDirs;
    public static String[] snsCachePaths;
    public static String[] snsPhotoPaths;
    public static String[] sourceDirs;
    public static String[] sourcePaths;
    public static String[] sessionDirs;
    public static String FANCY_BACKGROUND_DIR;
    public static String FANCY_DECO_DIR;
    public static String FANCY_LAYOUT_DIR;
    public static String polaroidPhotoPath;
    public static String acrylicPath;
    public static String approvalLinePath;
    public static String badgePath;
    public static String bannerFontPath;
    public static String bannerSyncPath;
    public static String bannerTemplateListPath;
    public static String blanketPath;
    public static String businessCardCompanyPath;
    public static String businessCardListPath;
    public static String businessCardNamePath;
    public static String businessCardSnsPath;
    public static String captionListPath;
    public static String captionSynonymPath;
    public static String clockPath;
    public static String coasterPath;
    public static String colorTableInfoPath;
    public static String coverImagePath;
    public static String cushionPath;
    public static String decoFontInfoPath;
    public static String ecoBagPath;
    public static String frameInfoPath;
    public static String growthAlbumDataPath;
    public static String growthAlbumExtraPath;
    public static String growthAlbumInfoPath;
    public static String growthAlbumPromoPath;
    public static String layoutInfoPath;
    public static String lowResImagePath;
    public static String mainPagePath;
    public static String maskSamplePath;
    public static String mousePadPath;
    public static String photoPrintOrderPath;
    public static String photoPrintPath;
    public static String photoPrintThumbPath;
    public static String photoTempPath;
    public static String popularCaptionPath;
    public static String postcardPath;
    public static String posterPath;
    public static String projectOrderPath;
    public static String projectPath;
    public static String rebuildLibraryPath;
    public static String sheetMusicFontPath;
    public static String sheetMusicImagePath;
    public static String sheetMusicPath;
    public static String sheetMusicSamplePath;
    public static String sheetMusicTempPath;
    public static String sheetMusicThumbPath;
    public static String sheetMusicXmlPath;
    public static String standPath;
    public static String stickerEditPath;
    public static String stickerProductPath;
    public static String stickerShapePath;
    public static String stickerStoreShapePath;
    public static String themeInfoPath;
    public static String thumbPath;
    public static String tshirtPath;
    public static String unsupportedFilePath;
    public static String adRewardPath;
    /**
     * setAliasPaths turns null into an empty string and leaves any other value as it is, so a
     * value set before a rebuild survives it.
     */
    public static String appVersion;
    /**
     * These final fields share the array objects named on the right. Class initialization sets
     * them once, in textual order after those arrays, and setAliasPaths never touches them.
     */
    public static final String[] frameOptions = borderOptionLabels;
    public static final String[] paperFitOptions = photoFitOptionLabels;
    public static final String[] shootDateOptions = shootingDateOptionLabels;
    public static final String[] glossyOptions = paperTypeLabels;
    public static final String[] highGlossOptions = premiumPaperLabels;
    public static final String[] mountButtonOptions = photoButtonTypeLabels;
    public static final String[] sizeLabels = printSizeLabels;
    /**
     * The same array object as printSizeCodes, so it holds the codes such as "4x6", not the inch
     * labels.
     */
    public static final String[] sizeLabelsShort = printSizeCodes;
    public static final String[] sizeLabelsInch = largePrintSizeLabels;
    public static final String[] sizeLabelsInchShort = largePrintSizeCodes;
    /** The print size the minimum photo size rules are given in. */
    public static final String photoSizeSpec = "15x10";

    /** Sets the alias fields from the paths above; runs after each (re)build of the paths. */
    static void setAliasPaths() {
        // Copies references, not live links. When migrateStorage later assigns a new string to a
        // source field, the alias keeps the old one until this method runs again.
        CARD_STICKER_INDEX_PATH = cardStickerIndexPath;
        CUSTOM_STICKER_INDEX_PATH = customStickerIndexPath;
        TATTOO_STICKER_INDEX_PATH = tattooStickerIndexPath;
        TINCASE_STICKER_INDEX_PATH = tincaseStickerIndexPath;
        TINCASE_STICKER_PATH = tincaseStickerPath;
        DESIGNID_BACKGROUND_DIR = designIdBackgroundPath;
        DESIGNID_DECO_DIR = designIdDecoPath;
        DESIGNID_LAYOUT_DIR = designIdLayoutPath;
        designIdDownloadPath = designIdPath;
        // ICON_PATH and STICKER_P_ICON_PATH both take stickerPIconPath, so both hold the same
        // folder path.
        ICON_PATH = stickerPIconPath;
        TEMPLATE_PATH = stickerPDownloadPath;
        STICKER_XML_PATH = stickerPXmlPath;
        STICKER_P_BG_PATH = stickerPBackgroundPath;
        STICKER_P_ICON_PATH = stickerPIconPath;
        MAGNET_BG_PATH = magnetBackgroundPath;
        MAGNET_ICON_PATH = magnetIconPath;
        MAGNET_XML_PATH = magnetXmlPath;
        MAGNET_DOWNLOAD_ROOT = magnetDownloadPath;
        XBANNER_DIR = xBannerPath;
        galrilioV2Background = galrilioV2BackgroundPath;
        galrilioV2Deco = galrilioV2DecoPath;
        galrilioV2Layout = galrilioV2LayoutPath;
        galrilioV2Preview = galrilioV2PreviewPath;
        galrilioV2Shadow = galrilioV2ShadowPath;
        galrilioV2ResourcePath = galrilioV2Path;
        velroViaBackgroundDir = velroViaBackgroundPath;
        velroViaIconDir = velroViaIconPath;
        velroViaShadowDir = velroViaShadowPath;
        // Four aliases all name the same text.xml file path.
        textXml = textXmlPath;
        textboxXmlPath = textXmlPath;
        textBoxFilePath = textXmlPath;
        textFrameXmlPath = textXmlPath;
        text = textPath;
        // Before migrateStorage this is the shared storage root; after a successful call it is the
        // app's external files directory.
        rootPath = externalRootPath;
        appDir = appDataPath;
        basePath = appDataPath;
        bookBasePath = cydaVanPath; // the phone cases' designs and their art, where CaseCatalog and the download dialogs put them
        // Takes the name prefix ending in photobook_, not a folder, so a caller appends a name to
        // it directly.
        previewFolder = photobookPath;
        printDir = previewPath;
        cydaVanRootPath = cydaVanPath;
        samplePath = cydaVanSamplePath;
        mobileCoverPath = cydaVanPath;
        photoFramePath = printFramePath;
        photoCardPath = photocardFolderPath;
        backgroundFolder = calendarBackgroundPath;
        gridFolder = calendarGridPath;
        backgroundPath = calendarBackgroundPath;
        layoutDir = calendarLayoutPath;
        iconPath = calendarIconPath;
        designIconPath = designIdDecoPath;
        designBackgroundPath = designIdBackgroundPath;
        decoPath = longStickerIconPath;
        longStickerBackgroundPath = skinPath;
        thumbFrameDir = framePath;
        templateDir = outputBackgroundPath;
        longPhotoPath = longStickerPath;
        stickerSheetPath = stickerPath;
        html5PreviewPath = previewPath;
        accessoryPreviewPath = accessaryPath;
        cardSleevePreviewPath = cardSleeveFolderPath;
        tumblerOverlayPath = tumblerPath;
        // Each of these seven assignments stores the same array reference, which is why
        // migrateStorage's new array only reaches them through this method.
        SNS_DIRS = snsSharePaths;
        snsCacheDirs = snsSharePaths;
        snsCachePaths = snsSharePaths;
        snsPhotoPaths = snsSharePaths;
        sourceDirs = snsSharePaths;
        sourcePaths = snsSharePaths;
        sessionDirs = snsSharePaths;
        // From here on, the paths exist only as aliases built on appDataPath. prepareStorage does
        // not create any of these folders, so whatever writes to them has to create them first.
        FANCY_BACKGROUND_DIR = appDataPath + "fancy/background/";
        FANCY_DECO_DIR = appDataPath + "fancy/deco/";
        FANCY_LAYOUT_DIR = appDataPath + "fancy/layout/";
        polaroidPhotoPath = appDataPath + "polaroid/";
        acrylicPath = appDataPath + "acrylic/";
        approvalLinePath = appDataPath + "approvalline/";
        badgePath = appDataPath + "badge/";
        bannerFontPath = appDataPath + "banner/font/";
        bannerSyncPath = appDataPath + "banner/sync/";
        bannerTemplateListPath = appDataPath + "banner/template/";
        blanketPath = appDataPath + "blanket/";
        businessCardCompanyPath = appDataPath + "businesscard/company/";
        businessCardListPath = appDataPath + "businesscard/list/";
        businessCardNamePath = appDataPath + "businesscard/name/";
        businessCardSnsPath = appDataPath + "businesscard/sns/";
        captionListPath = appDataPath + "caption/list/";
        captionSynonymPath = appDataPath + "caption/synonym/";
        clockPath = appDataPath + "clock/";
        coasterPath = appDataPath + "coaster/";
        colorTableInfoPath = appDataPath + "colortable/";
        coverImagePath = appDataPath + "coverimage/";
        cushionPath = appDataPath + "cushion/";
        decoFontInfoPath = appDataPath + "decofont/";
        ecoBagPath = appDataPath + "ecobag/";
        frameInfoPath = appDataPath + "frameinfo/";
        growthAlbumDataPath = appDataPath + "growthalbum/data/";
        growthAlbumExtraPath = appDataPath + "growthalbum/extra/";
        growthAlbumInfoPath = appDataPath + "growthalbum/info/";
        growthAlbumPromoPath = appDataPath + "growthalbum/promo/";
        layoutInfoPath = appDataPath + "layoutinfo/";
        lowResImagePath = appDataPath + "lowres/";
        mainPagePath = appDataPath + "mainpage/";
        maskSamplePath = appDataPath + "mask/sample/";
        mousePadPath = appDataPath + "mousepad/";
        photoPrintOrderPath = appDataPath + "photoprint/order/";
        photoPrintPath = appDataPath + "photoprint/";
        photoPrintThumbPath = appDataPath + "photoprint/thumb/";
        photoTempPath = appDataPath + "phototemp/";
        popularCaptionPath = appDataPath + "caption/popular/";
        postcardPath = appDataPath + "postcard/";
        posterPath = appDataPath + "poster/";
        projectOrderPath = appDataPath + "project/order/";
        projectPath = appDataPath + "project/";
        rebuildLibraryPath = appDataPath + "library/";
        sheetMusicFontPath = appDataPath + "sheetmusic/font/";
        sheetMusicImagePath = appDataPath + "sheetmusic/image/";
        sheetMusicPath = appDataPath + "sheetmusic/";
        sheetMusicSamplePath = appDataPath + "sheetmusic/sample/";
        sheetMusicTempPath = appDataPath + "sheetmusic/temp/";
        sheetMusicThumbPath = appDataPath + "sheetmusic/thumb/";
        sheetMusicXmlPath = appDataPath + "sheetmusic/xml/";
        standPath = appDataPath + "stand/";
        stickerEditPath = appDataPath + "sticker/edit/";
        stickerProductPath = appDataPath + "sticker/product/";
        stickerShapePath = appDataPath + "sticker/shape/";
        stickerStoreShapePath = appDataPath + "sticker/storeshape/";
        themeInfoPath = appDataPath + "themeinfo/";
        thumbPath = appDataPath + "thumb/";
        tshirtPath = appDataPath + "tshirt/";
        unsupportedFilePath = appDataPath + "unsupported/";
        adRewardPath = appDataPath + "adreward/";
        // Turns a null version into an empty string and leaves any existing value unchanged,
        // including across later calls.
        appVersion = appVersion == null ? "" : appVersion;
    }

    /**
     * Both names run migrateStorage with no extra steps, so either one switches the root and
     * rebuilds the paths.
     */
    public static void initPaths(Context context) { migrateStorage(context); }
    public static void findRootPath(Context context) { migrateStorage(context); }
    /**
     * Both names run prepareStorage with no extra steps; each call repeats the folder checks and
     * the table checks.
     */
    public static void initExtraPaths(Context context) { prepareStorage(context); }
    public static void createSubPaths(Context context) { prepareStorage(context); }
}
