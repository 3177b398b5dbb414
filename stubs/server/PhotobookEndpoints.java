/*
 * The shop's server stand-in, part photobook. The photo books' designs, book config, layouts, backgrounds and
 * previews are plain files under files/HOST/download/photobook_s8 (and the text box under download/textbox).
 * The app asks for them as "https://HOST//download/...": the JDK's server reads the first folder of such a request
 * line as a host, so each of these files is also registered under its path without "/download".
 * The AI photo book's planner (airo.api) works out the book's page count from the number of photos, one layout of
 * N photos for each spread that holds N photos, and one background for each spread.
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public final class PhotobookEndpoints {

    private PhotobookEndpoints() {
    }

    public static void register() throws Exception {
        ShopServer.on("/service/airo/airo.api.s2.asp", PhotobookEndpoints::airoPages);
        ShopServer.on("/service/airo/airo.api.asp", PhotobookEndpoints::airoLayouts);
        ShopServer.on("/app_api/airo_tip.xml", request -> Files.readAllBytes(
                new File(ShopServer.files(), request.host + "/service_information/app_api/airo_tip.xml").toPath()));
        for (String folder : new String[] {"photobook_s8", "textbox", "snsbook", "theme"}) {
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

    /** mode=page_information: a spread for about every three photos, at least ten spreads (the cover's photos). */
    static Object airoPages(ShopServer.Request r) throws Exception {
        if (!r.param("mode").equals("page_information")) return null;
        int photos = Integer.parseInt(r.param("img_cnt"));
        return new JSONObject().put("result_msg", "success").put("book_page", 2 * Math.max(10, (photos + 2) / 3)).toString();
    }

    /** mode=layout_information: layN for each of the layNo spreads of N photos; background_information: one a spread. */
    static Object airoLayouts(ShopServer.Request r) throws Exception {
        JSONArray list = new JSONArray();
        if (r.param("mode").equals("layout_information")) {
            for (int n = 1; n <= 6; n++) {
                for (int i = 0; i < Integer.parseInt(r.param("lay" + n + "o")); i++) list.put(new JSONObject().put("lay" + n, "ai_lay_" + n));
            }
            return new JSONObject().put("result_msg", "success").put("layout_data", list).toString();
        }
        if (r.param("mode").equals("background_information")) {
            for (int i = 0; i < Integer.parseInt(r.param("page_cnt")) / 2; i++) list.put(new JSONObject().put("background", "ai_page.xml"));
            return new JSONObject().put("result_msg", "success").put("background_data", list).toString();
        }
        return null;
    }
}
