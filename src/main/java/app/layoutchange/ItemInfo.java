/*
 * Serializable pair of a number and label, defaulting to zero and empty.
 */
package app.layoutchange;

import java.io.Serializable;

public class ItemInfo implements Serializable
{

	public int number;
	public String label;

	public ItemInfo ()
	{
		this.number = 0;
		this.label = "";
	}

}
