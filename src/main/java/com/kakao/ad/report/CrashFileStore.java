/*
 * Stores a CrashReport as a Properties XML file in the app's private files directory, under a name
 * the caller gives, and reads it back. save writes one property per non-null field, keyed by the
 * enum constant's name. load maps those names back to ReportField, and delete removes the file.
 */
package com.kakao.ad.report;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/** Keeps a crash report that could not be sent in a file of the app's files folder. */
public final class CrashFileStore {
    private final Context context;

    public CrashFileStore(Context context) {
        this.context = context;
    }

    public void save(CrashReport report, String fileName) {
        Properties p = new Properties();
        for (java.util.Map.Entry<ReportField, String> e : report.entrySet()) {
            // Properties cannot hold null values, so empty fields are left out and come back
            // missing.
            if (e.getValue() != null) p.setProperty(e.getKey().name(), e.getValue());
        }
        // MODE_PRIVATE replaces any earlier file of that name; write failures are logged, not
        // thrown.
        try (FileOutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            p.storeToXML(os, null);
        } catch (Exception e) {
            com.kakao.ad.log.AdLog.INSTANCE.error("Failed to save a crash report", e);
        }
    }

    /** The stored report, or null when there is none. */
    public CrashReport load(String fileName) {
        File f = new File(context.getFilesDir(), fileName);
        if (!f.exists()) return null;
        Properties p = new Properties();
        try (FileInputStream is = new FileInputStream(f)) {
            p.loadFromXML(is);
        } catch (Exception e) {
            // A file that cannot be read or parsed gives null, the same as a missing one.
            return null;
        }
        CrashReport report = new CrashReport();
        for (String name : p.stringPropertyNames()) {
            try {
                // valueOf throws for names that are not ReportField constants; those properties
                // are dropped and the rest are kept.
                report.put(ReportField.valueOf(name), p.getProperty(name));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return report;
    }

    public void delete(String fileName) {
        context.deleteFile(fileName);
    }
}
