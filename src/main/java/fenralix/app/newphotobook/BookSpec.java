/*
 * Serializable record of one book size and cover kind with its paper options, each holding code,
 * labels, page limit and offsets as strings.
 */
package fenralix.app.newphotobook;

import java.io.Serializable;
import java.util.ArrayList;

public class BookSpec implements Serializable {
    public static class PaperSpec implements Serializable {
        public String code, tag, label, maxPages;
        public String offsetX, offsetY;
    }

    public ArrayList<PaperSpec> papers;
    public String size, kind;

    public BookSpec() {
        papers = new ArrayList<>();
        size = kind = "";
    }

}
