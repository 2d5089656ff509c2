/*
 * Books rides for bob beside a captain, lets server ticks pass with "wait", and checks where the
 * taxi ghast and its rider end up and what bob was told. Taken together, the tests follow a ride
 * from booking through the fare, climb, cruise, obstacles, descent and landing, and through every
 * way it ends early: refusals, sneaking, timeouts, death, quitting, leaving the ghast and losing
 * it. Each server here has at most one ride, so ghast() can expect at most one happy ghast.
 */
package me.aldato.ghasttaxi.service

import java.io.File
import me.aldato.ghasttaxi.TestServer
import org.bukkit.Material
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RideTest {
    @TempDir
    lateinit var root: File

    /** A captain at the origin and bob beside it with the harbor fare; the admin is far away. */
    private fun ready(configEdit: (String) -> String = { it }) = TestServer(root, configEdit).apply {
        run("join alice op", "as alice /taxi setnpc Bob", "tp alice 300 64 300", "join bob 2 64 0.5", "give bob emerald 2")
    }

    /**
     * singleOrNull gives null once the ride has ended and the ghast is gone.
     */
    private fun TestServer.ghast(): Entity? = server.getWorld("world").entities.singleOrNull { it.type == EntityType.HAPPY_GHAST }

    private fun TestServer.bob() = server.getPlayerExact("bob")

    /**
     * The reply to losing a ride through death, quitting, a killed ghast or a removed ghast;
     * leaving the ghast starts an early descent instead.
     */
    private val cancelled = "[to bob] Your flight has been cancelled."

    @Test
    fun `travel takes the fare and seats the player on a taxi ghast beside the captain`() {
        val taxi = ready()
        // take(1) keeps only the boarding line.
        assertEquals(listOf("[to bob] All aboard! Flying to Cloud Harbor."), taxi.run("as bob /taxi travel harbor").take(1))
        val ghast = taxi.ghast()!!
        assertTrue(taxi.plugin.taxiService.isTaxiGhast(ghast))
        assertEquals(listOf(taxi.bob()), ghast.passengers)
        // The ghast appears at 2.3 65.5, beside bob at 2 64 0.5 and so beside the captain.
        assertEquals(2.3, ghast.location.x, 1e-9)
        assertEquals(65.5, ghast.location.y, 1e-9)
        // Two emeralds were exactly the harbor fare, so bob's own items are now empty.
        assertEquals(listOf("open: Inventory", "own items:"), taxi.run("inv bob"))
    }

    @Test
    fun `each refusal of a ride says why`() {
        val taxi = ready {
            // The appended destinations point at an unloaded world, another loaded world, and a
            // spot 5000 blocks away.
            it + "  void:\n    world: skyland\n  nether:\n    world: world_nether\n  faraway:\n    world: world\n    x: 5000\n"
        }
        // Each attempt must give exactly one reply, compared without its "[to bob] " prefix.
        fun travel(key: String) = taxi.run("as bob /taxi travel $key").single().removePrefix("[to bob] ")
        assertEquals("Unknown destination moon.", travel("moon"))
        // citadel needs a permission bob lacks; named destinations are reported by display name,
        // the appended ones by key.
        assertEquals("You cannot travel to Sky Citadel yet.", travel("citadel"))
        assertEquals("That destination is not available right now.", travel("void"))
        assertEquals("nether is in another world. Place a Sky Captain there instead.", travel("nether"))
        assertEquals("faraway is too far away for this route.", travel("faraway"))
        assertEquals("You need 5x gold ingot for this flight.", travel("outpost"))
        taxi.run("tp bob 20 64 0.5")
        // 20 blocks out bob is beyond any captain's reach, even though he holds the fare.
        assertEquals("You need to be near a Sky Captain to book a ride.", travel("harbor"))
        taxi.run("tp bob 2 64 0.5", "as bob /taxi travel harbor")
        assertEquals("You are already riding a Happy Ghast.", travel("harbor"))
        // After 400 ticks the first ride has landed, so the cooldown is the only refusal left,
        // with fifty-odd seconds still to run.
        taxi.run("wait 400", "tp bob 2 64 0.5", "give bob emerald 2")
        assertTrue(travel("harbor").matches(Regex("You must wait 5\\d more seconds before your next flight.")))
    }

    @Test
    fun `the fare is taken across stacks and emptied slots are cleared`() {
        // outpost's fare becomes 68 gold ingots.
        val taxi = ready { it.replace("amount: 5", "amount: 68") }
        taxi.run("give bob gold_ingot 70", "as bob /taxi travel outpost")
        // The 70 ingots fill slot 1 with 64 and slot 2 with 6 after the emeralds in slot 0; taking
        // 68 empties slot 1, which is cleared, and leaves 2 in slot 2. drop(2) skips the title and
        // "own items:" lines.
        assertEquals(listOf("  0: EMERALD x2", "  2: GOLD_INGOT x2"), taxi.run("inv bob").drop(2))
    }

    @Test
    fun `the ghast climbs, cruises, descends and sets the rider down at the destination`() {
        val taxi = ready()
        taxi.run("as bob /taxi travel harbor", "wait 40")
        val climbed = taxi.ghast()!!.location
        // After 40 ticks the ghast is above y 90 yet within 3 of where it started along x, so it
        // climbs before heading east.
        assertTrue(climbed.y > 90 && climbed.x < 3, "rises before it flies: $climbed")
        taxi.run("wait 60")
        assertTrue(taxi.ghast()!!.location.x > 30)
        // A fall distance set during the flight must be reset to 0 on landing.
        taxi.bob().fallDistance = 5f
        assertTrue(taxi.run("wait 300").contains("[to bob] Arrived at Cloud Harbor. Thanks for flying with GhastTaxi!"))
        assertNull(taxi.ghast())
        // Landing sets bob on the block centre of harbor, 80.5 64.0 0.5, with no vehicle.
        assertEquals("world 80.5 64.0 0.5", taxi.bob().location.toString())
        assertEquals(0f, taxi.bob().fallDistance)
        assertEquals(null, taxi.bob().vehicle)
    }

    @Test
    fun `a wall across the route is flown round`() {
        val taxi = ready()
        // A stone wall two blocks thick, from y 64 to 100 and z -6 to 6, stands across the path at
        // x 40, and the ride still lands within 400 ticks.
        taxi.run("fill 40 64 -6 41 100 6 stone", "as bob /taxi travel harbor")
        assertTrue(taxi.run("wait 400").contains("[to bob] Arrived at Cloud Harbor. Thanks for flying with GhastTaxi!"))
    }

    /** A thick wall with a slot too low for the ghast: no way round, over or under. */
    private fun boxedIn(breaking: Boolean, tunnel: Boolean, material: String = "stone") = ready {
        // The wall spans x 40 to 47, y 64 to 110 and z -20 to 20, with a two-block slot at y 90 to
        // 91; 500 ticks gives each case time to settle.
        it.replace("allow-block-breaking: false", "allow-block-breaking: $breaking")
            .replace("allow-tunnel-chewing: false", "allow-tunnel-chewing: $tunnel")
    }.apply { run("fill 40 64 -20 47 110 20 $material", "fill 40 90 -20 47 91 20 air", "as bob /taxi travel harbor", "wait 500") }

    /**
     * Reads the block at the given x and y on the z 0 line the route follows.
     */
    private fun TestServer.block(x: Int, y: Int) = server.getWorld("world").getBlockAt(x, y, 0).type

    @Test
    fun `a boxed-in ghast breaks out once, chews a tunnel only when allowed, and breaks nothing by default`() {
        val neither = boxedIn(breaking = false, tunnel = false)
        // With breaking off, the wall face at 40 93 stays stone and the ghast stays west of it.
        assertEquals(Material.STONE, neither.block(40, 93))
        assertTrue(neither.ghast()!!.location.x < 40)

        val breakout = boxedIn(breaking = true, tunnel = false)
        // Breaking alone clears the near face at x 40 but not the far one at x 47, and the ghast
        // stops short of it.
        assertEquals(Material.AIR, breakout.block(40, 93))
        assertEquals(Material.STONE, breakout.block(47, 93))
        assertTrue(breakout.ghast()!!.location.x < 47)

        val tunnel = boxedIn(breaking = true, tunnel = true)
        // With tunnel chewing as well, the far face is cleared too and the ride ends at harbor.
        assertEquals(Material.AIR, tunnel.block(47, 93))
        assertNull(tunnel.ghast())
        assertEquals("world 80.5 64.0 0.5", tunnel.bob().location.toString())
    }

    @Test
    fun `protected blocks are never broken`() {
        val taxi = boxedIn(breaking = true, tunnel = true, material = "bedrock")
        // Bedrock stays even with both options on, and the ghast stays west of the wall.
        assertEquals(Material.BEDROCK, taxi.block(40, 93))
        assertTrue(taxi.ghast()!!.location.x < 40)
    }

    @Test
    fun `sneaking asks for an early landing below the ghast`() {
        val taxi = ready()
        taxi.run("as bob /taxi travel harbor", "wait 60")
        val x = taxi.ghast()!!.location.blockX
        assertEquals(
            listOf("[to bob] The ghast begins an early descent. The fare is still spent.", "dismount cancelled"),
            taxi.run("sneak bob").filterNot { it.startsWith("[GhastTaxi]") }
        )
        assertEquals(taxi.bob(), taxi.ghast()!!.passengers.single())
        taxi.run("wait 150")
        assertNull(taxi.ghast())
        // The early landing sets bob down on the centre of the column the ghast was over when he
        // sneaked.
        assertEquals(x + 0.5, taxi.bob().location.x)
        assertEquals(64.0, taxi.bob().location.y)
    }

    @Test
    fun `an early landing that takes too long ends in an emergency landing`() {
        // A 1-tick timeout makes the early descent give up almost at once and fall back to an
        // emergency landing at a safe spot.
        val taxi = ready { it.replace("early-landing-timeout-ticks: 200", "early-landing-timeout-ticks: 1") }
        taxi.run("as bob /taxi travel harbor", "wait 40", "sneak bob")
        val landed = taxi.run("wait 20")
        assertTrue(landed.contains("[to bob] The ghast got stuck and dropped you off at the nearest safe spot."), landed.toString())
        assertNull(taxi.ghast())
        assertEquals(64.0, taxi.bob().location.y)
    }

    @Test
    fun `a ride ends when the rider quits, dies, leaves the ghast or loses it`() {
        val taxi = ready()
        taxi.run("as bob /taxi travel harbor")
        assertTrue(taxi.run("kill bob").contains(cancelled))
        assertNull(taxi.ghast())

        val ghastKilled = ready().apply { run("as bob /taxi travel harbor") }
        // The kill target is the ghast's uuid cut to its first 8 characters.
        assertTrue(ghastKilled.run("kill ${ghastKilled.ghast()!!.uniqueId.toString().take(8)}").contains(cancelled))
        assertNull(ghastKilled.ghast())

        val left = ready().apply { run("as bob /taxi travel harbor", "tp bob 2 64 0.5") }
        // Being moved off the ghast counts as leaving it, which starts an early descent, and the
        // ghast is gone within 2 ticks.
        assertTrue(left.run("wait 2").contains("[to bob] The ghast begins an early descent. The fare is still spent."))
        assertNull(left.ghast())

        val lost = ready().apply { run("as bob /taxi travel harbor") }
        // Removing the ghast directly is picked up on a later tick, which cancels the flight.
        lost.ghast()!!.remove()
        assertTrue(lost.run("wait 2").contains(cancelled))

        val quit = ready().apply { run("as bob /taxi travel harbor", "quit bob") }
        assertNull(quit.ghast())
    }

    @Test
    fun `a ride booked from the menu flies the same way`() {
        val taxi = ready()
        // Clicking slot 0 of the menu books harbor, the first route.
        taxi.run("as bob /taxi", "click bob 0")
        assertTrue(taxi.run("wait 400").contains("[to bob] Arrived at Cloud Harbor. Thanks for flying with GhastTaxi!"))
        assertEquals("world 80.5 64.0 0.5", taxi.bob().location.toString())
    }
}
