/*
 * Builds a TaxiConfig snapshot from the plugin's YAML file and answers message lookups against
 * that snapshot. load rereads the file from disk and reads the settings, particles, sounds, npc,
 * gui, messages and destinations sections, giving each key a built-in default and clamping numbers
 * to safe ranges. It then publishes the finished snapshot through the config property. message
 * reads from whichever snapshot is current and passes the chosen template to MessageUtils.format.
 * The parse helpers turn enum names into constants, and on a bad name they log a warning and
 * return a fallback instead of failing the load.
 */
package me.aldato.ghasttaxi.config

import me.aldato.ghasttaxi.GhastTaxiPlugin
import me.aldato.ghasttaxi.util.MessageUtils
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.entity.Villager
import org.bukkit.inventory.ItemStack

class ConfigManager(private val plugin: GhastTaxiPlugin) {

    /**
     * Marked volatile so that other threads see the newest snapshot that load assigns. Only load
     * replaces it, and until load first runs it holds a default TaxiConfig().
     */
    @Volatile
    var config: TaxiConfig = TaxiConfig()
        private set

    /**
     * reloadConfig must run before plugin.config is read, or the values would come from the copy
     * already in memory and edits on disk would be missed.
     */
    fun load(): TaxiConfig {
        plugin.reloadConfig()
        val raw = plugin.config

        // Each value falls back to its default when the key is missing and is then clamped. For
        // example, a flight-tick-interval of 0 becomes 1, a velocity smoothing of 1.5 becomes 1.0,
        // and a cruise-height of 5 becomes 8.0.
        val settings = TaxiConfig.Settings(
            cooldownSeconds = raw.getLong("settings.cooldown-seconds", 60),
            maxFlightDistance = raw.getDouble("settings.max-flight-distance", 3000.0),
            safeLandingRadius = raw.getDouble("settings.safe-landing-radius", 4.0),
            flightTickInterval = raw.getLong("settings.flight-tick-interval", 2).coerceAtLeast(1),
            flightSpeed = raw.getDouble("settings.flight-speed", 0.9).coerceAtLeast(0.1),
            flightVelocitySmoothing = raw.getDouble("settings.flight-velocity-smoothing", 0.3).coerceIn(0.05, 1.0),
            flightRotationSmoothing = raw.getDouble("settings.flight-rotation-smoothing", 0.2).coerceIn(0.05, 1.0),
            cruiseHeight = raw.getDouble("settings.cruise-height", 28.0).coerceAtLeast(8.0),
            npcSearchRadius = raw.getDouble("settings.npc-search-radius", 12.0).coerceAtLeast(2.0),
            preventNaturalGhastsNearNpcs = raw.getBoolean("settings.prevent-natural-ghasts-near-npcs", true),
            naturalGhastBlockRadius = raw.getDouble("settings.natural-ghast-block-radius", 24.0).coerceAtLeast(6.0),
            stuckRecovery = TaxiConfig.StuckRecoverySettings(
                allowBlockBreaking = raw.getBoolean("settings.stuck-recovery.allow-block-breaking", false),
                allowTunnelChewing = raw.getBoolean("settings.stuck-recovery.allow-tunnel-chewing", false),
                earlyLandingTimeoutTicks = raw.getLong("settings.stuck-recovery.early-landing-timeout-ticks", 200).coerceAtLeast(20),
                stuckBreakoutTicks = raw.getLong("settings.stuck-recovery.stuck-breakout-ticks", 60).coerceAtLeast(10),
                tunnelModeTicks = raw.getLong("settings.stuck-recovery.tunnel-mode-ticks", 300).coerceAtLeast(20),
                tunnelChewIntervalTicks = raw.getLong("settings.stuck-recovery.tunnel-chew-interval-ticks", 6).coerceAtLeast(1),
                progressDistanceSquared = raw.getDouble("settings.stuck-recovery.progress-distance-squared", 1.0).coerceAtLeast(0.01),
                obstacleProbeDistance = raw.getDouble("settings.stuck-recovery.obstacle-probe-distance", 3.5).coerceAtLeast(1.0),
                obstacleAscentHeight = raw.getDouble("settings.stuck-recovery.obstacle-ascent-height", 12.0).coerceAtLeast(2.0),
                lateralAvoidanceHeight = raw.getDouble("settings.stuck-recovery.lateral-avoidance-height", 6.0).coerceAtLeast(0.0),
                lateralAvoidanceOffsets = raw.getDoubleList("settings.stuck-recovery.lateral-avoidance-offsets").ifEmpty {
                    // getDoubleList gives an empty list when the key is absent, so ifEmpty
                    // supplies these alternating left/right offsets. An explicitly empty list in
                    // the file falls back to them too.
                    listOf(4.0, -4.0, 7.0, -7.0, 10.0, -10.0)
                },
                breakoutRadius = raw.getInt("settings.stuck-recovery.breakout-radius", 3).coerceIn(1, 6),
                tunnelForwardLength = raw.getInt("settings.stuck-recovery.tunnel-forward-length", 5).coerceIn(1, 10),
                tunnelSideRadius = raw.getInt("settings.stuck-recovery.tunnel-side-radius", 2).coerceIn(0, 6),
                tunnelDownRadius = raw.getInt("settings.stuck-recovery.tunnel-down-radius", 1).coerceIn(0, 6),
                tunnelUpRadius = raw.getInt("settings.stuck-recovery.tunnel-up-radius", 3).coerceIn(0, 8)
            )
        )

        // An unknown or blank trail-particle name becomes SOUL_FIRE_FLAME through parseParticle,
        // which logs a warning for an unknown name.
        val particles = TaxiConfig.ParticleSettings(
            enabled = raw.getBoolean("particles.enabled", true),
            trailParticle = parseParticle(raw.getString("particles.trail-particle"), Particle.SOUL_FIRE_FLAME),
            trailCount = raw.getInt("particles.trail-count", 4).coerceAtLeast(0),
            trailSpread = raw.getDouble("particles.trail-spread", 0.18).coerceAtLeast(0.0),
            trailExtra = raw.getDouble("particles.trail-extra", 0.01).coerceAtLeast(0.0)
        )

        // Sound names are kept as plain strings and are not checked against any sound list here.
        // Kotlin's String?.orEmpty turns a null result into "".
        val sounds = TaxiConfig.SoundSettings(
            enabled = raw.getBoolean("sounds.enabled", true),
            takeoff = raw.getString("sounds.takeoff", "ENTITY_HAPPY_GHAST_HURT").orEmpty(),
            cruising = raw.getString("sounds.cruising", "ENTITY_HAPPY_GHAST_RIDING").orEmpty(),
            landing = raw.getString("sounds.landing", "ENTITY_ALLAY_AMBIENT_WITH_ITEM").orEmpty(),
            denied = raw.getString("sounds.denied", "ENTITY_VILLAGER_NO").orEmpty()
        )

        val npc = TaxiConfig.NPCSettings(
            displayFormat = raw.getString("npc.display-format", "<gold>Sky Captain <yellow><name>").orEmpty(),
            profession = parseProfession(raw.getString("npc.profession"), Villager.Profession.CARTOGRAPHER),
            glowing = raw.getBoolean("npc.glowing", false),
            invulnerable = raw.getBoolean("npc.invulnerable", true),
            silent = raw.getBoolean("npc.silent", true),
            collidable = raw.getBoolean("npc.collidable", false)
        )

        // rows is kept within 1..6, and closeSlot within 0..53, the slot range of the largest
        // six-row chest inventory.
        val gui = TaxiConfig.GuiSettings(
            title = raw.getString("gui.title", "<gold>Choose Your Route").orEmpty(),
            rows = raw.getInt("gui.rows", 3).coerceIn(1, 6),
            fillerMaterial = parseMaterial(raw.getString("gui.filler-material"), Material.GRAY_STAINED_GLASS_PANE),
            closeSlot = raw.getInt("gui.close-slot", 26).coerceIn(0, 53)
        )

        // Built-in templates form the base layer, and configured ones are laid over them below.
        val defaultMessages = defaultMessages()
        // getKeys(false) returns only the direct children of messages. A child that is not a
        // string reads as null and then becomes "" through orEmpty.
        val configuredMessages = raw.getConfigurationSection("messages")
            .orEmpty()
            .getKeys(false)
            .associateWith { raw.getString("messages.$it").orEmpty() }
        // Map plus lets a configured key replace its default while keeping every other default.
        // For example, a file that sets only "arrival" still keeps the other 19 built-in messages.
        val messages = defaultMessages + configuredMessages

        // Any child of destinations that is not itself a section is dropped, and so is any section
        // that parseDestination rejects. The keys come from one section and are unique, so
        // associateBy never overwrites an entry.
        val destinations = raw.getConfigurationSection("destinations")
            .orEmpty()
            .getKeys(false)
            .mapNotNull { key ->
                val section = raw.getConfigurationSection("destinations.$key") ?: return@mapNotNull null
                parseDestination(key, section)
            }
            .associateBy { it.key }

        // The snapshot is assigned once, after everything has been parsed, so readers see either
        // the old config or the complete new one.
        config = TaxiConfig(settings, particles, sounds, npc, gui, messages, destinations)
        return config
    }

    /**
     * reload is the same as load and returns the new snapshot.
     */
    fun reload(): TaxiConfig = load()

    /**
     * The lookup order is the current snapshot, then the built-in defaults, then the key itself.
     * So an unknown key such as "foo" is formatted and shown as "foo" rather than failing.
     */
    fun message(key: String, placeholders: Map<String, String> = emptyMap()): String {
        val template = config.messages[key] ?: defaultMessages()[key] ?: key
        return MessageUtils.format(template, placeholders)
    }

    /**
     * Returns null, with a warning, when world is missing or blank. Missing x, y or z read as 0.0
     * through getDouble.
     */
    private fun parseDestination(key: String, section: ConfigurationSection): Destination? {
        val world = section.getString("world")
        if (world.isNullOrBlank()) {
            plugin.logger.warning("Destination '$key' is missing a world and was skipped.")
            return null
        }

        // The price material defaults to DIAMOND, and the icon defaults to the price material. So
        // price.material EMERALD with no icon shows an emerald, and a price.amount of 0 or less
        // becomes 1.
        val price = parseMaterial(section.getString("price.material"), Material.DIAMOND)
        val icon = parseMaterial(section.getString("icon"), price)

        return Destination(
            key = key,
            displayName = section.getString("display-name", key).orEmpty(),
            worldName = world,
            x = section.getDouble("x"),
            y = section.getDouble("y"),
            z = section.getDouble("z"),
            price = ItemStack(price, section.getInt("price.amount", 1).coerceAtLeast(1)),
            permission = section.getString("permission")?.takeIf(String::isNotBlank),
            description = section.getString("description", "").orEmpty(),
            icon = icon
        )
    }

    /**
     * Names are upper-cased first, so "diamond" matches DIAMOND. valueOf throws on an unknown
     * name, and runCatching turns that into a logged warning and the fallback. A null or blank
     * name returns the fallback without any warning.
     */
    private fun parseMaterial(raw: String?, fallback: Material): Material {
        if (raw.isNullOrBlank()) return fallback
        return runCatching { Material.valueOf(raw.uppercase()) }
            .getOrElse {
                plugin.logger.warning("Unknown material '$raw' in config, using ${fallback.name}.")
                fallback
            }
    }

    /**
     * Follows the same rules as parseMaterial, applied to Particle names.
     */
    private fun parseParticle(raw: String?, fallback: Particle): Particle {
        if (raw.isNullOrBlank()) return fallback
        return runCatching { Particle.valueOf(raw.uppercase()) }
            .getOrElse {
                plugin.logger.warning("Unknown particle '$raw' in config, using ${fallback.name}.")
                fallback
            }
    }

    /**
     * Follows the same rules as parseMaterial, applied to villager professions. The warning prints
     * the fallback through its toString rather than name.
     */
    private fun parseProfession(raw: String?, fallback: Villager.Profession): Villager.Profession {
        if (raw.isNullOrBlank()) return fallback
        return runCatching { Villager.Profession.valueOf(raw.uppercase()) }
            .getOrElse {
                plugin.logger.warning("Unknown villager profession '$raw' in config, using $fallback.")
                fallback
            }
    }

    // A missing section is replaced by a freshly created, empty one so its keys can be iterated.
    private fun ConfigurationSection?.orEmpty(): ConfigurationSection {
        // The section is created inside plugin.config itself, and the nanoTime suffix gives each
        // call its own path name.
        return this ?: plugin.config.createSection("__ghasttaxi_empty_${System.nanoTime()}")
    }

    /**
     * A new map is built on every call, including each message lookup that misses the snapshot.
     * Tokens such as <cooldown>, <price> and <destination> sit beside colour tags, and
     * MessageUtils.format decides what replaces them from the placeholders map.
     */
    private fun defaultMessages(): Map<String, String> = mapOf(
        "no-permission" to "<red>You do not have permission for that.",
        "players-only" to "<red>Only players can use that command.",
        "must-be-near-npc" to "<yellow>You need to be near a Sky Captain to book a ride.",
        "no-destinations" to "<red>No destinations are configured right now.",
        "npc-created" to "<green>Sky Captain <yellow><npc_name><green> is ready for passengers.",
        "config-reloaded" to "<green>GhastTaxi configuration reloaded.",
        "flight-in-progress" to "<red>You are already riding a Happy Ghast.",
        "flight-cooldown" to "<red>You must wait <cooldown> more seconds before your next flight.",
        "destination-not-found" to "<red>Unknown destination <yellow><destination><red>.",
        "destination-locked" to "<red>You cannot travel to <yellow><destination><red> yet.",
        "different-world" to "<red><destination> is in another world. Place a Sky Captain there instead.",
        "destination-too-far" to "<red><destination> is too far away for this route.",
        "insufficient-funds" to "<red>You need <yellow><price><red> for this flight.",
        "ride-failed" to "<red>The Sky Captain could not prepare your ride. Please try again.",
        "flight-started" to "<green>All aboard! Flying to <yellow><destination><green>.",
        "flight-cancelled" to "<yellow>Your flight has been cancelled.",
        "dismount-early" to "<yellow>The ghast begins an early descent. The fare is still spent.",
        "emergency-landing" to "<yellow>The ghast got stuck and dropped you off at the nearest safe spot.",
        "arrival" to "<green>Arrived at <yellow><destination><green>. Thanks for flying with GhastTaxi!",
        "invalid-location" to "<red>That destination is not available right now."
    )
}
