// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Offers only the block and item registries, unlike Forge, which has many more.
 */
public final class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS =
            new IForgeRegistry<>(ResourceLocation.parse("block"), () -> Blocks.f_50016_);
    public static final IForgeRegistry<Item> ITEMS =
            new IForgeRegistry<>(ResourceLocation.parse("item"), () -> Items.f_41852_);

    private ForgeRegistries() {
    }
}
