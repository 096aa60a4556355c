// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> f_13106_ = create(ResourceLocation.parse("logs"));
    public static final TagKey<Block> f_13105_ = create(ResourceLocation.parse("logs_that_burn"));

    private BlockTags() {
    }

    public static TagKey<Block> create(ResourceLocation id) {
        return new TagKey<>(id);
    }
}
