/*
 * Stores JSON objects as UTF-8 files: get returns one shared instance per cache folder, put writes
 * a key's object to a file named after the key's hash code, and getAsJSONObject and hasCache look
 * up that same file. Instance methods synchronize on the instance and get on the class, so each
 * folder is reached through one lock in this process.
 */
package com.brinenix.hf.cet.helper;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small file cache: one folder under the app cache dir per cache name, one file per key.
 */
public class ACache {

    /**
     * Keyed by the folder's absolute path, so two names giving the same path share one instance.
     */
    private static final Map<String, ACache> INSTANCES = new HashMap<>();

    private final File mCacheDir;

    public static synchronized ACache get(Context context, String cacheName) {
        File dir = new File(context.getCacheDir(), cacheName);
        ACache cache = INSTANCES.get(dir.getAbsolutePath());
        if (cache == null) {
            cache = new ACache(dir);
            INSTANCES.put(dir.getAbsolutePath(), cache);
        }
        return cache;
    }

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    private File fileOf(String key) {
        // Two keys with the same hashCode share one file, so the later put overwrites the earlier
        // value.
        return new File(mCacheDir, String.valueOf(key.hashCode()));
    }

    public synchronized void put(String key, JSONObject value) {
        // The folder is created on the first put; if it can't be made the value is dropped without
        // an error.
        if (!mCacheDir.exists() && !mCacheDir.mkdirs()) {
            return;
        }
        // FileOutputStream truncates the file, so a put replaces the whole previous value.
        try (OutputStream out = new FileOutputStream(fileOf(key))) {
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return the stored object, or null when the key has none or its file cannot be read
     */
    public synchronized JSONObject getAsJSONObject(String key) {
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            // Content that isn't valid JSON, e.g. a partly written file, comes back as null rather
            // than an exception.
            return new JSONObject(IOUtil.inputStream2String(in, "UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public synchronized boolean hasCache(String key) {
        return fileOf(key).exists();
    }
}
