// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.server;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;

public class MinecraftServer {
    private final PackRepository packRepository;
    private final ServerLevel overworld;

    /** A server over the given packs; overworld is null while it has not been created. */
    public MinecraftServer(PackRepository packRepository, ServerLevel overworld) {
        this.packRepository = packRepository;
        this.overworld = overworld;
    }

    /** The level of a dimension, or null. */
    public ServerLevel m_129880_(ResourceKey<Level> dimension) {
        return Level.f_46428_.equals(dimension) ? overworld : null;
    }

    public PackRepository m_129891_() {
        return packRepository;
    }

    /** Reloads data packs: selects those of the ids that name known packs, then raises the tag update. */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        // Selects and posts the tag update at once; the game reloads asynchronously.
        packRepository.setSelected(selectedIds);
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        return CompletableFuture.completedFuture(null);
    }
}
