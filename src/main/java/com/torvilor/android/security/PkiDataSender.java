/*
 * Packs one device's stored peer certificate and the phone's PKCS#1 private key into a ZIP in the
 * app cache, then opens a mail chooser with that ZIP attached through a FileProvider URI. Any
 * failure, including a missing certificate or key (a null PEM fails at getBytes), is logged and
 * shown as a short toast, and the caller gets no result.
 */
package com.torvilor.android.security;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.torvilor.android.devices.ArloSmartDevice;
import com.torvilor.android.utils.AppSingleton;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Sends a device's peer certificate and the phone's private key by e-mail, zipped, for looking
 * into local streaming problems.
 */
public class PkiDataSender {
    private static final String TAG = PkiDataSender.class.getSimpleName();

    public static void sendForCamera(ArloSmartDevice device) {
        Context context = AppSingleton.getInstance();
        String uniqueId = device.getUniqueId();
        try {
            // URL-encoding stops spaces or slashes in the model name from breaking the file name.
            // The name is the same each time, so a later send overwrites the earlier archive.
            String fileName = "Certificates_" + URLEncoder.encode(Build.MODEL, "UTF-8") + ".zip";
            File outputFile = new File(context.getCacheDir(), fileName);

            // Try-with-resources closes the archive before the chooser opens, so the attached file
            // is complete.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile))) {
                out.putNextEntry(new ZipEntry(uniqueId + ".crt"));
                out.write(SecurityUtils.getInstance().getPeerCertificatePEM(uniqueId).getBytes());
                out.closeEntry();

                out.putNextEntry(new ZipEntry("private.pem"));
                out.write(SecurityUtils.getInstance().getPrivateKeyPEM().getBytes());
                out.closeEntry();
            }

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PKI data from " + Build.MODEL + " for " + uniqueId);
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Peer certificate and key for " + uniqueId + " attached as a ZIP archive");
            // The authority must name a FileProvider whose paths cover the cache directory;
            // otherwise getUriForFile throws and the catch below reports it.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.torvilor.android.log_file_provider", outputFile));
            // Lets the chosen mail app read the archive through the URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(emailIntent, "Send mail...");
            // NEW_TASK is needed when an activity is started from a context that is not itself an
            // activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "Unable to send PKI data: " + e.getMessage());
            Toast.makeText(context, "Unable to zip files", Toast.LENGTH_SHORT).show();
        }
    }
}
