/*
 * Serializable text element carrying position, size, alignment, colors, font, stroke, caption,
 * hint and ordering values; its type code is 3.
 */
package app.model;

import android.graphics.Paint;

import java.io.Serializable;

public class TextElement extends BaseElement implements Serializable {
    public int alpha;

    public Paint.Align alignment;
    public float posX;
    public float posY;

    public float height;
    public float letterSpacing;
    public int color;
    public int lineCount;
    public int sortIndex;
    public  String text ;

    public  int textColor;
    public  String caption ;

    public  long deadline;
    public  int sortKey;

    public String fontName ;

    public String hint ;
    public int fontSize;

    public int strokeSize ;

    public float width;
    /**
     * Defaults to centered alignment and the nanumgothic font at size 14, with stroke size 9 and
     * textColor, deadline and sortKey at -1. The initializers for sourceIndex and verticalAlign
     * run before this body even though they are declared after it, and alpha, color and
     * letterSpacing stay 0.
     */
    public TextElement() {
        this.text = "";
        this.textColor = -1;
        this.alignment = Paint.Align.CENTER;
        this.fontName = "nanumgothic";
        this.hint = "";
        this.fontSize = 14;
        this.caption = "";
        this.strokeSize = 9;
        this.deadline = -1;
        this.sortKey = -1;
        this.type = 3;
    }
    /** Index of the frame this text came from, -1 for none; the frame's type and vertical alignment. */
    public int sourceIndex = -1;
    public int frameType;
    public String verticalAlign = "top";
}
