/*
 * One object per named file in the files directory; a missing or unreadable file reads as null,
 * and a failed write only prints its stack trace.
 */
package com.syvolin.yicamerasdkcore.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Stand-in for the Yi camera SDK file cache (not served): Java-serialised objects in the app's files. */
public class FileUtils {

    public static Object getCachedSerializableInfo(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    public static void cacheJavaSerializableInfo(Context context, String name, Serializable info) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
            out.writeObject(info);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
