/*
 * Pairs an entity's UUID with a name; as a data class, equality and hashing compare both fields.
 */
package me.aldato.ghasttaxi.model

import java.util.UUID

data class TaxiNPC(
    val entityId: UUID,
    val name: String,
)
