// Stand-in for the platform's zip file: a zip archive on disk; tells whether its entries are encrypted.
package kd.bos.zip;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ZipFile {
    private final File file;

    public ZipFile(String path) {
        this.file = new File(path);
    }

    public File getFile() {
        return file;
    }

    /** Whether the first entry is encrypted (bit 0 of the general purpose flag of its local header). */
    public boolean isEncrypted() throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] header = new byte[8];
            in.readFully(header);
            if (header[0] != 'P' || header[1] != 'K' || header[2] != 3 || header[3] != 4) {
                throw new IOException("not a zip file: " + file);
            }
            return (header[6] & 1) != 0;
        }
    }
}
