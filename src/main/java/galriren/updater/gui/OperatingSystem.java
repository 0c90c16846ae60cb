/*
 * Detects the platform once from os.name when the class loads and builds an absolute per-platform
 * folder path under the user's home, or under APPDATA on Windows.
 */
package galriren.updater.gui;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

public enum OperatingSystem {
    WINDOWS("windows"),
    LINUX("linux"),
    OSX("osx"),
    UNKNOWN("universal");

    private final String checkedName;

    public static final OperatingSystem CURRENT_OS = parseOSName(System.getProperty("os.name"));

    private OperatingSystem(String name) {
        this.checkedName = name;
    }

    /**
     * Matching is case-insensitive and substring-based, checked in the order shown. For example,
     * "Mac OS X" gives OSX, Solaris and SunOS map to LINUX, and null gives UNKNOWN.
     */
    public static OperatingSystem parseOSName(String check) {
        if (check == null) return UNKNOWN;
        check = check.trim().toLowerCase(Locale.ROOT);
        if (check.contains("win")) return WINDOWS;
        if (check.contains("mac")) return OSX;
        if (check.contains("solaris") || check.contains("linux") || check.contains("unix") || check.contains("sunos")) return LINUX;
        return UNKNOWN;
    }

    /**
     * Linux prefixes the folder with a dot. With home /home/u and folder "app", the result is
     * /home/u/.app. Windows falls back to the home directory when APPDATA is unset.
     */
    public static Path getWorkingDirectory(String folder) {
        String home = System.getProperty("user.home", ".");
        switch (CURRENT_OS) {
            case WINDOWS:
                String appdata = System.getenv("APPDATA");
                return Paths.get(appdata == null ? home : appdata, "." + folder).toAbsolutePath();
            case LINUX:
                return Paths.get(home, "." + folder).toAbsolutePath();
            case OSX:
                return Paths.get(home, "Library", "Application Support", folder).toAbsolutePath();
            default:
                return Paths.get(home, folder).toAbsolutePath();
        }
    }
}
