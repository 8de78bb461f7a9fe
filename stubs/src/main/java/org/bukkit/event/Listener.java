// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit.event;

public interface Listener {
}
