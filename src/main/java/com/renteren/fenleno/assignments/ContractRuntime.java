/*
 * Gives other code two entry points that end an active contract. Each ignores a null server or
 * instance and otherwise hands completion, or failure with its reason, to ContractTickHandler.
 */
package com.renteren.fenleno.assignments;

import com.mojang.logging.LogUtils;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** Runtime bridge for contract progress. */
public final class ContractRuntime {
    private static final Logger LOGGER = LogUtils.getLogger();

    private ContractRuntime() {}

    public static void complete(MinecraftServer server, ActiveContractInstance instance) {
        if (server == null || instance == null) return;
        ContractTickHandler.completeContract(server, instance);
    }

    public static void fail(MinecraftServer server, ActiveContractInstance instance, String reason) {
        if (server == null || instance == null) return;
        ContractTickHandler.failContract(server, instance, reason);
    }
}
