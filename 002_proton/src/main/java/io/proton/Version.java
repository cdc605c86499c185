package io.proton;

/**
 * Build-time version information for proton.
 */
public class Version {

    /**
     * Wrapping the literal makes this a runtime value, so other classes read it here rather than
     * inlining a copy.
     */
    public static final String version = new String("2.3.8");
    public static final String revision = "8f25c1b18a5701c2aca3753f550694a79f74e3fb";
    public static final String user = "root";
    public static final String date = "Thu 19 Mar 2026 02:20:22 PM CST";
    public static final String repoUrl = "git@code.example:emr/proton.git";

}
