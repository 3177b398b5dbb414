/*
 * Serializable pairing of an integer index with a text label.
 */
package app.model;

import java.io.Serializable;

public class IndexedLabel implements Serializable{
	public int index=0;
	public String label="";
}
