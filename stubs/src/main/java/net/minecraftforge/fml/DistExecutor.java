// Stand-in for Forge: runs side-specific code; this process is a client with its integrated server.
package net.minecraftforge.fml;

import java.io.Serializable;
import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
    public static Dist dist = Dist.CLIENT;

    public interface SafeRunnable extends Runnable, Serializable {}

    public static void unsafeRunWhenOn(Dist side, Supplier<Runnable> toRun) {
        if (side == dist) toRun.get().run();
    }

    public static void safeRunWhenOn(Dist side, Supplier<SafeRunnable> toRun) {
        if (side == dist) toRun.get().run();
    }
}
