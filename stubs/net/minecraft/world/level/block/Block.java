// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class Block {
    /** The tags that the loaded data puts this block in. */
    public final Set<TagKey<Block>> tags = new HashSet<>();
    private final BlockState defaultState = new BlockState(this);

    /** The default state. */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /**
     * Forge's hook: a mod's block overrides it to answer a tool action itself. Here an axe strip
     * answers from the axe's map, and any other action nothing.
     */
    public BlockState getToolModifiedState(BlockState state, UseOnContext context, ToolAction action,
                                           boolean simulate) {
        // Strips only, to the bare default state; Forge also unwaxes, scrapes, tills and flattens.
        Block stripped = ToolActions.AXE_STRIP.equals(action) ? AxeItem.STRIPPABLES.get(this) : null;
        return stripped == null ? null : stripped.m_49966_();
    }
}
