/*
 * The shop's server stand-in, part galrilio (galrilio, pro, simple and old dica books, dravelin, elderen, output,
 * design ID): the catalogs, designs, page files and previews are plain files under files/HOST/download/...
 * The app names some of them as "https://HOST//download/x"; the request line "//download/x" reads as a host
 * "download" and a path "/x", so those files are also answered under "/x" here.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class GalrilioEndpoints {

    private GalrilioEndpoints() {
    }

    public static void register() throws Exception {
        for (String folder : new String[] {"paper_fancy_s2", "textbox", "elderen"}) {
            servedUnderFoldedPath(folder);
        }
    }

    /** Each file of files/HOST/download/FOLDER, also under the path "/FOLDER/..." that "//download/" leaves. */
    static void servedUnderFoldedPath(String folder) throws IOException {
        File[] hosts = ShopServer.files().listFiles();
        if (hosts == null) return;
        for (File host : hosts) {
            Path download = host.toPath().resolve("download");
            if (!Files.isDirectory(download.resolve(folder))) continue;
            try (Stream<Path> files = Files.walk(download.resolve(folder))) {
                files.filter(Files::isRegularFile).forEach(file -> ShopServer.on(
                        "/" + download.relativize(file).toString().replace(File.separatorChar, '/'),
                        request -> {
                            Path asked = ShopServer.files().toPath().resolve(request.host).resolve("download")
                                    .resolve(download.relativize(file));
                            return Files.isRegularFile(asked) ? Files.readAllBytes(asked) : null;
                        }));
            }
        }
    }
}
