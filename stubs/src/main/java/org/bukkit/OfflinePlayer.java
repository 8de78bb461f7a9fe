// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null while offline. */
    Player getPlayer();
}
