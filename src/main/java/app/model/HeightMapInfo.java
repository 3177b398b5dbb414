/*
 * Builds one page's height-map file names. Each getter starts a builder with baseName and an
 * underscore, then passes it, pageName and a fixed suffix to CartAndText.append.
 */
package app.model;

import androidx.fragment.app.CartAndText;

import java.io.Serializable;

public class HeightMapInfo implements Serializable {
    public String baseName;
    public int index;
    public String folder;
    public String pageName;
    public int width;
    public int height;

    /**
     * baseName is left null here, so set it before calling the getters, or the builder starts with
     * the text null.
     */
    public HeightMapInfo() {
        this.folder = "";
        this.pageName = "";
        this.width = 0;
        this.height = 0;
    }

    public String getPngFileName() {
        return CartAndText.append(new StringBuilder().append(this.baseName).append("_"), this.pageName, "_height.png");
    }

    public String getHeightBaseName() {
        return CartAndText.append(new StringBuilder().append(this.baseName).append("_"), this.pageName, "_height");
    }

    public String getXmlFileName() {
        return CartAndText.append(new StringBuilder().append(this.baseName).append("_"), this.pageName, "_height.xml");
    }
}
