/*
 * JUnit tests that drive the BlockGuard plugin on the stub server through PluginHarness. Each
 * argument to run is one console line as handled by Server.line, such as join, give, chest, place,
 * tab or a /bg command, and the asserts compare the text those lines print. Config files are
 * rewritten with write and applied by start or /bg reload, and found reads the per-player search
 * logs under founddata.
 */
package me.torvolia.blockguard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.PluginHarness;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class BlockGuardTest extends PluginHarness {
    private static final String PREFIX = "§7[BlockGuard]§r ";
    private static final String HELP = PREFIX + "§e/bg reload | update | search <player> <query> | scan all <loaded|unloaded|all> <query>\n";

    /**
     * Looks the player up by exact name among everyone who has joined, to get the UUID that names
     * the log file; a name that never joined fails the test with that name.
     */
    private YamlConfiguration found(String player) {
        for (var p : Bukkit.getOfflinePlayers()) {
            if (p.getName().equals(player)) return YamlConfiguration.loadConfiguration(file("founddata/" + p.getUniqueId() + ".yml"));
        }
        throw new AssertionError(player);
    }

    @Test
    void enableCopiesResourcesKeepsEditsAndReadsNamesInAnyCase() throws Exception {
        assertTrue(started.contains("INFO: " + PREFIX + "§aEnabled"));
        assertTrue(file("config.yml").isFile() && file("messages.yml").isFile() && file("founddata").isDirectory());
        assertFalse(file("founddata/containers").exists());

        // FOO is not a material and dirt is in lower case. The unknown name is warned about and
        // skipped, the other matches in any case, and the restart keeps both edited files.
        write("config.yml", "blocks:\n  unplaceable: [FOO, dirt]\n");
        write("messages.yml", "prefix: '[Kept] '\nblocked-placement: nope\n");
        start();
        assertTrue(started.contains("WARNING: [Kept] Invalid material in config: FOO"));
        assertEquals("[Alice] [Kept] nope\ncancelled\n", run("join Alice", "place Alice DIRT"));
    }

    @Test
    void placingAListedBlockIsCancelled() {
        assertEquals("[Alice] " + PREFIX + "§cYou may not place this block.\ncancelled\n", run("join Alice", "place Alice TNT"));
        assertEquals("placed\n", run("place Alice STONE"));
    }

    @Test
    void bgAloneOrUnknownShowsTheHelp() {
        assertEquals(HELP + HELP, run("bg", "bg foo"));
    }

    @Test
    void reloadRebuildsTheList() throws Exception {
        write("config.yml", "blocks:\n  unplaceable: [STONE]\n");
        assertEquals(PREFIX + "§aConfiguration reloaded.\n", run("bg reload"));
        // Dropping the [Alice] message lines leaves only the outcomes. STONE is now blocked, and
        // TNT, blocked by default, is placed, so reload replaces the list rather than adding to
        // it.
        assertEquals("cancelled\nplaced\n", run("join Alice", "place Alice STONE", "place Alice TNT").replaceAll("\\[Alice].*\n", ""));
    }

    @Test
    void updateIsDone() {
        assertEquals(PREFIX + "§aItems updated.\n", run("bg update"));
    }

    @Test
    void searchCountsMatchingStacksAndLogsEachFind() {
        // Alice ends up with 31 OAK_LOG stacks (one plus thirty) and one SPRUCE_LOG in her ender
        // chest, so LOG makes 32 matches; DIRT and TNT do not match, and the lower-case name still
        // finds Alice.
        run("join Alice", "give Alice DIRT OAK_LOG TNT" + " OAK_LOG".repeat(30), "ender Alice SPRUCE_LOG");
        assertEquals(PREFIX + "§aFound 32 matching stacks.\n", run("bg search alice LOG"));
        YamlConfiguration found = found("Alice");
        Set<String> keys = found.getKeys();
        assertEquals(32, keys.size());
        assertTrue(keys.stream().allMatch(k -> k.matches("entry_\\d+(_\\d+)?")), keys.toString());
        String first = keys.iterator().next();
        // Alice is the first offline player because the server keeps players in join order.
        assertEquals(found.getString(first + ".player"), Bukkit.getOfflinePlayers()[0].getUniqueId().toString());
        assertEquals("Inventory OAK_LOG", found.getString(first + ".loc") + " " + found.getString(first + ".type"));
        assertTrue(found.contains(first + ".time"));

        assertEquals(PREFIX + "§aFound 1 matching stacks.\n", run("bg search Alice Unplaceable"));
        // Unplaceable matches only TNT among her stacks, and 33 = 32 + 1 shows that a later search
        // adds to the same file.
        assertEquals(33, found("Alice").getKeys().size());
    }

    @Test
    void searchOfAnOfflineOrUnknownPlayerOrTooFewArguments() {
        run("join Bob", "give Bob DIRT", "quit Bob");
        // Offline Bob holds DIRT, yet the search counts 0: an offline player is accepted, but his
        // items are not counted.
        assertEquals(PREFIX + "§aFound 0 matching stacks.\n", run("bg search Bob dirt"));
        assertEquals(PREFIX + "§cPlayer not found.\n", run("bg search Nobody dirt"));
        assertEquals(PREFIX + "§cUsage: /bg search <player> <query>\n", run("bg search Bob"));
    }

    @Test
    void scanLogsPlayersButNoContainers() {
        run("join Alice", "give Alice TNT DIRT", "chest 1 64 1 TNT", "join Bob", "quit Bob");
        assertEquals(PREFIX + "§aScan finished.\n", run("bg scan all Loaded tnt"));
        assertEquals(1, found("Alice").getKeys().size());
        // The chest's TNT is not logged, so founddata holds only Alice's file, with no containers
        // folder and nothing for Bob.
        assertEquals(1, file("founddata").list().length);
        assertEquals((PREFIX + "§cUsage: /bg scan all <mode> <query>\n").repeat(3),
                run("bg scan", "bg scan x loaded tnt", "bg scan all loaded"));
    }

    @Test
    void subcommandsNeedAdminUnlessPermissionsAreOff() throws Exception {
        String denied = "[Bob] " + PREFIX + "§cYou do not have permission.\n";
        // In this file blockguard.search alone opens none of the four subcommands, not even
        // search; blockguard.* then lets update through.
        run("join Bob", "perm Bob blockguard.search");
        assertEquals(denied.repeat(4), run("as Bob bg reload", "as Bob bg update", "as Bob bg search Bob dirt",
                "as Bob bg scan all loaded dirt"));
        run("perm Bob blockguard.*");
        assertEquals("[Bob] " + PREFIX + "§aItems updated.\n", run("as Bob bg update"));

        write("config.yml", "plugin:\n  permissions: false\n");
        run("bg reload", "join Carol");
        assertEquals("[Carol] " + PREFIX + "§aFound 0 matching stacks.\n", run("as Carol bg search Carol dirt"));
    }

    @Test
    void tabCompletesEachArgument() {
        run("join Alice", "join Bob", "quit Bob");
        // Traced: s gives both s-subcommands, b gives Bob though he is offline, an unknown mode x
        // still gets the query hints, and update takes no argument, so it gives [].
        assertEquals("[search, scan]\n[Bob]\n[all]\n[loaded, unloaded, all]\n[unplaceable, <query>]\n[]\n",
                run("tab bg s", "tab bg search b", "tab bg scan ", "tab bg scan all ", "tab bg scan all x ",
                        "tab bg update x"));
    }
}
