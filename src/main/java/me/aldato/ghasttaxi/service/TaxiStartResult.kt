/*
 * Result of starting a taxi ride: success, or a message key with placeholder values.
 */
package me.aldato.ghasttaxi.service

sealed class TaxiStartResult {

    data object Started : TaxiStartResult()

    data class Failed(
        val messageKey: String,
        val placeholders: Map<String, String> = emptyMap()
    ) : TaxiStartResult()
}
