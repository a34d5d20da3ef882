/* Stand-in of the host platform, written from this module's calls. */
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * Stand-in of the host platform, written from this module's calls: the one host record and the settings.
 * Everything that reaches another system (flows, operations, messages, forms, notifications, TCC steps,
 * stored files) appends a line to the record; the runner prints it and tests read it.
 */
public final class Host {

    private static final List<String> RECORD = new ArrayList<>();
    private static JSONObject settings = new JSONObject();

    private Host() {
    }

    public static synchronized void record(String line) {
        RECORD.add(line);
    }

    public static synchronized List<String> record() {
        return new ArrayList<>(RECORD);
    }

    public static JSONObject settings() {
        return settings;
    }

    public static void configure(JSONObject newSettings) {
        settings = newSettings == null ? new JSONObject() : newSettings;
    }

    /** Where stored files go: the {@code fileDir} setting, else a folder under the system temp dir. */
    public static Path fileDir() {
        String dir = settings.getString("fileDir");
        Path path = dir == null ? Paths.get(System.getProperty("java.io.tmpdir"), "host-files") : Paths.get(dir);
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Empties the store, the record and the settings. */
    public static synchronized void reset() {
        RECORD.clear();
        settings = new JSONObject();
        Store.clear();
    }
}
