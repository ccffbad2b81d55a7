/*
 * Creates one AssignmentDataManager when the class initialises, which also makes it the instance
 * that AssignmentDataManager.get returns. register hooks the event, and after that each data
 * reload adds and refills this same manager.
 */
package com.renteren.fenleno.assignments;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

/**
 * Helper class to register the AssignmentDataManager as a reload listener.
 */
public class AssignmentDataReloadListener {
    private static final AssignmentDataManager ASSIGNMENT_DATA_MANAGER = new AssignmentDataManager();

    public static AssignmentDataManager getManager() {
        return ASSIGNMENT_DATA_MANAGER;
    }

    public static void register() {
        MinecraftForge.EVENT_BUS.addListener(AssignmentDataReloadListener::onAddReloadListeners);
    }

    private static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(ASSIGNMENT_DATA_MANAGER);
    }
}
