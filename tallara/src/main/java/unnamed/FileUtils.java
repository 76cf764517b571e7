/*
 * Streams a file's bytes into a caller-supplied output stream through a 32 KB buffer, closing only
 * the file input and leaving the output open for the caller.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * Utility methods for copying files around.
 */
public class FileUtils {
    private static final Logger logger = Logger.getLogger(FileUtils.class.toString());

    public static void copyFileToStream(File file, OutputStream output) throws IOException {
        InputStream fileIn = null;
        try {
            byte[] buffer = new byte[32768];
            fileIn = new BufferedInputStream(new FileInputStream(file));
            int bytesRead = 0;
            while (bytesRead != -1) {
                bytesRead = fileIn.read(buffer);
                // The final read returns -1 at end of file, so only positive counts are written.
                if (bytesRead > 0) {
                    output.write(buffer, 0, bytesRead);
                }
            }
        } finally {
            // fileIn stays null if opening the file throws, so close is skipped then.
            if (fileIn != null) {
                fileIn.close();
            }
        }
    }
}
