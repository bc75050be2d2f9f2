/*
 * Keeps a per-install random id and reports the first install time. On first use getInstallId
 * writes a random UUID to the file "inst" in the app's files directory. It then reads the file
 * back and caches it in memory, so the id stays the same across launches while the file remains.
 * The method is synchronized, so two threads cannot both create the file.
 */
package com.valtavo.compose.news.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

object InstallUtil {
    private var cachedInstallId: String? = null

    fun getInstallTime(context: Context): Long {
        val packageManager = context.packageManager
        // Returned unchanged when the package lookup throws NameNotFoundException.
        var time = 1000000000000L
        try {
            val packageInfo = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(context.packageName, 0)
            } else {
                packageManager.getPackageInfo(
                    context.packageName, PackageManager.PackageInfoFlags.of(
                        PackageManager.GET_PROVIDERS.toLong()
                    )
                )
            }
            time = packageInfo.firstInstallTime
        } catch (_: PackageManager.NameNotFoundException) {
        }
        return time
    }

    @Synchronized
    fun getInstallId(context: Context): String {
        if (cachedInstallId == null) {
            val fileName = "inst"
            val file = File(context.filesDir, fileName)
            // Any failure is rethrown as RuntimeException; the cache stays null, so the next call
            // tries again.
            try {
                if (!file.exists()) {
                    writeRandomId(file)
                }
                cachedInstallId = readFile(file)
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
        return cachedInstallId!!
    }

    @Throws(IOException::class)
    private fun readFile(file: File): String {
        val randomAccessFile = RandomAccessFile(file, "r")
        // The whole file is the id; its length is cast to Int and the bytes are decoded with the
        // default charset.
        val bytes = ByteArray(randomAccessFile.length().toInt())
        randomAccessFile.readFully(bytes)
        val installId = String(bytes)
        randomAccessFile.close()
        return installId
    }

    @Throws(IOException::class)
    private fun writeRandomId(file: File) {
        val fos = FileOutputStream(file)
        // A UUID string is 36 ASCII characters, which readFile returns as written.
        val uuid = UUID.randomUUID().toString()
        val bytes = uuid.toByteArray()
        fos.write(bytes)
        fos.close()
    }
}
