/*
 * Opens the system installer for an APK file through a FileProvider content URI. setContext must
 * run first, because until then installApk does nothing. Any exception is printed and swallowed.
 */
package com.melravex.vpnapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class UpdaterHelper {

    private static Context appContext;

    public static void setContext(Context context) {
        appContext = context;
    }

    public static void installApk(String apkFilePath) {
        try {
            if (appContext == null) return;

            File apkFile = new File(apkFilePath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Required because appContext may be a non-Activity context, which cannot start an
            // activity without a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // authority FileProvider'а приложения
            String authority = appContext.getPackageName() + ".qtprovider";
            // Throws IllegalArgumentException when the file lies outside the provider's configured
            // paths, and the catch below absorbs it.
            Uri apkUri = FileProvider.getUriForFile(appContext, authority, apkFile);

            intent.setDataAndType(
                apkUri,
                "application/vnd.android.package-archive"
            );
            // Lets the installer read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            appContext.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
