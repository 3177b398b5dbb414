// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.c0;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Image stream that knows the content length of the response. */
public final class a_2 extends FilterInputStream {
    public final int a;

    public a_2(InputStream in, int length) {
        super(in);
        this.a = length;
    }

    @Override
    public int available() throws IOException {
        return a > 0 ? a : super.available();
    }
}
