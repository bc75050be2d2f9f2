/*
 * Shared do-nothing click handler for places that require a callback.
 */
package com.valtavo.compose.news.ui.home

object NoopAction : () -> Unit {
    override fun invoke() = Unit
}
