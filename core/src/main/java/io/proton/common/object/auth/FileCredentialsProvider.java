/*
 * Loads object-store credentials from a Hadoop XML configuration file and builds credentials from
 * it, preferring bucket-level keys over scheme-level ones. initialize must run first: it reads the
 * file path, refresh interval and retry duration for the scheme and rejects a relative path, a
 * non-positive interval or a negative duration. createCredential calls refresh, which parses the
 * file and stores the result in credConf, so the last good load stays available if later reads
 * fail. Each credential it returns carries an expiry set interval milliseconds after its creation.
 */
package io.proton.common.object.auth;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Maps;
import io.proton.shaded.org.apache.commons.lang3.StringUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A credentials provider which reads credentials from a Hadoop configuration file at an absolute path.
 *
 * The file is re-read whenever the credential expires after the configured refresh interval. If reading fails
 * and credentials were loaded before, the current credentials are reused.
 */
public class FileCredentialsProvider extends AbstractCredentialsProvider {
    private static final Logger LOG = LoggerFactory.getLogger(FileCredentialsProvider.class);
    public static final String NAME = FileCredentialsProvider.class.getName();
    /**
     * Pause in milliseconds between read attempts while refresh is retrying a first load.
     */
    private static final long RETRY_INTERVAL = 100;

    private Path path;
    private long interval;
    private long retryDuration;
    /**
     * Empty until the first successful read; after that, only another successful read replaces it,
     * so a failed read never clears it.
     */
    private Optional<Conf> credConf = Optional.empty();

    @Override
    public void initialize(Conf conf, String bucket, String scheme) {
        super.initialize(conf, bucket, scheme);
        // The path key is formatted with the scheme, so each scheme can point at its own file.
        String pathStr = conf().get(ConfKeys.OBJECT_CREDENTIAL_FILE_PATH.format(scheme));
        Preconditions.checkArgument(StringUtils.isNotEmpty(pathStr), "%s cannot be empty", ConfKeys.OBJECT_CREDENTIAL_FILE_PATH.format(scheme).key());
        path = Paths.get(pathStr);

        Preconditions.checkArgument(path.isAbsolute(), "%s must be absolute path",
            ConfKeys.OBJECT_CREDENTIAL_FILE_PATH.format(scheme).key());
        // Treated as milliseconds, since createCredential adds it to System.currentTimeMillis().
        interval = conf().get(ConfKeys.OBJECT_CREDENTIAL_FILE_REFRESH_INTERVAL.format(scheme));
        Preconditions.checkArgument(interval > 0, "%s must be positive",
            ConfKeys.OBJECT_CREDENTIAL_FILE_REFRESH_INTERVAL.format(scheme).key());
        // Compared against elapsed milliseconds in refresh; 0 gives a first load exactly one
        // attempt.
        retryDuration = conf().get(ConfKeys.OBJECT_CREDENTIAL_FILE_REFRESH_MAX_RETRY_DURATION.format(scheme));
        Preconditions.checkArgument(retryDuration >= 0, "%s must not be negative",
            ConfKeys.OBJECT_CREDENTIAL_FILE_REFRESH_MAX_RETRY_DURATION.format(scheme).key());
    }

    // Retries only while no credentials have been loaded yet and the retry duration has not elapsed.
    private Conf refresh() {
        long startTs = System.currentTimeMillis();
        // Keyed by exception message, so repeated failures with the same message keep only the
        // latest exception and the suppressed list stays small.
        Map<String, Exception> suppressed = Maps.newHashMap();
        while (true) {
            try {
                // false skips Hadoop's default resources, so only the file's own properties are
                // present.
                Configuration newConf = new Configuration(false);
                // A missing or unreadable file throws here and is handled by the catch below.
                newConf.addResource(Files.newInputStream(path));
                credConf = Optional.of(Conf.copyOf(newConf));
                break;
            } catch (Exception e) {
                // With retryDuration 1000 and a file that cannot be read on the first load,
                // attempts repeat about every 100 ms until roughly one second has passed, then the
                // loop exits with credConf still empty; once any load has succeeded, a single
                // failure exits at once.
                if (credConf.isPresent() || (System.currentTimeMillis() - startTs) >= retryDuration) {
                    LOG.warn("Failed to refresh credentials from file {}, reuse current credentials.", path, e);
                    break;
                }

                suppressed.put(e.getMessage(), e);
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException ex) {
                    // The interrupt flag is restored before wrapping, so callers further up can
                    // still see the interruption.
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }

        // Throws only when no read has ever succeeded, attaching the distinct failures collected
        // during the retries.
        return credConf.orElseThrow(() -> {
            IllegalStateException e = new IllegalStateException("Failed to refresh credentials from file");
            suppressed.values().forEach(e::addSuppressed);
            return e;
        });
    }

    @Override
    protected ExpirableCredential createCredential() {
        Conf refreshCredConf = refresh();
        Preconditions.checkNotNull(refreshCredConf, "credConf cannot be null");

        String accessKey = refreshCredConf.getOr(
            ConfKeys.OBJECT_BUCKET_ACCESS_KEY_ID.format(scheme(), bucket()),
            ConfKeys.OBJECT_ACCESS_KEY_ID.format(scheme()));
        String secretKey = refreshCredConf.getOr(
            ConfKeys.OBJECT_BUCKET_SECRET_ACCESS_KEY.format(scheme(), bucket()),
            ConfKeys.OBJECT_SECRET_ACCESS_KEY.format(scheme()));
        String sessionToken = refreshCredConf.getOr(
            ConfKeys.OBJECT_BUCKET_SESSION_TOKEN.format(scheme(), bucket()),
            ConfKeys.OBJECT_SESSION_TOKEN.format(scheme()));

        // For example, an interval of 60000 gives a credential that expires one minute after it
        // was created.
        long expireTs = System.currentTimeMillis() + interval;
        // A missing or empty session token becomes "" in the credential.
        if (StringUtils.isEmpty(sessionToken)) {
            return new FileRefreshCredential(accessKey, secretKey, "", expireTs);
        } else {
            return new FileRefreshCredential(accessKey, secretKey, sessionToken, expireTs);
        }
    }

    private static class FileRefreshCredential extends ExpirableCredential {
        FileRefreshCredential(String accessKeyId, String accessKeySecret, String sessionToken, long expireTimeMills) {
            super(accessKeyId, accessKeySecret, sessionToken, expireTimeMills);
        }

        @Override
        public boolean isExpired() {
            // Uses <=, so the credential counts as expired in the exact millisecond its expiry
            // time is reached.
            return expireTimeMills <= System.currentTimeMillis();
        }
    }
}
