/*
 * Builds a map from each registered block that looks like a natural log or wood to its stripped
 * block, then answers lookups from that map. buildCache walks the block registry once. For each
 * block it tries these in order: a loaded override, a special-state prefix mapped through its base
 * name, two axe-strip probes, a map read by reflection from AxeItem's static fields, and last a
 * name-based guess. After the scan it writes every loaded override over the result. The static
 * resolvedMap is the shared state: it stays null until buildCache finishes, the lookup methods
 * throw until then, and invalidateCache resets it so the next buildCache rescans.
 */
package com.brarevex.autobark.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brarevex.autobark.YapiAutoBarkMod;

import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves a basic input log block to its stripped counterpart for the current server.
 *
 * Strategy:
 * 1) Built-in explicit compatibility overrides and manual overrides from config/yapi_autobark/overrides.json
 * 2) Special-state prefixed blocks (lit_, smoldering_, ...) resolved through their base block's name
 * 3) Probe getToolModifiedState(AXE_STRIP) with a real and a null level context
 * 4) Explicit STRIPPABLES map (reflection) — fallback for standard vanilla axe entries
 * 5) Known-log heuristics — naming convention (stripped_ prefix, _log/_wood suffix replacement)
 */
public final class StrippingResolver {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private StrippingResolver() {}

    // ── state ─────────────────────────────────────────────────────────────────────

    private static Map<Block, Block> resolvedMap = null;

    /** Forces rebuild of the cache on the next buildCache() call. */
    public static void invalidateCache() {
        // With the map null, buildCache's early return no longer fires, so the next call rescans
        // the registry; findStrippedBlockId and getResolvedMappings throw IllegalStateException
        // until that rebuild completes.
        resolvedMap = null;
    }

    // ── constants ─────────────────────────────────────────────────────────────────

    /** Path of the manual override file: config/yapi_autobark/overrides.json */
    public static Path getOverridesPath() {
        return FMLPaths.CONFIGDIR.get().resolve(YapiAutoBarkMod.MOD_ID).resolve("overrides.json");
    }

    /**
     * Writes the example file only when no file exists, so a file the user has edited is left as
     * it is; loadOverrides calls this before reading.
     */
    public static void ensureDefaultOverrides() {
        Path overrides = getOverridesPath();
        if (!Files.exists(overrides)) {
            writeDefaultOverrides(overrides);
        }
    }

    /** Tags used to detect wood logs. */
    private static final List<TagKey<Block>> LOG_TAGS = List.of(
            BlockTags.f_13106_,
            BlockTags.f_13105_,
            BlockTags.create(ResourceLocation.fromNamespaceAndPath("forge", "logs")),
            BlockTags.create(ResourceLocation.fromNamespaceAndPath("forge", "logs_that_burn"))
    );

    /** Suffixes used as fallback for naming convention. */
    private static final List<String> WOOD_SUFFIXES = List.of("_hyphae", "_stem", "_bark", "_wood", "_log");
    /**
     * buildCache stops at the first prefix a path starts with. Example: "lit_oak_log" gives base
     * path "oak_log". None of these prefixes begins another, so their order does not change which
     * one matches.
     */
    private static final List<String> SPECIAL_STATE_PREFIXES = List.of(
            "smoldering_", "burning_", "on_fire_", "lit_", "ignited_");

    /**
     * These are added before the overrides.json entries, so a file entry for the same input block
     * replaces a built-in one. Built-ins whose blocks are not registered are dropped without a
     * warning.
     */
    private static final Map<String, String> BUILT_IN_OVERRIDES = Map.ofEntries(
            Map.entry("brazilian_expansion:acai_palm_log", "brazilian_expansion:stripped_acai_palm_log"),
            Map.entry("brazilian_expansion:acai_palm_wood", "brazilian_expansion:stripped_acai_palm_wood"),
            Map.entry("brazilian_expansion:chestnut_tree_log", "brazilian_expansion:stripped_chestnut_tree_log"),
            Map.entry("brazilian_expansion:chestnut_tree_wood", "brazilian_expansion:stripped_chestnut_tree_wood"),
            Map.entry("brazilian_expansion:cupuacu_log", "brazilian_expansion:stripped_cupuacu_log"),
            Map.entry("brazilian_expansion:cupuacu_wood", "brazilian_expansion:stripped_cupuacu_wood"),
            Map.entry("brazilian_expansion:samauma_log", "brazilian_expansion:stripped_samauma_log"),
            Map.entry("brazilian_expansion:samauma_wood", "brazilian_expansion:stripped_samauma_wood")
    );

    // ── build cache ───────────────────────────────────────────────────────────────

    public static void buildCache(ServerLevel level) {
        // The scan runs only on the first call after startup or after invalidateCache; later calls
        // return at once.
        if (resolvedMap != null) return;

        Map<Block, Block> result = new HashMap<>();
        // Counts only blocks in a log tag or in STRIPPABLES that ended with no mapping; the total
        // is reported once at the end.
        int skippedKnownLogs = 0;

        // One hit result and one item stack serve every probe, so the hit position is not the
        // probed block's position.
        BlockHitResult hit = new BlockHitResult(Vec3.f_82478_, Direction.UP, BlockPos.f_121853_, false);
        ItemStack axe = new ItemStack(Items.f_42386_);
        // realCtx carries the server level and nullCtx carries none; Priority 4 retries with
        // nullCtx only when the real-level probe gave nothing or threw. Both contexts have a null
        // player.
        UseOnContext realCtx = new UseOnContext(level, null, InteractionHand.MAIN_HAND, axe, hit);
        UseOnContext nullCtx = new UseOnContext(null,  null, InteractionHand.MAIN_HAND, axe, hit);

        // Loaded before the scan because Priority 1 reads it for each block and the final pass
        // applies it again.
        Map<Block, Block> overridesMap = loadOverrides();
        YapiAutoBarkMod.LOGGER.info("Auto Bark: overrides: {} entries", overridesMap.size());

        // Empty when no AxeItem field passes findStrippablesMap's checks. Priority 5 then never
        // fires, and STRIPPABLES membership no longer marks a block as log-like.
        Map<Block, Block> strippablesMap = findStrippablesMap();
        YapiAutoBarkMod.LOGGER.info("Auto Bark: STRIPPABLES: {} entries", strippablesMap.size());

        for (Map.Entry<ResourceKey<Block>, Block> registryEntry : ForgeRegistries.BLOCKS.getEntries()) {
            ResourceLocation inputId = registryEntry.getKey().m_135782_();
            Block inputBlock = registryEntry.getValue();
            String path = inputId.m_135815_();
            String ns  = inputId.m_135827_();

            // fast-skip anything that cannot be a natural log
            if (path.startsWith("stripped_") || path.contains("_stripped_")
                    || path.endsWith("_stripped") || path.startsWith("waxed_")) continue;

            // Only the default state is probed, so strip results that depend on other state
            // properties are not seen.
            BlockState inputState = inputBlock.m_49966_();

            // determine "log-ness" — used both for fallback heuristics and for skipper logging
            boolean inLogTag = LOG_TAGS.stream().anyMatch(inputState::m_204336_);
            boolean inStrippables = strippablesMap.containsKey(inputBlock);

            Block strippedBlock = null;
            String resolveMethod = null;

            // ── Priority 1: explicit manual overrides (compat for tricky blocks) ──
            strippedBlock = overridesMap.get(inputBlock);
            if (strippedBlock != null) resolveMethod = "override";

            // Special state-specific blocks (e.g. lit_ or smoldering_ variants) are mapped
            // through the naming convention of their base block.
            if (strippedBlock == null) {
                // Only the first matching prefix is tried, because the break ends the loop whether
                // or not the base resolved. Example: "smoldering_birch_log" gives ns:birch_log,
                // which tryNamingConvention turns into ns:stripped_birch_log when that block
                // exists.
                for (String prefix : SPECIAL_STATE_PREFIXES) {
                    if (!path.startsWith(prefix)) continue;

                    String basePath = path.substring(prefix.length());
                    ResourceLocation baseId = ResourceLocation.fromNamespaceAndPath(ns, basePath);
                    strippedBlock = tryNamingConvention(baseId);
                    if (strippedBlock != null) {
                        resolveMethod = "special-state(" + prefix + ")";
                    }
                    break;
                }
                // Do not strip a special-state block directly; without a base mapping it is skipped.
                if (strippedBlock == null && SPECIAL_STATE_PREFIXES.stream().anyMatch(path::startsWith)) continue;
            }

            // ── Priority 2: blocks an axe can dewax are waxed variants, not logs — skip them ──
            // This dewax probe runs even for override or special-state hits, so any block an axe
            // can dewax is dropped from the scan; a manual override for it still applies in the
            // final pass.
            try {
                // A thrown exception is swallowed here, and the block goes on to the strip probes.
                BlockState dewaxed = inputState.getToolModifiedState(realCtx, ToolActions.AXE_WAX_OFF, false);
                if (dewaxed != null && dewaxed != inputState) continue;
            } catch (Exception ignored) {}

            // ── Priority 3: probe axe stripping with the real server level ──
            if (strippedBlock == null) {
                try {
                    // The comparison is by reference: a hook that returns the same state instance
                    // counts as no change.
                    BlockState st = inputState.getToolModifiedState(realCtx, ToolActions.AXE_STRIP, false);
                    if (st != null && st != inputState) {
                        // Only the block is kept; the property values of the returned state are
                        // not carried into the map.
                        strippedBlock = st.m_60734_();
                        resolveMethod = "getToolModifiedState(realLevel)";
                    }
                } catch (Exception e) {
                    // A failure is only logged at debug level, and the block falls through to the
                    // null-level probe.
                    YapiAutoBarkMod.LOGGER.debug("Auto Bark: {} real-level strip probe failed: {}",
                            inputId, e.getMessage());
                }
            }

            // ── Priority 4: probe axe stripping without a level ──
            if (strippedBlock == null) {
                try {
                    // Exceptions here are ignored without logging, and the block falls through to
                    // STRIPPABLES and the naming rules.
                    BlockState st = inputState.getToolModifiedState(nullCtx, ToolActions.AXE_STRIP, false);
                    if (st != null && st != inputState) {
                        strippedBlock = st.m_60734_();
                        resolveMethod = "getToolModifiedState(nullLevel)";
                    }
                } catch (Exception ignored) {}
            }

            // ── Priority 5: reflection STRIPPABLES map ──
            if (strippedBlock == null && inStrippables) {
                // Reached only when both probes produced nothing.
                strippedBlock = strippablesMap.get(inputBlock);
                if (strippedBlock != null) resolveMethod = "STRIPPABLES";
            }

            // ── Priority 6: naming convention (known logs/basic wood) ──
            if (strippedBlock == null && (inLogTag || inStrippables || looksLikeWoodBlock(path))) {
                // Guarded by the log checks so that an arbitrary block that happens to have a
                // stripped_ sibling is not mapped; looksLikeWoodBlock lets untagged paths such as
                // "foo_stem" through.
                strippedBlock = tryNamingConvention(inputId);
                if (strippedBlock != null) resolveMethod = "naming convention";
            }

            // A block that maps to itself is never stored, so every entry in the cache changes the
            // block.
            if (strippedBlock != null && strippedBlock != inputBlock) {
                result.put(inputBlock, strippedBlock);
                YapiAutoBarkMod.LOGGER.debug("Auto Bark: {} -> {} via {}",
                        inputId, ForgeRegistries.BLOCKS.getKey(strippedBlock), resolveMethod);
            } else if (inLogTag || inStrippables) {
                // Known log that Auto Bark could not connect to a stripped block.
                // Keep scanning, but make the cause visible in debug logs instead of silently
                // looking broken when a custom mod has no registered stripped variant.
                skippedKnownLogs++;
                YapiAutoBarkMod.LOGGER.debug("Auto Bark: skipped {} [tags={} explicit={}]",
                        inputId, inLogTag, inStrippables);
            }
        }

        // manual overrides always win — apply last
        for (Map.Entry<Block, Block> override : overridesMap.entrySet()) {
            // An override replaces any scan result for the same input. It also covers blocks the
            // scan skipped with continue: stripped or waxed names, special-state blocks with no
            // base, and dewaxable blocks. Self-mappings are still refused.
            Block inputBlock = override.getKey();
            Block strippedBlock = override.getValue();
            if (inputBlock != strippedBlock) result.put(inputBlock, strippedBlock);
        }

        // Assigned only after the full scan, so lookups never see a half-built map; if an
        // exception escaped the loop, the field would stay null and the next call would retry.
        resolvedMap = result;
        if (skippedKnownLogs > 0) {
            YapiAutoBarkMod.LOGGER.info("Auto Bark: skipped {} log-like blocks without a stripped variant",
                    skippedKnownLogs);
        }
        YapiAutoBarkMod.LOGGER.info("Auto Bark: ready, {} recipes", result.size());
    }

    // ── manual overrides ──────────────────────────────────────────────────────────

    private static Map<Block, Block> loadOverrides() {
        // Creates the example file first, so a fresh install reads that file instead of hitting a
        // missing-file error.
        ensureDefaultOverrides();

        Map<Block, Block> result = new HashMap<>();
        // Built-ins go in first so that overrides.json entries for the same input replace them.
        for (Map.Entry<String, String> entry : BUILT_IN_OVERRIDES.entrySet()) {
            addOverride(result, entry.getKey(), entry.getValue(), "built-in compat");
        }

        Path overrides = getOverridesPath();
        try (Reader reader = Files.newBufferedReader(overrides)) {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> raw = new Gson().fromJson(reader, type);
            // Gson returns null for an empty file; in that case the built-ins are returned alone.
            if (raw == null) return result;

            for (Map.Entry<String, String> entry : raw.entrySet()) {
                if (entry.getKey().startsWith("_")) continue; // skip comment keys
                addOverride(result, entry.getKey(), entry.getValue(), "overrides.json");
            }
        } catch (Exception e) {
            // Gson parses the whole file before any entry is added, so a read or JSON error leaves
            // only the built-ins. Errors for single entries are caught inside addOverride instead.
            YapiAutoBarkMod.LOGGER.warn("Auto Bark: failed to read overrides.json: {}", e.getMessage());
        }
        return result;
    }

    /**
     * Stores the pair only when both ids name registered blocks other than Blocks.f_50016_. A
     * malformed id makes parse throw; that is caught and logged with its source, so one bad entry
     * does not stop the others. A missing block is warned about only for overrides.json entries.
     */
    private static void addOverride(Map<Block, Block> target, String inputId, String strippedId,
                                    String source) {
        try {
            Block input = ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(inputId));
            Block stripped = ForgeRegistries.BLOCKS.getValue(ResourceLocation.parse(strippedId));
            if (input != null && input != Blocks.f_50016_ && stripped != null && stripped != Blocks.f_50016_) {
                target.put(input, stripped);
            } else if ("overrides.json".equals(source)) {
                YapiAutoBarkMod.LOGGER.warn("Auto Bark: override ignored, block not found: {} -> {}",
                        inputId, strippedId);
            }
        } catch (Exception e) {
            YapiAutoBarkMod.LOGGER.warn("Auto Bark: invalid {} mapping ignored: {} -> {} ({})",
                    source, inputId, strippedId, e.getMessage());
        }
    }

    /**
     * Creates the config directory if needed and writes an example file. loadOverrides skips its
     * underscore-prefixed keys, and it parses the two example entries like any other, dropping
     * them with a warning when those blocks are not registered.
     */
    private static void writeDefaultOverrides(Path path) {
        try {
            Files.createDirectories(path.getParent());
            // The doubled backslashes put \" into the written file, which JSON reads as a quote
            // inside the comment string.
            String content = """
                    {
                      "_comment": "Manual mappings: \\"input_block\\": \\"stripped_block\\"",
                      "_comment2": "Use this for blocks that are not detected automatically.",
                      "_comment3": "Add entries using the examples below.",
                      "nethers_exoticism:ramboutan_log":  "nethers_exoticism:stripped_rambutan_log",
                      "nethers_exoticism:ramboutan_wood": "nethers_exoticism:stripped_rambutan_wood"
                    }
                    """;
            Files.writeString(path, content);
        } catch (Exception e) {
            YapiAutoBarkMod.LOGGER.warn("Auto Bark: failed to create overrides.json: {}", e.getMessage());
        }
    }

    // ── naming convention ─────────────────────────────────────────────────────────

    private static Block tryNamingConvention(ResourceLocation inputId) {
        String ns   = inputId.m_135827_();
        String path = inputId.m_135815_();

        // First tries the stripped_ prefix on the whole path: ns:oak_log tries
        // ns:stripped_oak_log.
        Block candidate = resolveBlock(ns, "stripped_" + path);
        if (candidate != null) return candidate;

        // Next, for the one suffix the path ends with (none of these suffixes ends another), it
        // inserts _stripped before that suffix: ns:crimson_stem tries ns:crimson_stripped_stem.
        for (String suffix : WOOD_SUFFIXES) {
            if (!path.endsWith(suffix)) continue;
            String base = path.substring(0, path.length() - suffix.length());
            candidate = resolveBlock(ns, base + "_stripped" + suffix);
            if (candidate != null) return candidate;
            break; // suffix matched but no stripped variant found
        }

        return null;
    }

    /**
     * True for any path ending in one of the wood suffixes, such as "birch_wood". It lets untagged
     * blocks reach the naming convention.
     */
    private static boolean looksLikeWoodBlock(String path) {
        return WOOD_SUFFIXES.stream().anyMatch(path::endsWith);
    }

    /**
     * Returns null for unknown ids and for ids that resolve to Blocks.f_50016_, so callers can
     * read null as "no such block".
     */
    private static Block resolveBlock(String namespace, String path) {
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.fromNamespaceAndPath(namespace, path));
        return (block != null && block != Blocks.f_50016_) ? block : null;
    }

    // ── lookups ───────────────────────────────────────────────────────────────────

    public static ResourceLocation findStrippedBlockId(ResourceLocation inputId) {
        // Throws instead of returning null so that a missing buildCache call is not mistaken for
        // "no stripped variant".
        if (resolvedMap == null) throw new IllegalStateException(
                "StrippingResolver.buildCache() was not called before findStrippedBlockId");

        Block inputBlock = ForgeRegistries.BLOCKS.getValue(inputId);
        // Returns null for an unregistered id and for a registered block with no cached mapping.
        if (inputBlock == null) return null;

        Block strippedBlock = resolvedMap.get(inputBlock);
        if (strippedBlock == null) return null;

        ResourceLocation strippedId = ForgeRegistries.BLOCKS.getKey(strippedBlock);
        // The equality check applies buildCache's no-self-mapping rule again at the id level.
        return (strippedId != null && !strippedId.equals(inputId)) ? strippedId : null;
    }

    /**
     * Returns a new map keyed by ids. Its order follows the iteration order of the HashMap cache,
     * so it is not sorted.
     */
    public static Map<ResourceLocation, ResourceLocation> getResolvedMappings() {
        if (resolvedMap == null) throw new IllegalStateException(
                "StrippingResolver.buildCache() was not called before getResolvedMappings");

        Map<ResourceLocation, ResourceLocation> result = new LinkedHashMap<>();
        for (Map.Entry<Block, Block> entry : resolvedMap.entrySet()) {
            ResourceLocation inputId    = ForgeRegistries.BLOCKS.getKey(entry.getKey());
            ResourceLocation strippedId = ForgeRegistries.BLOCKS.getKey(entry.getValue());
            if (inputId != null && strippedId != null && !inputId.equals(strippedId))
                result.put(inputId, strippedId);
        }
        return result;
    }

    public static int getStrippablesCount() {
        // Unlike the lookups, this returns 0 instead of throwing before buildCache runs. It counts
        // every cached pair, whatever rule produced it.
        return resolvedMap == null ? 0 : resolvedMap.size();
    }

    // ── reflection ────────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static Map<Block, Block> findStrippablesMap() {
        // Scans all of AxeItem's declared fields instead of naming one, and accepts the first
        // static Map whose entries are all Block to Block and which contains the expected vanilla
        // pair.
        for (Field field : AxeItem.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            if (!Map.class.isAssignableFrom(field.getType())) continue;
            try {
                field.setAccessible(true);
                Object value = field.get(null);
                // Empty maps are skipped because the all-Block check below would pass on them with
                // no entries to test.
                if (!(value instanceof Map<?, ?> rawMap) || rawMap.isEmpty()) continue;

                boolean looksLikeBlockMap = rawMap.entrySet().stream()
                        .allMatch(e -> e.getKey() instanceof Block && e.getValue() instanceof Block);
                if (!looksLikeBlockMap) continue;

                // The field's own map object is returned, so buildCache reads whatever that field
                // holds at scan time.
                Map<Block, Block> blockMap = (Map<Block, Block>) rawMap;

                // sanity check on a known vanilla entry
                if (!Blocks.f_50010_.equals(blockMap.get(Blocks.f_49999_))) continue;

                return blockMap;
            } catch (IllegalAccessException ignored) {}
        }
        // With an empty result, Priority 5 and the STRIPPABLES log signal are off, and only tags
        // and suffixes decide.
        return Collections.emptyMap();
    }
}
