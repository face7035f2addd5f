package com.obnevik.deepin.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Stand-in server: calls each {@code @EventHandler} method that takes an event, lowest priority first. */
final class StandInPluginManager implements PluginManager {
    private record Handler(Listener listener, Method method, EventHandler annotation) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            // A listener class may be private to its plugin, as a server's event executor allows.
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, annotation));
        }
        // The sort is stable, so handlers of one priority keep their registration order.
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                // As on a server, a failing handler is reported and the others still run.
                System.err.println("Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.listener().getClass().getName() + ": " + e.getCause());
                e.getCause().printStackTrace();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
