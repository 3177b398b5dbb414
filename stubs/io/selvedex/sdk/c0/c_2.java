// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.c0;

/** Image uri schemes: a is the scheme, b the prefix an uri starts with. */
public enum c_2 {
    HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

    public final String a;
    public final String b;

    c_2(String scheme) {
        this.a = scheme;
        this.b = scheme + "://";
    }
}
