// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TagsUpdatedEvent extends Event {
}
