package app.belrarel;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import app.model.MediaItem;
import app.model.HeightMapInfo;
import app.model.LayerInfo;
import app.model.SkinLoader;

import app.render.UploadUtils;
import app.render.PageRenderer;
import app.model.OrderItem;
import app.cart.CartStore;
import app.catalog3.PhotoFrameLibrary;
import app.files.FileUtils;
import app.util.PathUtil;

/**
 * Builds the single-page photo.xml that describes one ordered print: the page skin, its foreground
 * overlay, the mask rectangle and where the user's or library image sits inside that mask.
 */
public class BelrarelExporter {
    /**
     * Writes the XML to "photo.xml" inside folder. An IOException is only printed, so callers get
     * no signal that the file is missing or incomplete.
     */
    public static void writePhotoXml(Context context, CartStore cart, OrderItem order,
                                     String cdnUrl, String promoCode, String folder) {
        HeightMapInfo photoAlbum2Item = order.findPreviewEntry();
        SkinLoader skinHeightMapInfo = new SkinLoader(context, photoAlbum2Item);
        MediaItem printItem = cart.loadPrintFrame(order.id);
        String uploadUrl = UploadUtils.buildUploadUrl(cdnUrl, promoCode);
        String originalFileName = PathUtil.concat(folder, "photo.xml");
        // A zero width means the size has not been read yet. The source element below writes width
        // and height directly.
        if (printItem.width == 0) printItem.loadSize();

        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='euc-kr'?>\n");
        sb.append("<photo version='2.5' >\n");
        sb.append("<title>photo book format</title>\n");
        sb.append("<lastupdate>");
        int renderMode = PageRenderer.renderMode;
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        sb.append("</lastupdate>\n");
        sb.append("<creator><![CDATA[ PhotoBookMaker ]]></creator>\n");
        sb.append("<config><![CDATA[ ]]></config>\n");
        sb.append("<descritpion><![CDATA[ PhotoBookMaker ]]></descritpion>\n");
        sb.append("<option code=''>\n");
        sb.append("<page min='0' max='0' per='0' > <![CDATA[    ]]> </page>\n");
        sb.append("</option>\n");
        sb.append("<book name='' theme='' totalpages='1' size='' material='' color='' etc='' description=''  textclipping='25' locale=''>\n");

        //add page XML
        sb.append("<page id='");
        sb.append(skinHeightMapInfo.info.getHeightBaseName());
        sb.append("' skin='");
        sb.append(skinHeightMapInfo.info.getXmlFileName());
        sb.append("' name='");
        sb.append(skinHeightMapInfo.info.getHeightBaseName());
        sb.append("' size='");
        sb.append("' photorectcolor='255,0,0,0' maskrectcolor='255,0,0,0' thumb='delegate_img.jpg' type='page' alias='' copies='");
        // The copies attribute carries order.sortOrder.
        sb.append(order.sortOrder);
        sb.append("'>\n");

        sb.append("<master>\n");
        sb.append("< file>");
        sb.append(skinHeightMapInfo.masterFile);
        sb.append("< /file>\n");
        sb.append("<rect x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");
        sb.append("<scale>0.000000</scale>\n");
        sb.append("</master>");

        sb.append("<foreground>\n");
        sb.append("< file>");
        sb.append(skinHeightMapInfo.info.getPngFileName());
        sb.append("< /file>\n");
        sb.append("<rect x='0.000000' y='0.000000' width='");
        sb.append(skinHeightMapInfo.foregroundWidth);
        sb.append("' height='");
        sb.append(skinHeightMapInfo.foregroundHeight);
        sb.append("' angle='0.000000' />\n");
        sb.append("<clip x='0.000000' y='0.000000' width='");
        sb.append(skinHeightMapInfo.foregroundWidth);
        sb.append("' height='");
        sb.append(skinHeightMapInfo.foregroundHeight);
        sb.append("' angle='0.000000' />\n");
        sb.append("</foreground>\n");

        sb.append("<background>\n");
        sb.append("<maskimage>\n");
        sb.append("< file>< /file>\n");
        sb.append("</maskimage>\n");
        sb.append("<userimage ismask='true'>\n");
        sb.append("< file>< /file>\n");
        sb.append("<source width='0' height='0'><![CDATA[]]></source>\n");
        sb.append("<crop x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");
        sb.append("<rect x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");
        sb.append("<effect rotateflip='none' alpha='255' monotone='none' multiply='false' contrast='1.0000' brightness='0.0000'/>\n");
        sb.append("</userimage>\n");
        sb.append("</background>\n");

        sb.append("<layer>\n");
        sb.append("<maskimage>\n");
        sb.append("< file>< /file>\n");
        sb.append("<maskrect movelock='false' zorderlock='true' require='false' description='' grouping='' gid='' macro=''>\n");
        sb.append("<rect x='");
        sb.append(skinHeightMapInfo.maskX);
        sb.append("' y='");
        sb.append(skinHeightMapInfo.maskY);
        sb.append("' width='");
        sb.append(skinHeightMapInfo.maskWidth);
        sb.append("' height='");
        sb.append(skinHeightMapInfo.maskHeight);
        sb.append("' angle='0.000000' />\n");
        sb.append("<effect rotateflip='none' alpha='255' monotone='none' multiply='false' contrast='1.0000' brightness='0.0000'/>\n");
        sb.append("</maskrect>\n");
        sb.append("</maskimage>\n");
        sb.append("<userimage ismask='true' gid='' >\n");

        // A non-null result means the image comes from the frame library. Its file name is
        // appended to the library's source and thumbnail base URLs instead of the upload URL.
        LayerInfo libImage = order.loadLibraryCatalog();

        if (libImage == null) {
            // Uploaded images are always referred to as papp_0001 plus the print item's extension
            // in lower case. The lower-casing uses Locale.ENGLISH so that locales such as Turkish
            // do not change the letters.
            sb.append("< file><![CDATA[papp_0001.jpg]]>< /file>\n");
            sb.append("<source width='");
            sb.append(printItem.width);
            sb.append("' height='");
            sb.append(printItem.height);
            sb.append("'><![CDATA[");
            sb.append(uploadUrl);
            sb.append("papp_0001.");
            sb.append(printItem.getExtension().toLowerCase(Locale.ENGLISH));
            sb.append("]]></source>\n");

            sb.append("<thumbnail><![CDATA[");
            sb.append(uploadUrl);
            sb.append("papp_0001.");
            sb.append(printItem.getExtension().toLowerCase(Locale.ENGLISH));
            sb.append("]]></thumbnail>\n");
            sb.append("<crop x='0.000000' y='0.000000' width='0.000000' height='0.000000' angle='0.000000' />\n");

            // Without a stored crop rectangle, the rect is derived so the image covers the whole
            // mask at its own aspect ratio. With one, the stored crop is written as given.
            if (!printItem.hasCropRect) {
                // Refreshes width and height before they feed the fit, because the fit divides by
                // them against the mask sizes.
                printItem.loadSize();
                float rectX, rectY, rectW, rectH;           //rect 좌표 계산
                float sX = printItem.width;
                float sY = printItem.height;
                // At 90 or 270 degrees the displayed image has width and height swapped, so the
                // fit uses the rotated sides.
                if (printItem.rotation == 90 || printItem.rotation == 270) {
                    sX = printItem.height;
                    sY = printItem.width;
                }

                // grow the mask rect along one axis so the image keeps its aspect ratio
                float obx = sY / skinHeightMapInfo.maskHeight;
                float oby = sX / skinHeightMapInfo.maskWidth;

                // Worked example: a 4000x3000 image in a 200x100 mask gives obx=30 and oby=20, so
                // the else branch runs. Then ch=(3000/20-100)/2=25, the rect height grows to 150
                // starting 25 above maskY, and 200:150 keeps the 4:3 aspect ratio.
                if (oby > obx) {
                    // Height stays at the mask height and the width grows, split evenly left and
                    // right so the image stays centred on the mask.
                    float cw = (sX / obx - skinHeightMapInfo.maskWidth) / 2;
                    rectX = skinHeightMapInfo.maskX - cw;
                    rectW = skinHeightMapInfo.maskWidth + cw * 2;
                    rectY = skinHeightMapInfo.maskY;
                    rectH = skinHeightMapInfo.maskHeight;
                } else {
                    // Width stays at the mask width and the height grows, split evenly above and
                    // below.
                    float ch = (sY / oby - skinHeightMapInfo.maskHeight) / 2;
                    rectY = skinHeightMapInfo.maskY - ch;
                    rectH = skinHeightMapInfo.maskHeight + ch * 2;
                    rectX = skinHeightMapInfo.maskX;
                    rectW = skinHeightMapInfo.maskWidth;
                }
                sb.append("<rect x='");
                sb.append(rectX);
                sb.append("' y='");
                sb.append(rectY);
                sb.append("' width='");
                sb.append(rectW);
                sb.append("' height='");
                sb.append(rectH);
            } else {
                sb.append("<rect x='");
                sb.append(printItem.cropLeft);
                sb.append("' y='");
                sb.append(printItem.cropTop);
                sb.append("' width='");
                // The crop is stored as left/top/right/bottom edges, but the XML wants a width and
                // height, so the edges are subtracted.
                sb.append(printItem.cropRight - printItem.cropLeft);
                sb.append("' height='");
                sb.append(printItem.cropBottom - printItem.cropTop);
            }
            sb.append("' angle='0.000000' />\n");
        } else {
            sb.append("< file><![CDATA[");
            sb.append(libImage.source);
            sb.append("]]>< /file>\n");
            sb.append("<source width='");
            sb.append(libImage.posX);
            sb.append("' height='");
            sb.append(libImage.posY);
            sb.append("'><![CDATA[");
            sb.append(PhotoFrameLibrary.sourceUrl);
            sb.append(libImage.source);
            sb.append("]]></source>\n");
            sb.append("<thumbnail><![CDATA[");
            sb.append(PhotoFrameLibrary.thumbUrl);
            sb.append(libImage.source);
            sb.append("]]></thumbnail>\n");

            // For library images, posX and posY are used as the image's pixel size, both in the
            // source element and in the fit below.
            float sX = libImage.posX;
            float sY = libImage.posY;
            if (printItem.rotation == 90 || printItem.rotation == 270) {
                sX = libImage.posY;
                sY = libImage.posX;
            }

            float x = 0, y = 0, w = 0, h = 0;

            // Size is reloaded before the crop check, so hasCropRect and the crop edges reflect
            // the item's current state.
            printItem.loadSize();
            if (printItem.hasCropRect) {
                sb.append("<rect x='");
                sb.append(printItem.cropLeft);
                sb.append("' y='");
                sb.append(printItem.cropTop);
                sb.append("' width='");
                sb.append(printItem.cropRight - printItem.cropLeft);
                sb.append("' height='");
                h = printItem.cropBottom - printItem.cropTop;
                sb.append(h);
            } else {
                // grow the mask rect along one axis so the image keeps its aspect ratio
                float obx = sY / skinHeightMapInfo.maskHeight;
                float oby = sX / skinHeightMapInfo.maskWidth;           //rect 좌표 계산

                if (oby > obx) {
                    float cw = (sX / obx - skinHeightMapInfo.maskWidth) / 2;
                    x = skinHeightMapInfo.maskX - cw;
                    w = skinHeightMapInfo.maskWidth + cw * 2;
                    y = skinHeightMapInfo.maskY;
                    h = skinHeightMapInfo.maskHeight;
                } else {
                    float ch = (sY / oby - skinHeightMapInfo.maskHeight) / 2;
                    y = skinHeightMapInfo.maskY - ch;
                    h = skinHeightMapInfo.maskHeight + ch * 2;
                    x = skinHeightMapInfo.maskX;
                    w = skinHeightMapInfo.maskWidth;
                }

                sb.append("<rect x='");
                sb.append(x);
                sb.append("' y='");
                sb.append(y);
                sb.append("' width='");
                sb.append(w);
                sb.append("' height='");
                sb.append(h);
            }
            sb.append("' angle='0.000000' />\n");
        }

        sb.append("<effect rotateflip='");
        // Any rotation other than 90, 180 or 270 falls through to "none", the same as 0. The image
        // is still written unrotated in that case.
        switch (printItem.rotation) {
            default:
            case 0:
                sb.append("none");
                break;
            case 90:
                sb.append("rotate90");
                break;
            case 180:
                sb.append("rotate180");
                break;
            case 270:
                sb.append("rotate270");
                break;
        }
        sb.append("' alpha='255' monotone='none' multiply='false' contrast='1.0000' brightness='0.0000'/>\n");
        sb.append("</userimage>\n");
        sb.append("</layer>\n");
        sb.append("</page>\n");

        //add book XML
        sb.append("</book>\n");
        sb.append("</photo>");
        String xmlData = sb.toString();
        try {
            File file = new File(originalFileName);
            // createNewFile only runs when the file does not exist. FileOutputStream then
            // truncates any existing file, so each call fully replaces photo.xml.
            if (!FileUtils.exists(file)) {
                file.createNewFile();
            }
            // If write throws, close is skipped and the stream is left open until it is collected.
            FileOutputStream fos = new FileOutputStream(file);
            // getBytes() with no argument uses the platform default charset to encode the text.
            fos.write(xmlData.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

}
