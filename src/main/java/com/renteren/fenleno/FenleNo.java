/*
 * Mod entry point that wires the FenleNo systems into Forge. The constructor attaches deferred
 * registries, the assignment system, rule enforcement and static handlers to the mod and game
 * buses. Common setup then registers network channels, and client setup starts client-only
 * initialisation. Instance handlers remove players from assignment parties on logout, send
 * district data on login, set a "skill" value for Divine Dog users each tick, register commands
 * and drive district mob spawning from a single level's tick.
 */
package com.renteren.fenleno;

import com.renteren.fenleno.assignments.AssignmentDataReloadListener;
import com.renteren.fenleno.assignments.AssignmentNetwork;
import com.renteren.fenleno.core.CDRegistry;
import com.renteren.fenleno.core.DistrictManager;
import com.renteren.fenleno.core.OverlayPainter;
import com.renteren.fenleno.item.FenleNoCreativeTabs;
import com.renteren.fenleno.item.FenleNoItems;
import com.renteren.fenleno.net.BountyNet;
import com.renteren.fenleno.net.CDNetwork;
import com.renteren.fenleno.rules.DistrictRuleEnforcer;
import com.renteren.fenleno.techniques.charlesbernard.CharlesBernardNetwork;
import com.renteren.fenleno.techniques.core.CustomTechniqueBook;
import com.renteren.fenleno.techniques.core.CustomTechniqueNetwork;
import com.renteren.fenleno.techniques.divinedog.DivineDogNetwork;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/** FenleNo mod entrypoint. */
@Mod(FenleNo.MODID)
public class FenleNo {
    public static final String MODID = "fenleno";
    public static final Logger LOGGER = LogUtils.getLogger();

    // Technique items
    public static final net.minecraftforge.registries.DeferredRegister<net.minecraft.world.item.Item>
        TECHNIQUE_ITEMS = net.minecraftforge.registries.DeferredRegister.create(
            net.minecraftforge.registries.ForgeRegistries.ITEMS, MODID);
    
    /**
     * Registered under fenleno:custom_technique_book; the RegistryObject only resolves to an item
     * after the mod bus has run item registration, so it must not be read during construction.
     */
    public static final net.minecraftforge.registries.RegistryObject<net.minecraft.world.item.Item>
        CUSTOM_TECHNIQUE_BOOK = TECHNIQUE_ITEMS.register("custom_technique_book", CustomTechniqueBook::new);

    @SuppressWarnings("removal")
    public FenleNo() {
        // Each DeferredRegister must be attached to this mod bus inside the constructor; attaching
        // later would miss the registry events and leave its entries unregistered.
        var modBus = FMLJavaModLoadingContext.get().getModEventBus();
        modBus.addListener(this::commonSetup);
        modBus.addListener(this::clientSetup);

        // --- Districts ---
        CDRegistry.init(modBus);

        // Register mod-local DeferredRegisters
        TECHNIQUE_ITEMS.register(modBus);

        // Events on the main bus
        MinecraftForge.EVENT_BUS.register(this);
        // Passing a Class registers its static @SubscribeEvent methods, while register(this) above
        // registers this object's instance methods.
        MinecraftForge.EVENT_BUS.register(OverlayPainter.class);
        
        // Register assignment system
        AssignmentDataReloadListener.register();
        AssignmentNetwork.register();
        
        // Register district rule enforcement
        MinecraftForge.EVENT_BUS.register(DistrictRuleEnforcer.class);
        
        // Register FenleNo items and creative tabs
        FenleNoItems.ITEMS.register(modBus);
        FenleNoCreativeTabs.TABS.register(modBus);
        
        // Creative tab contents
        modBus.addListener(CDRegistry::onBuildCreative);
    }

    private void commonSetup(final net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent e) {
        // enqueueWork defers the channel registrations to the main thread after parallel setup, so
        // they never run concurrently with each other.
        e.enqueueWork(() -> {
            // District networking
            CDNetwork.register();
            BountyNet.register();
            
            // Technique networking
            CharlesBernardNetwork.register();
            DivineDogNetwork.register();
            CustomTechniqueNetwork.register();
        });
    }

    /**
     * Removes a logging-out player from their assignment party.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player)) {
            return;
        }
        
        net.minecraft.server.MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }

        java.util.UUID playerId = player.m_20148_();
        
        com.renteren.fenleno.assignments.AssignmentPartyManager manager = 
            com.renteren.fenleno.assignments.AssignmentPartyManager.get(server);
        // A player in no party gets null here and is left alone; otherwise they are taken out of
        // that party.
        com.renteren.fenleno.assignments.AssignmentParty party = manager.getPartyForPlayer(playerId);
        
        if (party != null) {
            manager.removeMember(server, party, playerId, false);
        }
    }

    /**
     * For Divine Dog players, sets the "skill" value to 4000 while a curse
     * technique in slots 3-5 is selected.
     */
    @SubscribeEvent
    public void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof net.minecraft.server.level.ServerPlayer player)) return;

        // Any exception from the tag reads or the technique helper is swallowed, so a failure only
        // skips the update for that tick and never escapes the tick loop.
        try {
            String customTech = player.getPersistentData()
                .m_128461_("fenleno:custom_technique");

            // Comparing from the literal side means a null tag value just fails the test instead
            // of throwing.
            if (!"Divine Dog".equals(customTech)) return;

            Object playerVars = com.renteren.fenleno.techniques.core.CustomTechniqueHelper.getPlayerVars(player);
            if (playerVars == null) return;

            int slot = (int) com.renteren.fenleno.techniques.core.CustomTechniqueHelper
                .getPlayerSelectCurseTechnique(playerVars);

            // Inclusive range: slots 3, 4 and 5 write 4000.0 on every tick they stay selected,
            // while 2 or 6 leave the value untouched; nothing here resets it after switching away.
            if (slot >= 3 && slot <= 5) {
                player.getPersistentData().m_128347_("skill", 4000.0);
            }
        } catch (Exception ignored) {}
    }

    private void clientSetup(final net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent e) {
        // DistExecutor runs ClientInit::init only on the physical client, keeping client-only
        // classes from loading on a dedicated server.
        net.minecraftforge.fml.DistExecutor.unsafeRunWhenOn(net.minecraftforge.api.distmarker.Dist.CLIENT,
            () -> com.renteren.fenleno.client.ClientInit::init);
    }

    // --- Commands ---
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent e) {
        // Runs each time Forge builds the command tree; all five command groups are added to the
        // same dispatcher.
        com.renteren.fenleno.core.DistrictCommands.register(e.getDispatcher());
        com.renteren.fenleno.core.BountyCommands.register(e.getDispatcher());
        com.renteren.fenleno.spawn.DistrictSpawnCommands.register(e.getDispatcher());
        com.renteren.fenleno.core.DistrictRuleCommands.register(e.getDispatcher());
        com.renteren.fenleno.core.DistrictDropsCommands.register(e.getDispatcher());
    }

    // --- Sync data to client on login ---
    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity().m_9236_().f_46443_) return;
        if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer sp) {
            var lvl = (net.minecraft.server.level.ServerLevel) sp.m_9236_();
            // Sends the state from DistrictManager.get for the player's current level to this
            // player alone, right after login.
            DistrictManager.get(lvl).syncTo(sp);
        }
    }

    // --- Server tick handlers ---
    @SubscribeEvent
    public void onWorldTick(TickEvent.LevelTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.level instanceof net.minecraft.server.level.ServerLevel lvl)) return;
        // Returns for every level except the one whose key equals Level.f_46428_, so the spawn
        // manager runs once per server tick rather than once per loaded level.
        if (!lvl.m_46472_().equals(net.minecraft.world.level.Level.f_46428_)) return;

        com.renteren.fenleno.spawn.DistrictMobSpawnManager.serverTick(lvl);
    }
}
