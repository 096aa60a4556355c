// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.common;

public record ToolAction(String name) {
}
