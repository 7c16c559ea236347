/*
 * Stand-in for Bukkit's plug-in manager: it keeps each listener's @EventHandler methods and calls
 * those whose parameter takes an event.
 */
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<Method, Listener> handlers = new ConcurrentHashMap<Method, Listener>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterTypes().length != 1) continue;
            // A listener class need not be public, so its methods are opened for the call.
            method.setAccessible(true);
            handlers.put(method, listener);
        }
    }

    public void callEvent(Object event) {
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (!handler.getKey().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.getKey().invoke(handler.getValue(), event);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName() + " to a listener.", ex);
            }
        }
    }
}
