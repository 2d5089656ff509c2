/*
 * Checks the spawn and damage listeners with a captain placed where alice joined and alice then
 * moved far off, so only the captain is near the test spawns. With the guard on, natural ghast
 * spawns close to a captain in its world are cancelled, while spawns in other worlds, other mob
 * types and spawns made through the world API go ahead. A taxi ghast refuses damage while other
 * entities still take it.
 */
package me.aldato.ghasttaxi.listener

import java.io.File
import me.aldato.ghasttaxi.TestServer
import org.bukkit.Location
import org.bukkit.entity.EntityType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class EntitySpawnListenerTest {
    @TempDir
    lateinit var root: File

    private fun withCaptain(configEdit: (String) -> String = { it }) = TestServer(root, configEdit).apply {
        // Moving alice to 300 64 300 keeps her well away from the spawns and the ride.
        run("join alice op", "as alice /taxi setnpc Bob", "tp alice 300 64 300")
    }

    @Test
    fun `natural ghasts are kept away from captains`() {
        val taxi = withCaptain()
        // 10 80 10 lies inside the default 24-block radius around the captain, and 30 80 0 lies
        // outside it.
        assertEquals(listOf("spawn of GHAST cancelled"), taxi.run("spawn ghast 10 80 10"))
        assertTrue(taxi.run("spawn ghast 30 80 0")[0].startsWith("spawned"))
        assertTrue(taxi.run("spawn ghast 0 70 0 world_nether")[0].startsWith("spawned"))
        assertTrue(taxi.run("spawn villager 1 64 1")[0].startsWith("spawned"))
    }

    @Test
    fun `the guard can be switched off and never blocks the server's own spawns`() {
        val off = withCaptain { it.replace("prevent-natural-ghasts-near-npcs: true", "prevent-natural-ghasts-near-npcs: false") }
        assertTrue(off.run("spawn ghast 10 80 10")[0].startsWith("spawned"))

        val on = withCaptain { it.replace("natural-ghast-block-radius: 24.0", "natural-ghast-block-radius: 2") }
        // A configured radius of 2 is raised to at least 6, so a spawn 8 blocks out is allowed.
        assertTrue(on.run("spawn ghast 8 64 0")[0].startsWith("spawned"), "the radius is at least 6")
        // spawnEntity from code is not a natural spawn, so the guard leaves this ghast alive even
        // next to the captain.
        val custom = on.server.getWorld("world").spawnEntity(Location(on.server.getWorld("world"), 1.0, 70.0, 1.0), EntityType.GHAST)
        assertFalse(custom.isDead)
    }

    @Test
    fun `a taxi ghast takes no damage, other entities do`() {
        val taxi = withCaptain()
        taxi.run("join bob 2 64 0.5", "give bob emerald 2", "as bob /taxi travel harbor")
        val ghast = taxi.entities("HAPPY_GHAST").single().substringBefore(" ")
        // The ghast's id is the first word of its entities line; its damage is cancelled, while
        // bob loses 5 of his 20 health.
        assertTrue(taxi.run("damage $ghast 100").single().endsWith("cancelled"))
        assertTrue(taxi.run("damage bob 5").single().endsWith("health 15.0"))
        taxi.run("wait 20")
        // After 20 more ticks bob is still the ghast's only passenger, so the damage did not end
        // the ride.
        assertEquals(listOf("bob"), taxi.server.getWorld("world").entities.single { it.type == EntityType.HAPPY_GHAST }.passengers.map { it.name })
    }
}
