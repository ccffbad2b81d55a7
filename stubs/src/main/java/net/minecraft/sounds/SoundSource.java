// Stand-in for Minecraft (sound categories): only the members the mod calls.
package net.minecraft.sounds;

public enum SoundSource { MASTER, MUSIC, WEATHER, NEUTRAL, PLAYERS }
