// Stand-in for Brigadier (message text of errors and suggestions): only the members the mod calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
