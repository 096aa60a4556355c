// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
// An interface in Forge; a class here, since nothing else implements it.
package net.minecraftforge.registries;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<V> {
    private final ResourceLocation name;
    private final Supplier<V> defaultValue;
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> keys = new HashMap<>();

    /** The default is read lazily, since reading it registers the game's own entries. */
    public IForgeRegistry(ResourceLocation name, Supplier<V> defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public void register(ResourceLocation id, V value) {
        if (values.putIfAbsent(id, value) != null) {
            throw new IllegalStateException("Duplicate registration: " + id);
        }
        keys.put(value, id);
    }

    /** The value under the id, or the registry's default for an unknown id. */
    public V getValue(ResourceLocation id) {
        V value = values.get(id);
        return value != null ? value : defaultValue.get();
    }

    public ResourceLocation getKey(V value) {
        return keys.get(value);
    }

    /** The entries in registration order. */
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        defaultValue.get();
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        values.forEach((id, value) -> entries.add(Map.entry(new ResourceKey<>(name, id), value)));
        return entries;
    }
}
