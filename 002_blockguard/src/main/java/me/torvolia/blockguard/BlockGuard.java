/*
 * Bukkit plugin that cancels the placement of configured block types and provides a /bg command to
 * reload settings, restyle items and search inventories. The update subcommand rewrites the name
 * and lore of matching items in online players' inventories and ender chests. The search and scan
 * subcommands look through player inventories and container blocks and log every matching stack to
 * YAML files under founddata. onEnable must run first, because it builds the unplaceable list, the
 * message file and prefix, and the folders that every scan and subcommand reads; reload rebuilds
 * that shared state in place.
 */
package me.torvolia.blockguard;

import java.io.File;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;

public class BlockGuard extends JavaPlugin implements Listener, TabCompleter {

    /**
     * Materials parsed from blocks.unplaceable. It is read by placement checks and by any search
     * whose query is "unplaceable", and replaced as a whole on each reload.
     */
    private List<Material> unplaceableBlocks;
    private FileConfiguration messages;
    /**
     * Colour-translated prefix put before every chat reply and log warning.
     */
    private String prefix;
    /**
     * Holds one YAML log per player, named by UUID, such as <uuid>.yml.
     */
    private File dataFolder;
    /**
     * Holds one YAML log per container block, named by world and block coordinates.
     */
    private File containerFolder;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Messages load before the folders are created so that any folder warning already carries
        // the prefix.
        loadMessages();
        loadUnplaceableBlocks();

        dataFolder = new File(getDataFolder(), "founddata");
        if (!dataFolder.exists() && !dataFolder.mkdirs())
            getLogger().warning(prefix + " Could not create player data folder");
        containerFolder = new File(dataFolder, "containers");
        if (!containerFolder.exists() && !containerFolder.mkdirs())
            getLogger().warning(prefix + " Could not create container data folder");

        // Bukkit returns null when plugin.yml does not declare the command; in that case the
        // plugin runs without /bg.
        PluginCommand cmd = getCommand("bg");
        if (cmd != null) {
            // The executor is handleCommand, not the inherited onCommand.
            cmd.setExecutor(this::handleCommand);
            cmd.setTabCompleter(this);
        }

        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info(prefix + ChatColor.GREEN + " Enabled");
    }

    private void loadMessages() {
        // With replace set to false, the bundled messages.yml is copied only when none exists yet,
        // so the admin's edits are kept.
        saveResource("messages.yml", false);
        messages = YamlConfiguration.loadConfiguration(
                new File(getDataFolder(), "messages.yml")
        );
        String raw = messages.getString("prefix");
        // A missing prefix key falls back to this default, which is then colour-translated like
        // any configured value.
        if (raw == null) raw = "&7[BlockGuard]&r ";
        prefix = ChatColor.translateAlternateColorCodes('&', raw);
    }

    private void loadUnplaceableBlocks() {
        unplaceableBlocks = new ArrayList<>();
        for (String name : getConfig().getStringList("blocks.unplaceable")) {
            // Unknown names are logged and skipped, so the list can hold fewer entries than the
            // config.
            Material m = Material.matchMaterial(name);
            if (m != null) unplaceableBlocks.add(m);
            else getLogger().warning(prefix + " Invalid material in config: " + name);
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        // The check uses the placed block's type, and cancelling the event stops the placement.
        if (unplaceableBlocks.contains(e.getBlock().getType())) {
            e.setCancelled(true);
            e.getPlayer().sendMessage(prefix + getMessage("blocked-placement"));
        }
    }

    /**
     * A missing key yields an empty string, so the player gets the prefix alone.
     */
    private String getMessage(String key) {
        return ChatColor.translateAlternateColorCodes(
                '&', Objects.requireNonNull(messages.getString(key, ""))
        );
    }

    private boolean handleCommand(CommandSender s, Command c, String l, String[] args) {
        // When plugin.permissions is false, the checks below are skipped and every sender may run
        // every subcommand.
        boolean perms = getConfig().getBoolean("plugin.permissions", true);
        boolean isAdmin = s.hasPermission("blockguard.*") ||
                s.hasPermission("blockguard.admin");

        if (args.length == 0) {
            s.sendMessage(prefix + ChatColor.YELLOW + getMessage("help"));
            return true;
        }
        // Locale.ROOT keeps subcommand matching independent of the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "reload":
                if (perms && !isAdmin && !s.hasPermission("blockguard.reload")) {
                    s.sendMessage(prefix + getMessage("no-permission"));
                    return true;
                }
                // The config reloads first so that loadUnplaceableBlocks reads the new block list;
                // loadMessages refreshes the prefix before the reply is sent.
                reloadConfig();
                loadMessages();
                loadUnplaceableBlocks();
                s.sendMessage(prefix + getMessage("reloaded"));
                return true;
            case "update":
                if (perms && !isAdmin && !s.hasPermission("blockguard.update")) {
                    s.sendMessage(prefix + getMessage("no-permission"));
                    return true;
                }
                // Only online players are restyled; offline inventories stay as they were.
                for (Player p : Bukkit.getOnlinePlayers()) {
                    applyEdits(p.getInventory());
                    applyEdits(p.getEnderChest());
                }
                s.sendMessage(prefix + getMessage("update-done"));
                return true;
            case "search":
                if (perms && !isAdmin && !s.hasPermission("blockguard.search")) {
                    s.sendMessage(prefix + getMessage("no-permission"));
                    return true;
                }
                // Expects /bg search <player> <query>; any further arguments are ignored.
                if (args.length < 3) {
                    s.sendMessage(prefix + getMessage("usage-search"));
                    return true;
                }
                scanPlayer(s, args[1], args[2]);
                return true;
            case "scan":
                if (perms && !isAdmin && !s.hasPermission("blockguard.scan")) {
                    s.sendMessage(prefix + getMessage("no-permission"));
                    return true;
                }
                // Requires exactly four arguments, such as /bg scan all loaded diamond.
                if (args.length != 4 || !"all".equalsIgnoreCase(args[1])) {
                    s.sendMessage(prefix + getMessage("usage-scan"));
                    return true;
                }
                scanAll(args[2], args[3]);
                s.sendMessage(prefix + getMessage("scan-all-done"));
                return true;
            default:
                // Returning false makes Bukkit show the usage text from plugin.yml.
                return false;
        }
    }

    private void applyEdits(Inventory inv) {
        if (inv == null) return;
        for (ItemStack item : inv.getContents()) {
            if (item == null) continue;
            // The lookup path uses the enum name, such as blocks.edit.DIAMOND_SWORD, so the config
            // keys must match the upper-case material names.
            ConfigurationSection sec = getConfig()
                    .getConfigurationSection("blocks.edit." + item.getType());
            if (sec == null) continue;
            ItemMeta meta = item.getItemMeta();
            if (meta == null) continue;
            // An empty name leaves the current display name, and an empty lore list leaves the
            // current lore.
            String name = sec.getString("name", "");
            if (!Objects.requireNonNull(name).isEmpty())
                meta.setDisplayName(
                        ChatColor.translateAlternateColorCodes('&', name)
                );
            List<String> loreList = sec.getStringList("lore");
            if (!loreList.isEmpty()) {
                meta.setLore(loreList.stream()
                        .map(line -> ChatColor.translateAlternateColorCodes('&', line))
                        .collect(Collectors.toList()));
            }
            // getItemMeta returns a copy, so the edits take effect only once they are written back
            // here.
            item.setItemMeta(meta);
        }
    }

    private void scanPlayer(CommandSender s, String playerName, String query) {
        // Takes the first known player whose name matches, ignoring case; the player must also be
        // online for the search to run.
        OfflinePlayer op = Arrays.stream(Bukkit.getOfflinePlayers())
                .filter(p -> p.getName() != null && p.getName().equalsIgnoreCase(playerName))
                .findFirst().orElse(null);

        if (op == null || !op.isOnline()) {
            s.sendMessage(prefix + getMessage("player-not-found"));
            return;
        }

        Player p = op.getPlayer();
        Location loc = Objects.requireNonNull(p).getLocation();
        // The result counts matching stacks, not item amounts; for example, two stacks of 64 count
        // as 2.
        int found = scanInv(p.getInventory(), op, "Inventory", query, loc)
                + scanInv(p.getEnderChest(), op, "EnderChest", query, loc);
        s.sendMessage(prefix + getMessage("search-result")
                .replace("{count}", String.valueOf(found)));
    }

    private int scanInv(Inventory inv, OfflinePlayer op, String src, String query, Location loc) {
        int cnt = 0;
        for (ItemStack it : inv.getContents()) {
            if (it == null) continue;
            // The query "unplaceable" checks the configured list; any other query is a
            // case-insensitive substring of the material name, so "ore" matches IRON_ORE.
            boolean match = "unplaceable".equalsIgnoreCase(query)
                    ? unplaceableBlocks.contains(it.getType())
                    : it.getType().name().toLowerCase().contains(query.toLowerCase());
            if (match) {
                cnt++;
                // Each match reads the file, adds one entry and saves it again, so five matching
                // stacks cost five reads and five writes.
                File f = new File(dataFolder, op.getUniqueId() + ".yml");
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                String key = entryKey(cfg);
                cfg.set(key + ".uuid", op.getUniqueId().toString());
                cfg.set(key + ".username", op.getName());
                // The stored position is the player's location, not where the item sits.
                cfg.set(key + ".world", loc.getWorld().getName());
                cfg.set(key + ".x", loc.getBlockX());
                cfg.set(key + ".y", loc.getBlockY());
                cfg.set(key + ".z", loc.getBlockZ());
                cfg.set(key + ".source", src);
                cfg.set(key + ".item", it.getType().name());
                cfg.set(key + ".time", LocalDateTime.now().toString());
                try {
                    File parent = f.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs())
                        getLogger().warning(prefix + " Could not create player data folder");
                    cfg.save(f);
                } catch (IOException e) {
                    getLogger().warning(prefix + " Could not save " + f.getName());
                }
            }
        }
        return cnt;
    }

    private static String entryKey(YamlConfiguration cfg) {
        // Finds within the same millisecond get _1, _2 and on, so that none overwrites another.
        String base = "entry." + System.currentTimeMillis(), key = base;
        // The key contains a dot, so YAML nests each entry as entry → millis, with suffixes such
        // as millis_1 when that key is already taken.
        for (int n = 1; cfg.contains(key); n++) key = base + "_" + n;
        return key;
    }

    private void scanAll(String mode, String query) {
        // Mode comparison is case-sensitive; any value other than loaded, unloaded or all scans
        // online players only.
        boolean load = mode.equals("loaded") || mode.equals("all");
        boolean unload = mode.equals("unloaded") || mode.equals("all");

        // Online players are scanned in every mode, and their match counts are discarded.
        Bukkit.getOnlinePlayers().forEach(p -> {
            scanInv(p.getInventory(), p, "Inventory", query, p.getLocation());
            scanInv(p.getEnderChest(), p, "EnderChest", query, p.getLocation());
        });
        if (load) for (World w : Bukkit.getWorlds())
            for (Chunk c : w.getLoadedChunks()) scanContainer(c, query);
        // Load and scan a 17x17 chunk area around each world's spawn
        if (unload) for (World w : Bukkit.getWorlds()) {
            Location spawn = w.getSpawnLocation();
            // Shifting by 4 turns a block coordinate into a chunk coordinate, rounding toward
            // negative infinity; for example, block -1 gives chunk -1 and block 17 gives chunk 1.
            int cx0 = spawn.getBlockX() >> 4;
            int cz0 = spawn.getBlockZ() >> 4;
            // -8 to 8 inclusive covers 17 chunks per axis, which is 289 chunks per world.
            for (int dx = -8; dx <= 8; dx++)
                for (int dz = -8; dz <= 8; dz++) {
                    int cx = cx0 + dx, cz = cz0 + dz;
                    // The spawn area can include chunks that are already loaded, so mode "all" can
                    // scan them twice and log duplicate entries.
                    w.loadChunk(cx, cz);
                    scanContainer(w.getChunkAt(cx, cz), query);
                }
        }
    }

    private void scanContainer(Chunk c, String query) {
        for (BlockState bs : c.getTileEntities()) {
            // Only tile entities that implement Container hold an inventory to search; others,
            // such as signs, are skipped.
            if (!(bs instanceof Container)) continue;
            Container cont = (Container) bs;
            Inventory inv = cont.getInventory();
            Location loc = bs.getLocation();
            for (ItemStack it : inv.getContents()) {
                if (it == null) continue;
                boolean match = "unplaceable".equalsIgnoreCase(query)
                        ? unplaceableBlocks.contains(it.getType())
                        : it.getType().name().toLowerCase().contains(query.toLowerCase());
                if (!match) continue;
                // For example, a chest at 10, 64, -3 in world "world" logs to world_10_64_-3.yml,
                // and every match in that container adds to the same file.
                String fname = String.format("%s_%d_%d_%d.yml",
                        loc.getWorld().getName(),
                        loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
                File f = new File(containerFolder, fname);
                YamlConfiguration cfg = YamlConfiguration.loadConfiguration(f);
                String key = entryKey(cfg);
                cfg.set(key + ".world", loc.getWorld().getName());
                cfg.set(key + ".x", loc.getBlockX());
                cfg.set(key + ".y", loc.getBlockY());
                cfg.set(key + ".z", loc.getBlockZ());
                cfg.set(key + ".item", it.getType().name());
                cfg.set(key + ".time", LocalDateTime.now().toString());
                try {
                    File parent = f.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs())
                        getLogger().warning(prefix + " Could not create container data folder");
                    cfg.save(f);
                } catch (IOException e) {
                    getLogger().warning(prefix + " Could not save " + fname);
                }
            }
        }
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                      @NotNull String alias, @NotNull String[] args) {
        // Completion follows the argument position: subcommand first, then a player name or "all",
        // then the scan mode, then the query.
        if (args.length == 1)
            return StringUtil.copyPartialMatches(
                    args[0], Arrays.asList("reload", "update", "search", "scan"), new ArrayList<>()
            );
        if (args.length == 2 && "search".equalsIgnoreCase(args[0])) {
            List<String> names = new ArrayList<>();
            // All known players are suggested, even though search later accepts only online ones.
            for (OfflinePlayer p : Bukkit.getOfflinePlayers())
                if (p.getName() != null) names.add(p.getName());
            return StringUtil.copyPartialMatches(args[1], names, new ArrayList<>());
        }
        if (args.length == 2 && "scan".equalsIgnoreCase(args[0]))
            return StringUtil.copyPartialMatches(
                    args[1], Collections.singletonList("all"), new ArrayList<>()
            );
        if (args.length == 3 && "scan".equalsIgnoreCase(args[0]) && "all".equalsIgnoreCase(args[1]))
            return StringUtil.copyPartialMatches(
                    args[2], Arrays.asList("loaded", "unloaded", "all"), new ArrayList<>()
            );
        // "<query>" is offered as literal placeholder text, next to the special "unplaceable"
        // query.
        if (args.length == 4 && "scan".equalsIgnoreCase(args[0]) && "all".equalsIgnoreCase(args[1]))
            return StringUtil.copyPartialMatches(
                    args[3], Arrays.asList("unplaceable", "<query>"), new ArrayList<>()
            );
        // An empty list, rather than null, stops Bukkit from falling back to suggesting player
        // names.
        return Collections.emptyList();
    }
}
