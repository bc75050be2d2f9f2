package com.valtavo.compose.news.data

import z3.a_2

/**
 * Sets the event name "serversIndia", distinct from "servers" in the other server events.
 */
internal object ApiServersGetServerIndia2111 : Function1<a_2, Unit> {
    override fun invoke(thisLogEvent: a_2) {
        thisLogEvent.b("name", "serversIndia")
    }

}
