/*
 * Builds and maintains a datapack of cutting recipes under the mod's config folder, with one
 * recipe per resolved input-to-stripped mapping. On each tag update it fingerprints the
 * environment and compares the result with manifest.json and the count of recipe files. When they
 * differ it rebuilds the pack in a temp folder, moves it to a new timestamped folder, repoints
 * active_pack.txt, rewrites the manifest, prunes older folders and requests a datapack reload. The
 * static reloadInProgress flag links that reload to the next tag event so the event is ignored.
 * getPackDir is also read by the pack finder, so the pointer file decides which folder the game
 * loads.
 */
package com.brarevex.autobark.pack;

import static com.brarevex.autobark.YapiAutoBarkMod.LOGGER;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.brarevex.autobark.YapiAutoBarkMod;
import com.brarevex.autobark.util.StrippingResolver;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class GeneratedPackManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PACK_FOLDER_NAME = "generated_pack";
    private static final String PACK_VERSION_PREFIX = PACK_FOLDER_NAME + "_";
    private static final String TEMP_PACK_FOLDER_NAME = PACK_FOLDER_NAME + "_tmp";
    private static final String ACTIVE_PACK_FILE_NAME = "active_pack.txt";
    private static final String MANIFEST_FILE_NAME = "manifest.json";
    private static final int DATAPACK_FORMAT = 15;
    /**
     * Set just before the reload is requested and reset by the next onTagsUpdated call. It is also
     * cleared when the reload fails, so a later genuine tag update is not swallowed.
     */
    private static final AtomicBoolean reloadInProgress = new AtomicBoolean(false);

    private GeneratedPackManager() {
    }

    public static void onTagsUpdated(TagsUpdatedEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        // Skip the tag update caused by our own datapack reload
        if (reloadInProgress.getAndSet(false)) {
            return;
        }

        try {
            Path rootDir = getRootDir();
            Path packDir = getPackDir();
            Path manifest = getManifestPath();
            Files.createDirectories(rootDir);
            // Runs before the fingerprint because ModFingerprint.compute is given the overrides
            // path.
            StrippingResolver.ensureDefaultOverrides();

            String fingerprint = ModFingerprint.compute(StrippingResolver.getOverridesPath());
            LOGGER.info("Auto Bark: generated pack: {}", packDir.toAbsolutePath());

            // A matching cache returns here without writing files or requesting a reload.
            if (isCacheValid(manifest, packDir, fingerprint)) {
                LOGGER.info("Auto Bark: generated pack cache is current");
                return;
            }

            // If no level comes back, nothing is written and no reload is requested, so the next
            // tag update retries the whole check.
            ServerLevel level = server.m_129880_(Level.f_46428_);
            if (level == null) {
                LOGGER.warn("Auto Bark: Overworld is unavailable, delaying generation");
                return;
            }

            // The resolver cache is cleared and rebuilt from this level, so generateRecipes reads
            // mappings from the current state.
            StrippingResolver.invalidateCache();
            StrippingResolver.buildCache(level);
            // The files and the pointer are written before the reload, so the reload's getPackDir
            // call already resolves to the new folder.
            recreatePack(rootDir, packDir, manifest, fingerprint);
            reloadGeneratedPack(server);
        } catch (Exception e) {
            // Failures before writeActivePackPointer leave the pointer on the old folder. Failures
            // after it leave the manifest stale, and the next check rebuilds.
            LOGGER.error("Auto Bark: failed to generate datapack; keeping the previous pack if available", e);
        }
    }

    /**
     * Falls back to the plain generated_pack folder when the pointer file is missing, blank,
     * unreadable or names a folder without the managed prefix. For example,
     * "generated_pack_0123456789ab_<millis>" is resolved, while "other" is not.
     */
    public static Path getPackDir() {
        Path rootDir = getRootDir();
        Path activePackFile = getActivePackPath();
        if (Files.exists(activePackFile)) {
            try {
                String folderName = Files.readString(activePackFile).trim();
                if (!folderName.isBlank() && isManagedPackFolderName(folderName)) {
                    return rootDir.resolve(folderName);
                }
            } catch (IOException e) {
                LOGGER.warn("Auto Bark: failed to read active pack pointer: {}", e.getMessage());
            }
        }

        return rootDir.resolve(PACK_FOLDER_NAME);
    }

    /**
     * Gives the current pack folder a recipe directory and a pack.mcmeta so the finder can
     * register it before any generation. An existing pack.mcmeta is kept as is.
     */
    public static void ensurePackSkeleton() throws IOException {
        Path packDir = getPackDir();
        Files.createDirectories(getRecipeDir(packDir));
        Path packMcmeta = packDir.resolve("pack.mcmeta");
        if (!Files.exists(packMcmeta)) {
            writePackMcmeta(packDir);
        }
    }

    private static Path getRootDir() {
        return FMLPaths.CONFIGDIR.get().resolve(YapiAutoBarkMod.MOD_ID);
    }

    private static Path getManifestPath() {
        return getRootDir().resolve(MANIFEST_FILE_NAME);
    }

    private static Path getActivePackPath() {
        return getRootDir().resolve(ACTIVE_PACK_FILE_NAME);
    }

    private static Path getRecipeDir(Path packDir) {
        return packDir.resolve("data").resolve(YapiAutoBarkMod.MOD_ID).resolve("recipes").resolve("autogen");
    }

    /**
     * The cache is valid only when every check passes: the manifest exists, the pack folder has a
     * pack.mcmeta, the fingerprints match, the recipe folder exists, and the recursive count of
     * .json files equals recipeCount. For example, a manifest saying 40 with one file deleted
     * gives 39 ≠ 40, which forces a rebuild. Any parse or IO error also counts as invalid.
     */
    private static boolean isCacheValid(Path manifestPath, Path packDir, String fingerprint) {
        if (!Files.exists(manifestPath) || !Files.isDirectory(packDir)) {
            return false;
        }
        if (!Files.exists(packDir.resolve("pack.mcmeta"))) {
            return false;
        }

        try (Reader r = Files.newBufferedReader(manifestPath)) {
            JsonObject m = GSON.fromJson(r, JsonObject.class);
            if (m == null || !m.has("fingerprint") || !m.has("recipeCount")) {
                return false;
            }
            if (!fingerprint.equals(m.get("fingerprint").getAsString())) {
                return false;
            }

            Path recipeDir = getRecipeDir(packDir);
            if (!Files.isDirectory(recipeDir)) {
                return false;
            }

            long actualRecipeCount;
            try (Stream<Path> walk = Files.walk(recipeDir)) {
                actualRecipeCount = walk.filter(Files::isRegularFile)
                        .filter(file -> file.getFileName().toString().endsWith(".json"))
                        .count();
            }
            return actualRecipeCount == m.get("recipeCount").getAsLong();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * previousPackDir is passed to the cleanup so the folder loaded before this reload is not
     * deleted.
     */
    private static void recreatePack(Path rootDir, Path previousPackDir, Path manifestPath, String fingerprint) throws IOException {
        Path tempDir = rootDir.resolve(TEMP_PACK_FOLDER_NAME);
        Path nextPackDir = rootDir.resolve(createVersionedPackFolderName(fingerprint));
        // Clears a temp folder left behind by an earlier interrupted run.
        deleteDirectoryIfExists(tempDir);
        Files.createDirectories(tempDir);

        writePackMcmeta(tempDir);
        Map<String, JsonObject> recipes = generateRecipes();
        writeRecipeFiles(tempDir, recipes);
        // ATOMIC_MOVE throws if the filesystem cannot move atomically. In that case the pointer
        // and manifest stay unchanged.
        Files.move(tempDir, nextPackDir, StandardCopyOption.ATOMIC_MOVE);
        // The pointer is written only after the move, so it never names a half-written folder.
        writeActivePackPointer(nextPackDir);
        writeManifest(manifestPath, fingerprint, recipes.size());
        cleanupInactiveGeneratedPacks(rootDir, nextPackDir, previousPackDir);

        LOGGER.info("Auto Bark: generated {} cutting recipes", recipes.size());
    }

    /**
     * A fingerprint of "0123456789abcdef" yields "generated_pack_0123456789ab_<millis>", and
     * shorter fingerprints are used whole. The timestamp gives each rebuild a fresh folder name.
     */
    private static String createVersionedPackFolderName(String fingerprint) {
        String shortHash = fingerprint.length() <= 12 ? fingerprint : fingerprint.substring(0, 12);
        return PACK_VERSION_PREFIX + shortHash + "_" + System.currentTimeMillis();
    }

    /**
     * Guards both the pointer file and the cleanup. Note that the temp folder name also starts
     * with the prefix.
     */
    private static boolean isManagedPackFolderName(String folderName) {
        return PACK_FOLDER_NAME.equals(folderName) || folderName.startsWith(PACK_VERSION_PREFIX);
    }

    private static void writeActivePackPointer(Path packDir) throws IOException {
        Files.writeString(getActivePackPath(), packDir.getFileName().toString());
    }

    /**
     * Best-effort cleanup: every managed folder except the new one and the previous one is
     * removed, and errors are only logged at debug level.
     */
    private static void cleanupInactiveGeneratedPacks(Path rootDir, Path activePackDir, Path previousPackDir) {
        try (Stream<Path> entries = Files.list(rootDir)) {
            entries.filter(Files::isDirectory)
                    .filter(path -> isManagedPackFolderName(path.getFileName().toString()))
                    .filter(path -> !path.equals(activePackDir))
                    .filter(path -> !path.equals(previousPackDir))
                    .forEach(path -> {
                        try {
                            deleteDirectoryIfExists(path);
                        } catch (IOException ex) {
                            LOGGER.debug("Auto Bark: inactive pack cleanup skipped for {}: {}", path, ex.getMessage());
                        }
                    });
        } catch (IOException e) {
            LOGGER.debug("Auto Bark: inactive pack cleanup failed: {}", e.getMessage());
        }
    }

    /**
     * Takes the currently selected pack ids, appends PACK_ID without duplicates and keeps their
     * order, then requests a reload with that list.
     */
    private static void reloadGeneratedPack(MinecraftServer server) {
        LinkedHashSet<String> selectedIds = new LinkedHashSet<>(server.m_129891_().m_10523_());
        selectedIds.add(PackFinderHandler.PACK_ID);
        // The flag is set before the request so the tag update that results is skipped.
        reloadInProgress.set(true);
        server.m_129861_(new ArrayList<>(selectedIds)).whenComplete((unused, error) -> {
            if (error != null) {
                reloadInProgress.set(false);
                LOGGER.error("Auto Bark: failed to reload generated datapack", error);
            }
        });
    }

    /**
     * Entries are sorted by input id string so the file order is deterministic. Mappings whose
     * input or stripped id is not a usable registered item are skipped.
     */
    private static Map<String, JsonObject> generateRecipes() {
        Map<String, JsonObject> recipes = new LinkedHashMap<>();

        StrippingResolver.getResolvedMappings().entrySet().stream()
                .sorted(Comparator.comparing(e -> e.getKey().toString()))
                .forEach(entry -> {
                    ResourceLocation inputId = entry.getKey();
                    ResourceLocation strippedId = entry.getValue();
                    if (!hasRecipeItem(inputId)) {
                        return;
                    }
                    if (!hasRecipeItem(strippedId)) {
                        return;
                    }

                    String recipeId = sanitizeRecipeFileName(inputId);
                    // Keys are file names. A name produced twice would overwrite the earlier
                    // recipe in this LinkedHashMap.
                    recipes.put(recipeId, RecipeJsonFactory.createCuttingRecipe(inputId, strippedId));
                });

        return recipes;
    }

    /**
     * An item counts as usable when it is registered and is not the fixed Items constant it is
     * compared against.
     */
    private static boolean hasRecipeItem(ResourceLocation id) {
        return ForgeRegistries.ITEMS.getValue(id) != null && ForgeRegistries.ITEMS.getValue(id) != Items.f_41852_;
    }

    private static String sanitizeRecipeFileName(ResourceLocation id) {
        // "mymod:logs/oak_log" becomes "mymod_logs_oak_log_" followed by the hex hashCode of the
        // full id. The hash keeps apart ids that flatten to the same text, such as "a:b/c" and
        // "a:b_c".
        String stablePath = id.m_135815_().replace("/", "_");
        String hash = Integer.toHexString(id.toString().hashCode());
        return id.m_135827_() + "_" + stablePath + "_" + hash;
    }

    private static void writePackMcmeta(Path packDir) throws IOException {
        JsonObject pack = new JsonObject();
        JsonObject inner = new JsonObject();
        inner.addProperty("pack_format", DATAPACK_FORMAT);
        inner.addProperty("description", "Generated cutting recipes for modded logs");
        pack.add("pack", inner);
        try (Writer w = Files.newBufferedWriter(packDir.resolve("pack.mcmeta"))) {
            GSON.toJson(pack, w);
        }
    }

    /**
     * Writes one file per map key into the given folder, which during rebuilds is the temp folder.
     * The file count therefore equals the recipeCount in the manifest.
     */
    private static void writeRecipeFiles(Path packDir, Map<String, JsonObject> recipes) throws IOException {
        Path recipeDir = getRecipeDir(packDir);
        Files.createDirectories(recipeDir);

        for (Map.Entry<String, JsonObject> entry : recipes.entrySet()) {
            try (Writer w = Files.newBufferedWriter(recipeDir.resolve(entry.getKey() + ".json"))) {
                GSON.toJson(entry.getValue(), w);
            }
        }
    }

    /**
     * Only fingerprint and recipeCount are read back, by isCacheValid.
     */
    private static void writeManifest(Path manifestPath, String fingerprint, int recipeCount) throws IOException {
        JsonObject m = new JsonObject();
        m.addProperty("format", 1);
        m.addProperty("fingerprint", fingerprint);
        m.addProperty("generatedAt", Instant.now().toString());
        m.addProperty("recipeCount", recipeCount);
        m.addProperty("modVersion", YapiAutoBarkMod.MOD_VERSION);
        m.addProperty("generatorVersion", 10);
        m.addProperty("farmersdelightVersion", getModVersion("farmersdelight"));
        try (Writer w = Files.newBufferedWriter(manifestPath)) {
            GSON.toJson(m, w);
        }
    }

    /**
     * Returns "unknown" when the mod is not loaded.
     */
    private static String getModVersion(String modId) {
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("unknown");
    }

    private static void deleteDirectoryIfExists(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }

        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ex) {
                    // Wrapped because the lambda cannot throw a checked exception, then unwrapped
                    // back to IOException below.
                    throw new UncheckedIOException(ex);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }
}
