/*
 * Checks the frame products' rules, each check building its own objects: FrameConfigLoader's
 * catalogue, PhotoFrameOrder across serialization and its frame read by product,
 * CanvasFrameOrder's product entry, MaskData's menu code and MetalFrameCatalog's download. The
 * downloading checks start AppHost first and run their work through offMain, because the app
 * refuses downloads on the main thread. The frame XML directory must exist before anything is read
 * from or written to it.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.activity.MetalFrameCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.model.BookResource;
import app.photoframe.FrameConfigLoader;
import app.photoframe.PhotoFrameOrder;
import app.print.PhotoInfo;
import app.render.StoragePaths;
import fenralix.app.galrilio.BookData;
import fenralix.app.mask.MaskData;
import fenralix.app.newphotoframe.PhotoFrame;
import order.CanvasFrameOrder;

/** The rules the frames jobs rest on: their catalogues, the orders the screens hand on, the frame layouts. */
@RunWith(AppRunner.class)
public class FrameRulesTest {

    /**
     * The Robolectric application, used by every check that reads or writes the app's files.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A line frame's designs fall under their category with their size and prices. */
    @Test
    public void frameCatalogueGroupsDesignsUnderTheirCategory() throws Exception {
        AppHost.start(null);
        // The frame XML directory is made before the loader, which works inside it.
        new File(StoragePaths.frameXmlPath).mkdirs();
        // The loader downloads as it is built, so it is built off the main thread.
        FrameConfigLoader line = offMain(() -> new FrameConfigLoader(context, 1));
        assertEquals(1, line.categories.size());
        assertEquals(1, line.products.size());
        BookData design = line.products.get(0);
        // BookData's fields hold other meanings here. The category's fontName is the design's
        // thumbnail, and coverKind and sizeType hold the two prices, 20,000 and 15,000, which the
        // canvas check below maps to original and selling price.
        assertEquals(line.categories.get(0).fontName, design.thumbnail);
        assertEquals("8x10", design.sizeName);
        assertEquals(20000, design.coverKind);
        assertEquals(15000, design.sizeType);
        // The design's layout file is the attrName of its first cover item.
        assertEquals("line_white.xml", design.coverItems.get(0).attrName);
    }

    /**
     * An order's photos are its frame items after it crosses screens (serialized), and its frame is read as its
     * product: a line frame keeps its margin and the layers' image, a special finish the background image.
     */
    @Test
    public void photoFrameOrderKeepsItsPhotosAndReadsItsFrameByProduct() throws Exception {
        PhotoFrameOrder order = new PhotoFrameOrder();
        order.photos.add(new PhotoInfo());
        // A round trip through Java serialization stands for the order crossing screens.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(order);
        }
        PhotoFrameOrder handed = (PhotoFrameOrder) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(1, handed.frameItems.size());
        // After reading back, frameItems is the very list photos is, not a copy, so a photo added
        // to one shows in the other.
        assertSame(handed.photos, handed.frameItems);

        new File(StoragePaths.frameXmlPath).mkdirs();
        // A minimal frame file: a 100 × 200 page with bleed 1 2 3 4, one image frame, a background
        // image and one line layer image.
        Files.write(new File(StoragePaths.frameXmlPath, "rules.xml").toPath(), ("<photobook><book><page width=\"100\" height=\"200\">"
                + "<margin bleed=\"1 2 3 4\"/><imageFrame x=\"10\" y=\"10\" width=\"80\" height=\"180\"/>"
                + "<image type=\"background\" filename=\"special.png\"/>"
                + "<layers><layer><image type=\"line\" filename=\"line.png\"/></layer></layers>"
                + "</page></book></photobook>").getBytes(StandardCharsets.UTF_8));
        // createFrame reads frameName from the frame directory, and quantity picks the product.
        // With 1 it is read as a line frame, so the background is the layer's line.png and the
        // bleed's second value is 2.
        handed.frameName = "rules.xml";
        handed.quantity = 1;
        PhotoFrame line = handed.createFrame(context);
        assertEquals("line.png", line.getBackgroundFileName());
        assertEquals(2, line.margin.bleedValues[1], 0);
        assertEquals(1, line.frames.size());
        // Quantity 31 reads the same file as a special finish, giving background special.png and
        // no margin.
        handed.quantity = 31;
        PhotoFrame special = handed.createFrame(context);
        assertEquals("special.png", special.getBackgroundFileName());
        assertNull(special.margin);
    }

    /** A canvas order's product entry is its chosen design's size, name, code and prices, one entry under both names. */
    @Test
    public void canvasOrderTakesItsProductFromItsDesign() {
        CanvasFrameOrder order = new CanvasFrameOrder();
        order.design = new BookData();
        order.design.sizeName = "8x10";
        order.design.fontFace = "canvas one";
        order.design.fontStyle = "canvas_one";
        order.design.coverKind = 40000;
        order.design.sizeType = 32000;
        order.xmlName = "absent.xml";
        // xmlName names no written file; the entry checked below still comes from the design
        // alone.
        order.load(context);
        // product and detail are one object, so either name reads the same entry.
        assertSame(order.product, order.detail);
        assertEquals("8x10", order.detail.sizeCode);
        assertEquals("canvas_one", order.detail.designId);
        // Worked: sizeType 32,000 becomes the selling price, coverKind 40,000 the original price,
        // and fontStyle, not fontFace, becomes the design id.
        assertEquals(32000, order.product.sellingPrice);
        assertEquals(40000, order.product.originalPrice);
    }

    /** A mask's menu code names its size, direction and colour among its product's; an unknown one changes nothing. */
    @Test
    public void maskCodeIsReadAgainstItsProduct() {
        // The code fields are ^-separated lists in step: S^M pairs with small^medium, and
        // white^black pairs with White^Black.
        MaskData mask = new MaskData();
        mask.code.bookSize = "S^M";
        mask.code.bookSizeName = "small^medium";
        mask.code.direction = "front";
        mask.code.color = "white^black";
        mask.code.colorName = "White^Black";
        mask.code.bookCover = "0";
        mask.code.salePrice = "4000";
        mask.code.layoutItem.xmlName = "mask_front.xml";
        // For makemask_m^FRONT^black, size m matches M, the second size, giving M and medium.
        // FRONT matches front, and black matches the second colour, giving Black. These values
        // show that matching ignores case.
        mask.parseCode("makemask_m^FRONT^black");
        assertEquals("M", mask.background);
        assertEquals("medium", mask.bgImage);
        assertEquals("front", mask.frame);
        assertEquals("Black", mask.iconImage);
        assertEquals("mask_front.xml", mask.layoutFile);
        assertEquals(4000, mask.price);

        MaskData unknown = new MaskData();
        unknown.code = mask.code;
        // L is not among S^M, so nothing is set, even though the direction and colour would match.
        unknown.parseCode("makemask_L^front^white");
        assertNull(unknown.background);
        assertNull(unknown.layoutFile);
    }

    /** The metal frame catalogue is downloaded until its design list is on the device; its URLs keep their file names. */
    @Test
    public void metalCatalogueIsKeptUnderItsFileNames() throws Exception {
        AppHost.start(null);
        // A URL maps to the local path of its last segment, whatever folders or doubled slash come
        // before it.
        assertEquals(MetalFrameCatalog.localPath("icon.xml"), MetalFrameCatalog.localPathOfUrl("https://cdn.example//download/metalframe_s2/icon/icon.xml"));
        // needsDownload is true until designs has downloaded the list and false afterwards.
        assertTrue(MetalFrameCatalog.needsDownload(context));
        ArrayList<BookResource> designs = offMain(() -> MetalFrameCatalog.designs(context));
        assertFalse(MetalFrameCatalog.needsDownload(context));
        assertEquals(1, designs.size());
        assertEquals("8x10", designs.get(0).type);
        // A design's xmlName stays a URL whose file name is metal_silver.xml.
        assertEquals(MetalFrameCatalog.localPath("metal_silver.xml"), MetalFrameCatalog.localPathOfUrl(designs.get(0).xmlName));
    }

    /** The app downloads on its background threads only (AppUtils refuses the main one). */
    private static <T> T offMain(java.util.concurrent.Callable<T> work) throws Exception {
        // Uses a fresh single thread per call. get blocks until the work ends and rethrows any
        // failure wrapped in an ExecutionException, and shutdown then lets the thread end.
        java.util.concurrent.ExecutorService background = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            return background.submit(work).get();
        } finally {
            background.shutdown();
        }
    }
}
