/*
 * Serializable holder for two public strings, first and second.
 */
package app.catalog;

import java.io.Serializable;

public class TextPair implements Serializable
{
    public String first;
    public String second;
}
