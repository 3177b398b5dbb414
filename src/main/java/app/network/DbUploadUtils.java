/*
 * Two static helpers: one inserts a row and then starts a builder with the given text, and the
 * other adds a file to an upload body as a part named str, wrapped in a FileDataSource.
 */
package app.network;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import app.upload.UploadDialog;

import mail.body.FileDataSource;

public final class DbUploadUtils {
    public static StringBuilder insertAndAppend(SQLiteDatabase sQLiteDatabase, String str, String str2, ContentValues contentValues, String str3) {
        sQLiteDatabase.insert(str, str2, contentValues);
        return new StringBuilder().append(str3);
    }

    public static void uploadFilePart(File file, UploadDialog.UploadTask.UploadBody uploadBody, String str) {
        uploadBody.addPart(str, new FileDataSource(file));
    }
}
