/*
 * Serializable item whose text fields default to empty strings and whose enabled flag defaults to
 * true.
 */
package app.cydavo;

import java.io.Serializable;

public class SkinItem implements Serializable {
	public static final long serialVersionUID = 1L;
	public String title = "";
	public String description = "";
	public String tag = "";
	public boolean enabled = true;
}
