// Stand-in for Forge (event bus): a working bus dispatching by event type (incl. subclasses) and priority.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A typeless Consumer given to addListener(Consumer) has its event type learnt while posting,
 * unlike Forge, which works out the lambda's type when the listener is added. In this stub the
 * listener is called with each new event class. A ClassCastException whose top stack frame is this
 * bus or a lambda class marks that class as not fitting. One raised deeper, inside the body, is
 * rethrown.
 */
public class EventBus implements IEventBus {
    private static final Logger LOG = LoggerFactory.getLogger("EventBus");

    /** type == null: a Consumer whose event type is unknown; it is tried and the outcome is kept per event class. */
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Consumer<Event> call,
                            Map<Class<?>, Boolean> fits, String name) {}

    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<>());

    public EventBus(String name) { this.name = name; }

    @Override
    public synchronized void register(Object target) {
        if (!registered.add(target)) {
            LOG.debug("[{}] {} is already registered, ignored", name, target);
            return;
        }
        boolean isClass = target instanceof Class<?>;
        Class<?> cls = isClass ? (Class<?>) target : target.getClass();
        int count = 0;
        for (Class<?> c = cls; c != null && c != Object.class; c = isClass ? null : c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null || Modifier.isStatic(m.getModifiers()) != isClass) continue;
                if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0]))
                    throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take one Event");
                m.setAccessible(true);
                Object receiver = isClass ? null : target;
                Consumer<Event> call = e -> {
                    try {
                        m.invoke(receiver, e);
                    } catch (IllegalAccessException ex) {
                        throw new IllegalStateException(ex);
                    } catch (InvocationTargetException ex) {
                        Throwable t = ex.getCause();
                        if (t instanceof RuntimeException r) throw r;
                        if (t instanceof Error err) throw err;
                        throw new RuntimeException(t);
                    }
                };
                String label = cls.getName() + "." + m.getName();
                add(new Listener(m.getParameterTypes()[0], sub.priority(), sub.receiveCanceled(), call, null, label));
                count++;
            }
        }
        LOG.info("[{}] registered {} ({} listener(s))", name, isClass ? cls.getName() : "instance of " + cls.getName(), count);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        add(new Listener(null, EventPriority.NORMAL, false, (Consumer<Event>) listener, new ConcurrentHashMap<>(), listener.toString()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> type, Consumer<T> listener) {
        add(new Listener(type, priority, receiveCanceled, (Consumer<Event>) listener, null, listener.toString()));
    }

    private synchronized void add(Listener l) {
        int i = 0;
        while (i < listeners.size() && listeners.get(i).priority().compareTo(l.priority()) <= 0) i++;
        listeners.add(i, l);
        LOG.debug("[{}] listener {} for {} at {}", name, l.name(), l.type() == null ? "(type from lambda)" : l.type().getName(), l.priority());
    }

    @Override
    public boolean post(Event event) {
        Class<?> ec = event.getClass();
        for (Listener l : listeners) {
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            if (l.type() != null) {
                if (l.type().isInstance(event)) run(l, event);
                continue;
            }
            Boolean fits = l.fits().get(ec);
            if (fits == Boolean.FALSE) continue;
            if (fits != null) {
                run(l, event);
                continue;
            }
            try {
                l.call().accept(event);
                // The probing call is already a real delivery, so its side effects happen. The
                // outcome is cached per event class, and later events of that class skip the
                // probe.
                l.fits().put(ec, true);
            } catch (ClassCastException ex) {
                // The cast to the listener's parameter type happens in the (hidden) lambda class before its body runs.
                StackTraceElement[] st = ex.getStackTrace();
                boolean castAtEntry = st.length == 0 || st[0].getClassName().startsWith(EventBus.class.getName())
                    || st[0].getClassName().contains("$$Lambda");
                if (!castAtEntry) {
                    fail(l, event, ex);
                    throw ex;
                }
                l.fits().put(ec, false);
            } catch (RuntimeException | Error ex) {
                l.fits().put(ec, true);
                fail(l, event, ex);
                throw ex;
            }
        }
        return event.isCanceled();
    }

    private void run(Listener l, Event event) {
        try {
            l.call().accept(event);
        } catch (RuntimeException | Error ex) {
            fail(l, event, ex);
            throw ex;
        }
    }

    private void fail(Listener l, Event event, Throwable ex) {
        LOG.error("[{}] listener {} failed on {}", name, l.name(), event.getClass().getName(), ex);
    }
}
