/*
 * A no-op callback, passed to awaitClose where nothing needs releasing.
 */
package com.valtavo.compose.news.data

internal class EmptyCloseBlock : () -> Unit {
    override fun invoke() {

    }

}
