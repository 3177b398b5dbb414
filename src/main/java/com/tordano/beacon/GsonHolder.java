/*
 * Builds one shared Gson that reads JSON leniently, writes booleans as "Y"/"N" strings and writes
 * longs as strings. The interface field `gson` is created once, when the interface is initialized.
 */
package com.tordano.beacon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.LongSerializationPolicy;

import java.lang.reflect.Type;

public interface GsonHolder {
    // Booleans are written and read as "Y" / "N"
    public class BooleanSerializer implements JsonSerializer, JsonDeserializer {
        /**
         * Gives true only for exactly "Y". Any other string, such as "N", "y" or "true", gives
         * false.
         */
        @Override
        public Object deserialize(JsonElement src, Type typeOfSrc, JsonDeserializationContext context) {
            return "Y".equals(src.getAsString());
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            Boolean value = (Boolean) src;
            // Only Boolean.TRUE is written as "Y"; anything else is written as "N".
            return new JsonPrimitive(Boolean.TRUE.equals(value)? "Y": "N");
        }
    }

    static Gson createGson() {
        GsonBuilder builder;

        builder = new GsonBuilder();
        builder.setLenient();
        // Registered for both the wrapper and the primitive type, so `boolean` fields use the Y/N
        // form too.
        builder.registerTypeAdapter(Boolean.class, new BooleanSerializer());
        builder.registerTypeAdapter(Boolean.TYPE, new BooleanSerializer());
        // Longs are written as JSON strings, so 5L is written as "5".
        builder.setLongSerializationPolicy(LongSerializationPolicy.STRING);

        return builder.create();
    }

    /**
     * Interface fields are implicitly public static final, so every user shares this one instance.
     */
    Gson gson = createGson();
}
