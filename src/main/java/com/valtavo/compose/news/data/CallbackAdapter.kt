/*
 * Adapts a lambda into a Play services OnSuccessListener that forwards each result unchanged.
 */
package com.valtavo.compose.news.data

import com.google.android.gms.tasks.OnSuccessListener

class CallbackAdapter(private val function: (Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        function.invoke(result)
    }
}
