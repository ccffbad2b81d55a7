/*
 * Adds operator-only /contract subcommands that build and inspect named spawn pools held by
 * ContractSpawnPoolManager. addspawn records the calling player's block, dimension and district
 * into a pool, creating the pool on first use. removespawn deletes one point by its list index,
 * and listspawns prints the points with those same indexes. clearspawns drops a whole pool, and
 * listpools prints every pool with its size. Each handler fetches the manager from the server on
 * every call and returns 1 on success, or 0 when it rejects the input or has nothing to show.
 */
package com.renteren.fenleno.assignments;

import com.renteren.fenleno.core.DistrictManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Commands for managing contract spawn pools
 */
@Mod.EventBusSubscriber(modid = "fenleno")
public class ContractSpawnPoolCommands {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Public so a dispatcher can also be passed in directly. The contract root is shared with
     * ContractSetTrainerCommand; Brigadier merges the children of same-named literals, so these
     * subcommands sit beside settrainer rather than replacing it.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.m_82127_("contract")
                        .requires(src -> src.m_6761_(2))
                        // /contract addspawn <pool_name>
                        .then(Commands.m_82127_("addspawn")
                                .then(Commands.m_82129_("pool_name", StringArgumentType.word())
                                        .executes(ctx -> addSpawn(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "pool_name")
                                        ))
                                )
                        )
                        // /contract removespawn <pool_name> <index>
                        .then(Commands.m_82127_("removespawn")
                                .then(Commands.m_82129_("pool_name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Arguments that name an existing pool suggest the
                                            // manager's current names. addspawn offers no
                                            // suggestions because any new word there creates a
                                            // pool.
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            ContractSpawnPoolManager mgr = ContractSpawnPoolManager.get(server);
                                            return SharedSuggestionProvider.m_82970_(mgr.getAllPoolNames(), builder);
                                        })
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(0))
                                                .executes(ctx -> removeSpawn(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "pool_name"),
                                                        IntegerArgumentType.getInteger(ctx, "index")
                                                ))
                                        )
                                )
                        )
                        // /contract listspawns <pool_name>
                        .then(Commands.m_82127_("listspawns")
                                .then(Commands.m_82129_("pool_name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            ContractSpawnPoolManager mgr = ContractSpawnPoolManager.get(server);
                                            return SharedSuggestionProvider.m_82970_(mgr.getAllPoolNames(), builder);
                                        })
                                        .executes(ctx -> listSpawns(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "pool_name")
                                        ))
                                )
                        )
                        // /contract clearspawns <pool_name>
                        .then(Commands.m_82127_("clearspawns")
                                .then(Commands.m_82129_("pool_name", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            MinecraftServer server = ctx.getSource().m_81377_();
                                            ContractSpawnPoolManager mgr = ContractSpawnPoolManager.get(server);
                                            return SharedSuggestionProvider.m_82970_(mgr.getAllPoolNames(), builder);
                                        })
                                        .executes(ctx -> clearSpawns(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "pool_name")
                                        ))
                                )
                        )
                        // /contract listpools
                        .then(Commands.m_82127_("listpools")
                                .executes(ctx -> listPools(ctx.getSource()))
                        )
        );
    }

    private static int addSpawn(CommandSourceStack source, String poolName) {
        // Only a ServerPlayer source can mark a point, since the position, level and district all
        // come from that player; any other source gets an error and 0.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Only players can mark spawn locations!"));
            return 0;
        }

        MinecraftServer server = source.m_81377_();
        ServerLevel level = player.m_284548_();
        BlockPos pos = player.m_20183_();

        // Get district information
        DistrictManager districtManager = DistrictManager.get(level);
        // The district is looked up by the block's X and Z only. A null result falls back to
        // "unknown" and "Unknown District", and those fallback strings are stored with the point.
        DistrictManager.District district = districtManager.findByPoint(pos.m_123341_(), pos.m_123343_());

        String districtId = district != null ? district.id : "unknown";
        String districtDisplay = district != null ? district.display : "Unknown District";

        ContractSpawnPoint spawnPoint = new ContractSpawnPoint(
                pos,
                level.m_46472_(),
                districtId,
                districtDisplay
        );

        ContractSpawnPoolManager poolManager = ContractSpawnPoolManager.get(server);
        // The manager creates the pool when the name is new, so a mistyped pool_name starts a
        // separate pool. Names are case-sensitive map keys, so "Docks" and "docks" are two pools.
        poolManager.addSpawnPoint(poolName, spawnPoint);

        source.m_288197_(() -> Component.m_237113_("Added spawn point to pool '" + poolName + "'")
                        .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true))
                        .m_7220_(Component.m_237113_("\nLocation: " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_())
                                .m_130938_(style -> style.m_178520_(0xAAAAAA)))
                        .m_7220_(Component.m_237113_("\nDistrict: " + districtDisplay)
                                .m_130938_(style -> style.m_178520_(0x55FFFF))),
                true
        );

        return 1;
    }

    private static int removeSpawn(CommandSourceStack source, String poolName, int index) {
        MinecraftServer server = source.m_81377_();
        ContractSpawnPoolManager poolManager = ContractSpawnPoolManager.get(server);
        ContractSpawnPool pool = poolManager.getPool(poolName);

        if (pool == null) {
            source.m_81352_(Component.m_237113_("Pool '" + poolName + "' does not exist!")
                    .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // Checked here because the pool ignores an out-of-range index without reporting it. For
        // example, with 2 points, index 2 fails with "Pool has 2 spawn points." Negative values
        // are already refused by the integer(0) argument, so the first test only matters for
        // direct calls.
        if (index < 0 || index >= pool.getSpawnPoints().size()) {
            source.m_81352_(Component.m_237113_("Invalid index " + index + ". Pool has " +
                            pool.getSpawnPoints().size() + " spawn points.")
                    .m_130938_(style -> style.m_178520_(0xFF5555).m_131136_(true)));
            return 0;
        }

        // Later points shift down after a removal: deleting #0 from [A, B, C] leaves B as #0. Run
        // listspawns again before removing another point by index.
        poolManager.removeSpawnPoint(poolName, index);
        source.m_288197_(() -> Component.m_237113_("Removed spawn point #" + index + " from pool '" + poolName + "'")
                        .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)),
                true
        );

        return 1;
    }

    private static int listSpawns(CommandSourceStack source, String poolName) {
        MinecraftServer server = source.m_81377_();
        ContractSpawnPoolManager poolManager = ContractSpawnPoolManager.get(server);
        ContractSpawnPool pool = poolManager.getPool(poolName);

        // A missing pool and an empty pool give the same message, and both return 0.
        if (pool == null || pool.isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("Pool '" + poolName + "' has no spawn points.")
                            .m_130938_(style -> style.m_178520_(0xFFAA00)),
                    false
            );
            return 0;
        }

        // The header and each point line are sent as separate messages, one per point.
        source.m_288197_(() -> Component.m_237113_("Spawn points in pool '" + poolName + "':")
                        .m_130938_(style -> style.m_178520_(0x55FFFF).m_131136_(true)),
                false
        );

        int index = 0;
        for (ContractSpawnPoint point : pool.getSpawnPoints()) {
            BlockPos pos = point.getPosition();
            String district = point.getDistrictDisplay();

            // The copy is needed because the message lambda may only capture effectively final
            // locals, and index changes on each pass. The numbers follow list order, which gives
            // the same indexes that removespawn takes.
            int finalIndex = index;
            source.m_288197_(() -> Component.m_237113_("  #" + finalIndex + ": ")
                            .m_130938_(style -> style.m_178520_(0xFFFF55))
                            .m_7220_(Component.m_237113_(pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_())
                                    .m_130938_(style -> style.m_178520_(0xAAAAAA)))
                            .m_7220_(Component.m_237113_(" - " + district)
                                    .m_130938_(style -> style.m_178520_(0x55FFFF))),
                    false
            );
            index++;
        }

        return 1;
    }

    private static int clearSpawns(CommandSourceStack source, String poolName) {
        MinecraftServer server = source.m_81377_();
        ContractSpawnPoolManager poolManager = ContractSpawnPoolManager.get(server);
        ContractSpawnPool pool = poolManager.getPool(poolName);

        if (pool == null || pool.isEmpty()) {
            source.m_81352_(Component.m_237113_("Pool '" + poolName + "' has no spawn points to clear!")
                    .m_130938_(style -> style.m_178520_(0xFFAA00)));
            return 0;
        }

        // The size is read before removePool, which deletes the pool entry rather than emptying
        // it. The name therefore also vanishes from listpools and from the pool-name suggestions.
        int count = pool.getSpawnPoints().size();
        poolManager.removePool(poolName);

        source.m_288197_(() -> Component.m_237113_("Cleared " + count + " spawn points from pool '" + poolName + "'")
                        .m_130938_(style -> style.m_178520_(0x55FF55).m_131136_(true)),
                true
        );

        return 1;
    }

    private static int listPools(CommandSourceStack source) {
        MinecraftServer server = source.m_81377_();
        ContractSpawnPoolManager poolManager = ContractSpawnPoolManager.get(server);

        // getAllPoolNames is a live view of the manager's HashMap keys, so pools are listed in no
        // particular order.
        if (poolManager.getAllPoolNames().isEmpty()) {
            source.m_288197_(() -> Component.m_237113_("No spawn pools exist.")
                            .m_130938_(style -> style.m_178520_(0xFFAA00)),
                    false
            );
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Contract Spawn Pools:")
                        .m_130938_(style -> style.m_178520_(0x55FFFF).m_131136_(true)),
                false
        );

        for (String poolName : poolManager.getAllPoolNames()) {
            ContractSpawnPool pool = poolManager.getPool(poolName);
            // A pool emptied one point at a time through removespawn is still listed here with 0
            // points, unlike one removed by clearspawns.
            int count = pool != null ? pool.getSpawnPoints().size() : 0;

            source.m_288197_(() -> Component.m_237113_("  - " + poolName + " (" + count + " spawn points)")
                            .m_130938_(style -> style.m_178520_(0xAAAAAA)),
                    false
            );
        }

        return 1;
    }
}
