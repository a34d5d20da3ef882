/* Stand-in of the host platform, written from this module's calls. */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import host.Host;

/**
 * A file service keeping its files on disk in its own sub-folder of {@code Host.fileDir()}.
 * Files are named by plain paths; a download URL carrying the path (as {@code path=} parameter
 * or as its own path) reads the same file.
 */
public class FileService {
    private final String area;

    FileService(String area) {
        this.area = area;
    }

    /** Stores the item's stream under its path (a new one when it has none) and returns the path. */
    public String upload(FileItem item) {
        String path = item.path == null || item.path.isBlank()
                ? "/" + UUID.randomUUID().toString().replace("-", "") + "/" + item.fileName : item.path;
        path = path.startsWith("/") ? path : "/" + path;
        Path file = getRealFile(path);
        try (InputStream in = item.in) {
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Host.record("file " + area + " " + path);
        return path;
    }

    /** Reads a stored file by path or download URL. */
    public InputStream getInputStream(String pathOrUrl) {
        try {
            return Files.newInputStream(getRealFile(pathOf(pathOrUrl)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The file on disk behind a path or URL. */
    public String getRealPath(String pathOrUrl) {
        return getRealFile(pathOf(pathOrUrl)).toString();
    }

    private Path getRealFile(String path) {
        Path dir = Host.fileDir().resolve(area).normalize();
        Path file = dir.resolve(path.replaceFirst("^[/\\\\]+", "")).normalize();
        if (!file.startsWith(dir) || file.equals(dir)) {
            throw new IllegalArgumentException("bad file path: " + path);
        }
        return file;
    }

    /** The stored path of a download URL ({@code ...?path=<path>} or {@code scheme://host<path>?...}) or of a path. */
    public static String pathOf(String url) {
        if (url == null) {
            return null;
        }
        int q = url.indexOf('?');
        if (q >= 0) {
            for (String param : url.substring(q + 1).split("&")) {
                if (param.startsWith("path=")) {
                    return URLDecoder.decode(param.substring(5), StandardCharsets.UTF_8);
                }
            }
            url = url.substring(0, q);
        }
        url = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*", "");
        return url.contains("%") ? URLDecoder.decode(url, StandardCharsets.UTF_8) : url;
    }
}
