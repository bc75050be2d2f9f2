/*
 * Collects facts about the install and device: version name and code from the package manager,
 * network country from the telephony service, and the install id, OS release and model.
 * buildInfoString joins a decoded seed and these values with "||". getCountryMatch compares the
 * network country with region, and regionFlag turns that country into a flag emoji. Several
 * methods fall back to the shared VpnApplication.speedApplication context.
 */
package com.valtavo.compose.news.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Base64
import com.valtavo.compose.news.VpnApplication
import java.io.ByteArrayOutputStream
import java.util.Locale

object AppInfo {
    var regionFlag = false
    var region = ""
    /**
     * Decoded once from a Base64 literal when the object initialises; it is always the first field
     * of buildInfoString.
     */
    private val seed = String(
        Base64.decode("YW5kcm9pZEBpc3RtZWRpYS5jb20=\n".toByteArray(Charsets.UTF_8), Base64.DEFAULT),
        Charsets.UTF_8
    )

    /**
     * Runs once, on first access, after the field initializers, so regionFlag is still false here
     * and region starts as "cn"; changing regionFlag later does not recompute region.
     */
    init {
        region = if (regionFlag) {
            ""
        } else {
            "cn"
        }


    }


    /**
     * Expects an even-length string of lowercase hex digits. Each pair becomes one byte: the first
     * digit's index shifted left 4, OR'd with the second's, e.g. "4a" gives 0x4A. Bytes are
     * decoded with the platform default charset.
     */
    fun hexToString(h: String): String {

        val baos = ByteArrayOutputStream(h.length / 2)
        var i = 0
        while (i < h.length) {
            baos.write("0123456789abcdef".indexOf(h[i]) shl 4 or "0123456789abcdef".indexOf(h[i + 1]))
            i += 2
        }
        return String(baos.toByteArray())
    }

    /**
     * Returns "1.0.0" if the package lookup throws; on API 33 and up it uses the PackageInfoFlags
     * overload.
     */
    fun getAppVersionName(context: Context = VpnApplication.speedApplication): String {
        var appVersionName = "1.0.0"
        try {
            val packageManager = context.packageManager
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName, PackageManager.PackageInfoFlags.of(
                        PackageManager.GET_PROVIDERS.toLong()
                    )
                )
            } else {
                packageManager.getPackageInfo(context.packageName, 0)
            }
            appVersionName = packageInfo.versionName
        } catch (_: Exception) {
        }
        return appVersionName
    }


    /**
     * Returns 0 if the lookup fails; below API 33 the Int versionCode is widened. The package
     * manager always comes from speedApplication, while the package name comes from context.
     */
    fun getAppVersionCode(context: Context = VpnApplication.speedApplication): Long {
        var appVersionCode = 0L
        try {
            val packageManager = VpnApplication.speedApplication.packageManager
            appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(
                    context.packageName, PackageManager.PackageInfoFlags.of(
                        PackageManager.GET_PROVIDERS.toLong()
                    )
                ).longVersionCode
            } else {
                packageManager.getPackageInfo(context.packageName, 0).versionCode.toLong()
            }
        } catch (_: Exception) {
        }
        return appVersionCode
    }


    fun isEuCountry(): Boolean {
        val euCountries = listOf(
            "AT",
            "BE",
            "BG",
            "HR",
            "CY",
            "CZ",
            "DK",
            "EE",
            "FI",
            "FR",
            "DE",
            "GR",
            "HU",
            "IE",
            "IT",
            "LV",
            "LT",
            "LU",
            "MT",
            "NL",
            "PL",
            "PT",
            "RO",
            "SK",
            "SI",
            "ES",
            "SE"
        )
        val telephonyManager =
            VpnApplication.speedApplication.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Uppercases the network ISO code, e.g. "de" becomes "DE", and checks it against the 27
        // listed codes; an empty code gives false.
        return euCountries.contains(telephonyManager.networkCountryIso.uppercase())
    }


    fun getCountryMatch(): Pair<Boolean, String> {
        val telephonyManager =
            VpnApplication.speedApplication.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkCountryIso = telephonyManager.networkCountryIso
        // first is true only when the code equals region exactly, case included; second is the raw
        // code, which regionFlag uses.
        return Pair(region == networkCountryIso, networkCountryIso)
    }

    /**
     * Field order is fixed: seed, install id, "android", OS release, model, version name. The
     * version name is read through the application context, not the passed one.
     */
    fun buildInfoString(context: Context): String {
        val sb = StringBuilder()
        sb.append(seed).append("||")
        sb.append(getInstallId(context)).append("||")
        sb.append("android").append("||")
        sb.append(getOsVersion()).append("||")
        sb.append(getDeviceModel()).append("||")
        sb.append(getAppVersionName())
        return sb.toString()

    }

    /**
     * Just the version code, so it is 0 when the lookup fails.
     */
    fun keySuffix(): Long = getAppVersionCode()

    // Flag emoji of the network country, e.g. "us" gives the two regional indicator letters.
    fun regionFlag(): String = getCountryMatch().second.uppercase().filter { it in 'A'..'Z' }
        .map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")

    /**
     * Delegates to InstallUtil, which caches the id after the first read.
     */
    fun getInstallId(context: Context = VpnApplication.speedApplication): String {
        return InstallUtil.getInstallId(context)
    }

    fun getLocaleName(): String {
        return Locale.getDefault().toString()
    }

    fun getDeviceModel(): String {
        return Build.MODEL
    }

    fun getOsVersion(): String {
        return Build.VERSION.RELEASE
    }
}
