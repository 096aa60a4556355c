/*
 * Registers the generated datapack as a server-data pack source. Before adding the source it
 * ensures the active pack folder has its skeleton, and if that fails no source is added for this
 * event. The supplier calls GeneratedPackManager.getPackDir each time the pack's resources are
 * opened, so a reload after the pointer changes picks up the new folder.
 */
package com.brarevex.autobark.pack;

import com.brarevex.autobark.YapiAutoBarkMod;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraftforge.event.AddPackFindersEvent;
import net.minecraftforge.resource.PathPackResources;

public final class PackFinderHandler {
    /**
     * reloadGeneratedPack adds this id to the selection list when it requests a reload.
     */
    public static final String PACK_ID = "yapi_autobark_generated";

    private PackFinderHandler() {
    }

    public static void onAddPackFinders(AddPackFindersEvent event) {
        if (event.getPackType() != PackType.SERVER_DATA) {
            return;
        }

        try {
            GeneratedPackManager.ensurePackSkeleton();
        } catch (Exception e) {
            YapiAutoBarkMod.LOGGER.warn("Auto Bark: generated pack is not available yet", e);
            return;
        }

        event.addRepositorySource(consumer -> {
            Pack.ResourcesSupplier supplier =
                    name -> new PathPackResources(name, true, GeneratedPackManager.getPackDir());

            Pack pack = Pack.m_245429_(
                    PACK_ID,
                    Component.m_237113_("YAPI Auto Bark Generated"),
                    true,
                    supplier,
                    PackType.SERVER_DATA,
                    Pack.Position.BOTTOM,
                    PackSource.f_10528_
            );

            // The pack is offered to the repository only when a non-null Pack is created.
            if (pack != null) {
                consumer.accept(pack);
            }
        });
    }
}
