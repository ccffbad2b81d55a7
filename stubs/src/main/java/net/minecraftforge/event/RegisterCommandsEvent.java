// Stand-in for Forge: net.minecraftforge.event.RegisterCommandsEvent (only the members the mod calls).
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
