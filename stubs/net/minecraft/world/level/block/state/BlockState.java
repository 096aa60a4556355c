// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.ToolAction;

public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    /** The block of this state. */
    public Block m_60734_() {
        return block;
    }

    /** Whether the block is in the tag. */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.tags.contains(tag);
    }

    public BlockState getToolModifiedState(UseOnContext context, ToolAction action, boolean simulate) {
        return block.getToolModifiedState(this, context, action, simulate);
    }
}
