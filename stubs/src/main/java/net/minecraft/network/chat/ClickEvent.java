// Stand-in for Minecraft (click action of chat text): plain data.
package net.minecraft.network.chat;

public class ClickEvent {
    public final Action action;
    public final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public enum Action { RUN_COMMAND }
}
