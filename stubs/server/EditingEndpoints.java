/*
 * Stand-ins for the SNS photo services' outside servers (not copies of them), part "editing": Instagram's authorize
 * page and graph API (profile, media), Facebook's graph API (albums and their photos) and Google Drive's files list
 * and file download, served to the account that -Dsns.id / -Dsns.name / -Dsns.email name
 * (signin.SignInAccount), whose photos are the image files of the folder -Dsns.photos (a file's time is its post's
 * time, newest first). Each photo's address is registered as it is listed, as a CDN's address comes from the API.
 */
package server;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import signin.SignInAccount;

public final class EditingEndpoints {

    private EditingEndpoints() {
    }

    public static void register() {
        ShopServer.on("/oauth/authorize", EditingEndpoints::authorize);
        ShopServer.on("/me", EditingEndpoints::instagramMe);
        ShopServer.on("/me/media", EditingEndpoints::instagramMedia);
        ShopServer.on("/me/albums", EditingEndpoints::facebookAlbums);
        ShopServer.on("/drive/v3/files", EditingEndpoints::driveFiles);
    }

    /** The account's photos: the image files of -Dsns.photos, newest first. */
    static List<File> photos() {
        return photos(new File(System.getProperty("sns.photos", "")));
    }

    /** The image files of a folder, newest first. */
    static List<File> photos(File folder) {
        File[] files = folder.listFiles(f -> f.isFile() && f.getName().toLowerCase().matches(".*\\.(jpe?g|png)"));
        if (files == null) return new ArrayList<>();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName));
        return Arrays.asList(files);
    }

    /** A photo's id: from its file's name, so it stays while the folder changes around it. */
    static String id(File photo) {
        return Integer.toUnsignedString(photo.getName().hashCode());
    }

    /** Registers the address where a photo's file is served, and returns it. */
    static String serve(String host, File photo) {
        String name = photo.getName();
        String path = "/v/" + id(photo) + name.substring(name.lastIndexOf('.')).toLowerCase();
        ShopServer.on(path, r -> Files.readAllBytes(photo.toPath()));
        return "https://" + host + path;
    }

    /** A photo's width and height, read from its file's header. */
    static int[] size(File photo) throws Exception {
        try (javax.imageio.stream.ImageInputStream in = javax.imageio.ImageIO.createImageInputStream(photo)) {
            javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReaders(in).next();
            reader.setInput(in);
            return new int[]{reader.getWidth(0), reader.getHeight(0)};
        }
    }

    /** A page of a list: limit items (the parameter, else its default) from the cursor (the parameter, 0 at first). */
    static <T> List<T> page(List<T> all, ShopServer.Request r, String limit, int byDefault, String cursor) {
        int from = Math.min(all.size(), r.param(cursor).isEmpty() ? 0 : Integer.parseInt(r.param(cursor)));
        int size = r.param(limit).isEmpty() ? byDefault : Integer.parseInt(r.param(limit));
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** The cursor after a page: where the next page starts. */
    static int after(ShopServer.Request r, String cursor, List<?> page) {
        return (r.param(cursor).isEmpty() ? 0 : Integer.parseInt(r.param(cursor))) + page.size();
    }

    /** A time as the graph APIs write it, e.g. 2020-09-13T12:26:40+0000. */
    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(millis);
    }

    /** A date or time parameter (yyyy-MM-dd, or seconds since 1970) in milliseconds; end of that day when endOfDay. */
    static long when(String value, boolean endOfDay) throws Exception {
        if (value.matches("\\d+")) return Long.parseLong(value) * 1000;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(value).getTime() + (endOfDay ? 86399999L : 0);
    }

    /** The query of a request again, with after set to a cursor (for a page's next address). */
    static String nextQuery(ShopServer.Request r, int after) throws Exception {
        StringBuilder q = new StringBuilder();
        for (Map.Entry<String, String> p : r.params.entrySet()) {
            if (p.getKey().equals("after")) continue;
            q.append(q.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
        }
        return q.append("&after=").append(after).toString();
    }

    /** Instagram's authorize page: the account that the settings name, to allow or cancel (no account: cancel only). */
    static Object authorize(ShopServer.Request r) {
        String redirect = r.param("redirect_uri");
        String cancel = redirect + "?error=access_denied&amp;error_reason=user_denied";
        SignInAccount account = SignInAccount.current();
        StringBuilder page = new StringBuilder("<html><body><h3>Instagram</h3>");
        if (account == null) {
            page.append("<p>No account is signed in.</p>");
        } else {
            page.append("<p>").append(account.name).append(" (").append(account.email).append(")</p>").append("<a id=\"allow\" href=\"")
                    .append(redirect).append("#access_token=").append(account.token("instagram")).append("\">Allow</a> ");
        }
        return page.append("<a id=\"cancel\" href=\"").append(cancel).append("\">Cancel</a></body></html>")
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The graph API's refusal of an unknown token. */
    static String refused() {
        return "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}";
    }

    /** Instagram's /me: the signed-in account's id, user name and media count. */
    static Object instagramMe(ShopServer.Request r) throws Exception {
        SignInAccount account = SignInAccount.byToken("instagram", r.param("access_token"));
        if (account == null) return refused();
        // These four fields are answered whatever the fields parameter asks for, whereas the graph
        // API returns only the fields requested.
        return new JSONObject().put("id", account.id).put("username", account.name).put("account_type", "PERSONAL")
                .put("media_count", photos().size()).toString();
    }

    /** Instagram's /me/media: the account's photos newest first, since/until kept, limit a page, after its cursor. */
    static Object instagramMedia(ShopServer.Request r) throws Exception {
        SignInAccount account = SignInAccount.byToken("instagram", r.param("access_token"));
        if (account == null) return refused();
        long since = r.param("since").isEmpty() ? Long.MIN_VALUE : when(r.param("since"), false);
        long until = r.param("until").isEmpty() ? Long.MAX_VALUE : when(r.param("until"), true);
        List<File> photos = new ArrayList<>();
        for (File photo : photos()) if (photo.lastModified() >= since && photo.lastModified() <= until) photos.add(photo);
        List<File> page = page(photos, r, "limit", 25, "after");
        int to = after(r, "after", page);
        JSONArray data = new JSONArray();
        for (File photo : page) {
            // Every item is an IMAGE here, and the cursors below are plain offsets, whereas
            // Instagram's cursors are opaque strings.
            data.put(new JSONObject().put("id", id(photo)).put("media_type", "IMAGE").put("username", account.name)
                    .put("media_url", serve("scontent.cdninstagram.com", photo)).put("timestamp", time(photo.lastModified())));
        }
        JSONObject paging = new JSONObject().put("cursors", new JSONObject().put("before", to - page.size()).put("after", to));
        if (to < photos.size()) paging.put("next", "https://graph.instagram.com/me/media?" + nextQuery(r, to));
        return new JSONObject().put("data", data).put("paging", paging).toString();
    }

    /** Facebook's /me/albums: the folder's own photos as one album, and each sub-folder holding photos as another. */
    static Object facebookAlbums(ShopServer.Request r) throws Exception {
        SignInAccount account = SignInAccount.byToken("facebook", r.param("access_token"));
        if (account == null) return refused();
        List<File> albums = new ArrayList<>();
        File folder = new File(System.getProperty("sns.photos", ""));
        albums.add(folder);
        File[] subfolders = folder.listFiles(File::isDirectory);
        if (subfolders != null) albums.addAll(Arrays.asList(subfolders));
        // All albums come in one answer, with no paging and the fields parameter unread, whereas
        // the graph API pages a list of albums.
        JSONArray data = new JSONArray();
        for (File album : albums) {
            if (photos(album).isEmpty()) continue;
            String id = id(album);
            ShopServer.on("/" + id, q -> facebookAlbum(q, album));
            data.put(new JSONObject().put("id", id).put("name", album.getName()).put("count", photos(album).size()));
        }
        return new JSONObject().put("data", data).toString();
    }

    /** Facebook's album with fields=photos{...}: a page of its photos (limit, after), the next page's address beside. */
    static Object facebookAlbum(ShopServer.Request r, File album) throws Exception {
        if (SignInAccount.byToken("facebook", r.param("access_token")) == null) return refused();
        List<File> photos = photos(album);
        List<File> page = page(photos, r, "limit", 25, "after");
        int after = after(r, "after", page);
        JSONArray data = new JSONArray();
        for (File photo : page) {
            int[] size = size(photo);
            // picture is the whole file here too, whereas Facebook gives a small thumbnail in that
            // field.
            String source = serve("scontent.xx.fbcdn.net", photo);
            data.put(new JSONObject().put("id", id(photo)).put("created_time", time(photo.lastModified()))
                    .put("width", size[0]).put("height", size[1]).put("source", source).put("picture", source));
        }
        JSONObject answer = new JSONObject().put("id", id(album)).put("photos", new JSONObject().put("data", data));
        // The next address sits at the top level here, whereas the graph API puts paging inside
        // the photos object.
        if (after < photos.size()) {
            answer.put("paging", new JSONObject().put("next", "https://graph.facebook.com" + r.path + "?" + nextQuery(r, after)));
        }
        return answer.toString();
    }

    /** Google Drive's files list: the account's photos (pageSize a page, pageToken its cursor), each downloadable. */
    static Object driveFiles(ShopServer.Request r) throws Exception {
        String token = String.valueOf(r.headers.getFirst("Authorization")).replaceFirst("^Bearer ", "");
        // An unknown token gets the graph-style refusal here, whereas Drive answers 401 with its
        // own error body.
        if (SignInAccount.byToken("google", token) == null) return refused();
        List<File> photos = photos();
        // q, fields and orderBy are not read, whereas Drive filters, trims and sorts by them; the
        // page token is a plain offset, not Drive's opaque token.
        List<File> page = page(photos, r, "pageSize", 100, "pageToken");
        JSONArray files = new JSONArray();
        for (File photo : page) {
            int[] wh = size(photo);
            String id = id(photo);
            ShopServer.on("/drive/v3/files/" + id, q -> driveFile(q, photo));
            String name = photo.getName().toLowerCase();
            // thumbnailLink serves the whole file, not a small thumbnail as Drive's does.
            files.put(new JSONObject().put("id", id).put("name", photo.getName())
                    .put("mimeType", name.endsWith(".png") ? "image/png" : "image/jpeg")
                    .put("modifiedTime", time(photo.lastModified()).replaceFirst("\\+0000$", "Z"))
                    .put("thumbnailLink", serve("lh3.googleusercontent.com", photo))
                    .put("imageMediaMetadata", new JSONObject().put("width", wh[0]).put("height", wh[1])));
        }
        JSONObject answer = new JSONObject().put("files", files);
        int next = after(r, "pageToken", page);
        if (next < photos.size()) answer.put("nextPageToken", String.valueOf(next));
        return answer.toString();
    }

    /** A Drive file's content (alt=media), for the account's token (its header, or the access_token parameter). */
    static Object driveFile(ShopServer.Request r, File photo) throws Exception {
        String token = String.valueOf(r.headers.getFirst("Authorization")).replaceFirst("^Bearer ", "");
        // A refused token gets null here rather than Drive's 401 error.
        if (SignInAccount.byToken("google", token) == null && SignInAccount.byToken("google", r.param("access_token")) == null) return null;
        // Without alt=media this answers null, whereas Drive returns the file's metadata.
        return r.param("alt").equals("media") ? Files.readAllBytes(photo.toPath()) : null;
    }
}
