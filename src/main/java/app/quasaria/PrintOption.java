/*
 * Holds one size option from AluminumCatalog.loadOptions, with empty-string defaults.
 */
package app.quasaria;

import java.io.Serializable;

public class PrintOption implements Serializable {

	public String bookSize = "";
	public String sizeInfo = "";
	public String rotatedSizeText = "";
	public String sizeText = "";
}
