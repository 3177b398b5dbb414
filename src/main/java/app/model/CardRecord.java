package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import app.print.PhotoInfo;

/** A photo button order as the cart keeps it: its design file and the photos for its icons. */
public class CardRecord implements Serializable {
    public String path = "";
    public ArrayList<PhotoInfo> pendingIcons = new ArrayList<PhotoInfo>();
}
