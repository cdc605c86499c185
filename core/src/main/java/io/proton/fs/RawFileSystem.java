package io.proton.fs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.conf.NsConfKeys;
import io.proton.common.object.BufferedObjectInputStream;
import io.proton.common.object.Capability;
import io.proton.common.object.ObjectInfo;
import io.proton.common.object.ObjectOutputStream;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.ObjectUtils;
import io.proton.common.object.ObjectWriter;
import io.proton.common.object.request.RenameRequest;
import io.proton.common.object.tos.TOS;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.Range;
import io.proton.common.util.ThreadPools;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.Iterators;
import io.proton.shaded.com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Hadoop FileSystem over one bucket of an object storage, the one that
 * proton.objectstorage.&lt;scheme&gt;.impl names (TOS for tos). A file is an object; a directory is
 * a key ending with '/', or only the prefix of the keys under it. In a flat bucket, renaming or
 * deleting the last entry of a directory leaves the directory's own key behind so that it stays.
 */
public class RawFileSystem extends FileSystem {
  private static final Logger LOG = LoggerFactory.getLogger(RawFileSystem.class);
  private static final String TOS_SCHEME = "tos";

  private URI uri;
  private String scheme;
  private Conf conf;
  private ObjectStorage storage;
  private ObjectWriter writer;
  private ExecutorService uploadPool;
  private ExecutorService taskPool;
  private Path workingDir;
  private String username;
  private int blockSize;

  @Override
  public void initialize(URI name, Configuration hadoopConf) throws IOException {
    super.initialize(name, hadoopConf);
    setConf(hadoopConf);
    this.scheme = FSUtils.scheme(hadoopConf, name);
    String bucket = name.getAuthority();
    Preconditions.checkArgument(bucket != null && !bucket.isEmpty(), "No bucket in %s", name);
    // Only the scheme and the bucket are kept, so any path in name is dropped and getUri is always
    // the bucket root.
    this.uri = URI.create(scheme + "://" + bucket);
    // The Hadoop Configuration copy constructor gives the compatible-key mapping its own object,
    // so the caller's hadoopConf is left unchanged.
    this.conf = Conf.copyOf(FSUtils.withCompatibleKeys(new Configuration(hadoopConf), scheme));
    this.username = UserGroupInformation.getCurrentUser().getShortUserName();
    // The working directory defaults to /user/<short user name>, qualified against this bucket.
    this.workingDir = new Path("/user", username).makeQualified(uri, null);
    this.blockSize = conf.get(NsConfKeys.NS_BLOCK_SIZE);

    this.storage = newObjectStorage(scheme, bucket, conf);
    long keepAlive = conf.get(ConfKeys.CACHE_THREAD_POOL_KEEP_ALIVE_TIME.format(scheme));
    this.uploadPool = ThreadPools.newCachedPool("rawfs-upload",
        conf.get(ConfKeys.MULTIPART_THREAD_POOL_SIZE.format(scheme)), keepAlive);
    this.taskPool = ThreadPools.newCachedPool("rawfs-task",
        conf.get(ConfKeys.TASK_THREAD_POOL_SIZE.format(scheme)), keepAlive);
    this.writer = new ObjectWriter(storage, uploadPool);
  }

  /**
   * Makes the object storage of a bucket: the class that proton.objectstorage.&lt;scheme&gt;.impl
   * names ("tos" standing for TOS), TOS by default for the tos scheme.
   */
  public static ObjectStorage newObjectStorage(String scheme, String bucket, Conf conf) {
    String impl = conf.get(ConfKeys.OBJECT_STORAGE_IMPL.format(scheme));
    // A missing impl, or "tos" in any case and with spaces around it, resolves to TOS.
    if (impl == null || TOS_SCHEME.equalsIgnoreCase(impl.trim())) {
      // A missing impl is accepted only for the scheme spelled exactly "tos". Any other scheme
      // must set the key, even if only to "tos".
      Preconditions.checkArgument(impl != null || TOS_SCHEME.equals(scheme),
          "No object storage for scheme %s, set %s", scheme, ConfKeys.OBJECT_STORAGE_IMPL.format(scheme).key());
      impl = TOS.class.getName();
    }
    ObjectStorage storage;
    try {
      // The class needs a no-argument constructor. A missing class or constructor is thrown as
      // IllegalArgumentException, not as a reflective exception.
      storage = (ObjectStorage) Class.forName(impl.trim()).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Cannot create the object storage " + impl, e);
    }
    storage.initialize(conf, bucket, scheme);
    return storage;
  }

  public ObjectWriter objectWriter() {
    return writer;
  }

  @Override
  public String getScheme() {
    return scheme;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  @Override
  public Path getWorkingDirectory() {
    return workingDir;
  }

  @Override
  public void setWorkingDirectory(Path newDir) {
    this.workingDir = makeQualified(newDir);
  }

  private Path qualify(Path path) {
    return makeQualified(path);
  }

  private String key(Path path) {
    return FSUtils.pathToKey(qualify(path));
  }

  @Override
  public FSDataInputStream open(Path path, int bufferSize) throws IOException {
    // The length comes from the status at open time, and a directory fails here with
    // FileNotFoundException.
    RawFileStatus status = fileStatus(path);
    return new FSDataInputStream(new BufferedObjectInputStream(storage, key(path), status.getLen(),
        status.checksum(), conf.get(ConfKeys.READ_AHEAD_BUFFER_SIZE.format(scheme))));
  }

  /**
   * Opens the file at the start of the range; reads end at the end of the range, and fail with a
   * ChecksumMismatchException once the object no longer has the expected checksum.
   */
  public FSDataInputStream open(Path path, byte[] expectedChecksum, Range range) throws IOException {
    RawFileStatus status = fileStatus(path);
    // The stream length is clamped to the file. For example, a range ending at 5000 on a 1000-byte
    // file reads only up to 1000.
    long end = Math.min(range.end(), status.getLen());
    FSDataInputStream in = new FSDataInputStream(new BufferedObjectInputStream(storage, key(path),
        end, expectedChecksum, conf.get(ConfKeys.READ_AHEAD_BUFFER_SIZE.format(scheme))));
    // An offset past the end seeks to the end, so the first read reports EOF. For example, an
    // offset of 2000 on a 1000-byte file seeks to 1000.
    in.seek(Math.min(range.off(), end));
    return in;
  }

  private RawFileStatus fileStatus(Path path) throws IOException {
    RawFileStatus status = getFileStatus(path);
    if (status.isDirectory()) {
      throw new FileNotFoundException("Cannot open a directory: " + qualify(path));
    }
    return status;
  }

  @Override
  public FSDataOutputStream create(Path path, FsPermission permission, boolean overwrite,
                                   int bufferSize, short replication, long blockSize,
                                   Progressable progress) throws IOException {
    Path qualified = qualify(path);
    RawFileStatus status = getFileStatusOrNull(qualified);
    // A directory at the path is refused even when overwrite is true.
    if (status != null && status.isDirectory()) {
      throw new FileAlreadyExistsException(qualified + " is a directory");
    } else if (status != null && !overwrite) {
      throw new FileAlreadyExistsException(qualified + " already exists");
    }
    return new FSDataOutputStream(new ObjectOutputStream(writer, conf, qualified.toUri(), true), statistics);
  }

  @Override
  public FSDataOutputStream append(Path path, int bufferSize, Progressable progress) throws IOException {
    // This throws unchecked UnsupportedOperationException, not IOException, for every call.
    throw new UnsupportedOperationException("Append is not supported by " + getClass().getSimpleName());
  }

  @Override
  public RawFileStatus getFileStatus(Path path) throws IOException {
    RawFileStatus status = getFileStatusOrNull(path);
    if (status == null) {
      throw new FileNotFoundException("No such file or directory: " + qualify(path));
    }
    return status;
  }

  public RawFileStatus getFileStatusOrNull(Path path) throws IOException {
    Path qualified = qualify(path);
    String key = FSUtils.pathToKey(qualified);
    // The empty key is the bucket root. It is answered without a storage call, so the root always
    // exists.
    ObjectInfo obj = key.isEmpty() ? ObjectUtils.ROOT : storage.objectStatus(key);
    return obj == null ? null : toStatus(qualified, obj);
  }

  private RawFileStatus toStatus(Path qualified, ObjectInfo obj) {
    // An object without an mtime reports 0 as both its modification and access time.
    long mtime = obj.mtime() == null ? 0L : obj.mtime().getTime();
    return new RawFileStatus(obj.size(), obj.isDir(), blockSize, mtime, mtime, qualified, username,
        username, obj.checksum(), null, false);
  }

  @Override
  public FileStatus[] listStatus(Path path) throws IOException {
    return Iterators.toArray(listStatus(path, false), FileStatus.class);
  }

  /**
   * Lists the entries of a directory, or all entries below it when recursive, in key order; a
   * file lists itself.
   */
  public Iterator<RawFileStatus> listStatus(Path path, boolean recursive) throws IOException {
    Path qualified = qualify(path);
    RawFileStatus status = getFileStatus(qualified);
    if (!status.isDirectory()) {
      return Collections.singletonList(status).iterator();
    }
    // The trailing slash keeps "a/b" from matching keys under "a/bc".
    String prefix = FSUtils.pathToKey(qualified, true);
    // The directory's own key is dropped, so a listing never contains the directory itself.
    Iterator<ObjectInfo> objects = Iterators.filter(
        storage.list(prefix, null, recursive).iterator(), obj -> !obj.key().equals(prefix));
    return Iterators.transform(objects, obj -> toStatus(FSUtils.keyToPath(obj.key()).makeQualified(uri, null), obj));
  }

  /**
   * Creates the directory key; in a directory bucket, also those of its missing parents, which
   * such a bucket needs to exist first.
   */
  @Override
  public boolean mkdirs(Path path, FsPermission permission) throws IOException {
    Path qualified = qualify(path);
    List<Path> missing = new ArrayList<>();
    // This walks up from the path until it reaches an existing ancestor, collecting the missing
    // levels deepest first.
    for (Path p = qualified; p != null && !p.isRoot(); p = p.getParent()) {
      RawFileStatus status = getFileStatusOrNull(p);
      if (status != null) {
        if (!status.isDirectory()) {
          // A file at the path itself is FileAlreadyExistsException, while a file at an ancestor
          // is ParentNotDirectoryException.
          if (p.equals(qualified)) {
            throw new FileAlreadyExistsException("A file exists at " + qualified);
          }
          throw new ParentNotDirectoryException(p + " is a file, not a directory");
        }
        break;
      }
      missing.add(p);
    }
    if (!storage.bucket().isDirectory() && !missing.isEmpty()) {
      // A flat bucket implies parents from the prefix, so only the deepest key is written.
      missing = missing.subList(0, 1);
    }
    // Shallowest first, so each parent exists before its child is created.
    for (Path p : Lists.reverse(missing)) {
      ObjectUtils.ensureEmptyKeyExist(storage, FSUtils.pathToKey(p, true));
    }
    // This also returns true when the directory already existed.
    return true;
  }

  /**
   * Moves src to dst, or into dst when dst is a directory. Returns false when src is missing or
   * the root, when the target exists, when dst's parent is not a directory, or when a directory
   * would move below itself.
   */
  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    Path srcPath = qualify(src);
    Path dstPath = qualify(dst);
    RawFileStatus srcStatus = getFileStatusOrNull(srcPath);
    if (srcStatus == null || srcPath.isRoot()) {
      LOG.debug("Cannot rename {}: it is missing or the root", srcPath);
      return false;
    }
    if (srcPath.equals(dstPath)) {
      return true;
    }
    RawFileStatus dstStatus = getFileStatusOrNull(dstPath);
    if (dstStatus != null && dstStatus.isDirectory()) {
      // Moving into an existing directory keeps the source name. For example, moving a/f to b
      // targets b/f.
      dstPath = new Path(dstPath, srcPath.getName());
      dstStatus = getFileStatusOrNull(dstPath);
    }
    if (dstStatus != null) {
      LOG.debug("Cannot rename {}: {} already exists", srcPath, dstPath);
      // This returns true only when the target resolves back to src. For example, renaming a/f to
      // a gives a/f again.
      return dstPath.equals(srcPath);
    }
    RawFileStatus parentStatus = dstPath.getParent() == null ? null : getFileStatusOrNull(dstPath.getParent());
    // Parents of dst are never created, so a missing parent fails the rename.
    if (parentStatus == null || !parentStatus.isDirectory()) {
      LOG.debug("Cannot rename {}: the parent of {} is not a directory", srcPath, dstPath);
      return false;
    }
    // For example, moving a to a/b/c is refused.
    if (srcStatus.isDirectory() && FSUtils.inSubtree(srcPath, dstPath)) {
      LOG.debug("Cannot rename the directory {} below itself to {}", srcPath, dstPath);
      return false;
    }

    if (srcStatus.isDirectory()) {
      renameDir(FSUtils.pathToKey(srcPath, true), FSUtils.pathToKey(dstPath, true));
    } else {
      renameFile(FSUtils.pathToKey(srcPath), FSUtils.pathToKey(dstPath));
    }
    // Only the source side loses entries, so only src's parent needs keeping.
    keepParent(srcPath);
    return true;
  }

  private void renameFile(String srcKey, String dstKey) throws IOException {
    // Without RENAME, the copy completes before the delete, so a failing copy leaves src in place.
    if (storage.hasCapability(Capability.RENAME)) {
      storage.rename(RenameRequest.builder().srcKey(srcKey).dstKey(dstKey).build());
    } else {
      storage.copy(srcKey, dstKey);
      storage.delete(srcKey);
    }
  }

  /**
   * A directory bucket renames a directory in one call. Otherwise every key below it moves, the
   * directory keys first since a key sorts before the keys under it.
   */
  private void renameDir(String srcPrefix, String dstPrefix) throws IOException {
    if (storage.bucket().isDirectory() && storage.hasCapability(Capability.RENAME)) {
      storage.rename(RenameRequest.builder().srcKey(srcPrefix).dstKey(dstPrefix).build());
      return;
    }
    // This collects the source keys to delete after everything is copied. Keys moved by rename are
    // already gone and are left out.
    List<String> moved = new ArrayList<>();
    for (ObjectInfo obj : storage.list(srcPrefix, null, true)) {
      // The prefix is swapped. For example, with src "a/" and dst "b/", the key "a/x/y" becomes
      // "b/x/y".
      String dstKey = dstPrefix + obj.key().substring(srcPrefix.length());
      if (obj.isDir()) {
        // Directory keys are recreated empty instead of being copied.
        ObjectUtils.ensureEmptyKeyExist(storage, dstKey);
        moved.add(obj.key());
      } else if (storage.hasCapability(Capability.RENAME)) {
        storage.rename(RenameRequest.builder().srcKey(obj.key()).dstKey(dstKey).build());
      } else {
        storage.copy(obj.key(), dstKey);
        moved.add(obj.key());
      }
    }
    // A directory with no key of its own still moves, so it must exist at dst.
    ObjectUtils.ensureEmptyKeyExist(storage, dstPrefix);
    // Sources are deleted only after the whole loop, so a failure part-way leaves every source key
    // in place.
    deleteKeys(moved);
  }

  @Override
  public boolean delete(Path path, boolean recursive) throws IOException {
    Path qualified = qualify(path);
    RawFileStatus status = getFileStatusOrNull(qualified);
    if (status == null) {
      // A missing path returns false and does not throw.
      return false;
    }
    // The root is refused even for a recursive delete.
    if (qualified.isRoot()) {
      LOG.warn("Refuse to delete the root of {}", uri);
      return false;
    }
    if (!status.isDirectory()) {
      storage.delete(FSUtils.pathToKey(qualified));
    } else {
      String prefix = FSUtils.pathToKey(qualified, true);
      List<String> keys = new ArrayList<>();
      // A non-recursive listing covers one level, which is enough to see whether any child exists.
      for (ObjectInfo obj : storage.list(prefix, null, recursive)) {
        keys.add(obj.key());
      }
      // A directory whose only key equals the prefix counts as empty.
      if (!recursive && keys.stream().anyMatch(k -> !k.equals(prefix))) {
        throw new PathIsNotEmptyDirectoryException(qualified.toString());
      }
      deleteKeys(keys);
      // An implied directory has no key; its own key, when stored, is in keys already.
    }
    keepParent(qualified);
    return true;
  }

  /**
   * Deletes in batches of fs.%s.delete.batch-size, deepest keys first, as a directory bucket
   * deletes a directory only once it is empty.
   */
  private void deleteKeys(List<String> keys) throws IOException {
    List<String> sorted = new ArrayList<>(keys);
    // Reverse order puts a key before its prefix. For example, "a/b/" is deleted before "a/".
    sorted.sort(Collections.reverseOrder());
    ObjectUtils.deleteAllObjects(storage, sorted, conf.get(ConfKeys.BATCH_DELETE_SIZE.format(scheme)));
  }

  /**
   * In a flat bucket a directory exists only while a key is under it, so the parent of a moved or
   * deleted path gets its own key; in the background when fs.%s.missed.parent.dir.async-create is
   * set.
   */
  private void keepParent(Path path) throws IOException {
    Path parent = path.getParent();
    // The root and directory buckets need no marker key.
    if (parent == null || parent.isRoot() || storage.bucket().isDirectory()) {
      return;
    }
    if (conf.get(ConfKeys.ASYNC_CREATE_MISSED_PARENT.format(scheme))) {
      taskPool.submit(() -> {
        // Failures in the background are swallowed by runQuietly, so the parent may stay missing
        // without any error reaching the caller.
        CommonUtils.runQuietly(() -> createMissedDir(parent));
      });
    } else {
      createMissedDir(parent);
    }
  }

  private void createMissedDir(Path dir) throws IOException {
    // The marker is written only when the directory is not found anymore.
    if (storage.objectStatus(FSUtils.pathToKey(dir)) == null) {
      ObjectUtils.ensureEmptyKeyExist(storage, FSUtils.pathToKey(dir, true));
    }
  }

  @Override
  public void close() throws IOException {
    try {
      // Each cleanup step runs quietly, so one failure does not skip the rest.
      super.close();
    } finally {
      // The task pool stops before the writer and storage close, since its tasks use the storage.
      CommonUtils.runQuietly(() -> ThreadPools.shutdown(taskPool, 30, TimeUnit.SECONDS));
      if (writer != null) {
        CommonUtils.runQuietly(writer::close);
        CommonUtils.runQuietly(writer::closeStorage);
      }
      // The upload pool stops only after the writer has closed.
      CommonUtils.runQuietly(() -> ThreadPools.shutdown(uploadPool, 30, TimeUnit.SECONDS));
    }
  }
}
