// The game's part, played by a short program: it starts the mod as Forge would and runs one server
// start over a content file. Not part of the mod.
package game;

import com.brarevex.autobark.YapiAutoBarkMod;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ExampleGame {
    private ExampleGame() {
    }

    /** Arguments: a game folder and a content file. */
    public static void main(String[] args) throws IOException {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        // Set before the server starts, since the mod's config folder lies under the game folder
        // (config/yapi_autobark in the tests).
        FMLPaths.setGameDir(Path.of(args[0]));
        loadContent(Files.readAllLines(Path.of(args[1])));
        MinecraftServer server = startServer(constructMod(), new ServerLevel());
        System.out.println("Selected data packs: " + server.m_129891_().m_10523_());
    }

    /**
     * Lines "mod ID VERSION" add a loaded mod; lines "block ID [#TAG ...] [strip=ID] [waxoff=ID]
     * [noitem]" register a block, with its item unless noitem, in its tags, and answering an axe
     * strip or wax-off with the block named. Blank lines and # lines are skipped.
     */
    public static void loadContent(List<String> lines) {
        for (String line : lines) {
            // Trimmed first, so an indented line gives no leading empty word and a blank line
            // splits to [""]: "  " gives one word "".
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("mod")) {
                // Needs both ID and VERSION; a shorter line throws ArrayIndexOutOfBoundsException.
                ModList.get().addMod(words[1], words[2]);
                continue;
            }
            if (!words[0].equals("block")) {
                throw new IllegalArgumentException("Unknown content line: " + line);
            }
            ResourceLocation id = ResourceLocation.parse(words[1]);
            // Filled by the options below after the block exists; the override reads it at each
            // call, so these later puts still count.
            Map<ToolAction, ResourceLocation> results = new HashMap<>();
            Block block = new Block() {
                @Override
                public BlockState getToolModifiedState(BlockState state, UseOnContext context, ToolAction action,
                                                       boolean simulate) {
                    ResourceLocation result = results.get(action);
                    // The target is looked up when the axe is used, not here, so it may be a block
                    // registered by a later line, as maple_bare after maple_log in the tests. An
                    // action with no entry keeps the base behaviour.
                    return result == null ? super.getToolModifiedState(state, context, action, simulate)
                            : ForgeRegistries.BLOCKS.getValue(result).m_49966_();
                }
            };
            boolean withItem = true;
            for (int i = 2; i < words.length; i++) {
                String word = words[i];
                if (word.startsWith("#")) {
                    block.tags.add(BlockTags.create(ResourceLocation.parse(word.substring(1))));
                } else if (word.startsWith("strip=")) {
                    // 6 is the length of "strip="; waxoff= below skips 7.
                    results.put(ToolActions.AXE_STRIP, ResourceLocation.parse(word.substring(6)));
                } else if (word.startsWith("waxoff=")) {
                    results.put(ToolActions.AXE_WAX_OFF, ResourceLocation.parse(word.substring(7)));
                } else if (word.equals("noitem")) {
                    withItem = false;
                } else {
                    throw new IllegalArgumentException("Unknown block option: " + word);
                }
            }
            // Block and item share the id; with noitem there is only the block, so a stripped
            // block registered that way can get no recipe.
            ForgeRegistries.BLOCKS.register(id, block);
            if (withItem) {
                ForgeRegistries.ITEMS.register(id, new Item());
            }
        }
    }

    /**
     * As Forge does: reads the mod's entry in mods.toml, adds it to the loaded mods and constructs
     * the @Mod class of that id with a loading context. Returns the mod's bus.
     */
    public static IEventBus constructMod() throws IOException {
        String modsToml;
        try (InputStream in = ExampleGame.class.getResourceAsStream("/META-INF/mods.toml")) {
            modsToml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String modId = tomlValue(modsToml, "modId");
        // Only the first modId in the file is read, and it must equal the id on YapiAutoBarkMod's
        // @Mod.
        if (!modId.equals(YapiAutoBarkMod.class.getAnnotation(Mod.class).value())) {
            throw new IllegalStateException("No @Mod class for " + modId);
        }
        // Listed like any loaded mod, so its id and version also enter ModFingerprint's digest.
        ModList.get().addMod(modId, tomlValue(modsToml, "version"));
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        new YapiAutoBarkMod(context);
        // Handlers the mod registers on this bus, such as its pack finder, are reached only by
        // posting to it.
        return context.getModEventBus();
    }

    private static String tomlValue(String toml, String key) {
        // (?m) lets ^ match at any line start, so the key must open a line and the value be
        // double-quoted: version = "1.0" gives 1.0, version = 1.0 does not match.
        Matcher m = Pattern.compile("(?m)^" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!m.find()) {
            throw new IllegalStateException("mods.toml has no " + key);
        }
        return m.group(1);
    }

    /**
     * Finds the server data packs through the mod bus and selects them all, starts a server with
     * the overworld given (null: not created yet) and raises the tag update of a server start.
     */
    public static MinecraftServer startServer(IEventBus modBus, ServerLevel overworld) {
        PackRepository packs = new PackRepository();
        // Posted on the mod bus, where the mod listens for pack finders; the packs found enter the
        // repository at once.
        modBus.post(new AddPackFindersEvent(PackType.SERVER_DATA, packs::addSource));
        // Everything found is selected, the generated pack included.
        packs.setSelected(packs.getAvailableIds());
        MinecraftServer server = new MinecraftServer(packs, overworld);
        // Set before the tag update, whose handler works through the current server; with none,
        // nothing is generated.
        ServerLifecycleHooks.setCurrentServer(server);
        // On the game bus: the mod's tag handler is not on the mod bus.
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent());
        return server;
    }
}
