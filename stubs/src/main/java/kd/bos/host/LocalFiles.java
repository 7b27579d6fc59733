// Stand-in helper: the file store of the file service and the temporary file cache, a folder under the settings' temp dir.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LocalFiles {
    private LocalFiles() {
    }

    /** The file a path names, inside the store's folder (a real path given by getRealPath names itself). */
    public static Path resolve(String area, String path) {
        Path root = Paths.get(Settings.getTempDir(), area).toAbsolutePath().normalize();
        Path real = Paths.get(path).normalize();
        Path p = real.isAbsolute() && real.startsWith(root) ? real : root.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
        if (!p.startsWith(root)) {
            throw new IllegalArgumentException("path outside the file store: " + path);
        }
        return p;
    }

    public static void write(Path file, InputStream in) {
        try {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file's content, read whole (closing the stream is not needed to release the file). */
    public static InputStream read(Path file) {
        try {
            return new ByteArrayInputStream(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
