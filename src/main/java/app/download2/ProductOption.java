/*
 * Holds one size option built by ProductCatalog.loadProductOptions; the constructor makes every
 * string start empty, never null.
 */
package app.download2;

import java.io.Serializable;

public class ProductOption implements Serializable
{
    public String bookSize;
    public String sizeInfo;
    public String alternateSizeLabel; // switched width-height
    public String sizeLabel;

    public ProductOption()
    {
        bookSize = "";
        sizeInfo = "";

        alternateSizeLabel = "";
        sizeLabel = "";
    }
}
