// Stand-in for library internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.codec;

import java.io.IOException;

/** Bytes that are not valid in the expected encoding. */
public class InvalidDataException extends IOException {
    public InvalidDataException(String message) {
        super(message);
    }

    public static InvalidDataException invalidUtf8() {
        return new InvalidDataException("Invalid UTF-8");
    }
}
