// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
// An interface in Forge; a class here, since nothing else implements it.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;

public class IEventBus {
    private final List<Map.Entry<Class<?>, Consumer<Event>>> listeners = new ArrayList<>();

    /** Keeps the listener under the event type it takes. */
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, listener.getClass());
        listeners.add(Map.entry(type, (Consumer<Event>) listener));
    }

    /** Calls the listeners of the event's type. */
    public void post(Event event) {
        // Returns nothing here; Forge's post returns whether the event was cancelled.
        for (Map.Entry<Class<?>, Consumer<Event>> listener : listeners) {
            if (listener.getKey().isInstance(event)) {
                listener.getValue().accept(event);
            }
        }
    }
}
