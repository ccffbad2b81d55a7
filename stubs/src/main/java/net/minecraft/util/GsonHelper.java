// Stand-in for Minecraft (JSON helpers over Gson): only the members the mod calls.
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    // convertToJsonObject
    public static JsonObject m_13918_(JsonElement e, String name) {
        if (e != null && e.isJsonObject()) return e.getAsJsonObject();
        throw new JsonSyntaxException("Expected " + name + " to be a JsonObject, was " + e);
    }

    /**
     * Error messages here say only "a value" for a missing key and print the whole element, where
     * Minecraft's name the expected type and shorten the element.
     */
    private static JsonElement member(JsonObject o, String key) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a value");
        return o.get(key);
    }

    // getAsString
    public static String m_13906_(JsonObject o, String key) {
        JsonElement e = member(o, key);
        if (e.isJsonPrimitive()) return e.getAsString();
        throw new JsonSyntaxException("Expected " + key + " to be a string, was " + e);
    }

    // getAsString with default
    public static String m_13851_(JsonObject o, String key, String def) { return o.has(key) ? m_13906_(o, key) : def; }

    // getAsInt with default
    public static int m_13824_(JsonObject o, String key, int def) {
        if (!o.has(key)) return def;
        JsonElement e = o.get(key);
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsInt();
        throw new JsonSyntaxException("Expected " + key + " to be a Int, was " + e);
    }

    // getAsJsonArray
    public static JsonArray m_13933_(JsonObject o, String key) {
        JsonElement e = member(o, key);
        if (e.isJsonArray()) return e.getAsJsonArray();
        throw new JsonSyntaxException("Expected " + key + " to be a JsonArray, was " + e);
    }
}
