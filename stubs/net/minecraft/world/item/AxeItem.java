// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class AxeItem extends Item {
    /** What an axe strips each block to. */
    public static final Map<Block, Block> STRIPPABLES = Map.of(Blocks.f_49999_, Blocks.f_50010_);
}
