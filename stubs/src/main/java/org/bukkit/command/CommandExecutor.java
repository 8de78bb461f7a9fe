// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit.command;

public interface CommandExecutor {
    /** False makes the server send the command's usage. */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
