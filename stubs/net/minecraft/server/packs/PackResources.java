// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;

public interface PackResources extends AutoCloseable {
    /** A file at the pack's root, or null when it has none. */
    InputStream getRootResource(String fileName) throws IOException;

    @Override
    void close();
}
