// Stand-in of the host platform: temporary files for download, kept in a temp folder.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TempFileCache {

    private Path folder;

    /**
     * Saves the stream as a file of the given name and returns its url (the file's path).
     * The time-out (seconds) is not enforced: files stay until the temp folder is cleared.
     */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            Path file = folder().resolve(System.nanoTime() + "_" + name);
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized Path folder() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("kd-tempfile");
        }
        return folder;
    }
}
