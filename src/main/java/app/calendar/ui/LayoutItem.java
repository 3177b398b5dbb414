/*
 * Passive Serializable holder; all five String fields start as "" and carry no behavior.
 */
package app.calendar.ui;

import java.io.Serializable;

/**
 * One design category or layout entry read from a calendar config XML (name, type, thumbnail,
 * size and the calendar types it fits).
 */
public class LayoutItem implements Serializable {

    public String name = "";
    public String type = "";
    public String thumb = "";
    public String size = "";
    public String calType = "";
}
