// Stand-in for the Forge launcher's transforming class loader: child-first, every game class passes through the Mixin transformer.
package hostlaunch;

import java.io.IOException;
import java.io.InputStream;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class GameClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Loaded by the parent: the JDK, the libraries Mixin and the stand-ins share, and this launcher. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.w3c.", "org.xml.",
        "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.", "org.apache.logging.",
        "io.netty.", "org.jspecify.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "hostlaunch."
    };

    private final IMixinTransformer transformer;

    GameClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.transformer = transformer;
    }

    static boolean parentFirst(String name) {
        for (String p : PARENT_FIRST) if (name.startsWith(p)) return true;
        return false;
    }

    /** The untransformed bytes of a class on the class path, or null. */
    static byte[] rawBytes(String name) throws IOException {
        try (InputStream in = ClientLauncher.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (parentFirst(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try {
            bytes = rawBytes(name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        if (bytes == null) {
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) throw new ClassNotFoundException(name);
        } else {
            bytes = transformer.transformClassBytes(name, name, bytes);
        }
        return defineClass(name, bytes, 0, bytes.length);
    }
}
