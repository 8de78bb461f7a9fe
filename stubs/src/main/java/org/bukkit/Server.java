// Stand-in for the Bukkit API, written for this plug-in: not the real one.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The server with one world, "world", and a console: it loads plugin jars as a real server does and
 * lets a person play the console and the players, one line at a time (see the README).
 */
public class Server {
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final World world = new World("world");
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server replaces the static one, whereas Bukkit's setServer refuses a second
        // server once one is set.
        Bukkit.server = this;
    }

    public OfflinePlayer[] getOfflinePlayers() {
        // Holds only players who joined since this Server was made, kept in memory in join order,
        // whereas Bukkit also lists players known from saved player data.
        return players.values().toArray(new OfflinePlayer[0]);
    }

    public List<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    public List<World> getWorlds() {
        return List.of(world);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Reads plugin.yml through the loader, creates its main class, registers its commands and enables it. */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        YamlConfiguration description;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream("plugin.yml"), StandardCharsets.UTF_8)) {
            description = YamlConfiguration.loadConfiguration(reader);
        }
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        ConfigurationSection declared = description.getConfigurationSection("commands");
        for (String command : declared == null ? List.<String>of() : declared.getKeys()) {
            commands.put(command, new PluginCommand(command, declared.getString(command + ".usage", "/<command>"), plugin));
        }
        // Records are printed as level and message only, whereas Bukkit's plugin logger puts the
        // plugin name in brackets before each message.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getLevel() + ": " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, loader, new File(folder, "plugins/" + name), logger);
        plugin.onEnable();
        return plugin;
    }

    /** Runs one console line; false once the line is stop. */
    public boolean line(String line) {
        String[] words = line.trim().split(" +");
        try {
            switch (words[0]) {
                case "stop" -> {
                    return false;
                }
                case "" -> {
                }
                case "join" -> {
                    Player player = players.computeIfAbsent(words[1], name -> new Player(name, out));
                    player.setOnline(true);
                    player.teleport(world.getSpawnLocation());
                }
                case "quit" -> find(players, words[1], "player").setOnline(false);
                case "perm" -> find(players, words[1], "player").addPermission(words[2]);
                case "give" -> fill(find(players, words[1], "player").getInventory(), words, 2);
                case "ender" -> fill(find(players, words[1], "player").getEnderChest(), words, 2);
                case "inv" -> {
                    Player player = find(players, words[1], "player");
                    show("Inventory", player.getInventory());
                    show("EnderChest", player.getEnderChest());
                }
                case "chest" -> {
                    int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]), z = Integer.parseInt(words[3]);
                    Inventory inventory = new Inventory(27);
                    fill(inventory, words, 4);
                    world.getChunkAt(x >> 4, z >> 4).tileEntities.add(new Container(new Location(world, x, y, z), inventory));
                }
                case "unload" -> world.unloadChunk(Integer.parseInt(words[1]) >> 4, Integer.parseInt(words[2]) >> 4);
                case "place" -> {
                    BlockPlaceEvent event = new BlockPlaceEvent(new Block(Material.valueOf(words[2])),
                            find(players, words[1], "player"));
                    pluginManager.callEvent(event);
                    out.println(event.isCancelled() ? "cancelled" : "placed");
                }
                case "as" -> dispatch(find(players, words[1], "player"), Arrays.copyOfRange(words, 2, words.length));
                case "tab" -> {
                    // split keeps a trailing empty argument: "tab bg scan all " completes the fourth word
                    String[] typed = line.stripLeading().substring(4).split(" ", -1);
                    out.println(find(commands, typed[0].toLowerCase(Locale.ROOT), "command")
                            .tabComplete(console, typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
                }
                default -> dispatch(console, words);
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e);
        }
        return true;
    }

    private void dispatch(CommandSender sender, String[] words) {
        find(commands, words[0].toLowerCase(Locale.ROOT), "command")
                .execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private static <T> T find(Map<String, T> known, String key, String what) {
        T value = known.get(key);
        if (value == null) throw new IllegalArgumentException("Unknown " + what + ": " + key);
        return value;
    }

    private static void fill(Inventory inventory, String[] words, int from) {
        for (int i = from; i < words.length; i++) inventory.addItem(new ItemStack(Material.valueOf(words[i])));
    }

    private void show(String label, Inventory inventory) {
        for (ItemStack item : inventory.getContents()) {
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            out.println(label + ": " + item.getType() + " name=" + meta.getDisplayName() + " lore=" + meta.getLore());
        }
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("run"), out);
        for (String jar : args) {
            server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && server.line(line)) {
            // each line runs as it is read, until stop or the end of input
        }
    }
}
