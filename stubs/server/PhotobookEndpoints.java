/*
 * The shop's server stand-in, part photobook. The photo books' designs, book config, layouts, backgrounds and
 * previews are plain files under files/HOST/download/photobook_s8 (and the text box under download/textbox).
 * The app asks for them as "https://HOST//download/...": the JDK's server reads the first folder of such a request
 * line as a host, so each of these files is also registered under its path without "/download".
 */
package server;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class PhotobookEndpoints {

    private PhotobookEndpoints() {
    }

    public static void register() throws Exception {
        for (String folder : new String[] {"photobook_s8", "textbox"}) {
            for (File host : ShopServer.files().listFiles()) {
                Path root = host.toPath().resolve("download");
                if (!Files.isDirectory(root.resolve(folder))) continue;
                try (Stream<Path> files = Files.walk(root.resolve(folder))) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String path = "/" + root.relativize(file).toString().replace(File.separatorChar, '/');
                        ShopServer.on(path, PhotobookEndpoints::downloadFile);
                    });
                }
            }
        }
    }

    /** A file of download/ on the asking host (null: 404). */
    static Object downloadFile(ShopServer.Request r) throws Exception {
        File file = new File(new File(new File(ShopServer.files(), r.host), "download"), r.path);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
