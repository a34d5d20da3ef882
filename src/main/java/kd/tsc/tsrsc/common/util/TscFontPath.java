/*
 * Finds a font file by name, walking a fixed list of system and user font directories in order and
 * returning the absolute path of the first match.
 */
package kd.tsc.tsrsc.common.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * @Description 查找本机已安装的字体文件
 **/
public class TscFontPath {
    /**
     * Searched in this order, so the first directory that holds a matching file wins; directories
     * that do not exist are skipped.
     */
    private static final String[] FONT_DIRS = {
            "/usr/share/fonts", "/usr/local/share/fonts", System.getProperty("user.home") + "/.fonts",
            System.getProperty("user.home") + "/.local/share/fonts", "C:/Windows/Fonts", "/Library/Fonts",
            "/System/Library/Fonts"
    };

    private TscFontPath() {
    }

    /**
     * 在常用字体目录（含子目录）中按文件名（不区分大小写）查找字体
     *
     * @param fileName 字体文件名，如 MSYH.TTC
     * @return 字体文件绝对路径，未安装时返回 null
     */
    public static String getFontPath(String fileName) {
        for (String dir : FONT_DIRS) {
            Path root = Paths.get(dir);
            if (!Files.isDirectory(root)) {
                continue;
            }
            // Files.walk is lazy and recursive; try-with-resources closes its directory handles,
            // and errors raised while walking fall into the catch below.
            try (Stream<Path> files = Files.walk(root)) {
                Optional<Path> font = files.filter(p -> p.getFileName().toString().equalsIgnoreCase(fileName)
                        && Files.isRegularFile(p)).findFirst();
                if (font.isPresent()) {
                    return font.get().toAbsolutePath().toString();
                }
            } catch (IOException | RuntimeException e) {
                // 目录不可读时继续查找下一个
            }
        }
        return null;
    }
}
