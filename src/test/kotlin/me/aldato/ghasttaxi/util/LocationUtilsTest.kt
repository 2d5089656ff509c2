/*
 * Checks that a landing spot over a stone slab ends on top of it, for a positive and for a
 * negative radius.
 */
package me.aldato.ghasttaxi.util

import java.io.File
import me.aldato.ghasttaxi.TestServer
import org.bukkit.Location
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LocationUtilsTest {
    @TempDir
    lateinit var root: File

    @Test
    fun `a roofed column lands on the roof, and a negative radius still tries the target column`() {
        val taxi = TestServer(root)
        val world = taxi.server.getWorld("world")
        taxi.run("fill 9 70 -5 11 70 -3 stone")
        // x 10.2 and z -3.7 lie in block column 10, -4, whose centre is 10.5, -3.5; y 71 is the
        // top of the stone at y 70.
        assertEquals("world 10.5 71.0 -3.5", LocationUtils.safeLandingSpot(Location(world, 10.2, 64.0, -3.7), 4.0).toString())
        assertEquals("world 10.5 71.0 -3.5", LocationUtils.safeLandingSpot(Location(world, 10.2, 64.0, -3.7), -2.0).toString())
    }
}
