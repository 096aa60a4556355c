// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraftforge.forgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Holds only the mods given to addMod, unlike Forge, where the loader fills the list from the mods
 * it finds.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** A mod that the loader found, with its version. */
    public void addMod(String modId, String version) {
        mods.put(modId, new ModContainer(new Info(modId, new DefaultArtifactVersion(version))));
    }

    public List<IModInfo> getMods() {
        return mods.values().stream().map(ModContainer::getModInfo).toList();
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    private record Info(String getModId, ArtifactVersion getVersion) implements IModInfo {
    }
}
