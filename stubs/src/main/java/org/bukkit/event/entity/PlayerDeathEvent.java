// Stands in for the Paper/Bukkit server API, which can't be had here.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;

public class PlayerDeathEvent extends EntityDeathEvent {
    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() { return (Player) super.getEntity(); }
}
