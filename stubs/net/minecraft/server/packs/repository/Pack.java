// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public record Pack(String id, Component title, boolean required, ResourcesSupplier resources, PackType type,
                   Position position, PackSource source) {
    public interface ResourcesSupplier {
        PackResources open(String packId);
    }

    public enum Position { TOP, BOTTOM }

    /** Opens the pack to read its pack.mcmeta; a pack without one is not offered (null). */
    public static Pack m_245429_(String id, Component title, boolean required, ResourcesSupplier resources,
                                 PackType type, Position position, PackSource source) {
        // Only checks pack.mcmeta exists; the game also parses it.
        try (PackResources pack = resources.open(id); InputStream meta = pack.getRootResource("pack.mcmeta")) {
            return meta == null ? null : new Pack(id, title, required, resources, type, position, source);
        } catch (IOException e) {
            return null;
        }
    }
}
