/*
 * Holds the answer of one upload presign request.
 */
package app.render;

/** The server's answer to an upload presign request; errorMessage holds a local failure instead. */
public class PresignResult {
    public String errorMessage;
}
