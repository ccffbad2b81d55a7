// Stand-in for LWJGL (GLFW input calls): only the members the mod calls. No window: key state comes from an in-memory table that a launcher or test sets with setKey.
package org.lwjgl.glfw;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GLFW {
    public static final int GLFW_RELEASE = 0, GLFW_PRESS = 1;
    public static final int GLFW_KEY_LEFT_SHIFT = 340, GLFW_KEY_RIGHT_SHIFT = 344;

    private static final Set<Integer> DOWN = ConcurrentHashMap.newKeySet();

    /** Holds (down = true) or releases a key in the table; the window handle of every query is ignored. */
    public static void setKey(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }

    public static int glfwGetKey(long window, int key) { return DOWN.contains(key) ? GLFW_PRESS : GLFW_RELEASE; }
}
