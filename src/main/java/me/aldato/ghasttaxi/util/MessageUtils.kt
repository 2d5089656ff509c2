/*
 * Turns message templates into colored chat text. format first substitutes placeholder values,
 * then hands the result to colorize, which translates ampersand codes and then the named tags
 * below into legacy color codes.
 */
package me.aldato.ghasttaxi.util

import org.bukkit.ChatColor

object MessageUtils {

    /**
     * Tags are replaced ignoring case in colorize, so "<RED>" works the same as "<red>".
     */
    private val colorTags = mapOf(
        "<black>" to ChatColor.BLACK.toString(),
        "<dark_blue>" to ChatColor.DARK_BLUE.toString(),
        "<dark_green>" to ChatColor.DARK_GREEN.toString(),
        "<dark_aqua>" to ChatColor.DARK_AQUA.toString(),
        "<dark_red>" to ChatColor.DARK_RED.toString(),
        "<dark_purple>" to ChatColor.DARK_PURPLE.toString(),
        "<gold>" to ChatColor.GOLD.toString(),
        "<gray>" to ChatColor.GRAY.toString(),
        "<dark_gray>" to ChatColor.DARK_GRAY.toString(),
        "<blue>" to ChatColor.BLUE.toString(),
        "<green>" to ChatColor.GREEN.toString(),
        "<aqua>" to ChatColor.AQUA.toString(),
        "<red>" to ChatColor.RED.toString(),
        "<light_purple>" to ChatColor.LIGHT_PURPLE.toString(),
        "<yellow>" to ChatColor.YELLOW.toString(),
        "<white>" to ChatColor.WHITE.toString(),
        "<bold>" to ChatColor.BOLD.toString(),
        "<italic>" to ChatColor.ITALIC.toString(),
        "<underline>" to ChatColor.UNDERLINE.toString(),
        "<strikethrough>" to ChatColor.STRIKETHROUGH.toString(),
        "<reset>" to ChatColor.RESET.toString()
    )

    fun format(template: String, placeholders: Map<String, String> = emptyMap()): String {
        var result = template
        // Both "<key>" and "{key}" are replaced, ignoring case. Because this runs before colorize,
        // values containing & codes or tags also get colored, and a key named like a tag, such as
        // "red", replaces that tag before colorize sees it.
        placeholders.forEach { (key, value) ->
            result = result.replace("<$key>", value, ignoreCase = true)
            result = result.replace("{$key}", value, ignoreCase = true)
        }
        return colorize(result)
    }

    fun colorize(text: String): String {
        // Ampersand codes are handled before tags, so "&aHi <bold>" ends up with a green code
        // followed by a bold code.
        var result = ChatColor.translateAlternateColorCodes('&', text)
        colorTags.forEach { (tag, color) ->
            result = result.replace(tag, color, ignoreCase = true)
        }
        return result
    }
}
