/*
 * Gives the installation a random UUID kept in a file named INSTALLATION in the app's files
 * directory. The first request writes the file, and each later request in the process returns the
 * copy cached in memory.
 */
package com.cydedex;

import android.content.Context;

import com.cydedex.support.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    private static String installationId = null;

    public synchronized static String getInstallationId(Context context) {
        // The method is synchronized, so concurrent first calls cannot both create the file; a
        // file left from an earlier run is read rather than replaced.
        if (installationId == null) {
            File installation = new File(context.getFilesDir(), "INSTALLATION");
            try {
                if ( !installation.exists() )
                    writeInstallationFile(installation);
                installationId = readInstallationFile(installation);
            } catch (Exception ex) {
                // Any I/O failure surfaces as an unchecked exception and leaves the cache null, so
                // a later call tries again.
                throw new RuntimeException(ex);
            }
        }
        Logger.log("uuid = " + installationId);
        return installationId;
    }

    private static String readInstallationFile(File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        return new String(bytes);
    }

    private static void writeInstallationFile(File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        String id = UUID.randomUUID().toString();
        out.write(id.getBytes());
        out.close();
    }

}
