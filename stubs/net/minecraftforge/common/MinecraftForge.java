// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;

public final class MinecraftForge {
    /** The game's bus. */
    public static final IEventBus EVENT_BUS = new IEventBus();

    private MinecraftForge() {
    }
}
