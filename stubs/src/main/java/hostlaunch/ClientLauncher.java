// Stand-in for the Forge client launcher: bootstraps Mixin, starts the game through a transforming class loader, feeds it stdin.
package hostlaunch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.Manifest;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;

/**
 * Usage: {@code ClientLauncher [--op <level>] [--name <player>]} (or -Dfenleno.op=, -Dfenleno.player=).
 * Each line on standard input runs as a command of the player; end of input logs out and stops.
 */
public final class ClientLauncher {
    private static final String EOF = new String("<eof>");
    private static Handle running;
    private static Handle shared;

    private ClientLauncher() {}

    public static void main(String[] args) throws Exception {
        Handle game = start(args);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException e) {
                e.printStackTrace();
            }
            lines.add(EOF);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        loop:
        while (true) {
            try {
                for (String l; (l = lines.poll()) != null; ) {
                    if (l == EOF) break loop;
                    if (!l.isBlank()) game.runCommand(l);
                }
                game.tick(1);
            } catch (RuntimeException e) {
                // A failing tick or command is reported and the game goes on, so one gap does not end the session.
                System.out.println("[host] error: " + e);
                e.printStackTrace();
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        game.stop();
    }

    /** Test hook: starts the host (Mixin, mod loading, server, player login) in this process and returns its handle. */
    public static synchronized Handle start(String... args) throws Exception {
        if (running != null) throw new IllegalStateException("the host is already running");
        int op = Integer.getInteger("fenleno.op", 4);
        String name = System.getProperty("fenleno.player", "Dev");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--op")) op = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--name")) name = args[i + 1];
        }
        // The mod's Log4j calls log through the API's simple logger (no Log4j core on the class path).
        if (System.getProperty("log4j.provider") == null) System.setProperty("log4j.provider", "org.apache.logging.log4j.simple.internal.SimpleProvider");
        Tee tee = Tee.install();

        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            System.out.println("[host] Mixin config " + config);
            Mixins.addConfiguration(config);
        }
        HostMixinService service = HostMixinService.instance;
        service.enterDefaultPhase();
        GameClassLoader loader = new GameClassLoader(ClientLauncher.class.getClassLoader(), service.createTransformer());
        service.gameLoader = loader;

        Thread.currentThread().setContextClassLoader(loader);
        Class<?> main = Class.forName("hostgame.GameMain", true, loader);
        Game game = (Game) main.getConstructor(int.class, String.class).newInstance(op, name);
        running = new Handle(game, tee, loader);
        return running;
    }

    /** Test hook: one host for the whole JVM, started on first use and never stopped (tests share it). */
    public static synchronized Handle shared() throws Exception {
        if (shared == null) shared = start();
        return shared;
    }

    /** The Mixin configs the jar manifests on the class path declare (MixinConfigs, comma separated), as Forge reads them. */
    static List<String> mixinConfigs() throws IOException {
        List<String> out = new ArrayList<>();
        Enumeration<URL> manifests = ClientLauncher.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
        while (manifests.hasMoreElements()) {
            try (var in = manifests.nextElement().openStream()) {
                String configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
                if (configs == null) continue;
                for (String c : configs.split(",")) if (!c.isBlank() && !out.contains(c.trim())) out.add(c.trim());
            }
        }
        return out;
    }

    /** The running game as a caller drives it; every call returns what was printed meanwhile. */
    public static final class Handle {
        private final Game game;
        private final Tee tee;
        private final ClassLoader loader;

        Handle(Game game, Tee tee, ClassLoader loader) {
            this.game = game;
            this.tee = tee;
            this.loader = loader;
        }

        /**
         * Runs code inside the game: loads the named class through the game's (Mixin-transforming) class loader,
         * constructs it and runs it; a Supplier's result is returned, a Runnable gives null.
         */
        public synchronized Object call(String className) throws Exception {
            Object task = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
            if (task instanceof java.util.function.Supplier<?> s) return s.get();
            ((Runnable) task).run();
            return null;
        }

        public synchronized String runCommand(String line) {
            int mark = tee.mark();
            game.runCommand(line);
            return tee.since(mark);
        }

        public synchronized String tick(int n) {
            int mark = tee.mark();
            for (int i = 0; i < n; i++) game.tick();
            return tee.since(mark);
        }

        /** Everything printed since the host started. */
        public String output() {
            return tee.since(0);
        }

        public synchronized String stop() {
            int mark = tee.mark();
            game.stop();
            synchronized (ClientLauncher.class) {
                running = null;
            }
            return tee.since(mark);
        }
    }

    /** Standard output that also keeps what was printed, so callers can read it back. */
    static final class Tee extends OutputStream {
        private static Tee installed;
        private final PrintStream original;
        private final ByteArrayOutputStream kept = new ByteArrayOutputStream();

        private Tee(PrintStream original) {
            this.original = original;
        }

        static synchronized Tee install() {
            if (installed == null) {
                installed = new Tee(System.out);
                System.setOut(new PrintStream(installed, true, StandardCharsets.UTF_8));
            }
            installed.kept.reset();
            return installed;
        }

        @Override public synchronized void write(int b) {
            original.write(b);
            kept.write(b);
        }

        @Override public synchronized void write(byte[] b, int off, int len) {
            original.write(b, off, len);
            kept.write(b, off, len);
        }

        @Override public void flush() {
            original.flush();
        }

        synchronized int mark() {
            return kept.size();
        }

        synchronized String since(int mark) {
            byte[] all = kept.toByteArray();
            return new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
        }
    }
}
