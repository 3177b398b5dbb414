/*
 * Serializable holder for a named list of calendar titles, both starting empty.
 */
package app.calendar.ui;

import java.io.Serializable;
import java.util.ArrayList;

public class CalendarDraft implements Serializable {
    public ArrayList<CalendarTitle> items = new ArrayList<>();
    public String name = "";
}
