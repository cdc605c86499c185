/*
 * Builds a string map that describes the running client and process. extractRuntimeInfo fills one
 * map in a fixed order: first the version, configured tags and prefix; then the Hadoop version and
 * caller; then the engine detected from the JVM launch command; then the container id and caller
 * context. Later steps put fixed keys. A customized tag that uses one of those keys, such as
 * "user" or "engine", is overwritten whenever the later value is present.
 */
package io.proton.common.object.tos;

import io.proton.Version;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.util.ParseUtils;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class RuntimeUtil {
    private static final String TOS_REQUEST_ENTRY_NAME = "Proton";
    private static final String CUSTOMIZED_PREFIX = "prefix";
    private static final String HADOOP_VERSION = "hadoop";
    private static final String CALLER_NAME = "user";
    private static final String CONTAINER_ID_ENV = "CONTAINER_ID";
    private static final String YARN_CONTAINER_ID = "yarn-container";
    private static final String CALLER_CONTEXT = "callerContext";
    private static final String SUN_JAVA_COMMAND = "sun.java.command";
    private static final String ENGINE = "engine";

    private RuntimeUtil() {
    }

    public static Map<String, String> extractRuntimeInfo(Conf conf) {
        Map<String, String> runtime = new HashMap<>();
        addProtonInfo(conf, runtime);
        extractCommonInfo(conf, runtime);
        extractEngineInfo(runtime);
        extractApplicationInfo(conf, runtime);
        return runtime;
    }

    private static void addProtonInfo(Conf conf, Map<String, String> runtime) {
        // The version is put first under the fixed entry name. A customized tag with that same key
        // would replace it.
        runtime.put(TOS_REQUEST_ENTRY_NAME, Version.version);

        String customizedTags = conf.get(ConfKeys.TOS_USER_AGENT_CUSTOMIZED_TAG);
        if (StringUtils.isNotEmpty(customizedTags)) {
            extractCustomizedTags(runtime, customizedTags);
        }
        if (StringUtils.isNotEmpty(conf.get(ConfKeys.TOS_USER_AGENT_PREFIX))) {
            runtime.put(CUSTOMIZED_PREFIX, conf.get(ConfKeys.TOS_USER_AGENT_PREFIX));
        }
    }

    /**
     * Parses tags of the form "k1=v1;k2=v2". A segment is skipped if it does not split into
     * exactly two parts on '=', or if its key or value is empty after trimming. A repeated key
     * keeps its last value. For example, " a = 1 ;b=;c=2=3" yields only a=1, because "b=" splits
     * into one part and "c=2=3" into three.
     */
    static void extractCustomizedTags(Map<String, String> runtime, String customizedTags) {
        String[] tags = customizedTags.split(";");
        for (String tag : tags) {
            String[] token = tag.split("=");
            if (token.length == 2) {
                String key = StringUtils.trim(token[0]);
                String value = StringUtils.trim(token[1]);
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    runtime.put(key, value);
                }
            }
        }
    }

    private static void extractCommonInfo(Conf conf, Map<String, String> runtime) {
        String hadoopVersion = conf.get(InternalConfKeys.HADOOP_VERSION);
        if (StringUtils.isNotEmpty(hadoopVersion)) {
            runtime.put(HADOOP_VERSION, hadoopVersion);
        }

        String caller = conf.get(InternalConfKeys.CALLER_NAME);
        if (StringUtils.isNotEmpty(caller)) {
            runtime.put(CALLER_NAME, caller);
        }
    }

    private static void extractApplicationInfo(Conf conf, Map<String, String> runtime) {
        // The container id comes from the process environment, not from conf. It appears only when
        // the launcher sets CONTAINER_ID.
        String yarnContainerId = ParseUtils.envAsString(CONTAINER_ID_ENV);
        if (StringUtils.isNotEmpty(yarnContainerId)) {
            runtime.put(YARN_CONTAINER_ID, yarnContainerId);
        }
        String callerContext = conf.get(InternalConfKeys.CALLER_CONTEXT);
        if (StringUtils.isNotEmpty(callerContext)) {
            runtime.put(CALLER_CONTEXT, callerContext);
        }
    }

    /**
     * Scans the engines in declaration order and records the first one whose entry class appears
     * anywhere in the trimmed command. If none matches, the first space-separated token of the
     * command is recorded. For the sun.java.command property, that token is the main class or jar
     * path.
     */
    static void extractEngineInfo(Map<String, String> runtime) {
        String command = System.getProperty(SUN_JAVA_COMMAND);
        if (StringUtils.isNotEmpty(command)) {
            command = command.trim();
            for (Engine engine : Engine.values()) {
                if (engine.match(command)) {
                    runtime.put(ENGINE, engine.name());
                    return;
                }
            }
            // return command name as engine if no engine was matched
            runtime.put(ENGINE, command.split(" ")[0]);
        }
    }

    /**
     * Each Engine constant supplies its own test against the trimmed launch command.
     */
    interface EntrypointMatcher {
        boolean match(String command);
    }

    /**
     * Matching is by substring. A command that only mentions a listed class as an argument also
     * matches, and when several constants would match, the one declared earlier wins.
     */
    public enum Engine implements EntrypointMatcher {
        Flink {
            @Override
            public boolean match(String command) {
                return command.contains("org.apache.flink.yarn.YarnTaskExecutorRunner") ||
                        command.contains(
                                "org.apache.flink.kubernetes.entrypoint.KubernetesApplicationClusterEntrypoint") ||
                        command.contains(
                                "org.apache.flink.kubernetes.taskmanager.KubernetesTaskExecutorRunner");
            }
        },

        Spark {
            @Override
            public boolean match(String command) {
                return command.contains("org.apache.spark.deploy.SparkSubmit") ||
                        command.contains("org.apache.spark.executor.YarnCoarseGrainedExecutorBackend") ||
                        command.contains(
                                "org.apache.spark.scheduler.cluster.k8s.KubernetesCoarseGrainedExecutorBackend") ||
                        command.contains("org.apache.spark.deploy.yarn.ApplicationMaster");
            }
        },

        MR {
            @Override
            public boolean match(String command) {
                return command.contains("org.apache.hadoop.mapreduce.v2.app.MRAppMaster");
            }
        },

        // Server Engine
        HMS {
            @Override
            public boolean match(String command) {
                return command.contains("org.apache.hadoop.hive.metastore.HiveMetaStore");
            }
        },

        HiveServer2 {
            @Override
            public boolean match(String command) {
                return command.contains("org.apache.hive.service.server.HiveServer2");
            }
        },

        Trino {
            @Override
            public boolean match(String command) {
                return command.contains("io.trino.server.TrinoServer");
            }
        },

        Presto {
            @Override
            public boolean match(String command) {
                return command.contains("com.facebook.presto.server.PrestoServer");
            }
        }

    }

}
