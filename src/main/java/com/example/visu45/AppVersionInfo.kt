package com.example.visu45

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

/** Version labels for the top bar badge and the footer, read from the installed package. */
object AppVersionInfo {
    data class VersionMeta(val compactLabel: String, val fullLabel: String)

    fun resolve(context: Context): VersionMeta {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val name = info.versionName.orEmpty()
        val code = PackageInfoCompat.getLongVersionCode(info)
        return VersionMeta(compactLabel = "v$name", fullLabel = "Visu45 v$name ($code)")
    }
}
