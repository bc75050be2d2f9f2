/*
 * Reads a whole text asset into one string through the shared application context.
 */
package com.valtavo.compose.news.utils

import com.valtavo.compose.news.VpnApplication
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

fun readAssetFile(filename: String): String {
    val inputStream: InputStream = VpnApplication.speedApplication.assets.open(filename)
    val bufferedReader = BufferedReader(InputStreamReader(inputStream))

    val stringBuilder = StringBuffer()
    var line: String?

    bufferedReader.use {
        // Lines are appended without their line breaks, so "a\nb" comes back as "ab"; use closes
        // the reader and its stream.
        while (bufferedReader.readLine().also { line = it } != null) {
            stringBuilder.append(line)
        }
    }
    return stringBuilder.toString()
}
