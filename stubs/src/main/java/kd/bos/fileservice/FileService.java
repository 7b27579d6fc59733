// Stand-in for the platform's file service: files under a temporary folder; a file's URL is its path there.
package kd.bos.fileservice;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.host.LocalFiles;

public class FileService {
    private final String area;

    public FileService(String area) {
        this.area = area;
    }

    /** Stores the item under its path (a new name when the path is taken and the item asks for one); returns the path. */
    public String upload(FileItem item) {
        String path = item.getPath();
        Path file = LocalFiles.resolve(area, path);
        if (item.isCreateNewFileWhenExists()) {
            int dot = path.lastIndexOf('.');
            String stem = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
            String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
            for (int i = 1; Files.exists(file); i++) {
                path = stem + "(" + i + ")" + ext;
                file = LocalFiles.resolve(area, path);
            }
        }
        LocalFiles.write(file, item.getInputStream());
        return path;
    }

    public InputStream getInputStream(String path) {
        return LocalFiles.read(LocalFiles.resolve(area, path));
    }

    public boolean exists(String path) {
        return Files.exists(LocalFiles.resolve(area, path));
    }

    public void delete(String path) {
        LocalFiles.delete(LocalFiles.resolve(area, path));
    }

    /** The file's place on this machine; an empty path names no file and has none. */
    public String getRealPath(String path) {
        return path == null || path.isEmpty() ? path : LocalFiles.resolve(area, path).toString();
    }
}
