/*
 * Resumes a suspended coroutine with the id string once the callback supplies it.
 */
package com.valtavo.compose.news.data

import kotlinx.coroutines.CancellableContinuation

private class DeviceIdResumer(private val continuation: CancellableContinuation<String>) : (String) -> Unit {
    override fun invoke(id: String) {
        continuation.resumeWith(Result.success(id))
    }
}
