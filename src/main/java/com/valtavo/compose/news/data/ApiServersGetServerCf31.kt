package com.valtavo.compose.news.data

import z3.a_2

/**
 * Fills the "cf_error" event; a throwable without a message reports "api error".
 */
internal class ApiServersGetServerCf31(
    private val throwable: Throwable,
) :
    Function1<a_2, Unit> {
    override fun invoke(thisLogEvent: a_2) {
        thisLogEvent.b("name", "servers")
        thisLogEvent.b("error", throwable.message ?: "api error")
    }

}
