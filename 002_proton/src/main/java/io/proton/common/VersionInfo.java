package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports the version information of the proton build.
 */
public class VersionInfo {

    private VersionInfo() {
    }

    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());

    public static String version() {
        return Version.version;
    }

    public static String revision() {
        return Version.revision;
    }

    public static String date() {
        return Version.date;
    }

    public static String user() {
        return Version.user;
    }

    public static String repoUrl() {
        return Version.repoUrl;
    }

    /**
     * Three lines in this fixed order: version, then repository and revision, then builder and
     * date. The list is fixed-size, so adding or removing entries throws.
     */
    static List<String> versionReport() {
        return Arrays.asList(
                String.format("Proton %s", version()),
                String.format("Source code repository %s revision %s", repoUrl(), revision()),
                String.format("Compiled by %s on %s", user(), date()));
    }

    /**
     * Each report line is logged at info level as its own entry.
     */
    public static void logVersion() {
        for (String line : versionReport()) {
            LOG.info(line);
        }
    }

    /**
     * Prints the same report to standard output and ignores any arguments.
     */
    public static void main(String[] args) {
        for (String line : versionReport()) {
            System.out.println(line);
        }
    }
}
