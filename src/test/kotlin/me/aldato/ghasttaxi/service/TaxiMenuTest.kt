/*
 * Opens the route menu with /taxi or a right-click on the captain and reads it back with "inv",
 * which lists the open view's title, each menu slot, then the player's own items. Checks the
 * layout built from config, the need for a captain nearby, and how clicks and drags on
 * destinations, filler, the close button and the player's own inventory are handled while the menu
 * is open.
 */
package me.aldato.ghasttaxi.service

import java.io.File
import me.aldato.ghasttaxi.TestServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class TaxiMenuTest {
    @TempDir
    lateinit var root: File

    /** A captain at the origin, its admin gone far away, and bob beside it. */
    private fun withCaptain(configEdit: (String) -> String = { it }) = TestServer(root, configEdit).apply {
        run("join alice op", "as alice /taxi setnpc Bob", "tp alice 100 64 100", "join bob 2 64 0.5")
    }

    @Test
    fun `taxi near a captain opens the route menu`() {
        val taxi = withCaptain()
        taxi.run("as bob /taxi")
        val menu = taxi.run("inv bob")
        assertEquals("open: Choose Your Route", menu[0])
        // Each destination fills the next slot from 0 with its icon, name, description and price,
        // ending in "Click to fly" when the player may take it.
        assertEquals("  0: MAP x1, \"Cloud Harbor\", Docks on the eastern plain | Price: 2x emerald | Click to fly", menu[1])
        assertEquals("  1: COMPASS x1, \"Mesa Outpost\", A lookout to the north | Price: 5x gold ingot | Click to fly", menu[2])
        // bob lacks the citadel permission, so its item ends in "Locked" instead.
        assertEquals("  2: ENDER_PEARL x1, \"Sky Citadel\", For captains' guests only | Price: 3x diamond | Locked", menu[3])
        // Three rows give 27 slots; three routes and the close button in slot 26 leave 23 filler
        // panes.
        assertEquals(23, menu.count { it.endsWith("GRAY_STAINED_GLASS_PANE x1, \" \"") })
        assertEquals("  26: BARRIER x1, \"Close\"", menu[27])
    }

    @Test
    fun `the menu needs a captain near the player`() {
        val taxi = withCaptain()
        // alice is 100 blocks from her captain, so she is refused and her plain inventory stays
        // open.
        assertEquals(listOf("[to alice] You need to be near a Sky Captain to book a ride."), taxi.run("as alice /taxi"))
        assertEquals("open: Inventory", taxi.run("inv alice")[0])
    }

    @Test
    fun `a close slot outside a smaller menu is left out and the filler keeps the rest`() {
        // One row gives 9 slots, and the black pane replaces the gray filler.
        val taxi = withCaptain { it.replace("rows: 3", "rows: 1").replace("GRAY_STAINED", "BLACK_STAINED") }
        val menu = taxi.run("as bob /taxi", "inv bob")
        assertEquals(9, menu.count { it.startsWith("  ") })
        // 9 slots minus 3 routes leaves 6 filler panes, and the close slot at 26 lies past slot 8,
        // so no barrier is placed.
        assertEquals(6, menu.count { "BLACK_STAINED_GLASS_PANE" in it })
        assertTrue(menu.none { "BARRIER" in it })
    }

    @Test
    fun `right-clicking a captain opens its menu and cancels the interaction, other entities are left alone`() {
        val taxi = withCaptain()
        // bob's right-click lands on the captain beside him; it is cancelled and the menu opens.
        assertTrue(taxi.run("interact bob").single().endsWith("(cancelled)"))
        assertEquals("open: Choose Your Route", taxi.run("inv bob")[0])

        taxi.run("join carol 50.5 64 50.5", "tp alice 51 64 50.5")
        // With only alice beside her, carol's interaction is not with a captain, so it goes
        // through and no menu opens.
        assertFalse(taxi.run("interact carol").single().endsWith("(cancelled)"))
        assertEquals("open: Inventory", taxi.run("inv carol")[0])
    }

    @Test
    fun `clicking a destination closes the menu and starts the ride, or says why not`() {
        val taxi = withCaptain()
        taxi.run("as bob /taxi")
        // Without the fare the click gets the fare refusal, is cancelled, and the menu closes.
        assertEquals(listOf("[to bob] You need 2x emerald for this flight.", "click on 0 cancelled"), taxi.run("click bob 0"))
        assertEquals("open: Inventory", taxi.run("inv bob")[0])

        taxi.run("give bob emerald 2", "as bob /taxi")
        assertTrue(taxi.run("click bob 0").contains("[to bob] All aboard! Flying to Cloud Harbor."))
        assertEquals(1, taxi.entities("HAPPY_GHAST").size)
    }

    @Test
    fun `the barrier closes, the filler does nothing, and no item moves in or out while the menu is open`() {
        val taxi = withCaptain()
        taxi.run("give bob diamond 3", "as bob /taxi")
        // Slot 5 is filler and slot 27 lies past the menu's 27 slots, in bob's own inventory; both
        // clicks are cancelled.
        assertEquals(listOf("click on 5 cancelled"), taxi.run("click bob 5"))
        assertEquals(listOf("click on 27 cancelled"), taxi.run("click bob 27"))
        // A drag that spans a menu slot and an own-inventory slot is cancelled as a whole.
        assertEquals(listOf("drag over 3 28 cancelled"), taxi.run("drag bob 3 28"))
        val menu = taxi.run("inv bob")
        assertEquals("open: Choose Your Route", menu[0])
        assertEquals(listOf("  0: DIAMOND x3"), menu.drop(menu.indexOf("own items:") + 1))
        assertEquals(28, menu.indexOf("own items:"))

        // Slot 26 holds the barrier, which closes the menu.
        taxi.run("click bob 26")
        assertEquals("open: Inventory", taxi.run("inv bob")[0])
        // With the menu closed, a click on slot 0 of the plain inventory is not cancelled.
        assertEquals(listOf("bob took DIAMOND x3"), taxi.run("click bob 0"))
    }

    @Test
    fun `a menu whose captain is gone closes on a click`() {
        val taxi = withCaptain()
        taxi.run("give bob emerald 2", "as bob /taxi")
        val captain = taxi.entities("VILLAGER").single().substringBefore(" ")
        // The captain dies after the menu opened, so the click checks again for a captain nearby,
        // closes the menu and starts no ride.
        taxi.run("kill $captain")
        assertEquals("[to bob] You need to be near a Sky Captain to book a ride.", taxi.run("click bob 0")[0])
        assertEquals("open: Inventory", taxi.run("inv bob")[0])
        assertTrue(taxi.entities("HAPPY_GHAST").isEmpty())
    }
}
