// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only four items are registered here, unlike Minecraft's full vanilla set.
 */
public final class Items {
    public static final Item f_41852_ = register("air", new Item());
    public static final Item f_42386_ = register("iron_axe", new AxeItem());

    static {
        register("oak_log", new Item());
        register("stripped_oak_log", new Item());
    }

    private Items() {
    }

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(ResourceLocation.parse(path), item);
        return item;
    }
}
