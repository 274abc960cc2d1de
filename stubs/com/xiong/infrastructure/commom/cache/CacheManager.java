// Stands in for com.xiong.infrastructure's CacheManager (not served by any registry): a small working
// replacement that keeps each object as a Java-serialized file named by its key.
package com.xiong.infrastructure.commom.cache;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class CacheManager {

    private static File sDirectory;

    /**
     * Called once by the application before any read or write.
     */
    public static void init(Context context) {
        sDirectory = new File(context.getFilesDir(), "cache");
        sDirectory.mkdirs();
    }

    /**
     * The object stored under key, or null if there is none or it cannot be read.
     */
    public static synchronized Object readObject(String key) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(sDirectory, key)))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static synchronized void writeObject(Serializable object, String key) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(sDirectory, key)))) {
            out.writeObject(object);
        } catch (Exception e) {
            android.util.Log.e("CacheManager", "writeObject " + key, e);
        }
    }
}
