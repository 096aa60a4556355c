/*
 * Entry point that wires two listeners when the mod is constructed. The pack-finder listener goes
 * on the mod event bus so the generated datapack is offered as a server data source. The
 * tags-updated listener goes on the global Forge bus so the pack is checked and regenerated after
 * each tag update.
 */
package com.brarevex.autobark;

import com.brarevex.autobark.pack.GeneratedPackManager;
import com.brarevex.autobark.pack.PackFinderHandler;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("yapi_autobark")
public class YapiAutoBarkMod {
    public static final String MOD_ID = "yapi_autobark";
    public static final String MOD_NAME = "YAPI Auto Bark";
    public static final String MOD_VERSION = "1.0.9";

    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public YapiAutoBarkMod(FMLJavaModLoadingContext context) {
        IEventBus modBus = context.getModEventBus();
        modBus.addListener(PackFinderHandler::onAddPackFinders);
        MinecraftForge.EVENT_BUS.addListener(GeneratedPackManager::onTagsUpdated);
    }
}
