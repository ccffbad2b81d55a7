// Stand-in for Forge's mod scan: reads the mods' class files with ASM and lists the @Mod and @Mod.EventBusSubscriber classes.
package hostgame;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModScanner {
    /** The packages holding the mods' classes: this mod's three roots and the other mod it extends. */
    static final String[] ROOTS = { "com/renteren/", "com/fenleno/", "com/brarilin/", "net/mcreator/" };
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    record ModClass(String className, String modId) {}

    /** bus is "FORGE" or "MOD"; dists the Dist names the subscriber is for. */
    record Subscriber(String className, String modId, String bus, List<String> dists) {}

    final List<ModClass> mods = new ArrayList<>();
    final List<Subscriber> subscribers = new ArrayList<>();

    void scan(ClassLoader loader) throws IOException {
        TreeSet<String> classFiles = new TreeSet<>();
        // Only the four fixed package roots are scanned, whereas Forge reads every class in each
        // mod file it finds, so an annotated class outside these roots never lands in mods or
        // subscribers here.
        for (String root : ROOTS) classFiles.addAll(files(loader, root, ".class"));
        for (String file : classFiles) {
            try (InputStream in = loader.getResourceAsStream(file)) {
                if (in != null) read(in.readAllBytes());
            }
        }
    }

    /** The resource names under root (e.g. "data/") ending in suffix, across the class path's directories and jars. */
    static TreeSet<String> files(ClassLoader loader, String root, String suffix) throws IOException {
        TreeSet<String> out = new TreeSet<>();
        Enumeration<URL> urls = loader.getResources(root);
        while (urls.hasMoreElements()) list(urls.nextElement(), root, suffix, out);
        return out;
    }

    private static void list(URL url, String root, String suffix, TreeSet<String> out) throws IOException {
        if (url.getProtocol().equals("jar")) {
            JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                String n = e.nextElement().getName();
                if (n.startsWith(root) && n.endsWith(suffix)) out.add(n);
            }
            return;
        }
        Path dir;
        try {
            dir = Paths.get(url.toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        Path base = dir;
        for (int i = root.split("/").length; i > 0; i--) base = base.getParent();
        Path top = base;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(p -> p.toString().endsWith(suffix))
                .forEach(p -> out.add(top.relativize(p).toString().replace('\\', '/')));
        }
    }

    private void read(byte[] bytes) {
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            String name;

            @Override
            public void visit(int version, int access, String name, String sig, String sup, String[] itf) {
                this.name = name.replace('/', '.');
            }

            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                if (desc.equals(MOD)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override public void visit(String key, Object value) {
                            if (key.equals("value")) mods.add(new ModClass(name, (String) value));
                        }
                    };
                }
                if (!desc.equals(SUBSCRIBER)) return null;
                String[] modId = { "" };
                String[] bus = { "FORGE" };
                List<String> dists = new ArrayList<>();
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override public void visit(String key, Object value) {
                        if (key.equals("modid")) modId[0] = (String) value;
                    }

                    @Override public void visitEnum(String key, String d, String value) {
                        if (key.equals("bus")) bus[0] = value;
                    }

                    @Override public AnnotationVisitor visitArray(String key) {
                        return !key.equals("value") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                            @Override public void visitEnum(String k, String d, String value) {
                                dists.add(value);
                            }
                        };
                    }

                    @Override public void visitEnd() {
                        if (dists.isEmpty()) dists.addAll(List.of("CLIENT", "DEDICATED_SERVER"));
                        subscribers.add(new Subscriber(name, modId[0], bus[0], dists));
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
