// Stand-in for Minecraft (player: profile, inventory, abilities, drops, statistics): only the members the mod calls.
package net.minecraft.world.entity.player;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.stats.Stat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final Map<String, Integer> stats = new HashMap<>();
    public final InventoryMenu f_36095_ = new InventoryMenu();

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    public GameProfile m_36316_() { return profile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    @Override public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    @Override public String m_6302_() { return profile.getName(); }
    /** The client player's chat and action bar show on screen: printed here. */
    @Override public void m_213846_(Component msg) { if (m_9236_().f_46443_) System.out.println("[client chat] " + msg.getString()); }
    public void m_5661_(Component msg, boolean actionBar) { if (m_9236_().f_46443_) System.out.println((actionBar ? "[action bar] " : "[client chat] ") + msg.getString()); }

    // hands are the selected hotbar slot and the offhand slot
    @Override public ItemStack m_21120_(InteractionHand hand) {
        return inventory.m_8020_(hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : Inventory.OFFHAND_SLOT);
    }
    @Override public void m_21008_(InteractionHand hand, ItemStack stack) {
        inventory.m_6836_(hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : Inventory.OFFHAND_SLOT, stack);
    }

    /** addItem: into the inventory; false if some of it did not fit (that part stays in the stack). */
    public boolean m_36356_(ItemStack stack) { inventory.m_36054_(stack); return stack.m_41619_(); }
    /** drop(stack, traceItem): throws the stack into the level in front of the player; null for an empty stack. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity e = new ItemEntity(level, m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        e.m_32010_(40);
        level.m_7967_(e);
        return e;
    }

    public void m_36220_(ResourceLocation stat) { stats.merge(stat.toString(), 1, Integer::sum); }
    public void m_36246_(Stat<?> stat) { stats.merge(stat.key(), 1, Integer::sum); }

    @Override protected void dropAllDeathLoot(List<ItemEntity> drops) { inventory.dropAllInto(drops); }
    /** A dead player stays in the level until it respawns. */
    @Override protected void tickDeath() {}
}
