// Stand-in for an HTTP client library's request type under a renamed package (no registry serves it so): a URL with headers.
package app.http;

import java.util.ArrayList;

public class HttpRequest {
    public final String url;
    public final Headers headers;

    public HttpRequest(String url, Headers headers) {
        this.url = url;
        this.headers = headers;
    }

    public static class Headers {
        public final ArrayList<String[]> entries = new ArrayList<>();

        public void add(String name, String value) {
            entries.add(new String[] { name, value });
        }

        public void removeAll(String name) {
            for (int i = entries.size() - 1; i >= 0; i--) {
                if (entries.get(i)[0].equalsIgnoreCase(name)) entries.remove(i);
            }
        }
    }

    public static class Builder {
        public final String url;
        public final Headers headers = new Headers();

        public Builder(HttpRequest request) {
            this.url = request.url;
            headers.entries.addAll(request.headers.entries);
        }

        public HttpRequest build() {
            return new HttpRequest(url, headers);
        }
    }
}
