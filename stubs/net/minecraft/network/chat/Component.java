// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.network.chat;

public record Component(String text) {
    /** A literal text. */
    public static Component m_237113_(String text) {
        return new Component(text);
    }
}
