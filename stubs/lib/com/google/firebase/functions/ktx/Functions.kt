// Stand-in for Firebase Cloud Functions' Kotlin extensions (firebase-functions-ktx).
package com.google.firebase.functions.ktx

import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.ktx.Firebase

val Firebase.functions: FirebaseFunctions
    get() = FirebaseFunctions.getInstance()

fun Firebase.functions(region: String): FirebaseFunctions = FirebaseFunctions.getInstance(region)
