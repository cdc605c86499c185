package io.proton.common;

import io.proton.Version;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersionInfo {

    private static final Logger LOG = LoggerFactory.getLogger(VersionInfo.class.getName());

    /**
     * Holds only static accessors, so it is never instantiated.
     */
    private VersionInfo() {
    }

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
     * Shared by logVersion and main so both emit the same three lines; the returned list is
     * fixed-size.
     */
    static List<String> versionReport() {
        return Arrays.asList(
                String.format("Proton %s", version()),
                String.format("Source code repository %s revision %s", repoUrl(), revision()),
                String.format("Compiled by %s on %s", user(), date())
        );
    }

    public static void logVersion() {
        for (String line : versionReport()) {
            LOG.info(line);
        }
    }

    /**
     * Prints the report to standard output, without the logger, for command-line use.
     */
    public static void main(String[] args) {
        for (String line : versionReport()) {
            System.out.println(line);
        }
    }
}
