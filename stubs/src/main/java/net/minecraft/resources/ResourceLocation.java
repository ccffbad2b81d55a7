// Stand-in for Minecraft (resource id "namespace:path"): only the members the mod calls.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // Invalid characters throw IllegalArgumentException in this stub, unlike Minecraft, which
        // throws its own ResourceLocationException (not an IllegalArgumentException), so a catch
        // aimed at one misses the other.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace/path of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        this(ns(id), path(id));
    }

    private static String ns(String id) {
        int i = id.indexOf(':');
        return i > 0 ? id.substring(0, i) : "minecraft";
    }

    private static String path(String id) {
        int i = id.indexOf(':');
        return i >= 0 ? id.substring(i + 1) : id;
    }

    static boolean validNamespace(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    static boolean validPath(String s) {
        return s != null && validNamespace(s.replace('/', '_'));
    }

    public static ResourceLocation parse(String id) { return new ResourceLocation(id); }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }

    // tryParse: null when the text is not a valid id
    public static ResourceLocation m_135820_(String id) {
        if (id == null) return null;
        String n = ns(id), p = path(id);
        return validNamespace(n) && validPath(p) ? new ResourceLocation(n, p) : null;
    }

    public String m_135827_() { return namespace; }

    public String m_135815_() { return path; }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public String toString() { return namespace + ":" + path; }

    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
