// Stand-in for Minecraft 1.20.1, written from this mod's calls; not the game's code.
package net.minecraft.resources;

/** An id "namespace:path"; m_135827_ is the namespace, m_135815_ the path. */
public record ResourceLocation(String m_135827_, String m_135815_) {
    public ResourceLocation {
        if (!m_135827_.matches("[a-z0-9_.-]+") || !m_135815_.matches("[a-z0-9_./-]+")) {
            // This stub throws IllegalArgumentException; the game throws
            // ResourceLocationException.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in id: " + m_135827_ + ":" + m_135815_);
        }
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** An id without a colon is in the minecraft namespace. */
    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return m_135827_ + ":" + m_135815_;
    }
}
