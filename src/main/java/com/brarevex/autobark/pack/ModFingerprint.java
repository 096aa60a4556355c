package com.brarevex.autobark.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;

public final class ModFingerprint {
    private ModFingerprint() {
    }

    /**
     * Lower-case SHA-256 hex over every loaded mod's id and version and the bytes of
     * overrides.json, so a change of mod set, mod version or overrides changes the cache key.
     * Mods are sorted by id so load order does not matter; a missing overrides file counts as
     * empty.
     */
    public static String compute(Path overridesPath) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        ModList.get().getMods().stream()
                .sorted(Comparator.comparing(IModInfo::getModId))
                .forEach(mod -> digest.update((mod.getModId() + "=" + mod.getVersion() + "\n")
                        .getBytes(StandardCharsets.UTF_8)));
        // Skipped when absent, which gives the same digest as an empty file.
        if (Files.exists(overridesPath)) {
            digest.update(Files.readAllBytes(overridesPath));
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
