// Stand-in for Minecraft (blaze3d pose stack): only the members the mod calls. Keeps a stack of translations.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new Pose(0, 0, 0)); }

    public void m_85836_() { Pose p = stack.peek(); stack.push(new Pose(p.x, p.y, p.z)); }
    public void m_85849_() { stack.pop(); }
    public void m_85837_(double x, double y, double z) { Pose p = stack.peek(); p.x += x; p.y += y; p.z += z; }
    public Pose m_85850_() { return stack.peek(); }

    /** One entry of the stack; with no matrix library here the entry stands for its own matrix. */
    public static final class Pose {
        double x, y, z;
        Pose(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
        public Pose m_252922_() { return this; }
    }
}
