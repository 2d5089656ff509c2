/*
 * Checks that captains turn toward players and that findNearbyNpc picks the right captain, with
 * players and captains moved by console lines and the captain's yaw read from the "entities"
 * listing.
 */
package me.aldato.ghasttaxi.service

import java.io.File
import me.aldato.ghasttaxi.TestServer
import org.bukkit.Location
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class NPCManagerTest {
    @TempDir
    lateinit var root: File

    /**
     * Takes the text after " yaw " on the single villager's line.
     */
    private fun TestServer.captainYaw() = entities("VILLAGER").single().substringAfter(" yaw ")

    @Test
    fun `captains turn toward the nearest player within the search radius`() {
        val taxi = TestServer(root)
        // bob, 5 blocks out along x, is nearer than alice, 7 out along z, so the captain faces
        // along x, yaw 270.
        taxi.run("join alice op", "as alice /taxi setnpc Bob", "tp alice 0.5 64 7", "join bob 5 64 0.5", "wait 10")
        assertEquals("270.0", taxi.captainYaw())
        taxi.run("tp bob 100 64 0", "wait 10")
        // With bob 100 blocks off, alice along z is nearest and the yaw turns to 0.
        assertEquals("0.0", taxi.captainYaw())
        taxi.run("tp alice 100 64 100", "tp bob 0.5 64 -30", "wait 10")
        // With both players out of range the captain keeps its last yaw of 0.
        assertEquals("0.0", taxi.captainYaw())
    }

    @Test
    fun `findNearbyNpc takes the nearest live captain in the same world within the radius`() {
        val taxi = TestServer(root)
        // Near stands where alice joined and Far at x 10, and then alice leaves for the nether.
        taxi.run("join alice op", "as alice /taxi setnpc Near", "tp alice 10 64 0", "as alice /taxi setnpc Far", "tp alice 0 64 0 world_nether")
        val npcs = taxi.plugin.npcManager
        val world = taxi.server.getWorld("world")
        // From x 4 Near is about 4 blocks off against Far's 6; from x 7 Far is 3 off against
        // Near's 7.
        assertEquals("Near", npcs.findNearbyNpc(Location(world, 4.0, 64.0, 0.0), 12.0)?.name)
        assertEquals("Far", npcs.findNearbyNpc(Location(world, 7.0, 64.0, 0.0), 12.0)?.name)
        // From x 30 both captains are beyond 12 blocks, and in the nether no captain shares the
        // world.
        assertNull(npcs.findNearbyNpc(Location(world, 30.0, 64.0, 0.0), 12.0))
        assertNull(npcs.findNearbyNpc(Location(taxi.server.getWorld("world_nether"), 4.0, 64.0, 0.0), 12.0))
        // With Near dead, the live Far captain, 6 blocks from x 4, is the one found.
        taxi.run("kill " + taxi.entities("VILLAGER").first { "Near" in it }.substringBefore(" "))
        assertEquals("Far", npcs.findNearbyNpc(Location(world, 4.0, 64.0, 0.0), 12.0)?.name)
    }
}
