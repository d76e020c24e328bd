package com.obrizo.px5.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The id of this app install: a random UUID made on the first call and kept in the app's private
 * storage, so every later call gives the same id.
 */
public class PX5Identifier {

    private static final String INSTALLATION = "PX5_INSTALLATION";
    private static String id = null;

    /**
     * Synchronized so two first callers cannot both make and write a UUID; after that the id is
     * cached in memory.
     */
    public synchronized static String id(Context context) {
        if (id == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    FileOutputStream out = new FileOutputStream(installation);
                    out.write(UUID.randomUUID().toString().getBytes());
                    out.close();
                }
                RandomAccessFile in = new RandomAccessFile(installation, "r");
                // Reads the whole file back with the platform default charset that wrote it.
                byte[] bytes = new byte[(int) in.length()];
                in.readFully(bytes);
                in.close();
                id = new String(bytes);
            } catch (IOException e) {
                // File errors become unchecked; id stays null, so the next call tries the file
                // again.
                throw new RuntimeException(e);
            }
        }
        return id;
    }
}
