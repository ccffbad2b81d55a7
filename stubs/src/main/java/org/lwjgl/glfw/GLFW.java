// Stand-in for org.lwjgl.glfw: org.lwjgl.glfw.GLFW (only the members the mod calls).
package org.lwjgl.glfw;

public class GLFW {
}
