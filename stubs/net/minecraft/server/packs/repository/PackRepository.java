// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PackRepository {
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final List<String> selected = new ArrayList<>();

    /** Asks a source for its packs. */
    public void addSource(RepositorySource source) {
        source.loadPacks(pack -> available.put(pack.id(), pack));
    }

    public Collection<String> getAvailableIds() {
        return List.copyOf(available.keySet());
    }

    /** Selects the given ids that name known packs, in their order. */
    public void setSelected(Collection<String> ids) {
        // Required packs are not added, unlike in the game.
        selected.clear();
        ids.stream().filter(available::containsKey).distinct().forEach(selected::add);
    }

    /** The selected pack ids. */
    public Collection<String> m_10523_() {
        return List.copyOf(selected);
    }
}
