/*
 * Stand-in for the shop's server, part "prints" (not a copy of it): the print products' lists and designs. The app
 * fetches one product file from several of the shop's hosts (the start from app.example, the download dialogs and
 * screens from their own hosts), so each file under files/app.example/download/PRODUCT/ answers its path on any host.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class PrintsEndpoints {

    private static final String[] PRODUCTS = {"idphoto", "wallet", "polaroid", "square", "partition", "quanezo"};

    private PrintsEndpoints() {
    }

    public static void register() throws IOException {
        File root = new File(ShopServer.files(), "app.example");
        for (String product : PRODUCTS) {
            File folder = new File(root, "download/" + product);
            if (!folder.isDirectory()) continue;
            try (Stream<Path> files = Files.walk(folder.toPath())) {
                files.filter(Files::isRegularFile).forEach(file -> ShopServer.on(
                        "/" + root.toPath().relativize(file).toString().replace(File.separatorChar, '/'),
                        request -> Files.readAllBytes(file)));
            }
        }
    }
}
