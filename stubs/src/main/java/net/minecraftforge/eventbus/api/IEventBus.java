// Stand-in for Forge (event bus): the bus interface; make one with new net.minecraftforge.eventbus.EventBus(name).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class registers its static @SubscribeEvent methods, any other object its instance methods; repeats are ignored. */
    void register(Object target);

    /** The event type is the listener's parameter type, learnt when events are posted. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener);

    /** Returns true when the event ended canceled. */
    boolean post(Event event);
}
