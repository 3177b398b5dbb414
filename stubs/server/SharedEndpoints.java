/*
 * Stand-in for the shop's server, part "shared" (not a copy of it): the storage that keeps the files of an order
 * put in the cart (app.upload.UploadDialog posts them one by one, as multipart "files", to the order's folder).
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public final class SharedEndpoints {

    private SharedEndpoints() {
    }

    public static void register() {
        ShopServer.on("/Storage/UploadCart", SharedEndpoints::upload);
    }

    /** The folder of an order's files on the server: data()/uploads/FOLDER. */
    public static File folder(String rsid) {
        return new File(ShopServer.data(), "uploads/" + rsid);
    }

    /** Keeps each sent file under the order's folder (rsid, a basket number) by its file name. */
    static Object upload(ShopServer.Request r) throws IOException {
        String rsid = r.param("rsid");
        if (!rsid.matches("[0-9]{8,}") || r.files.isEmpty()) return null;
        File folder = folder(rsid);
        folder.mkdirs();
        for (Map.Entry<String, byte[]> file : r.files.entrySet()) {
            Files.write(new File(folder, new File(r.fileNames.get(file.getKey())).getName()).toPath(), file.getValue());
        }
        return "OK";
    }
}
