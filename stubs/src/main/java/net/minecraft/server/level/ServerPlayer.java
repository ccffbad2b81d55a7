// Stand-in for Minecraft (server-side player: server, level, game mode, permission level, chat printed to stdout,
// teleport, advancements): only the members the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl f_8906_ = new ServerGamePacketListenerImpl(this);
    private PlayerAdvancements advancements = new PlayerAdvancements();
    private int permissionLevel;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private BlockPos respawnPosition;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) level; }
    @Override public MinecraftServer m_20194_() { return f_8924_; }

    /** Permission level (0-4) used by hasPermissions and command sources; the launcher sets it. */
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** sendSystemMessage: printed as "[to NAME] TEXT". */
    @Override public void m_213846_(Component msg) { System.out.println("[to " + m_36316_().getName() + "] " + msg.getString()); }
    /** displayClientMessage: printed like a system message (action-bar ones too). */
    @Override public void m_5661_(Component msg, boolean actionBar) { m_213846_(msg); }

    public PlayerAdvancements m_8960_() { return advancements; }

    // game mode
    public boolean m_143403_(GameType mode) {
        if (f_8941_.m_9290_() == mode) return false;
        f_8941_.set(mode);
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        m_150110_().f_35934_ = m_150110_().f_35936_;
        return true;
    }
    @Override public boolean m_5833_() { return f_8941_.m_9290_() == GameType.SPECTATOR; }
    /** onUpdateAbilities: nothing to send in one process. */
    public void m_6885_() {}

    /** teleportTo(level, x, y, z, yaw, pitch): into that level if it is another one. */
    public void m_8999_(ServerLevel dest, double x, double y, double z, float yaw, float pitch) {
        m_7678_(x, y, z, yaw, pitch);
        m_5616_(yaw);
        changeLevel(dest);
    }

    // respawn point
    public void m_9158_(ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced, boolean message) {
        respawnDimension = pos == null ? Level.f_46428_ : dim;
        respawnPosition = pos;
    }
    /** Respawn dimension and position (null position: the level's spawn). */
    public ResourceKey<Level> m_8963_() { return respawnDimension; }
    public BlockPos m_8961_() { return respawnPosition; }

    /**
     * restoreFrom after a death: the new player keeps the old one's game mode, permission level, advancements, tags and
     * respawn point; then Forge posts PlayerEvent.Clone(this, old, wasDeath true).
     */
    public void restoreFrom(ServerPlayer old) {
        m_143403_(old.f_8941_.m_9290_());
        permissionLevel = old.permissionLevel;
        advancements = old.advancements;
        m_19880_().addAll(old.m_19880_());
        respawnDimension = old.respawnDimension;
        respawnPosition = old.respawnPosition;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, true));
    }

    /** hurt: a player on the same team as the attacking player is not hurt unless the team allows friendly fire. */
    @Override public boolean m_6469_(DamageSource src, float amount) {
        if (src.m_7639_() instanceof Player p && p != this && f_8924_ != null) {
            PlayerTeam a = f_8924_.m_129896_().m_83500_(p.m_6302_()), b = f_8924_.m_129896_().m_83500_(m_6302_());
            if (a != null && a == b && !a.m_6260_()) return false;
        }
        return super.m_6469_(src, amount);
    }
}
