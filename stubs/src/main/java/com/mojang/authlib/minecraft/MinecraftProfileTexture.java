// Stand-in for authlib (skin texture of a profile; none are ever downloaded here): only the members the mod calls.
package com.mojang.authlib.minecraft;

public class MinecraftProfileTexture {
    public enum Type { SKIN }
}
