// Stand-in for the Forge client with its integrated server: loads the mods, starts the server, logs one player in, ticks.
package hostgame;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class GameMain implements hostlaunch.Game {
    private static GameMain current;
    private final ClassLoader loader = GameMain.class.getClassLoader();
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final MinecraftServer server = new MinecraftServer();
    private ServerPlayer player;
    private final Player clientPlayer;

    public GameMain(int opLevel, String name) throws Exception {
        // Minecraft's bootstrap registers the vanilla items, effects, attributes and entity types before any mod loads.
        for (String c : new String[] {"net.minecraft.world.item.Items", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.entity.EntityType"})
            Class.forName(c, true, loader);
        loadMods();
        startServer();

        // One player joins, at the overworld's spawn.
        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        player = new ServerPlayer(server, overworld, profile);
        player.setPermissionLevel(opLevel);
        BlockPos spawn = overworld.m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5);
        server.addPlayer(player);
        NetworkRegistry.clientPlayer = () -> player;

        // The client side of the same game: its own level and player object, as the integrated client has.
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel clientLevel = new ClientLevel(Level.f_46428_, server);
        clientPlayer = new Player(clientLevel, profile);
        clientPlayer.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        clientLevel.m_7967_(clientPlayer);
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = clientPlayer;

        current = this;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        System.out.println("[host] " + name + " joined the game (permission level " + opLevel + ")");
    }

    /** For code run inside the game (ClientLauncher.Handle.call): the running server and its player. */
    public static MinecraftServer server() { return current.server; }

    public static ServerPlayer player() { return current.player; }

    /** Forge's mod loading: construct each @Mod, register its subscribers, flush the registers, run the setup events. */
    private void loadMods() throws Exception {
        ModScanner scan = new ModScanner();
        scan.scan(loader);
        ModList.get().ids.add("minecraft");
        ModList.get().ids.add("forge");
        int registered = 0;
        // Order here rests on one fixed id: the mod fenleno sorts after all the others, and the
        // rest keep scan order because the sort is stable; Forge orders mods by the dependencies
        // declared in mods.toml.
        List<ModScanner.ModClass> mods = new ArrayList<>(scan.mods);
        // Dependencies first: the mod this one extends loads before it (mods.toml ordering AFTER).
        mods.sort(Comparator.comparing(m -> m.modId().equals("fenleno")));
        for (ModScanner.ModClass mod : mods) ModList.get().ids.add(mod.modId());
        for (ModScanner.ModClass mod : mods) {
            IEventBus modBus = FMLJavaModLoadingContext.begin(mod.modId());
            modBuses.put(mod.modId(), modBus);
            System.out.println("[host] constructing mod " + mod.modId() + " (" + mod.className() + ")");
            Class.forName(mod.className(), true, loader).getDeclaredConstructor().newInstance();
            for (ModScanner.Subscriber sub : scan.subscribers) {
                String owner = sub.modId().isEmpty() ? ownerOf(sub.className(), mods) : sub.modId();
                if (!owner.equals(mod.modId())) continue;
                if (!sub.dists().contains("CLIENT")) {
                    System.out.println("[host] skipping " + sub.className() + " (not for the client)");
                    continue;
                }
                IEventBus bus = sub.bus().equals("MOD") ? modBus : MinecraftForge.EVENT_BUS;
                bus.register(Class.forName(sub.className(), true, loader));
                System.out.println("[host] @Mod.EventBusSubscriber " + sub.className() + " registered on the " + sub.bus() + " bus");
                registered++;
            }
        }
        System.out.println("[host] " + registered + " of " + scan.subscribers.size() + " @Mod.EventBusSubscriber classes registered");
        DeferredRegister.registerAll();
        for (IEventBus bus : modBuses.values()) {
            FMLCommonSetupEvent common = new FMLCommonSetupEvent();
            bus.post(common);
            common.runEnqueuedWork();
        }
        for (IEventBus bus : modBuses.values()) bus.post(new FMLClientSetupEvent());
        // Only two vanilla tabs, plus the ids in the creative tab registry, get the contents
        // event; the game builds the contents of every one of its tabs.
        Set<ResourceKey<CreativeModeTab>> tabs = new LinkedHashSet<>(List.of(CreativeModeTabs.f_256788_, CreativeModeTabs.f_256791_));
        for (ResourceLocation id : Registry.of(Registries.f_279569_, null).m_6566_()) tabs.add(ResourceKey.m_135785_(Registries.f_279569_, id));
        for (ResourceKey<CreativeModeTab> tab : tabs) {
            for (IEventBus bus : modBuses.values()) {
                BuildCreativeModeTabContentsEvent e = new BuildCreativeModeTabContentsEvent(tab);
                bus.post(e);
                if (!e.getEntries().isEmpty()) System.out.println("[host] creative tab " + tab.m_135782_() + ": " + e.getEntries().size() + " entries");
            }
        }
    }

    /** The mod whose class package is the longest prefix of this class (for subscribers without a modid). */
    private static String ownerOf(String className, List<ModScanner.ModClass> mods) {
        String best = "fenleno";
        int len = -1;
        for (ModScanner.ModClass m : mods) {
            String pkg = m.className().substring(0, m.className().lastIndexOf('.') + 1);
            if (className.startsWith(pkg) && pkg.length() > len) {
                best = m.modId();
                len = pkg.length();
            }
        }
        return best;
    }

    /** The integrated server's start: levels, data reload, commands. */
    private void startServer() throws IOException {
        ServerLifecycleHooks.setCurrentServer(server);
        List<ResourceKey<Level>> dims = new ArrayList<>(List.of(Level.f_46428_, Level.f_46429_, Level.f_46430_));
        for (String file : ModScanner.files(loader, "data/", ".json")) {
            String[] p = file.split("/", 4); // data, namespace, dimension, path.json
            if (p.length == 4 && p[2].equals("dimension")) {
                dims.add(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(p[1], p[3].substring(0, p[3].length() - 5))));
            }
        }
        for (ResourceKey<Level> dim : dims) {
            server.createLevel(dim);
            System.out.println("[host] level " + dim.m_135782_());
        }

        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (PreparableReloadListener listener : reload.getListeners()) {
            if (listener instanceof SimpleJsonResourceReloadListener json) {
                Map<ResourceLocation, JsonElement> files = readJson(json.directory());
                json.reload(files);
                System.out.println("[host] reloaded " + listener.getClass().getSimpleName() + " (" + files.size() + " files of data/*/" + json.directory() + "/)");
            }
        }

        Map<ResourceLocation, JsonElement> advancements = readJson("advancements");
        for (Map.Entry<ResourceLocation, JsonElement> a : advancements.entrySet()) {
            JsonElement criteria = a.getValue().getAsJsonObject().get("criteria");
            // Only the id and the criterion names are kept; parent, display, rewards and
            // requirements are never read, unlike the game's advancement loader.
            server.m_129889_().add(new Advancement(a.getKey(), criteria == null ? List.of() : List.copyOf(criteria.getAsJsonObject().keySet())));
        }
        if (!advancements.isEmpty()) System.out.println("[host] advancements: " + advancements.size());

        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        System.out.println("[host] commands registered: " + server.m_129892_().m_82094_().getRoot().getChildren().size() + " roots");
    }

    /** data/<namespace>/<directory>/<path>.json of the class path, keyed namespace:path. */
    private Map<ResourceLocation, JsonElement> readJson(String directory) throws IOException {
        Map<ResourceLocation, JsonElement> out = new LinkedHashMap<>();
        for (String file : ModScanner.files(loader, "data/", ".json")) {
            String[] p = file.split("/", 3); // data, namespace, rest
            String prefix = directory + "/";
            if (p.length < 3 || !p[2].startsWith(prefix)) continue;
            String path = p[2].substring(prefix.length(), p[2].length() - 5);
            try (InputStream in = loader.getResourceAsStream(file)) {
                out.put(new ResourceLocation(p[1], path), JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (RuntimeException e) {
                System.out.println("[host] skipping " + file + ": " + e.getMessage());
            }
        }
        return out;
    }

    @Override
    public void runCommand(String line) {
        CommandSourceStack source = new CommandSourceStack(server, player.m_284548_(), player, player.getPermissionLevel());
        server.m_129892_().m_230957_(source, line.startsWith("/") ? line.substring(1) : line);
    }

    @Override
    public void tick() {
        // Respawns on the first tick after death with no wait; in the game the player stays dead
        // until pressing Respawn.
        if (player.m_21224_()) { // the death screen's Respawn button
            player = server.m_6846_().respawn(player);
            System.out.println("[host] " + player.m_36316_().getName() + " respawned in " + player.m_9236_().m_46472_().m_135782_()
                    + " at " + player.m_20182_());
        }
        // The server ticks on this thread, just before the client tick; in the game the integrated
        // server runs on a thread of its own.
        server.tick();
        // The client follows its player: position, and the level of the dimension the player is in.
        clientPlayer.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        Minecraft mc = Minecraft.m_91087_();
        ResourceKey<Level> dim = player.m_9236_().m_46472_();
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(dim)) {
            mc.f_91073_ = new ClientLevel(dim, server);
            clientPlayer.changeLevel(mc.f_91073_);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        mc.clientTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    @Override
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        server.removePlayer(player);
        server.saveAll();
        NetworkRegistry.clientPlayer = () -> null;
        ServerLifecycleHooks.setCurrentServer(null);
        System.out.println("[host] " + player.m_36316_().getName() + " left the game; server stopped");
    }
}
