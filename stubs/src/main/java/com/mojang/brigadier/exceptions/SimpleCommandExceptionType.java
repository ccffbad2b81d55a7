// Stand-in for com.mojang.brigadier.exceptions: com.mojang.brigadier.exceptions.SimpleCommandExceptionType (only the members the mod calls).
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
