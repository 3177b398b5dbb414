/*
 * Holds one diagonal frame order as a serializable set of counts, price, option strings, XML file
 * names and photos. buildDesignData turns it into design data by loading the background and layout
 * names through the design data class, then appending each photo's save data. The three other
 * build methods return exactly the same result.
 */
package app.download2;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import app.print.PhotoInfo;
import fenralix.app.diagonal.DiagonalDesignData;
import fenralix.app.galrilio.BookData;

/**
 * A diagonal (multi-photo) frame order: the chosen design and its option (size, direction,
 * finish), its background, layout and decoration XML files, and the photos for its frames.
 * The design data of the order is read from the background and layout files.
 */
public class DiagonalOrder implements Serializable {
    public int id;
    public long cartId;
    public int count;
    public int price;
    public int photoCount;
    public BookData book;
    public String designName = "";
    public String type = "";
    public String size = "";
    public String direction = "";
    public String option = "";
    public String backXml = "";
    public String layoutXml = "";
    public String decoXml = "";
    /**
     * Entries may be null; buildDesignData skips them, so they get no file name.
     */
    public ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();

    /** The design data of this order (background file, then layout file). */
    public DiagonalDesignData buildDesignData(Context context) {
        // Only backXml and layoutXml are passed; decoXml plays no part in this build.
        DiagonalDesignData data = new DiagonalDesignData(context, backXml, layoutXml, false);
        for (PhotoInfo p : photos) {
            if (p == null) continue;
            // The number comes from photoData's current size, not the loop index, so if the layout
            // already put two entries there, the first photo becomes pp_0002. The name is set
            // before toSaveData so the save data carries it, and it also renames the PhotoInfo
            // held by this order.
            p.name = String.format("pp_%04d", data.photoData.size()); // its order file name
            data.photoData.add(p.toSaveData());
        }
        return data;
    }

    /**
     * Each call builds new design data and renames the photos again.
     */
    public DiagonalDesignData buildBookData(Context context) { return buildDesignData(context); }
    public DiagonalDesignData toDesignData(Context context) { return buildDesignData(context); }
    public DiagonalDesignData toPrintInfo(Context context) { return buildDesignData(context); }
}
