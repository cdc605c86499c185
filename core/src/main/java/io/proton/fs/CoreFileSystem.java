/*
 * Exposes a metadata service plus a backend object store as a Hadoop FileSystem. initialize must
 * run first: it builds the client configuration, backend, metadata client, upload thread pool,
 * peer connection pool and data cacher, and every later call and every stream handed out shares
 * them until close releases them. Namespace operations (rename, delete, list, mkdirs, status,
 * block lookup) send qualified path strings to the metadata client. Reads try the core input
 * stream first and fall back to a plain backend stream. Writes go to a magic-path committer stream
 * or to a core output stream wrapping a backend stream.
 */
package io.proton.fs;

import io.proton.commit.CorePendingOps;
import io.proton.commit.MagicOutputStream;
import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.InternalConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.util.Bytes;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Endpoint;
import io.proton.common.util.FuseUtils;
import io.proton.common.util.ThreadPools;
import io.proton.core.bfs.BackendFS;
import io.proton.core.bfs.BackendFSPool;
import io.proton.core.bfs.FSOutputStream;
import io.proton.core.conf.ConfUtils;
import io.proton.core.data.client.ConnFactory;
import io.proton.core.data.client.ConnPool;
import io.proton.core.data.client.DataCacher;
import io.proton.core.data.peer.Peer;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.FileStatus;
import io.proton.core.meta.client.Meta;
import io.proton.core.meta.client.MetaFactory;
import io.proton.fs.utils.ClientUtils;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.CreateFlag;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileChecksum;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsServerDefaults;
import org.apache.hadoop.fs.LocatedFileStatus;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RemoteIterator;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hadoop FileSystem implementation.
 */
public class CoreFileSystem extends FileSystem {

  private static final Logger LOG = LoggerFactory.getLogger(CoreFileSystem.class);

  private static final String MULTIPART_THREAD_POOL_PREFIX = "corefs-multipart-thread-pool";

  private Path workingDir;

  private String scheme;

  private Conf clientConf;

  private URI uri;

  private Meta metaClient;

  private BackendFS backendFS;

  private ExecutorService uploadThreadPool;

  private ConnPool<Endpoint, Peer> peerPool;

  private DataCacher dataCacher;

  @Override
  public void initialize(URI uri, Configuration conf) throws IOException {
    // The pending-ops class is written into the caller's Configuration before super.initialize and
    // setConf, so the stored configuration carries it; this mutates the object passed in.
    conf.set("pending.ops.impl", CorePendingOps.class.getName());
    super.initialize(uri, conf);

    setConf(conf);
    // When the incoming URI has no scheme, the default file system's scheme is used.
    scheme = FSUtils.scheme(conf, uri);

    String username = UserGroupInformation.getCurrentUser().getShortUserName();
    // The working directory starts as /user/<short user name>, qualified against the incoming URI.
    workingDir = new Path("/user", username).makeQualified(uri, null);

    // Only scheme and authority are kept, so any path in the incoming URI is dropped from this
    // file system's URI.
    this.uri = URI.create(scheme + "://" + uri.getAuthority());
    clientConf = ConfUtils.clientConf(conf);
    // The backend is obtained before the metadata client because MetaFactory.create takes it as an
    // argument.
    backendFS = new BackendFSPool(clientConf).getOrCreate(uri);
    metaClient = MetaFactory.create(clientConf, backendFS);
    // Thread-pool settings use scheme-formatted keys, while the peer pool below reads keys that
    // are not formatted with the scheme.
    long keepAliveTime = clientConf.get(ConfKeys.CACHE_THREAD_POOL_KEEP_ALIVE_TIME.format(scheme));
    int uploadThreadSize = clientConf.get(ConfKeys.MULTIPART_THREAD_POOL_SIZE.format(scheme));
    uploadThreadPool =
        ThreadPools.newCachedPool(MULTIPART_THREAD_POOL_PREFIX, uploadThreadSize, keepAliveTime);
    peerPool = new ConnPool<>(createConnFactory(clientConf),
                              clientConf.get(ConfKeys.CLIENT_DATA_CONN_POOL_SIZE),
                              clientConf.get(ConfKeys.CLIENT_DATA_CONN_POOL_TTL));
    dataCacher = new DataCacher(clientConf);
  }

  /**
   * Loads the class named by PEER_FACTORY_IMPL, which needs a public constructor taking a Conf.
   * Any reflection failure, including an exception thrown by that constructor, is rethrown
   * unchecked, which aborts initialize.
   */
  private ConnFactory<Endpoint, Peer> createConnFactory(Conf conf) {
    try {
      Class<?> clazz = Class.forName(conf.get(InternalConfKeys.PEER_FACTORY_IMPL));
      return (ConnFactory<Endpoint, Peer>) clazz.getConstructor(Conf.class).newInstance(conf);
    } catch (ClassNotFoundException | InvocationTargetException
        | InstantiationException | IllegalAccessException | NoSuchMethodException e) {
      throw new RuntimeException(e);
    }
  }

  public Meta metaClient() {
    return this.metaClient;
  }

  @Override
  public String getScheme() {
    return this.scheme;
  }

  @Override
  public URI getUri() {
    return this.uri;
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    Path qualified = makeQualified(path);

    try {
      return new FSDataInputStream(new CoreFSInputStream(metaClient, clientConf, qualified,
          peerPool, backendFS, dataCacher));
    } catch (IOException e) {
      return new FSDataInputStream(new FSInputStream(backendFS.open(qualified.toString())));
    }
  }

  /**
   * An existing directory, or an existing file with overwrite false, is rejected. A missing parent
   * is not checked and does not fail here; a parent that exists as a file raises
   * ParentNotDirectoryException. bufferSize, replication, blockSize and progress are not used.
   */
  @Override
  public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite,
                                   int bufferSize, short replication, long blockSize,
                                   Progressable progress) throws IOException {
    Path qualified = makeQualified(path);
    Path parent = qualified.getParent();
    CoreFileStatus fileStatus = getFileStatusOrNull(qualified);
    if (fileStatus != null) {
      //if a file status comes back
      if (fileStatus.isDirectory()) {
        throw new FileAlreadyExistsException(qualified + " is a directory");
      }
      if (!overwrite) {
        throw new FileAlreadyExistsException(qualified + " already exists");
      }
      LOG.debug("Overwriting file {}", qualified);
    } else if (parent != null) {
      CoreFileStatus parentStatus = getFileStatusOrNull(parent);
      if (parentStatus != null) {
        if (!parentStatus.isDirectory()) {
          throw new ParentNotDirectoryException("Not a directory: " + parent);
        }
      }
    }

    // Magic paths get a MagicOutputStream fed by the shared upload pool instead of a direct
    // backend write.
    if (MagicOutputStream.isMagic(qualified.toUri())) {
      return new FSDataOutputStream(
          new MagicOutputStream(this, uploadThreadPool, clientConf, qualified), null);
    } else {
      // try creating the file in backend object store
      FSOutputStream backOut = backendFS.create(qualified.toString(), overwrite, false);
      CoreFSOutputStream coreOut = new CoreFSOutputStream(backOut, metaClient, qualified.toString(),
                                                   permission.toOctal(), true);
      // Only a path that did not exist takes the fuse branch. The second backend create forces
      // overwrite to true because the committed empty file now occupies the path.
      if (fileStatus == null && FuseUtils.fuseEnabled()) {
        //with fuse, commit an empty file first, then reopen it for overwrite
        coreOut.close();
        backOut = backendFS.create(qualified.toString(), true, false);
        coreOut = new CoreFSOutputStream(backOut, metaClient, qualified.toString(),
                                        permission.toOctal(), true);
      }
      return new FSDataOutputStream(coreOut, null);
    }
  }

  /**
   * Of the create flags, only OVERWRITE is read and passed on as the overwrite argument.
   */
  @Override
  public FSDataOutputStream createNonRecursive(
      Path path, FsPermission permission, EnumSet<CreateFlag> flag,
      int bufferSize, short replication, long blockSize,
      Progressable progress) throws IOException {
    Path qualified = makeQualified(path);
    Path parent = qualified.getParent();
    if (parent != null) {
      // expect this to raise an exception if there is no parent
      getFileStatus(parent);
    }
    return create(qualified, permission,
        flag.contains(CreateFlag.OVERWRITE), bufferSize,
        replication, blockSize, progress);
  }

  @Override
  public FSDataOutputStream append(Path path, int bufferSize, Progressable progress) {
    return null;
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    Path qualifiedSrc = makeQualified(src);
    Path qualifiedDst = makeQualified(dst);
    try {
      metaClient.rename(qualifiedSrc.toString(), qualifiedDst.toString());
      return true;
    } catch (IOException e) {
      LOG.error("Failed to rename path, src: {}, dst: {}", src, dst, e);
      return false;
    }
  }

  @Override
  public boolean delete(Path path, boolean recursive) throws IOException {
    LOG.debug("Delete path {} - recursive {}", path, recursive);
    Path qualified = makeQualified(path);
    try {
      metaClient.delete(qualified.toString(), recursive);
      return true;
    } catch (FileNotFoundException e) {
      return false;
    }
  }

  @Override
  public RemoteIterator<LocatedFileStatus> listLocatedStatus(Path path) throws IOException {
    Path qualified = makeQualified(path);
    return RemoteIterators.fromIterator(metaClient.list(qualified.toString()), s -> {
      CoreFileStatus fileStatus = ClientUtils.toHadoopFileStatus(s);
      if (s.isDir()) {
        return new LocatedFileStatus(fileStatus, null);
      }
      return new LocatedFileStatus(fileStatus,
                                   getFileBlockLocations(fileStatus, 0, fileStatus.getLen()));
    });
  }

  @Override
  public CoreFileStatus[] listStatus(Path path) throws IOException {
    Path qualified = makeQualified(path);
    List<CoreFileStatus> fileStatuses = new ArrayList<>();
    Iterator<FileStatus> iter = metaClient.list(qualified.toString());
    while (iter.hasNext()) {
      fileStatuses.add(ClientUtils.toHadoopFileStatus(iter.next()));
    }
    return fileStatuses.toArray(new CoreFileStatus[0]);
  }

  @Override
  public RemoteIterator<org.apache.hadoop.fs.FileStatus> listStatusIterator(Path p)
      throws IOException {
    // The first batch is fetched with a null token when the iterator is built. hasNext is true
    // while the current batch has unread entries or the last reply said more exist. For example,
    // with a batch of two entries and more pending, two next calls return indexes 0 and 1, and the
    // third fetches the following batch with the stored token.
    return new RemoteIterator<org.apache.hadoop.fs.FileStatus>() {
      private DirectoryEntries entries = listStatusBatch(p, null);
      private int index = 0;

      @Override
      public boolean hasNext() {
        return index < entries.getEntries().length ||
          entries.hasMore();
      }

      private void fetchMore() throws IOException {
        byte[] token = entries.getToken();
        entries = listStatusBatch(p, token);
        index = 0;
      }

      @Override
      public org.apache.hadoop.fs.FileStatus next() throws IOException {
        if (!hasNext()) {
          throw new NoSuchElementException("No more items in iterator");
        } else {
          // When the current batch is used up, the next one is fetched with the continuation
          // token. A fetched batch can still be empty, so fetching goes on until one holds entries
          // or the server reports no more.
          while (index == entries.getEntries().length) {
            fetchMore();
            if (!hasNext()) {
              throw new NoSuchElementException("No more items in iterator");
            }
          }

          return entries.getEntries()[index++];
        }
      }
    };
  }

  @Override
  public void setWorkingDirectory(Path newDir) {
    this.workingDir = newDir;
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    Path qualified = makeQualified(path);
    metaClient.mkdirs(qualified.toString(), permission.toOctal());
    return true;
  }

  @Override
  public CoreFileStatus getFileStatus(Path path) throws IOException {
    Path qualified = makeQualified(path);
    return ClientUtils.hadoopFileStatus(metaClient, qualified);
  }

  /**
   * Only FileNotFoundException maps to null; other IOExceptions still propagate.
   */
  private CoreFileStatus getFileStatusOrNull(Path path) throws IOException {
    try {
      return getFileStatus(path);
    } catch (FileNotFoundException ignored) {
      return null;
    }
  }

  @Override
  public FileChecksum getFileChecksum(Path path, long length) throws IOException {
    Path qualified = makeQualified(path);
    Preconditions.checkArgument(length >= 0L);
    CoreFileStatus fileStatus = ClientUtils.hadoopFileStatus(metaClient, qualified);
    if (fileStatus.isDirectory()) {
      throw new FileNotFoundException(String.format("Path is not a file, %s", qualified));
    }
    if (clientConf.get(ConfKeys.CHECKSUM_ENABLED.format(scheme))) {
      return new CoreChecksum(Bytes.toString(fileStatus.checksum()));
    } else {
      return null;
    }
  }

  @Override
  public BlockLocation[] getFileBlockLocations(org.apache.hadoop.fs.FileStatus file,
                                               long start, long len) throws IOException {
    if (!clientConf.get(ConfKeys.BLOCK_LOCATION_ENABLED.format(scheme))) {
      return super.getFileBlockLocations(file, start, len);
    }

    Preconditions.checkArgument(file != null, "File status must be non-null");
    Preconditions.checkArgument(start >= 0, "Start offset must be non-negative");
    Preconditions.checkArgument(len >= 0, "Length must be non-negative");

    if (!file.isFile()) {
      throw new FileNotFoundException("The path is not a file:" + file.getPath());
    }

    if (file.getLen() <= start) {
      return new BlockLocation[0];
    }

    List<BlockInfo> blocks = metaClient.getBlocks(file.getPath().toString(), start,
                                                  Math.min(len, file.getLen() - start));
    return ClientUtils.toBlockLocation(blocks);
  }

  /**
   * Each close goes through runQuietly, and the upload pool shutdown is given a 30-second bound.
   */
  private void stopAll() {
    CommonUtils.runQuietly(metaClient::close);
    CommonUtils.runQuietly(backendFS::close);
    ThreadPools.shutdown(uploadThreadPool, 30, TimeUnit.SECONDS);
    CommonUtils.runQuietly(peerPool::close);
    CommonUtils.runQuietly(dataCacher::close);
  }

  @Override
  @Deprecated
  public long getDefaultBlockSize() {
    return getConf().getLongBytes(NsConfKeys.NS_BLOCK_SIZE.key(),
            NsConfKeys.NS_BLOCK_SIZE.defaultValue());
  }

  @Override
  public FsServerDefaults getServerDefaults(final Path p) throws IOException {
    Configuration config = getConf();
    // The client trash configuration is ignored.
    return new FsServerDefaults(getDefaultBlockSize(),
            config.getInt("dfs.bytes-per-checksum", 512),
            64 * 1024,
            getDefaultReplication(),
            config.getInt("io.file.buffer.size", 4096),
            false,
            0,
            FSUtils.getChecksumType(config),
            "");
  }

  @Override
  public void close() throws IOException {
    try {
      super.close();
    } finally {
      stopAll();
    }
  }

  @Override
  public String getCanonicalServiceName() {
    // Does not support Token
    return null;
  }

  @Override
  public Path getHomeDirectory() {
    String username;
    try {
      username = UserGroupInformation.getCurrentUser().getShortUserName();
    } catch (IOException ex) {
      LOG.warn("Unable to get user name. Fall back to system property " +
                      "user.name", ex);
      username = System.getProperty("user.name");
    }
    return this.makeQualified(new Path("/user/" + username));
  }

  /**
   * Qualify a path against this file system.
   *
   * @param path Path to qualify
   * @return the qualified path, built from scheme, authority and path only
   */
  @Override
  public Path makeQualified(Path path) {
    // super.makeQualified resolves a relative path against getUri and the working directory before
    // query and fragment are stripped.
    URI uri = super.makeQualified(path).toUri();
    // keep only scheme, authority and path
    return new Path(uri.getScheme(), uri.getAuthority(), uri.getPath());
  }
}
