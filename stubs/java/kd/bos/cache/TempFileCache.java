/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

/** Temporary files on disk (folder {@code tempfile}), addressed by {@code tempfile/download.do?configKey=...&id=...} URLs. */
public class TempFileCache {
    private static final Pattern ID = Pattern.compile("tempfile/download\\.do\\?configKey=[^&]*&id=([0-9a-f]+)");

    TempFileCache() {
    }

    /**
     * The file name and timeoutSeconds are ignored in this stub: the data is kept in the tempfile
     * folder under a random id and never expires, unlike the platform's temp file cache, which
     * drops it once the timeout has passed.
     */
    public String saveAsUrl(String fileName, InputStream in, int timeoutSeconds) {
        return save(in, "/");
    }

    public String saveAsFullUrl(String fileName, byte[] data, int timeoutSeconds) {
        return save(new ByteArrayInputStream(data), "http://localhost/");
    }

    /** The stream of a temp URL, or null when there is no such temp file. */
    public InputStream getInputStream(String url) {
        Matcher m = url == null ? null : ID.matcher(url);
        Path file = m != null && m.find() ? dir().resolve(m.group(1)) : null;
        try {
            return file != null && Files.isRegularFile(file) ? Files.newInputStream(file) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String save(InputStream in, String base) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.createDirectories(dir());
            Files.copy(in, dir().resolve(id), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String url = base + "tempfile/download.do?configKey=tempfile&id=" + id;
        Host.record("file temp " + url);
        return url;
    }

    private static Path dir() {
        return Host.fileDir().resolve("tempfile");
    }
}
