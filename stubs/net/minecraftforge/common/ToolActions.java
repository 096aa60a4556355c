// Stand-in for Forge 1.20.1, written from this mod's calls; not Forge's code.
package net.minecraftforge.common;

public final class ToolActions {
    public static final ToolAction AXE_STRIP = new ToolAction("axe_strip");
    public static final ToolAction AXE_WAX_OFF = new ToolAction("axe_wax_off");

    private ToolActions() {
    }
}
