/*
 * Stops players from placing configured materials and lets admins search player inventories and
 * containers for matching items, recording each find in a per-player YAML file. onEnable loads the
 * config and messages first, then the material list that both onBlockPlace and searchInventory
 * read. The reload command rebuilds that list, the prefix and the message texts. onCommand sends
 * search to scanPlayer and scan all to scanAll, and both funnel into searchInventory, which hands
 * each match to logFound to append under founddata. Tab completion offers the same subcommand
 * words that onCommand accepts.
 */
package me.torvolia.blockguard;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

public class BlockGuard extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Materials parsed from blocks.unplaceable; the whole list is replaced on reload and checked
     * both on placement and when the search query is "unplaceable".
     */
    private List<Material> unplaceableBlocks;
    private FileConfiguration messages;
    /**
     * Colour-translated prefix put before every message and log line, so loadMessages must run
     * before anything logs it.
     */
    private String prefix;
    /**
     * The founddata directory set in onEnable; logFound builds every player file path from it.
     */
    private File dataFolder;

    @Override
    public void onEnable() {
        // Runs before loadUnplaceableBlocks so that on first start getConfig reads the bundled
        // defaults from a real file.
        saveDefaultConfig();
        loadMessages();
        loadUnplaceableBlocks();

        dataFolder = new File(getDataFolder(), "founddata");
        // A failed mkdirs only logs a warning; the plugin keeps running and logFound tries to
        // create the parent again later.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            getLogger().warning(prefix + "Could not create founddata folder");
        }

        // getCommand gives null when bg is not declared for the plugin; the command then stays
        // unhandled, but the placement listener is still registered.
        PluginCommand cmd = getCommand("bg");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
        getServer().getPluginManager().registerEvents(this, this);

        getLogger().info(prefix + ChatColor.GREEN + "Enabled");
    }

    private void loadMessages() {
        File msgFile = new File(getDataFolder(), "messages.yml");
        // Passing false means an existing, possibly edited, messages.yml is never overwritten.
        if (!msgFile.exists()) saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(msgFile);
        prefix = ChatColor.translateAlternateColorCodes('&',
                messages.getString("prefix", "&7[BlockGuard]&r "));
    }

    private void loadUnplaceableBlocks() {
        unplaceableBlocks = new ArrayList<>();
        for (String s : getConfig().getStringList("blocks.unplaceable")) {
            try {
                // Names are upper-cased, so "bedrock" resolves to BEDROCK; an unknown name is
                // logged and skipped rather than aborting the rest of the list.
                unplaceableBlocks.add(Material.valueOf(s.toUpperCase()));
            } catch (IllegalArgumentException e) {
                getLogger().warning(prefix + "Invalid material in config: " + s);
            }
        }
    }

    private String msg(String key) {
        // A missing key yields an empty string, so the sender sees only the prefix.
        return ChatColor.translateAlternateColorCodes('&', messages.getString(key, ""));
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (unplaceableBlocks.contains(e.getBlock().getType())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(prefix + msg("blocked-placement"));
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(prefix + msg("help"));
            return true;
        }
        String sub = args[0].toLowerCase();
        // Either permission counts as admin; the check only matters while plugin.permissions is
        // true, and it defaults to true when the key is absent.
        boolean isAdmin = sender.hasPermission("blockguard.*") || sender.hasPermission("blockguard.admin");

        if ("reload".equals(sub)) {
            if (!isAdmin && getConfig().getBoolean("plugin.permissions", true)) {
                sender.sendMessage(prefix + msg("no-permission"));
                return true;
            }
            // The config reloads before loadUnplaceableBlocks so the list comes from the fresh
            // file, and messages reload before the reply so the reply uses the new text.
            reloadConfig();
            loadMessages();
            loadUnplaceableBlocks();
            sender.sendMessage(prefix + msg("reloaded"));
            return true;
        }
        if ("update".equals(sub)) {
            if (!isAdmin && getConfig().getBoolean("plugin.permissions", true)) {
                sender.sendMessage(prefix + msg("no-permission"));
                return true;
            }
            // Update only checks permission and replies.
            sender.sendMessage(prefix + msg("update-done"));
            return true;
        }
        if ("search".equals(sub)) {
            if (!isAdmin && getConfig().getBoolean("plugin.permissions", true)) {
                sender.sendMessage(prefix + msg("no-permission"));
                return true;
            }
            // Extra arguments are ignored, e.g. "/bg search Steve diamond extra" searches for
            // diamond.
            if (args.length < 3) {
                sender.sendMessage(prefix + msg("usage-search"));
                return true;
            }
            String playerName = args[1];
            String query = args[2];
            scanPlayer(sender, playerName, query);
            return true;
        }
        if ("scan".equals(sub)) {
            if (!isAdmin && getConfig().getBoolean("plugin.permissions", true)) {
                sender.sendMessage(prefix + msg("no-permission"));
                return true;
            }
            // /bg scan all <mode> <query>
            if (args.length == 4 && "all".equalsIgnoreCase(args[1])) {
                String mode = args[2].toLowerCase();
                String query = args[3];
                scanAll(sender, mode, query);
                // Sent only after scanAll returns, because the whole scan runs synchronously
                // inside the command.
                sender.sendMessage(prefix + msg("scan-all-done"));
                return true;
            }
            sender.sendMessage(prefix + msg("usage-scan"));
            return true;
        }
        sender.sendMessage(prefix + msg("help"));
        return true;
    }

    private void scanPlayer(CommandSender sender, String name, String query) {
        // Takes the first case-insensitive name match and skips entries whose name is null.
        OfflinePlayer op = Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(p -> p.getName() != null && p.getName().equalsIgnoreCase(name))
                .findFirst().orElse(null);
        if (op == null) {
            sender.sendMessage(prefix + msg("player-not-found"));
            return;
        }
        Player player = op.getPlayer();
        int total = 0;
        // getPlayer is null for a player who is not online, so an offline player reports a count
        // of 0.
        if (player != null) {
            total += searchInventory(player.getInventory(), op.getUniqueId(), "Inventory", query);
            total += searchInventory(player.getEnderChest(), op.getUniqueId(), "EnderChest", query);
        }
        sender.sendMessage(prefix + msg("search-result").replace("{count}", String.valueOf(total)));
    }

    private void scanAll(CommandSender sender, String mode, String query) {
        // Every mode except "unloaded" scans loaded chunks, "loaded" and "all" included;
        // "unloaded" skips every chunk, leaving only player inventories.
        boolean unloadedOnly = "unloaded".equals(mode);

        for (OfflinePlayer op : Bukkit.getOfflinePlayers()) {
            Player player = op.getPlayer();
            if (player != null) {
                // Counts are discarded here; only the logging side effect of searchInventory is
                // used.
                searchInventory(player.getInventory(), op.getUniqueId(), "Inventory", query);
                searchInventory(player.getEnderChest(), op.getUniqueId(), "EnderChest", query);
            }
        }

        for (World world : Bukkit.getWorlds()) {
            // Only chunks currently loaded are visited.
            for (Chunk chunk : world.getLoadedChunks()) {
                if (!unloadedOnly) {
                    scanChunk(chunk, query);
                }
            }
        }
    }

    private void scanChunk(Chunk chunk, String query) {
        for (BlockState bs : chunk.getTileEntities()) {
            if (bs instanceof Container) {
                Container cont = (Container) bs;
                // With a null UUID, logFound returns at once, so container matches are counted but
                // not written anywhere.
                searchInventory(cont.getInventory(), null,
                        bs.getLocation().toString(), query);
            }
        }
    }

    private int searchInventory(Inventory inv, UUID uuid, String label, String query) {
        int count = 0;
        // Empty slots come back as null and are skipped; each matching stack counts once, so 64
        // diamonds in one slot add 1.
        for (ItemStack item : inv.getContents()) {
            if (item == null) continue;
            // The word "unplaceable" switches to membership in the configured list; any other
            // query is a case-insensitive substring of the material name, e.g. "diamond" matches
            // DIAMOND_SWORD.
            boolean match = "unplaceable".equalsIgnoreCase(query)
                    ? unplaceableBlocks.contains(item.getType())
                    : item.getType().name().toLowerCase().contains(query.toLowerCase());
            if (match) {
                count++;
                logFound(uuid, label, item);
            }
        }
        return count;
    }

    private void logFound(UUID uuid, String location, ItemStack item) {
        if (uuid == null) return;
        File playerFile = new File(dataFolder, uuid.toString() + ".yml");
        // A missing file loads as an empty configuration; each call reads and rewrites the whole
        // file, so the cost grows with the file's size.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(playerFile);
        // Keys come from the current millisecond: if entry_5000 already exists, the loop tries
        // entry_5000_1, then entry_5000_2, until one is free.
        String baseKey = "entry_" + System.currentTimeMillis();
        String key = baseKey;
        // several finds within the same millisecond must not overwrite each other
        int suffix = 1;
        while (data.contains(key)) {
            key = baseKey + "_" + suffix++;
        }
        data.set(key + ".player", uuid.toString());
        data.set(key + ".loc", location);
        data.set(key + ".type", item.getType().name());
        data.set(key + ".time", LocalDateTime.now().toString());
        try {
            // Errors here are ignored; save below reports its own failure.
            playerFile.getParentFile().mkdirs();
            playerFile.createNewFile();
        } catch (IOException ignored) {}
        try {
            data.save(playerFile);
        } catch (IOException e) {
            getLogger().warning(prefix + "Could not save data for " + uuid);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd,
                                      String alias, String[] args) {
        if (args.length == 1) {
            // The first argument completes to the four subcommand names.
            return StringUtil.copyPartialMatches(args[0],
                    Arrays.asList("reload", "update", "search", "scan"),
                    new ArrayList<>());
        }
        if (args.length == 2) {
            if ("search".equalsIgnoreCase(args[0])) {
                List<String> names = new ArrayList<>();
                // Offers every known player whose name is not null.
                for (OfflinePlayer p : Bukkit.getOfflinePlayers()) {
                    if (p.getName() != null) names.add(p.getName());
                }
                return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
            }
            if ("scan".equalsIgnoreCase(args[0])) {
                return StringUtil.copyPartialMatches(args[1],
                        Arrays.asList("all"),
                        new ArrayList<>());
            }
        }
        if (args.length == 3 && "scan".equalsIgnoreCase(args[0]) && "all".equalsIgnoreCase(args[1])) {
            // Mode words for the third argument, matching those scanAll distinguishes.
            return StringUtil.copyPartialMatches(args[2],
                    Arrays.asList("loaded", "unloaded", "all"),
                    new ArrayList<>());
        }
        if (args.length == 4 && "scan".equalsIgnoreCase(args[0]) && "all".equalsIgnoreCase(args[1])) {
            return StringUtil.copyPartialMatches(args[3],
                    Arrays.asList("unplaceable", "<query>"),
                    new ArrayList<>());
        }
        // An empty list, unlike null, suppresses the server's default player-name completion.
        return Collections.emptyList();
    }
}
