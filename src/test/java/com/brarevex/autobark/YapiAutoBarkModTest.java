/*
 * Drives the mod through the ExampleGame harness and checks what it leaves behind. Tests post
 * AddPackFindersEvent on the mod bus and TagsUpdatedEvent on Forge's game bus, directly or through
 * a full server start. They then read the files under config/yapi_autobark in the test's game
 * folder (manifest.json, overrides.json, active_pack.txt and the pack folders) and query
 * StrippingResolver. The registered content and the constructed mod are built once in the static
 * initializer and shared by all tests. Only the game folder and the current server are reset
 * before each test.
 */
package com.brarevex.autobark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brarevex.autobark.pack.GeneratedPackManager;
import com.brarevex.autobark.pack.ModFingerprint;
import com.brarevex.autobark.util.StrippingResolver;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import game.ExampleGame;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Driven as the game drives the mod: the content is registered and the mod constructed once, as in
 * one game; each test has its own game folder. One test a job first, then the rules they rest on.
 */
class YapiAutoBarkModTest {
    /**
     * The mod bus that constructMod returns. It is the only one the tests hold, because the mod is
     * constructed just once.
     */
    private static final IEventBus MOD_BUS;

    static {
        // Each entry feeds a rule the tests check. maple_log and elm_log carry their own axe strip
        // to maple_bare. lit_ and burning_ names test the special-state rule. coated_log can be
        // dewaxed. stripped_ghost_log has no item. birch_stripped_log and ash_stripped_wood test
        // the suffix rule. dead_log has no stripped partner at all.
        ExampleGame.loadContent(List.of(
                "mod farmersdelight 1.2.4",
                "block testmod:maple_log #minecraft:logs strip=testmod:maple_bare",
                "block testmod:maple_bare",
                "block testmod:stripped_maple_log",
                "block testmod:lit_maple_log strip=testmod:maple_bare",
                "block testmod:burning_dead_log strip=testmod:maple_bare",
                "block testmod:birch_log #minecraft:logs",
                "block testmod:stripped_birch_log",
                "block testmod:birch_stripped_log",
                "block testmod:ash_wood",
                "block testmod:ash_stripped_wood",
                "block testmod:dead_log #forge:logs",
                "block testmod:coated_log waxoff=testmod:birch_log",
                "block testmod:stripped_coated_log",
                "block testmod:ghost_log",
                "block testmod:stripped_ghost_log noitem",
                "block testmod:elm_log strip=testmod:maple_bare",
                "block brazilian_expansion:cupuacu_log strip=testmod:maple_bare",
                "block brazilian_expansion:stripped_cupuacu_log"));
        // A static initializer cannot throw the checked IOException, so it is wrapped; a failure
        // there fails loading of the whole test class.
        try {
            MOD_BUS = ExampleGame.constructMod();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * JUnit gives each test a new empty folder, so files written by one test never reach another.
     */
    @TempDir
    Path gameDir;
    /**
     * The mod's config folder under the current game folder; it is reassigned before every test.
     */
    Path config;

    @BeforeEach
    void useGameDir() {
        // Points the mod at this test's folder; without this, paths would resolve against the
        // previous test's game folder.
        FMLPaths.setGameDir(gameDir);
        // Clears any server left by an earlier test.
        // nothingIsGeneratedWithoutARunningServerOrItsOverworld depends on there being no server.
        ServerLifecycleHooks.setCurrentServer(null);
        config = gameDir.resolve("config/yapi_autobark");
    }

    /**
     * A full server start with a created overworld. The tag update it raises lets the mod build
     * its pack, or keep the cached one.
     */
    private static MinecraftServer start() {
        return ExampleGame.startServer(MOD_BUS, new ServerLevel());
    }

    /**
     * Resolves the pointer's text against config, so "generated_pack_abc_1" gives
     * config/generated_pack_abc_1. It throws if no pointer has been written.
     */
    private Path activePack() throws IOException {
        return config.resolve(Files.readString(config.resolve("active_pack.txt")));
    }

    private static List<Path> recipeFiles(Path pack) throws IOException {
        // Sorting by path keeps the indexes stable. In the first-build test, index 6 is the
        // maple_log recipe because it sorts last.
        try (Stream<Path> files = Files.list(pack.resolve("data/yapi_autobark/recipes/autogen"))) {
            return files.sorted().toList();
        }
    }

    /**
     * Collects what the finders on a bus offer, without a PackRepository. The list stays empty
     * when no finder on that bus answers the pack type.
     */
    private static List<Pack> offeredPacks(IEventBus bus, PackType type) {
        List<Pack> packs = new ArrayList<>();
        bus.post(new AddPackFindersEvent(type, source -> source.loadPacks(packs::add)));
        return packs;
    }

    /**
     * Compares ids as strings; a null result stays null, so assertNull still works.
     */
    private static String stripped(String id) {
        ResourceLocation result = StrippingResolver.findStrippedBlockId(ResourceLocation.parse(id));
        return result == null ? null : result.toString();
    }

    @Test
    void startListensForPackFindersOnTheModBusAndTagUpdatesOnTheGameBus() {
        // Set directly instead of through start, so no pack finder or tag update has run yet.
        ServerLifecycleHooks.setCurrentServer(new MinecraftServer(new PackRepository(), new ServerLevel()));
        // The game bus has no pack finder.
        assertTrue(offeredPacks(MinecraftForge.EVENT_BUS, PackType.SERVER_DATA).isEmpty());
        // A tag update on the mod bus is not heard, so no manifest is written.
        MOD_BUS.post(new TagsUpdatedEvent());
        assertFalse(Files.exists(config.resolve("manifest.json")));

        assertEquals(1, offeredPacks(MOD_BUS, PackType.SERVER_DATA).size());
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertTrue(Files.exists(config.resolve("manifest.json")));
    }

    @Test
    void packFinderOffersTheRequiredGeneratedPackForServerDataOnly() {
        // Client resources get nothing, and the config folder is not even created.
        assertTrue(offeredPacks(MOD_BUS, PackType.CLIENT_RESOURCES).isEmpty());
        assertFalse(Files.exists(config));

        List<Pack> packs = offeredPacks(MOD_BUS, PackType.SERVER_DATA);
        assertEquals("yapi_autobark_generated", packs.get(0).id());
        assertTrue(packs.get(0).required());
        // The finder writes pack.mcmeta and the empty autogen folder before any recipe exists.
        assertTrue(Files.exists(config.resolve("generated_pack/pack.mcmeta")));
        assertTrue(Files.isDirectory(config.resolve("generated_pack/data/yapi_autobark/recipes/autogen")));
    }

    @Test
    void firstTagUpdateWritesTheRecipePackAndReloadsWithItSelected() throws IOException {
        // A stale folder in the generated_pack_<hex>_<n> form, expected to be removed by the
        // build.
        Path oldPack = Files.createDirectories(config.resolve("generated_pack_0123_1"));
        MinecraftServer server = start();

        List<Path> recipes = recipeFiles(activePack());
        List<String> inputs = recipes.stream()
                .map(file -> file.getFileName().toString().replaceAll("_[0-9a-f]+\\.json$", "")).toList();
        // Seven inputs. ghost_log is left out because stripped_ghost_log has no item. coated_log,
        // dead_log and burning_dead_log are left out because they resolve to nothing.
        assertEquals(List.of("brazilian_expansion_cupuacu_log", "minecraft_oak_log", "testmod_ash_wood",
                "testmod_birch_log", "testmod_elm_log", "testmod_lit_maple_log", "testmod_maple_log"), inputs);
        JsonObject recipe = JsonParser.parseString(Files.readString(recipes.get(6))).getAsJsonObject();
        assertEquals("testmod:maple_log",
                recipe.getAsJsonArray("ingredients").get(0).getAsJsonObject().get("item").getAsString());
        assertEquals("testmod:maple_bare",
                recipe.getAsJsonArray("result").get(0).getAsJsonObject().get("item").getAsString());

        JsonObject manifest =
                JsonParser.parseString(Files.readString(config.resolve("manifest.json"))).getAsJsonObject();
        // Matches the seven recipe files above.
        assertEquals(7, manifest.get("recipeCount").getAsInt());
        // Taken from the content line "mod farmersdelight 1.2.4".
        assertEquals("1.2.4", manifest.get("farmersdelightVersion").getAsString());
        assertTrue(Files.exists(config.resolve("overrides.json")));
        // The plain folder written by the finder stays.
        assertTrue(Files.exists(config.resolve("generated_pack")));
        assertFalse(Files.exists(oldPack));
        // After the reload, the mod's pack is the only one selected.
        assertEquals(List.of("yapi_autobark_generated"), server.m_129891_().m_10523_());
    }

    @Test
    void cachedPackIsKeptUntilModsOverridesOrRecipeFilesChange() throws Exception {
        start();
        Path first = activePack();
        // Same mods, overrides and recipe files, so the same folder is kept.
        start();
        assertEquals(first, activePack());

        // New overrides bytes change the fingerprint, so a new folder is built.
        Files.writeString(config.resolve("overrides.json"), "{}");
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        Path second = activePack();
        assertNotEquals(first, second);

        // A new mod changes the fingerprint too.
        ModList.get().addMod("latemod", "1.0");
        start();
        Path third = activePack();
        assertNotEquals(second, third);

        // Pack folder names carry the millisecond, and this rebuild has the same fingerprint.
        Thread.sleep(5);
        // Mods and overrides are unchanged here, so the rebuild comes from the pack's files no
        // longer matching, not from the fingerprint.
        Files.delete(recipeFiles(third).get(0));
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertNotEquals(third, activePack());
    }

    @Test
    void overridesWinOverEveryRuleAndBadEntriesAreIgnored() throws IOException {
        Files.createDirectories(config);
        // The _comment key is not applied: elm_log ends up at birch_log, not stripped_maple_log.
        // missing_log is not registered. "Not An Id" is not a valid id, so dead_log keeps its
        // null.
        Files.writeString(config.resolve("overrides.json"), """
                {"_comment": "testmod:elm_log -> testmod:stripped_maple_log",
                 "testmod:elm_log": "testmod:birch_log",
                 "testmod:coated_log": "testmod:maple_bare",
                 "testmod:missing_log": "testmod:birch_log",
                 "testmod:dead_log": "Not An Id"}""");
        start();
        // The override beats elm_log's own axe strip to maple_bare.
        assertEquals("testmod:birch_log", stripped("testmod:elm_log"));
        // The override beats the wax-off rule that otherwise skips coated_log.
        assertEquals("testmod:maple_bare", stripped("testmod:coated_log"));
        assertNull(stripped("testmod:dead_log"));
        // Blocks without an override keep their rule's answer.
        assertEquals("brazilian_expansion:stripped_cupuacu_log",
                stripped("brazilian_expansion:cupuacu_log"));

        // An empty overrides file leaves no override, so elm_log falls back to its own strip.
        Files.writeString(config.resolve("overrides.json"), "");
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertEquals("testmod:maple_bare", stripped("testmod:elm_log"));
    }

    @Test
    void lookupsNeedTheBuiltCacheAndAnswerFromIt() {
        // Before a build, lookups throw but the count is 0.
        StrippingResolver.invalidateCache();
        assertThrows(IllegalStateException.class, () -> stripped("minecraft:oak_log"));
        assertThrows(IllegalStateException.class, StrippingResolver::getResolvedMappings);
        assertEquals(0, StrippingResolver.getStrippablesCount());

        start();
        assertEquals("minecraft:stripped_oak_log", stripped("minecraft:oak_log"));
        // An unregistered id gives null rather than an exception.
        assertNull(stripped("testmod:not_registered"));
        Map<ResourceLocation, ResourceLocation> mappings = StrippingResolver.getResolvedMappings();
        // Mapped even though its stripped block has no item, so it gets no recipe.
        assertEquals(ResourceLocation.parse("testmod:stripped_ghost_log"),
                mappings.get(ResourceLocation.parse("testmod:ghost_log")));
        // The count is the size of the mapping, including mapped blocks that get no recipe.
        assertEquals(mappings.size(), StrippingResolver.getStrippablesCount());
    }

    @Test
    void nothingIsGeneratedWithoutARunningServerOrItsOverworld() {
        // With no current server, the tag update does nothing, not even create the config folder.
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertFalse(Files.exists(config));

        // The finder still runs and writes its folder, so only the manifest and the pointer are
        // checked.
        ExampleGame.startServer(MOD_BUS, null);
        assertFalse(Files.exists(config.resolve("manifest.json")));
        assertFalse(Files.exists(config.resolve("active_pack.txt")));
    }

    @Test
    void resolverAppliesItsRulesInOrder() {
        start();
        // The block's own axe strip beats its stripped_ name.
        assertEquals("testmod:maple_bare", stripped("testmod:maple_log"));
        // A special-state block maps through its base block's name, never its own strip...
        assertEquals("testmod:stripped_maple_log", stripped("testmod:lit_maple_log"));
        // ...and is skipped when the base has no stripped name.
        assertNull(stripped("testmod:burning_dead_log"));
        // A block an axe can dewax is skipped although its stripped_ name exists.
        assertNull(stripped("testmod:coated_log"));
        // Vanilla ids resolve like mod ids.
        assertEquals("minecraft:stripped_oak_log", stripped("minecraft:oak_log"));
        // The stripped_ prefix is tried before the _stripped suffix, which a wood-named block also gets.
        assertEquals("testmod:stripped_birch_log", stripped("testmod:birch_log"));
        // There is no stripped_ash_wood, so the suffix form ash_stripped_wood is used.
        assertEquals("testmod:ash_stripped_wood", stripped("testmod:ash_wood"));
        // dead_log is in forge:logs but has neither stripped name, so it gets null.
        assertNull(stripped("testmod:dead_log"));
        // An already stripped block has no further stripped name.
        assertNull(stripped("testmod:stripped_birch_log"));
    }

    @Test
    void packPointerFallsBackToThePlainFolder() throws IOException {
        Path plain = config.resolve("generated_pack");
        assertEquals(plain, GeneratedPackManager.getPackDir());
        Files.createDirectories(config);
        // A blank pointer, one leaving config, and other_pack all fall back. generated_pack_abc_1
        // is accepted below although its folder does not exist either, so the check is on the
        // name, not on the folder.
        for (String pointer : List.of(" \n", "../elsewhere", "other_pack")) {
            Files.writeString(config.resolve("active_pack.txt"), pointer);
            assertEquals(plain, GeneratedPackManager.getPackDir());
        }
        // The trailing newline is ignored.
        Files.writeString(config.resolve("active_pack.txt"), "generated_pack_abc_1\n");
        assertEquals(config.resolve("generated_pack_abc_1"), GeneratedPackManager.getPackDir());
    }

    @Test
    void unreadableManifestForcesARebuild() throws Exception {
        start();
        Path pack = activePack();
        // The fingerprint still matches, yet the unparsable manifest causes a new folder.
        Files.writeString(config.resolve("manifest.json"), "not json");
        // Pack folder names carry the millisecond, and this rebuild has the same fingerprint.
        Thread.sleep(5);
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertNotEquals(pack, activePack());
    }

    @Test
    void tagUpdateRaisedByTheOwnReloadIsSkipped() {
        // The superclass reload raises its own tag update while it runs; deleting overrides.json
        // first shows whether that nested update was handled.
        ServerLifecycleHooks.setCurrentServer(new MinecraftServer(new PackRepository(), new ServerLevel()) {
            @Override
            public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
                // An update that is not skipped writes the default overrides.json again.
                config.resolve("overrides.json").toFile().delete();
                return super.m_129861_(selectedIds);
            }
        });
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        // The outer update built the pack.
        assertTrue(Files.exists(config.resolve("manifest.json")));
        // overrides.json stays deleted, so the nested update was skipped.
        assertFalse(Files.exists(config.resolve("overrides.json")));
    }

    @Test
    void failedReloadDoesNotSkipTheNextTagUpdate() throws IOException {
        ServerLifecycleHooks.setCurrentServer(new MinecraftServer(new PackRepository(), new ServerLevel()) {
            @Override
            public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
                // The reload fails without raising any tag update.
                return CompletableFuture.failedFuture(new IOException("reload failed"));
            }
        });
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        // The pointer is written before the reload, so it exists despite the failure.
        Path pack = activePack();

        Files.writeString(config.resolve("overrides.json"), "{}");
        // Had the failed reload left the skip in place, this update would be ignored and the
        // folder would not change.
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        assertNotEquals(pack, activePack());
    }

    @Test
    void fingerprintCountsAMissingOverridesFileAsEmpty() throws Exception {
        Path overrides = Files.createDirectories(config).resolve("overrides.json");
        String missing = ModFingerprint.compute(overrides);
        // SHA-256 gives 32 bytes, which is 64 lower-case hex characters.
        assertTrue(missing.matches("[0-9a-f]{64}"));
        Files.writeString(overrides, "");
        // An empty file adds no bytes, exactly as a missing one.
        assertEquals(missing, ModFingerprint.compute(overrides));
        Files.writeString(overrides, "{}");
        assertNotEquals(missing, ModFingerprint.compute(overrides));
    }
}
