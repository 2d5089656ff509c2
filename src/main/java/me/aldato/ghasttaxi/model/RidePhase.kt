/*
 * Names the four phases an ActiveRide can be in; a new ride defaults to ASCENDING.
 */
package me.aldato.ghasttaxi.model

enum class RidePhase {
    ASCENDING,
    CRUISING,
    DESCENDING,
    LANDING,
}
