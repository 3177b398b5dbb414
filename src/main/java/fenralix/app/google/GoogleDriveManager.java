/*
 * Holds shared Drive state: a static instance that GoogleSignInActivity creates on demand, the
 * access token that activity fills in, a folder id, and a list of DriveFile records.
 */
package fenralix.app.google;

import java.util.ArrayList;

public class GoogleDriveManager {

    public static GoogleDriveManager instance;
    public String accessToken = null;
    public String folderId = null;
    public String tag = "GDController";

    public class DriveFile
    {
        public String fileId;
        public String fileName;
        public String mimeType;
        public long modifiedTime;
        public int width, height;
        public String description;
        public String thumbnailUrl;
    }

    public ArrayList<DriveFile> accounts = new ArrayList<DriveFile>();
}
