// Stand-in for Minecraft (a player's game mode holder): only the members the mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.GameType;

public class ServerPlayerGameMode {
    private GameType mode = GameType.SURVIVAL;

    /** getGameModeForPlayer */
    public GameType m_9290_() { return mode; }
    void set(GameType m) { mode = m; }
}
