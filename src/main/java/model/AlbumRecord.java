package model;

import java.io.Serializable;
import java.util.ArrayList;

import app.print.PhotoInfo;

/** A photo mug order as the cart keeps it: its design file and the photos placed on it. */
public class AlbumRecord implements Serializable {
    public String path = "";
    public ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
}
