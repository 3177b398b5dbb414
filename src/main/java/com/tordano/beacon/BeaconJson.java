/*
 * The interface only holds one shared writer; interface fields are implicitly static and final.
 */
package com.tordano.beacon;

/** The beacon SDK's shared JSON writer: WRITER.toJson(value) gives the value as JSON (Y/N booleans, see GsonHolder). */
public interface BeaconJson {
    Json WRITER = new Json();

    final class Json {
        /**
         * Built once by GsonHolder.createGson, so every toJson call uses the same settings.
         */
        private final com.google.gson.Gson gson = GsonHolder.createGson();

        public String toJson(Object value) {
            return gson.toJson(value);
        }
    }
}
