/*
 * Immutable value pairing a protocol choice's display text with its key and id.
 */
package com.veldalin.ui.screens

internal data class ProtocolOption(
    val title: String,
    val subtitle: String,
    val key: String,
    val id: String
)
