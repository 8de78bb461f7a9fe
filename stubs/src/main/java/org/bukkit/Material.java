// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE, DIRT, COBBLESTONE, TNT, BEDROCK, OAK_LOG, SPRUCE_LOG, DIAMOND, DIAMOND_SWORD, CHEST;

    /** The material of that name in any case, or null when there is none. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
