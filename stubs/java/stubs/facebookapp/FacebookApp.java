package stubs.facebookapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.facebook.internal.FacebookSignatureValidator;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.Utility;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

/**
 * Stand-in for the Facebook app on the phone (package com.facebook.katana), as far as the program's
 * Facebook SDK looks for it before it hands a share to the app, and no further: the app's sign-in
 * and posting are not rebuilt. What the phone holds once it is installed:
 * - the package, signed with the stand-in's own certificate ({@link #packageInfo});
 * - its platform provider ({@code com.facebook.katana.provider.PlatformProvider}, this class), whose
 *   {@code versions} are the platform-protocol versions the app takes: each that the SDK knows
 *   ({@code NativeProtocol.PROTOCOL_VERSION_*});
 * - the activity that takes the SDK's calls ({@link #platformActivity}, {@link #platformCalls}), by
 *   name only: the phone records the call (the share and its video) and nothing runs it.
 * The SDK takes only an app signed with one of Facebook's certificates, which it knows by their SHA-1
 * alone and no stand-in can carry: {@link #trustCertificate} adds the stand-in's to the SDK's list, as
 * the cloud stand-in's certificate is made the JVM's trust store.
 */
public class FacebookApp extends ContentProvider {

    public static final String PACKAGE = "com.facebook.katana";
    private static final Signature CERTIFICATE = new Signature("stubs.facebookapp".getBytes());

    /** The package, signed with the stand-in's certificate. */
    public static PackageInfo packageInfo() {
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PACKAGE;
        app.applicationInfo.enabled = true;
        app.signatures = new Signature[] {CERTIFICATE};
        return app;
    }

    /** The app's platform provider: this class. */
    public static ProviderInfo platformProvider() {
        ProviderInfo provider = new ProviderInfo();
        provider.packageName = PACKAGE;
        provider.name = FacebookApp.class.getName();
        provider.authority = PACKAGE + ".provider.PlatformProvider";
        provider.exported = true;
        return provider;
    }

    /** The app's activity that takes the SDK's calls ({@link #platformCalls}). */
    public static ActivityInfo platformActivity() {
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = PACKAGE + ".PlatformActivity";
        activity.exported = true;
        return activity;
    }

    /** The intents that the app's activity takes: the SDK's platform calls. */
    public static IntentFilter platformCalls() {
        IntentFilter calls = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        return calls;
    }

    /** Adds the stand-in's certificate to the SDK's list of Facebook's. */
    @SuppressWarnings("unchecked")
    public static void trustCertificate() {
        try {
            Field facebookCertificates = FacebookSignatureValidator.class.getDeclaredField("validAppSignatureHashes");
            facebookCertificates.setAccessible(true);
            ((Set<String>) facebookCertificates.get(null)).add(Utility.sha1hash(CERTIFICATE.toByteArray()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The SDK's query of the protocol versions the app takes. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"versions".equals(uri.getLastPathSegment())) {
            return null;
        }
        MatrixCursor versions = new MatrixCursor(new String[] {"version"});
        for (Field field : NativeProtocol.class.getFields()) {
            if (field.getName().startsWith("PROTOCOL_VERSION_") && Modifier.isStatic(field.getModifiers())) {
                try {
                    versions.addRow(new Object[] {field.getInt(null)});
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return versions;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
