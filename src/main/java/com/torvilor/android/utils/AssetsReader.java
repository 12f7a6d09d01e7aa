/*
 * Extracts bundled assets at startup. readAssets copies two allowlisted files into the app's
 * internal files directory and records their paths in AppSingleton. It then calls readQRM, which
 * reads qrm/greetings.json, copies each listed audio file into external storage and saves its
 * record through DatabaseModelController. All file writes go through copyFile, which can leave an
 * existing file untouched.
 */
package com.torvilor.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.torvilor.android.Database.DatabaseModelController;
import com.torvilor.android.devices.doorbell.AudioFileInfo;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class AssetsReader {

    public static void readAssets(Context context ) {
        String[] files = null;
        // Only these two asset names are copied; every other top-level asset is ignored.
        final Set allowedFiles = new HashSet();
        allowedFiles.add("wowza.netgear.com.crt");
        allowedFiles.add("ic_watermark.png");


        AssetManager assetManager = context.getAssets();
        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e(AssetsReader.class.getSimpleName(), "Failed to get asset file list.", e);
        }
        final File pathFilesDir = context.getFilesDir();

        for (String filename : files) {
            if (allowedFiles.contains(filename)) {
                InputStream in = null;
                final File file = new File(pathFilesDir, filename);
                try {
                    in = assetManager.open(filename);
                } catch (final IOException e) {
                    e.printStackTrace();
                    continue;
                }

                // Only the watermark is overwritten on each run; an existing certificate file is
                // kept. copyFile also returns true when it skips an existing file, so the path is
                // still recorded then.
                if (copyFile(in, file, ("ic_watermark.png".equalsIgnoreCase(filename)))) {
                    final String pathFolderPrvt = file.getAbsolutePath();

                    if (filename.equalsIgnoreCase("wowza.netgear.com.crt")) {
                        AppSingleton.getInstance().setCertFilePath(pathFolderPrvt);
                    } else if (filename.equalsIgnoreCase("ic_watermark.png")) {
                        AppSingleton.getInstance().setWatermarkFilePath(pathFolderPrvt);
                    }
                }
            }
        }

        readQRM(context);
    }

    public static void readQRM(Context context) {

        // Target is <external files dir>/qrm/en-US, created when missing.
        final File external = new File( context.getExternalFilesDir(null), "qrm" + File.separator + "en-US");

        if(!external.exists()){
            external.mkdirs();
        } else {
            // list() returns an array for any readable directory, even an empty one, so an
            // existing directory ends extraction here.
            if(external.list() != null) {
                // No need to extract QRMs
                return;
            }
        }

        final ArrayList<AudioFileInfo> audioFileInfos = new ArrayList<>();

        try {
            // A JSONException stops parsing, but entries already parsed stay in the list and are
            // still extracted.
            JSONObject json = new JSONObject(loadGreetingsJSONFromAsset(context));
            JSONArray greetings = json.optJSONArray("greetings");
            if (greetings != null) {
                for (int i = 0; i < greetings.length(); i++) {
                    JSONObject greeting = greetings.getJSONObject(i);
                    AudioFileInfo file = new AudioFileInfo();
                    file.parseJson(greeting);
                    audioFileInfos.add(file);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AssetManager assetManager = context.getAssets();

        final DatabaseModelController db = new DatabaseModelController();

        // Each listed file is copied from assets/qrm/ without overwriting, and its absolute path
        // is stored before the database save. An IOException skips only that file. The database is
        // closed once, after the loop.
        for(AudioFileInfo file : audioFileInfos) {
            final File out = new File(external, file.getFileName());
            try {
                InputStream in = assetManager.open("qrm/" + file.getFileName());
                copyFile(in, out, false);
                file.setLocalURI(out.getAbsolutePath());
                db.saveQRMAudioFiles(file);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        db.CloseDatabase();
    }

    /**
     * Reads the whole asset into one buffer and decodes it as UTF-8. Returns null after an
     * IOException.
     */
    private static String loadGreetingsJSONFromAsset(Context context) {
        String json = null;
        try (InputStream is = context.getAssets().open( "qrm/greetings.json")) {

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Returns true without copying when the target exists and overwrite is false, closing the
     * input first. Otherwise it writes the file and returns false on any IOException. The finally
     * block closes both streams even after an error; closing the input a second time goes through
     * closeQuietly.
     */
    private static boolean copyFile(InputStream in, final File outFile, boolean overwrite) {
        if (outFile.exists() && !overwrite) {
            closeQuietly(in);
            return true;
        }
        OutputStream out = null;
        try {
            out =  new FileOutputStream(outFile);
            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        } catch (final IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Null-safe; a failing close is printed and swallowed.
     */
    private static void closeQuietly(final Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. The caller owns both streams and closes
     * them.
     */
    private static void copyFile(final InputStream in, final OutputStream out) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

}
