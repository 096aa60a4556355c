// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.server.packs;

public enum PackType { CLIENT_RESOURCES, SERVER_DATA }
