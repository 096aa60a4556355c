// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers only air, oak log and stripped oak log, unlike the game, which registers every vanilla
 * block.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air");
    public static final Block f_49999_ = register("oak_log");
    public static final Block f_50010_ = register("stripped_oak_log");

    private Blocks() {
    }

    private static Block register(String path) {
        Block block = new Block();
        ForgeRegistries.BLOCKS.register(ResourceLocation.parse(path), block);
        return block;
    }
}
