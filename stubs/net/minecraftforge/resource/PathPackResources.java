// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.resource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.PackResources;

/** A pack read from a folder. */
public record PathPackResources(String packId, boolean isBuiltin, Path source) implements PackResources {
    @Override
    public InputStream getRootResource(String fileName) throws IOException {
        Path file = source.resolve(fileName);
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }

    @Override
    public void close() {
    }
}
