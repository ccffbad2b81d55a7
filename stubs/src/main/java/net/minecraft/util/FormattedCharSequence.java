// Stand-in for Minecraft (one laid-out line of text): plain data, text() gives its characters.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
