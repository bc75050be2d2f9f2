package com.valtavo.compose.news.data

import z3.a_2

/**
 * "function_success" is logged before decryption, so a failed decrypt still counts here.
 */
internal class ApiServersGetServerFunction211 : Function1<a_2, Unit> {
    override fun invoke(thisLogEvent: a_2) {
        thisLogEvent.b("name", "servers")
    }

}
