// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.server.packs.repository;

public record PackSource(String name) {
    public static final PackSource f_10528_ = new PackSource("built-in");
}
