/*
 * Holds a sticker sheet design: its size type, file data and list of VallaLix stickers, plus fixed
 * layout numbers for each size type. Size type 0 is the 30x10 sheet of 4 by 14 cells and the other
 * type is the 39x13 sheet of 3 by 11 cells. The getters pick cell size, line and text offsets and
 * cell positions by the current sizeType, which setSizeType sets from a name or a digit.
 */
package fenralix.app.vallalix;

import java.io.Serializable;
import java.util.ArrayList;

import vallalix.VallaLix;

public class VallaLixDesign implements Serializable {

    public long modifiedTime = 0;
    public long createdTime = System.currentTimeMillis();
    public int sizeType = 0;
    public String fileName;
    public int pageCount;

    /**
     * Any sizeType other than 0 gets the 39x13 numbers here and in the getters below, while
     * getCellPosition and getSizeName test for 1 instead.
     */
    public float getCellHeight() {
        return (sizeType == 0 ? 34.015747f : 44.220474f);
    }
    public float getCellWidth() {
        return (sizeType == 0 ? 90.708664f : 117.92126f);
    }
    public int getCellCapacity() {
        return (sizeType == 0 ? 4 * 14 : 3 * 11);
    }  // 총 셀의 개수
    public float getLineOffset(int lineNum, boolean upcutting) {
        if ( sizeType == 0 ) {
            if ( lineNum == 0 )
                return 19.61575f;
            return upcutting ? 13.861417f : 6.094489f;
        } else {
            if ( lineNum == 0 )
                return 25.511812f;
            return upcutting ? 18.0f : 7.937008f;
        }
    }
    public float getTextOffset(int lineNum, boolean upcutting, int secondaryTextCount) {
        if ( sizeType == 0 ) {
            if ( lineNum == 0 )
                return secondaryTextCount > 3 ? 9.870079f : 7.370079f;
            return upcutting ? 13.889764f : 6.973228f;
        } else {
            if ( lineNum == 0 )
                return secondaryTextCount > 3 ? 12.137795f : 9.637795f;
            return upcutting ? 17.858269f : 9.070867f;
        }
    }
    public static class Position {
        public float left;
        public float top;
    }
    /**
     * Cells are numbered row by row from the top-left corner; for example, type 0 number 5 is
     * column 1 and row 1, so left is 90.708664 + 17.007874 = 107.716538 and top is 34.015747 +
     * 17.007874 = 51.023621.
     */
    public Position getCellPosition(int number) {
        float offsetWidth = 17.007874f;
        float offsetHeight = 17.007874f;
        int cols = 4;
        float cellWidth = 90.708664f;
        float cellHeight = 34.015747f;

        if ( sizeType == 1 ) {
            offsetWidth = 21.543306f;
            offsetHeight = 18.425198f;
            cols = 3;
            cellWidth = 117.92126f;
            cellHeight = 44.220474f;
        }

        Position position = new Position();
        position.left = cellWidth * (number % cols) + offsetWidth;
        position.top = cellHeight * (number / cols) + offsetHeight;

        return position;
    }
    /**
     * Accepts either the size name or its digit; any other string leaves sizeType unchanged, and a
     * null argument throws a NullPointerException.
     */
    public void setSizeType(String sizeType) {
        if (sizeType.equals("30x10") || sizeType.equals("0"))
            this.sizeType = 0;
        else if (sizeType.equals("39x13") || sizeType.equals("1"))
            this.sizeType = 1;
    }
    public String getSizeName() {
        return sizeType == 1 ? "39x13" : "30x10";
    }

    /**
     * Adds up each sticker's scale instead of counting list entries, so two stickers with scale 3
     * give 6, and an empty list gives 0.
     */
    public int getTotalCount() {
        int count = 0;
        for (int i = 0; i < stickers.size(); i++)
            count += stickers.get(i).scale;
        return count;
    }
    public ArrayList<VallaLix> stickers = new ArrayList<VallaLix>();
}
