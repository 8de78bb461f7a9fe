/*
 * JUnit tests that drive the BlockGuard plugin on the stub server through PluginHarness. Each run
 * argument is one console line handled by Server.line, and each assert checks the text printed.
 * The tests cover enabling, blocked placement, help and usage, reloading both files, the update
 * that renames configured items, and search and scan logs stored as entry sections under founddata
 * and founddata/containers. They also cover per-subcommand permissions and tab completion.
 */
package me.torvolia.blockguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.bukkit.PluginHarness;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class BlockGuardTest extends PluginHarness {
    private static final String PREFIX = "§7[BlockGuard]§r ";

    /**
     * Returns the entry section of a log file, or null when the file has none.
     */
    private ConfigurationSection entries(String path) {
        return YamlConfiguration.loadConfiguration(file(path)).getConfigurationSection("entry");
    }

    @Test
    void enableCopiesResourcesKeepsEditsAndSkipsUnknownMaterials() throws Exception {
        // Here the enable line has a space after the colour code, and the containers folder is
        // made at once.
        assertTrue(started.contains("INFO: " + PREFIX + "§a Enabled"));
        assertTrue(file("config.yml").isFile() && file("messages.yml").isFile());
        assertTrue(file("founddata/containers").isDirectory());

        write("config.yml", "blocks:\n  unplaceable: [FOO, dirt]\n");
        write("messages.yml", "prefix: '[Kept] '\nblocked-placement: nope\n");
        start();
        assertTrue(started.contains("WARNING: [Kept]  Invalid material in config: FOO"));
        assertEquals("[Alice] [Kept] nope\ncancelled\n", run("join Alice", "place Alice DIRT"));
    }

    @Test
    void placingAListedBlockIsCancelled() {
        assertEquals("[Alice] " + PREFIX + "§cYou may not place this block.\ncancelled\n", run("join Alice", "place Alice TNT"));
        assertEquals("placed\n", run("place Alice STONE"));
    }

    @Test
    void bgAloneShowsTheHelp() {
        assertTrue(run("bg").startsWith(PREFIX + "§e/bg reload"));
    }

    @Test
    void unknownSubcommandShowsTheUsage() {
        // The upper-case label still reaches the command because the server lowercases it for
        // lookup. An unknown subcommand makes the plugin return false, so the server sends the
        // plugin.yml usage with <command> replaced by BG.
        assertTrue(run("BG foo").startsWith("/BG <reload|update"));
    }

    @Test
    void reloadReadsConfigAndMessagesAgain() throws Exception {
        write("config.yml", "blocks:\n  unplaceable: [STONE]\n");
        write("messages.yml", "prefix: '&6[New] '\nreloaded: done\n");
        // Reload reads messages.yml again: &6 becomes the colour code §6, and the reloaded text
        // replaces the default.
        assertEquals("§6[New] done\n", run("bg reload"));
        assertTrue(run("join Alice", "place Alice STONE").endsWith("cancelled\n"));
    }

    @Test
    void updateRenamesConfiguredItemsOfOnlinePlayers() {
        String out = run("join Alice", "give Alice DIAMOND_SWORD DIRT", "ender Alice DIAMOND_SWORD", "bg update", "inv Alice");
        assertTrue(out.startsWith(PREFIX + "§aItems updated.\n"));
        // Both the inventory sword and the ender chest sword get the configured name and lore,
        // while DIRT keeps no name or lore.
        assertTrue(out.contains("Inventory: DIAMOND_SWORD name=§bGuarded Sword lore=[§7Checked by BlockGuard]\n"));
        assertTrue(out.contains("Inventory: DIRT name=null lore=null\n"));
        assertTrue(out.contains("EnderChest: DIAMOND_SWORD name=§bGuarded Sword lore=[§7Checked by BlockGuard]\n"));
    }

    @Test
    void searchCountsMatchingStacksAndLogsEachFind() {
        run("join Alice", "give Alice DIRT OAK_LOG TNT", "ender Alice SPRUCE_LOG DIAMOND");
        assertEquals(PREFIX + "§aFound 2 matching stacks.\n", run("bg search alice LOG"));
        String log = "founddata/" + Bukkit.getOfflinePlayers()[0].getUniqueId() + ".yml";
        ConfigurationSection entries = entries(log);
        ConfigurationSection first = entries.getConfigurationSection(entries.getKeys().iterator().next());
        // The entry records where Alice stands, and join puts her at the spawn, 0 64 0 in world.
        assertEquals("Alice Inventory OAK_LOG world 0 64 0", String.join(" ", first.getString("username"),
                first.getString("source"), first.getString("item"), first.getString("world"),
                first.getString("x"), first.getString("y"), first.getString("z")));
        assertEquals(first.getString("uuid"), Bukkit.getOfflinePlayers()[0].getUniqueId().toString());

        assertEquals(PREFIX + "§aFound 1 matching stacks.\n", run("bg search Alice UNPLACEABLE"));
        run("give Alice" + " OAK_LOG".repeat(30), "bg search Alice oak_log");
        // The count is 2 + 1 + 31: the two LOG finds, the TNT found as unplaceable, and 31 OAK_LOG
        // stacks (one plus thirty), all kept in the one file.
        assertEquals(2 + 1 + 31, entries(log).getKeys().size());
    }

    @Test
    void searchNeedsAnOnlinePlayerAndThreeArguments() {
        run("join Bob", "quit Bob");
        // Here an offline player gets the same answer as one who never joined.
        assertEquals(PREFIX + "§cPlayer not found.\n", run("bg search Bob dirt"));
        assertEquals(PREFIX + "§cPlayer not found.\n", run("bg search Nobody dirt"));
        assertEquals(PREFIX + "§cUsage: /bg search <player> <query>\n", run("bg search Bob"));
    }

    @Test
    void scanLogsPlayersAndContainersByMode() {
        // unload takes block coordinates and shifts them right by 4, so 40 and -40 give chunk 2,
        // -3, the chunk of the third chest.
        run("join Alice", "give Alice TNT", "chest 1 64 1 TNT DIRT TNT", "chest 300 64 300 TNT",
                "chest 40 70 -40 TNT", "unload 40 -40");
        assertEquals(PREFIX + "§aScan finished.\n", run("bg scan all loaded tnt"));
        // The chest at 1 64 1 gives one entry per TNT stack, 2 in all, in a file named by world
        // and block coordinates; the chest in the unloaded chunk gets no file.
        assertEquals(2, entries("founddata/containers/world_1_64_1.yml").getKeys().size());
        assertTrue(file("founddata/containers/world_300_64_300.yml").isFile());
        assertFalse(file("founddata/containers/world_40_70_-40.yml").exists());
        assertEquals(1, entries("founddata/" + Bukkit.getOfflinePlayers()[0].getUniqueId() + ".yml").getKeys().size());

        run("bg scan all unloaded tnt");
        assertEquals(1, entries("founddata/containers/world_40_70_-40.yml").getKeys().size());
        // The unloaded mode logs the third chest, while the loaded chest at 300 64 300 keeps its
        // single entry.
        assertEquals(1, entries("founddata/containers/world_300_64_300.yml").getKeys().size());
    }

    @Test
    void scanTakesOnlyItsFullForm() {
        String usage = PREFIX + "§cUsage: /bg scan all <loaded|unloaded|all> <query>\n";
        assertEquals(usage.repeat(3), run("bg scan", "bg scan x loaded tnt", "bg scan all loaded"));
    }

    @Test
    void subcommandsNeedAPermissionUnlessPermissionsAreOff() throws Exception {
        String denied = "[Bob] " + PREFIX + "§cYou do not have permission.\n";
        run("join Bob", "give Bob DIAMOND_SWORD");
        assertEquals(denied.repeat(4), run("as Bob bg reload", "as Bob bg update", "as Bob bg search Bob dirt",
                "as Bob bg scan all loaded dirt"));
        assertTrue(run("inv Bob").contains("name=null"));
        run("perm Bob blockguard.search");
        assertEquals("[Bob] " + PREFIX + "§aFound 0 matching stacks.\n", run("as Bob bg search Bob dirt"));
        // blockguard.search opens search only; update needs blockguard.admin.
        assertEquals(denied, run("as Bob bg update"));
        run("perm Bob blockguard.admin");
        assertEquals("[Bob] " + PREFIX + "§aItems updated.\n", run("as Bob bg update"));

        write("config.yml", "plugin:\n  permissions: false\n");
        run("bg reload", "join Carol");
        assertEquals("[Carol] " + PREFIX + "§aScan finished.\n", run("as Carol bg scan all loaded dirt"));
    }

    @Test
    void tabCompletesEachArgument() {
        run("join Alice", "join Bob", "quit Bob");
        // Traced: upper-case S still gives both s-subcommands, a gives Alice but not offline Bob,
        // and reload takes no argument, so it gives [].
        assertEquals("[search, scan]\n[Alice]\n[all]\n[loaded, unloaded, all]\n[unplaceable, <query>]\n[]\n",
                run("tab bg S", "tab bg search a", "tab bg scan ", "tab bg scan all ", "tab bg scan all loaded ",
                        "tab bg reload x"));
    }
}
