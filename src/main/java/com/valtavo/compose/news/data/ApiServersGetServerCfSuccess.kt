package com.valtavo.compose.news.data

import z3.a_2

/**
 * Gives the "cf_success" event the name "servers", matching the error events.
 */
internal class ApiServersGetServerCfSuccess : Function1<a_2, Unit> {
    override fun invoke(thisLogEvent: a_2) {
        thisLogEvent.b("name", "servers")
    }

}
