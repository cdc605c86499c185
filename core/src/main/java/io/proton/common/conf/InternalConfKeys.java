/*
 * Declares constant ConfKey definitions for internal settings, each built with a name, an optional
 * default, doc text and a version tag. They cover caller identification, temporary credentials
 * from an instance metadata service, a token cache, a local sidecar chain for credential lookup,
 * bucket tagging through a gateway, bucket notifiers and the peer factory. Values are read through
 * Conf.get, which delegates to each key's readValue. List-typed keys are written by Conf as
 * comma-joined strings. Class names are stored as plain strings, so nothing here checks that the
 * named class exists.
 */
package io.proton.common.conf;

import io.proton.common.object.tos.token.DiskTokenCache;

import java.util.Collections;
import java.util.List;

/**
 * The class only holds constants, so it is never instantiated.
 */
public class InternalConfKeys {
  private InternalConfKeys() {
  }

  /**
   * None of the three caller-tracking keys (context, name, hadoop.version) declares a default, so
   * their value depends on what callers set.
   */
  public static final ConfKey<String> CALLER_CONTEXT = ConfKey.stringType()
      .key("fs.caller.context")
      .doc("This key is used to pass the caller content to object storage for user agent tracking")
      .version("2.1.7")
      .build();

  public static final ConfKey<String> CALLER_NAME = ConfKey.stringType()
      .key("fs.caller.name")
      .doc("This key is used to pass the caller name to object storage for user agent tracking")
      .version("2.1.7")
      .build();

  public static final ConfKey<String> HADOOP_VERSION = ConfKey.stringType()
      .key("hadoop.version")
      .doc("This key is used to pass the hadoop version to object storage for user agent tracking")
      .version("2.1.7")
      .build();

  public static final ConfKey<String> ECS_METADATA_SERVICE_ENDPOINT = ConfKey.stringType()
      .key("fs.tos.instance.metaservice.endpoint")
      .defaultValue("http://100.96.0.96/volcstack/latest/iam/security_credentials/")
      .doc("ECS meta service endpoint.")
      .version("1.2.0")
      .build();

  /**
   * No default is declared, so the role has to be supplied in configuration.
   */
  public static final ConfKey<String> ECS_INSTANCE_ROLE = ConfKey.stringType()
      .key("fs.tos.instance.role")
      .doc("Assume role of obtain the temporary credentials.")
      .version("1.2.0")
      .build();

  /**
   * The default is a fixed local temporary directory, which the doc text ties to storing temporary
   * credentials on disk.
   */
  public static final ConfKey<String> TOKEN_CACHE_DIR = ConfKey.stringType()
      .key("fs.tos.instance.credential.token-cache-dir")
      .defaultValue("/tmp/tos-credential-token-cache")
      .doc("Local disk directory for storing temporary TOS credentials.")
      .version("1.5.0")
      .build();

  /**
   * The default is the fully qualified name of DiskTokenCache, taken from the class itself so it
   * follows renames; per its doc, the in-memory cache can be chosen by setting the other class
   * name.
   */
  public static final ConfKey<String> TOKEN_CACHE_IMPL = ConfKey.stringType()
      .key("fs.tos.instance.credential.token-cache-impl")
      .defaultValue(DiskTokenCache.class.getName())
      .doc("Temporary credentials token cache implementation, "
          + "can choose one of io.proton.common.object.tos.token.DiskTokenCache and io.proton.common.object.tos.token.MemTokenCache")
      .version("1.5.0")
      .build();

  /**
   * 60 * 1000 gives 60000 milliseconds, one minute.
   */
  public static final ConfKey<Integer> EXPIRED_INTERVAL_MILLIS = ConfKey.intType()
      .key("fs.tos.credential.provider.iam.expire-interval-millis")
      .defaultValue(60 * 1000)
      .doc("Expire time of reapply a new temporary credentials.")
      .version("1.2.0")
      .build();

  /**
   * No default is declared; the value is a regular expression matched against bucket names, as the
   * doc's example pattern shows.
   */
  public static final ConfKey<String> BUCKET_PATTERN = ConfKey.stringType()
      .key("fs.tos.sidecar.bucket.regex-pattern")
      .doc("Will use EmrSidecarCredentialProvider to get IAM credential info "
          + "to access these buckets whose name match this regex, e.g. ^emr-phs-<account-id>-tos-.*")
      .version("1.2.0")
      .build();

  /**
   * This key and the three after it describe one forwarding chain: the local sidecar address, the
   * remote sidecar, and the backend URI it redirects to.
   */
  public static final ConfKey<String> SIDECAR_URL = ConfKey.stringType()
      .key("emr.credential.sidecar.url")
      .defaultValue("http://127.0.0.1:12700/go")
      .doc("The local side car url for retrieve IAM credential info in EMR ECS node.")
      .version("1.2.0")
      .build();

  public static final ConfKey<String> REMOTE_URL = ConfKey.stringType()
      .key("emr.credential.sidecar.remote-url")
      .defaultValue("plb_https://plb.emr.console.backend")
      .doc("The remote side car url for retrieve IAM credential info in EMR ECS node.")
      .version("1.2.0")
      .build();

  public static final ConfKey<String> REDIRECT_URL = ConfKey.stringType()
      .key("emr.credential.sidecar.redirect-uri")
      .defaultValue("http_psm://emr.console.backend-server")
      .doc("The redirect uri provided by EMR backend server, the sidecar will forward request to this uri.")
      .version("1.2.0")
      .build();

  /**
   * The default path ends with an empty bucket query parameter, so it is only complete once a
   * bucket name is appended.
   */
  public static final ConfKey<String> REDIRECT_PATH = ConfKey.stringType()
      .key("emr.credential.sidecar.redirect-path")
      .defaultValue("/api/v1/hs/authorization/tos?bucket=")
      .doc("The authorization interface path provided by EMR backend server, "
          + "the sidecar will forward request to this path")
      .version("1.2.0")
      .build();

  public static final ConfKey<String> REMOTE_SERVER_NAME = ConfKey.stringType()
      .key("emr.credential.sidecar.remote-server-name")
      .defaultValue("emr_server.emr.emr_sidecar")
      .doc("The remote sidercar server name, the request will be sent to local side car, and forward to remote side car, "
          + "and then forward to EMR backend server.")
      .version("1.2.0")
      .build();

  /**
   * The default of 20 attempts matches the tag-service retry limit below.
   */
  public static final ConfKey<Integer> CREDENTIAL_REQUEST_MAX_RETRY_TIMES = ConfKey.intType()
      .key("emr.credential.request.max.retry.times")
      .defaultValue(20)
      .doc("The maximum retry times of applying credential.")
      .version("2.1.5")
      .build();

  /**
   * Tagging is on by default and stays on unless this is set to false.
   */
  public static final ConfKey<Boolean> FS_TOS_TAG_ENABLE = ConfKey.booleanType()
      .key("fs.tos.bucket.tag.enable")
      .defaultValue(true)
      .doc("Enable the add tags to the bucket, when turned on, will send the bucket name to the control service interface, "
          + "record the access records of the bucket, and synchronize them to the TOS service.")
      .version("1.3.0")
      .build();

  public static final ConfKey<String> EMR_SERVICE_NAME = ConfKey.stringType()
      .key("fs.tos.bucket.tag.service-name")
      .defaultValue("emr")
      .doc("The EMR service name registered in the TOP gateway.")
      .version("1.3.0")
      .build();

  /**
   * The doc allows http or https, but this declaration does not restrict the value.
   */
  public static final ConfKey<String> TOP_OPEN_API_URL_SCHEME = ConfKey.stringType()
      .key("fs.tos.bucket.tag.top-url-scheme")
      .defaultValue("https")
      .doc("The scheme of service address of the TOP gateway. Optional values are http or https.")
      .version("2.2.10")
      .build();

  /**
   * No default is declared, so the gateway address must come from configuration.
   */
  public static final ConfKey<String> TOP_OPEN_API_URL = ConfKey.stringType()
      .key("fs.tos.bucket.tag.top-url")
      .doc("The service address of the TOP gateway.")
      .version("1.3.0")
      .build();

  public static final ConfKey<String> TAG_OPEN_API_VERSION = ConfKey.stringType()
      .key("fs.tos.bucket.tag.api-version")
      .defaultValue("2022-12-29")
      .doc("The version number of the bucket tagging API.")
      .version("1.3.0")
      .build();

  /**
   * No default is declared; per the doc, its presence marks a test environment that needs an extra
   * header.
   */
  public static final ConfKey<String> FS_TOS_TAG_ENV_HEADER = ConfKey.stringType()
      .key("fs.tos.bucket.tag.env-header")
      .doc("TOP gateway environment parameters require different parameters to be used in different environments. "
          + "For example, in the QA environment, it is necessary to add the [rd-env, rd-test-1] header information "
          + "to HTTP requests while it is not necessary in the PROD environment. "
          + "Therefore, this configuration is used to determine whether it is a QA environment and whether to add this tag.")
      .version("1.3.0")
      .build();

  /**
   * Bucket related notifiers, if there is logic that needs to be processed before creating the TOS client,
   * can be implemented with custom notifiers.
   */
  public static final ConfKey<List<String>> BUCKET_NOTIFIERS_IMPL = ConfKey.listType()
      .key("fs.tos.bucket.notifiers.impl")
      .defaultValue(Collections.singletonList("io.proton.tos.tag.BucketTagNotifier"))
      .doc("Bucket related notifiers, if there is logic that needs to be processed before creating the TOS client, "
          + "can be implemented with custom notifiers.")
      .version("1.3.0")
      .build();

  /**
   * The default is 20 attempts, the same as CREDENTIAL_REQUEST_MAX_RETRY_TIMES.
   */
  public static final ConfKey<Integer> TAG_REQUEST_MAX_RETRY_TIMES = ConfKey.intType()
      .key("fs.tos.bucket.tag-service.request.max.retry.times")
      .defaultValue(20)
      .doc("The maximum retry times of requesting tag service.")
      .version("2.1.0")
      .build();

  /**
   * The default is stored as a class-name string; per the doc text, an implementation needs a
   * constructor taking a Conf.
   */
  public static final ConfKey<String> PEER_FACTORY_IMPL = ConfKey.stringType()
      .key("proton.client.peer.factory.impl")
      .defaultValue("io.proton.core.data.client.PeerFactory")
      .doc("The peer factory implementation which will create a Peer for reading or writing data,"
          + "need to inherit io.proton.core.data.client.ConnFactory with a default constructor "
          + "parameter: io.proton.common.conf.Conf")
      .version("1.5.0")
      .build();
}
