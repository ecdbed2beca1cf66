/*
 * Hosts the whole Compose UI, with A2TTheme around AppNavigation. It also offers a
 * storage-permission request for callers to run before a download. On Android 11 and later it
 * sends the user to this package's all-files access settings page. Earlier versions get a runtime
 * request for WRITE_EXTERNAL_STORAGE.
 */
package com.a2t.gamedownloader

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.a2t.gamedownloader.ui.nav.AppNavigation
import com.a2t.gamedownloader.ui.theme.A2TTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { A2TTheme { AppNavigation() } }
    }

    /** Xin quyền ghi bộ nhớ trước khi tải: "Quản lý bộ nhớ" từ Android 11, WRITE_EXTERNAL_STORAGE trước đó. */
    fun requestStoragePermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The method only opens the settings page and returns before the user decides, so
            // callers must check the permission again later.
            if (!Environment.isExternalStorageManager()) {
                startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName"))
                )
            }
        } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 is passed, but nothing in this class reads the result back.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        }
    }
}
