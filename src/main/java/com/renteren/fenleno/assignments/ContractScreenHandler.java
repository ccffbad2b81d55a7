/*
 * Opens the contract board on the client: openScreen queues a task on the Minecraft client's
 * executor, which builds a ContractScreen for the given trainer and entries and then shows it.
 */
package com.renteren.fenleno.assignments;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side handler for opening the contract board screen.
 */
@OnlyIn(Dist.CLIENT)
public class ContractScreenHandler {

    public static void openScreen(String trainerId,
                                  List<OpenContractScreenPacket.ContractEntry> entries) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.execute(() -> {
            ContractScreen screen = new ContractScreen(trainerId, entries);
            minecraft.m_91152_(screen);
        });
    }
}
