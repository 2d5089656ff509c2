/*
 * Lists every way a ride can end as singleton cases, so a when over them can be exhaustive.
 */
package me.aldato.ghasttaxi.service

sealed class RideEndReason {
    data object Completed : RideEndReason()
    data object EarlyDismount : RideEndReason()
    data object PlayerLeft : RideEndReason()
    data object PlayerDied : RideEndReason()
    data object VehicleLost : RideEndReason()
    data object Shutdown : RideEndReason()
    data object InternalFailure : RideEndReason()
}
