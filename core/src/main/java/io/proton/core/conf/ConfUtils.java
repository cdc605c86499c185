/*
 * Builds server and client Conf objects from a Hadoop Configuration, using a new Configuration
 * when none is given.
 */
package io.proton.core.conf;

import io.proton.common.conf.Conf;

import java.util.Map;

import org.apache.hadoop.conf.Configuration;

public class ConfUtils {
    private ConfUtils() {}

    public static Conf serverConf() {
        return serverConf(new Configuration());
    }

    public static Conf serverConf(Configuration hadoopConf) {
        // Server conf copies every Hadoop entry into an INIConf and returns it unmodifiable;
        // client conf is a plain Conf.copyOf.
        Conf conf = INIConf.create();
        for (Map.Entry<String, String> entry : hadoopConf) {
            conf.set(entry.getKey(), entry.getValue());
        }

        return conf.unmodifiableConf();
    }

    public static Conf clientConf() {
        return clientConf(new Configuration());
    }

    public static Conf clientConf(Configuration hadoopConf) {
        return Conf.copyOf(hadoopConf);
    }
}
