/*
 * Checked exception whose title field is kept apart from the message, so a heading and a body can
 * be shown separately.
 */
package app.belrarel;

/**
 * An order export that cannot go on: title is what failed ("... 업로드에 실패 하였습니다."),
 * the message tells the user what to do about it.
 */
public class BelrarelException extends Exception {
    public final String title;

    public BelrarelException(String title, String message) {
        super(message);
        this.title = title;
    }
}
