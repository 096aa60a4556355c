// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.resources;

/** An id within a registry; m_135782_ is the id. */
public record ResourceKey<T>(ResourceLocation registry, ResourceLocation m_135782_) {
}
