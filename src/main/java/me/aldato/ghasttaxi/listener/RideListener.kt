package me.aldato.ghasttaxi.listener

import me.aldato.ghasttaxi.service.RideEndReason
import me.aldato.ghasttaxi.service.TaxiService

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.EntityDismountEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.PlayerQuitEvent

class RideListener(
    private val taxiService: TaxiService,
) : Listener {

    /**
     * Jeśli gracz zaczyna schodzić z taksówki przed czasem, blokujemy dismount
     * i prosimy o wcześniejsze lądowanie. Gdy to nie zostanie przyjęte,
     * przejazd anulujemy w następnym ticku.
     */
    @EventHandler(ignoreCancelled = true)
    fun onDismount(event: EntityDismountEvent) {
        val rider = event.entity as? Player ?: return
        if (!taxiService.isTaxiGhast(event.dismounted)) return
        // A dismount that cannot be cancelled is left to proceed unchanged.
        if (!event.isCancellable) return

        // The dismount is blocked first. The early-landing request then decides whether the ride
        // continues.
        event.isCancelled = true
        val accepted = taxiService.requestEarlyLanding(rider.uniqueId)
        if (!accepted) {
            // The ride is cancelled on the next tick, after this dismount event has finished being
            // handled, not from inside it.
            taxiService.plugin.server.scheduler.runTask(taxiService.plugin, Runnable {
                taxiService.cancelRide(rider.uniqueId, RideEndReason.EarlyDismount)
            })
        }
    }

    /** Gracz opuścił serwer — kończymy jego przejazd. */
    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        taxiService.cancelRide(event.player.uniqueId, RideEndReason.PlayerLeft)
    }

    @EventHandler
    fun onDeath(event: PlayerDeathEvent) {
        taxiService.cancelRide(event.entity.uniqueId, RideEndReason.PlayerDied)
    }

    /** Ghast umarł w trakcie jazdy — kończymy przejazd. */
    @EventHandler(ignoreCancelled = true)
    fun onGhastDeath(event: EntityDeathEvent) {
        if (!taxiService.isTaxiGhast(event.entity)) return
        // Looked up by the ghast's UUID, because the dying entity is the vehicle, not the rider.
        taxiService.cancelRideByGhast(event.entity.uniqueId, RideEndReason.VehicleLost)
    }
}
