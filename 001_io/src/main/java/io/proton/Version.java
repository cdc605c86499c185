package io.proton;

/**
 * version info
 */
public class Version {
    /**
     * Not a literal, so callers read this value at runtime instead of inlining it when compiling.
     */
    public static final String version = new String("2.3.6");
    public static final String revision = "e1ad80218c6c70ff201d141b1bd164dd7ee4ad26";
    public static final String user = "root";
    public static final String date = "Fri 17 Oct 2025 06:35:49 PM CST";
    public static final String repoUrl = "git@code.example:emr/proton.git";
}
