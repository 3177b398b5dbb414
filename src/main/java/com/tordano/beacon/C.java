package com.tordano.beacon;

/** The beacon SDK's shared JSON writer: h.g(value) gives the value as JSON (Y/N booleans, see GsonHolder). */
public interface C {
    Json h = new Json();

    final class Json {
        private final com.google.gson.Gson gson = GsonHolder.createGson();

        public String g(Object value) {
            return gson.toJson(value);
        }
    }
}
