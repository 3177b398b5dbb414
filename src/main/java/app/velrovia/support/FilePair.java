/*
 * Serializable holder pairing a display name with a URL; the constructor's integer argument is not
 * kept.
 */
package app.velrovia.support;

import java.io.Serializable;

public class FilePair implements Serializable {

    public String name;
    public String url;

    public FilePair() { }
    public FilePair(String name, String url, int progresPer) {
        this.name = name;
        this.url = url;
    }
}
