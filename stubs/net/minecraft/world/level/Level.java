// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Level {
    /** The overworld's dimension key. */
    public static final ResourceKey<Level> f_46428_ =
            new ResourceKey<>(ResourceLocation.parse("dimension"), ResourceLocation.parse("overworld"));
}
