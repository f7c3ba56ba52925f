// Stand-in of the host platform: a file service; files live in a folder under the temp folder.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {

    private final Path folder;

    FileService(String name) {
        this.folder = Paths.get(System.getProperty("java.io.tmpdir"), name);
    }

    /** The url is a path in the service's folder; an absolute path is read as it is. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(folder.resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
