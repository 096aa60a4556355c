// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private final IEventBus modEventBus = new IEventBus();

    /** The mod's own bus. */
    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
