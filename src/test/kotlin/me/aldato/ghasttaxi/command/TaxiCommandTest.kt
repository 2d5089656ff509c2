/*
 * Drives /taxi and /ghasttaxi through console lines on a TestServer, either as the console or as a
 * player via "as <name>", and compares the exact lines each reply produces. It covers how setnpc
 * sets up a captain and checks permissions, the route list sorted and filtered by permission,
 * usage replies for missing or unknown subcommands, tab completion, and reload rereading the
 * config file. Lines sent to a player appear in the log prefixed "[to <name>]", while replies to
 * the console carry no prefix.
 */
package me.aldato.ghasttaxi.command

import java.io.File
import me.aldato.ghasttaxi.TestServer
import org.bukkit.Bukkit
import org.bukkit.entity.Villager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TaxiCommandTest {
    @TempDir
    lateinit var root: File

    /**
     * The general reply for an unknown subcommand; a known subcommand given without its argument
     * gets its own shorter usage line instead.
     */
    private val usage = "Usage: /taxi [list|travel <destination>|setnpc <name>|reload]"

    @Test
    fun `setnpc places a configured captain facing away from the admin`() {
        val taxi = TestServer(root)
        taxi.run("join alice op 10.5 64 10.5")
        // drop(1) skips the first logged line so only the reply to alice is compared; the name
        // keeps its inner space, giving "Sky Bob".
        assertEquals(listOf("[to alice] Sky Captain Sky Bob is ready for passengers."), taxi.run("as alice /taxi setnpc Sky Bob").drop(1))

        val npc = taxi.plugin.npcManager.getAll().single()
        val villager = Bukkit.getEntity(npc.entityId) as Villager
        assertEquals("Sky Bob", npc.name)
        // The custom name joins the configured prefix and the name, with colour codes stored in
        // section-sign form.
        assertEquals("§6Sky Captain §eSky Bob", villager.customName)
        // alice joins at 10.5 64 10.5 and the captain is placed where she stands, turned round
        // from her facing, which the server reports as -180.
        assertEquals(-180.0f, villager.yaw)
        assertEquals(10.5, villager.location.x)
        assertEquals(Villager.Profession.CARTOGRAPHER, villager.profession)
        // Invulnerable, silent, not collidable and kept when players are far away, so the captain
        // stays in place with nobody near it.
        assertTrue(villager.isInvulnerable && villager.isSilent && !villager.isCollidable && !villager.removeWhenFarAway)
        assertTrue(taxi.plugin.npcManager.isTaxiNpc(villager))
    }

    @Test
    fun `setnpc needs a name, a player and the permission`() {
        val taxi = TestServer(root)
        taxi.run("join alice op", "join bob", "join carol")
        // A missing name is reported before anything else, so a bare setnpc from an op gets the
        // setnpc usage line.
        assertEquals(listOf("[to alice] Usage: /taxi setnpc <name>"), taxi.run("as alice /taxi setnpc"))
        assertEquals(listOf("Only players can use that command."), taxi.run("/taxi setnpc Bob"))
        assertEquals(listOf("[to bob] You do not have permission for that."), taxi.run("as bob /taxi setnpc Bob"))
        // Either ghasttaxi.admin or ghasttaxi.setnpc alone is enough to place a captain.
        taxi.run("perm bob ghasttaxi.admin", "perm carol ghasttaxi.setnpc")
        assertEquals(2, taxi.run("as bob /taxi setnpc Bob", "as carol /taxi setnpc Carl").count { it.endsWith("is ready for passengers.") })
    }

    @Test
    fun `list shows the routes sorted by name, each player only those they may take`() {
        val taxi = TestServer(root)
        taxi.run("join bob")
        val all = listOf(
            "Available routes:",
            "- harbor (2x emerald) -> Cloud Harbor",
            "- outpost (5x gold ingot) -> Mesa Outpost",
            "- citadel (3x diamond) -> Sky Citadel"
        )
        // Routes are ordered by display name, Cloud, Mesa, Sky, not by key; the console sees all
        // three.
        assertEquals(all, taxi.run("/ghasttaxi list"))
        // Without ghasttaxi.destination.citadel bob loses the citadel line, which is the last one.
        assertEquals(all.dropLast(1).map { "[to bob] $it" }, taxi.run("as bob /taxi list"))
        taxi.run("perm bob ghasttaxi.destination.citadel")
        // Granting the permission brings back the header plus all three routes, four lines.
        assertEquals(4, taxi.run("as bob /taxi list").size)
    }

    @Test
    fun `list says when no route is left`() {
        // The only destination left has a world and a permission but no name or price, so it shows
        // its key as the name and a fare of 1x diamond.
        val taxi = TestServer(root) { it.substringBefore("destinations:") + "destinations:\n  citadel:\n    world: world\n    permission: vip\n" }
        taxi.run("join bob")
        // bob lacks vip, so his filtered list is empty and he gets the empty-list message instead
        // of a header.
        assertEquals(listOf("[to bob] No destinations are configured right now."), taxi.run("as bob /taxi list"))
        assertEquals(listOf("Available routes:", "- citadel (1x diamond) -> citadel"), taxi.run("/taxi list"))
    }

    @Test
    fun `the console can't ride, and unknown or short subcommands print their usage`() {
        val taxi = TestServer(root)
        taxi.run("join bob")
        // distinct() folds the console's two attempts, opening the menu and travelling, into the
        // single refusal line both print.
        assertEquals(listOf("Only players can use that command."), taxi.run("/taxi", "/taxi travel harbor").distinct())
        assertEquals(listOf("[to bob] Usage: /taxi travel <destination>"), taxi.run("as bob /taxi travel"))
        // An unknown subcommand from a player and from the console gets the general usage, with
        // the "[to bob]" prefix only on the player's copy.
        assertEquals(listOf("[to bob] $usage", usage), taxi.run("as bob /taxi fly", "/ghasttaxi setnpc2"))
    }

    @Test
    fun `tab completes subcommands by permission and prefix, then destination keys`() {
        val taxi = TestServer(root)
        taxi.run("join alice op", "join bob")
        // tab prints the completions joined by spaces on one line; bob, who is not an op, is
        // offered only list and travel.
        assertEquals(listOf("list travel"), taxi.run("tab bob /taxi "))
        assertEquals(listOf("list reload setnpc travel"), taxi.run("tab alice /taxi "))
        // Prefixes match in any case, so RE completes to reload.
        assertEquals(listOf("reload"), taxi.run("tab alice /ghasttaxi RE"))
        // The console is offered every destination key in sorted order, citadel included.
        assertEquals(listOf("citadel harbor outpost"), taxi.run("tab console /taxi travel "))
        assertEquals(listOf("harbor"), taxi.run("tab bob /taxi TRAVEL H"))
        // list takes no argument, so nothing is offered and the printed line is empty.
        assertEquals(listOf(""), taxi.run("tab bob /taxi list h"))
    }

    @Test
    fun `reload rereads the file, reconfigures captains and closes menus`() {
        val taxi = TestServer(root)
        // bob opens the route menu before the reload so the test can see the reload close it.
        taxi.run("join alice op", "join bob 2 64 2", "as alice /taxi setnpc Bob", "as bob /taxi")
        // Turning glowing on in the file on disk shows that reload reads the file again and
        // applies the change to the captain already standing.
        File(root, "plugins/GhastTaxi/config.yml").apply { writeText(readText().replace("glowing: false", "glowing: true")) }

        assertEquals(listOf("[to bob] You do not have permission for that."), taxi.run("as bob /taxi reload"))
        assertEquals(listOf("[to alice] GhastTaxi configuration reloaded."), taxi.run("as alice /ghasttaxi reload"))
        val villager = Bukkit.getEntity(taxi.plugin.npcManager.getAll().single().entityId)
        assertTrue(villager.isGlowing)
        assertEquals("open: Inventory", taxi.run("inv bob").first())
        // ghasttaxi.reload on its own lets a non-op reload.
        taxi.run("perm bob ghasttaxi.reload")
        assertEquals(listOf("[to bob] GhastTaxi configuration reloaded."), taxi.run("as bob /taxi reload"))
    }
}
