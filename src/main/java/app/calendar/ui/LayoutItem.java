package app.calendar.ui;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One design category or layout entry read from a calendar config XML (name, type, thumbnail,
 * size and the calendar types it fits).
 */
public class LayoutItem implements Serializable {

    public String id = "";
    public String name = "";
    public String type = "";
    public String thumb = "";
    public String size = "";
    public String calType = "";
    public String xml = "";
    public ArrayList<String> productKeys = new ArrayList<String>();
}
