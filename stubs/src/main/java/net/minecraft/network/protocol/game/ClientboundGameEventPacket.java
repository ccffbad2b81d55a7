// Stand-in for Minecraft (game event packet: rain, game mode, ...): plain data.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundGameEventPacket implements Packet<Object> {
    public static final Type f_132154_ = new Type("start_raining");
    public static final Type f_132155_ = new Type("stop_raining");
    public static final Type f_132156_ = new Type("change_game_mode");
    public static final Type f_132160_ = new Type("rain_level_change");
    public static final Type f_132161_ = new Type("thunder_level_change");

    public final Type type;
    public final float param;

    public ClientboundGameEventPacket(Type type, float param) {
        this.type = type;
        this.param = param;
    }

    @Override public String toString() { return "GameEvent[" + type.name + " " + param + "]"; }

    /**
     * Types carry a name for toString, where Minecraft's carry the numeric id that is sent on the
     * wire.
     */
    public static final class Type {
        public final String name;

        private Type(String name) { this.name = name; }
    }
}
