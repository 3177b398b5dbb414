/*
 * Builds the list of bundled fonts by listing the font asset folder once, in the constructor, and
 * the result is read from the fonts field.
 */
package app.catalog3;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;

import app.model.Settings;

/**
 * Lists the fonts bundled in the app's assets under font/ (the files PageRenderer opens with
 * Typeface.createFromAsset), one Settings entry per .ttf file: path, author and theme are the
 * file name without extension, language the asset path; version is the entry's position and mode 1.
 */
public class AssetFontLoader {

    public ArrayList<Settings> fonts = new ArrayList<Settings>();

    public AssetFontLoader(Context context) {
        String[] files;
        try {
            files = context.getAssets().list("font");
        } catch (IOException e) {
            e.printStackTrace();
            // When the folder cannot be listed, fonts stays empty.
            return;
        }
        if (files == null) {
            return;
        }
        for (String file : files) {
            // The extension test ignores case, so .TTF files are taken too.
            if (!file.toLowerCase().endsWith(".ttf")) {
                continue;
            }
            // Drops the four-character extension, for example Serif.ttf gives Serif.
            String name = file.substring(0, file.length() - 4);
            Settings font = new Settings();
            font.path = name;
            font.author = name;
            font.language = "font/" + file;
            font.theme = name;
            // Counts only kept files, so versions run 0, 1, 2 with no gaps.
            font.version = fonts.size();
            font.mode = 1;
            fonts.add(font);
        }
    }
}
