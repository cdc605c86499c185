// Stand-in for the TOS service, used by the stand-in TOS SDK client: an object store kept in a
// local directory. Each bucket is a sub-directory "<root>/<bucket>" (an optional bucket.properties
// there says "directory=true" for a directory bucket, and may give region and storageClass);
// objects are files under objects/ named by their URL-encoded key, with their facts (size, CRCs,
// type, tags ...) in meta/; multipart uploads are kept under uploads/ until completed.
// Flat buckets allow any key and append only to appendable objects; directory buckets keep real
// directory entries ("a/"), create missing parents, refuse keys under a file and non-empty
// directory deletes, and rename directories as a whole.
package io.proton.shaded.com.volcengine.tos.internal;

import io.proton.shaded.com.volcengine.tos.TosClientException;
import io.proton.shaded.com.volcengine.tos.TosServerException;
import io.proton.shaded.com.volcengine.tos.internal.util.CrcUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public final class LocalObjectStore {
    /** 409: the object is not appendable (also a directory given to append). */
    public static final String EC_NOT_APPENDABLE = "0017-00000209";
    /** 409: the append offset or the previous CRC-64 is not the object's. */
    public static final String EC_APPEND_OFFSET_MISMATCH = "stand-in-append-offset";
    /** 409: in a directory bucket the key lies under an existing file. */
    public static final String EC_PATH_UNDER_FILE = "0026-00000020";
    /** 409: in a directory bucket a file and a directory would share a name. */
    public static final String EC_PATH_CONFLICT = "stand-in-path-conflict";
    /** 409: a directory of a directory bucket is not empty. */
    public static final String EC_DIR_NOT_EMPTY = "stand-in-dir-not-empty";

    private static final Map<Path, LocalObjectStore> STORES = new ConcurrentHashMap<>();
    private static final int BUF = 64 * 1024;

    private final Path root;

    private LocalObjectStore(Path root) {
        this.root = root;
    }

    /** One store per directory in a JVM, so that all clients on it share its lock. */
    public static LocalObjectStore of(String endpoint) {
        if (endpoint == null || endpoint.trim().isEmpty()) {
            throw new TosClientException("The endpoint naming the store's directory is not set", null);
        }
        String dir = endpoint.trim().startsWith("file:") ? Paths.get(java.net.URI.create(endpoint.trim())).toString()
                : endpoint.trim();
        return STORES.computeIfAbsent(Paths.get(dir).toAbsolutePath().normalize(), LocalObjectStore::new);
    }

    /** Facts of a stored object, kept as a properties file. */
    public static final class Meta {
        public String key;
        public long size;
        public long mtime;
        public long crc64;
        public int crc32c;
        public boolean appendable;
        public boolean dir;
        public String storageClass;
        public String acl;
        public boolean restored;
        public Map<String, String> tags = new HashMap<>();

        public String etag() {
            // The ETag here is the CRC-64 in hex joined to the size. In TOS, the ETag of an object
            // from a plain single upload is the MD5 of its content instead.
            return Long.toHexString(crc64) + "-" + size;
        }

        public String crc64String() {
            return Long.toUnsignedString(crc64);
        }

        public String crc32cString() {
            return Integer.toUnsignedString(crc32c);
        }
    }

    /** A bucket's directory and settings. */
    public static final class Bucket {
        public final String name;
        public final boolean directory;
        public final String region;
        public final String storageClass;
        final Path dir;

        Bucket(String name, Path dir, Properties p) {
            this.name = name;
            this.dir = dir;
            this.directory = Boolean.parseBoolean(p.getProperty("directory", "false"));
            this.region = p.getProperty("region", "local");
            this.storageClass = p.getProperty("storageClass", "STANDARD");
        }

        Path objects() {
            return dir.resolve("objects");
        }

        Path meta() {
            return dir.resolve("meta");
        }

        Path uploads() {
            return dir.resolve("uploads");
        }

        Path tmp() {
            return dir.resolve("tmp");
        }
    }

    /** Data read from a request body into a temp file. */
    public static final class Body {
        final Path file;
        final long size;
        final long crc64;
        final int crc32c;

        Body(Path file, long size, long crc64, int crc32c) {
            this.file = file;
            this.size = size;
            this.crc64 = crc64;
            this.crc32c = crc32c;
        }
    }

    public static TosServerException error(int status, String code, String ec, String message) {
        return new TosServerException(status, code, ec, message, UUID.randomUUID().toString());
    }

    private static TosServerException noSuchKey(String key) {
        return error(404, "NoSuchKey", null, "The specified key does not exist: " + key);
    }

    // ---------------------------------------------------------------- buckets

    public Bucket bucket(String name) {
        if (name == null || name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            throw error(400, "InvalidBucketName", null, "Invalid bucket name: " + name);
        }
        Path dir = root.resolve(name);
        if (!Files.isDirectory(dir)) {
            throw error(404, "NoSuchBucket", null, "The specified bucket does not exist: " + name);
        }
        Properties p = new Properties();
        Path props = dir.resolve("bucket.properties");
        if (Files.exists(props)) {
            try (Reader r = Files.newBufferedReader(props, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Bucket b = new Bucket(name, dir, p);
        try {
            Files.createDirectories(b.objects());
            Files.createDirectories(b.meta());
            Files.createDirectories(b.uploads());
            Files.createDirectories(b.tmp());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b;
    }

    // ---------------------------------------------------------------- reads

    /** The object of the key; in a directory bucket "a" also finds the directory "a/". */
    public synchronized Meta head(Bucket b, String key) {
        checkKey(key);
        Meta m = readMeta(b, key);
        if (m == null && b.directory && !key.endsWith("/")) {
            m = readMeta(b, key + "/");
        }
        if (m == null) {
            throw noSuchKey(key);
        }
        return m;
    }

    /**
     * The file-system view of a key: the file, else the directory entry key + "/", else (flat
     * buckets) a directory implied by keys under it, returned with dir set and no stored facts.
     */
    public synchronized Meta fileStatus(Bucket b, String key) {
        if (key.isEmpty()) {
            return dirMeta("");
        }
        if (!key.endsWith("/")) {
            Meta m = readMeta(b, key);
            if (m != null) {
                return m;
            }
            key = key + "/";
        }
        Meta m = readMeta(b, key);
        if (m != null) {
            return m;
        }
        NavigableSet<String> keys = keys(b);
        String next = keys.ceiling(key);
        if (next != null && next.startsWith(key)) {
            return dirMeta(key);
        }
        throw noSuchKey(key);
    }

    /**
     * Opens the range [start, end] (end inclusive, -1 for the end) of the object; the stream holds
     * the file open, so a later overwrite does not change what it reads.
     */
    public synchronized InputStream open(Bucket b, Meta m, long start, long end) {
        if (isArchive(m.storageClass) && !m.restored) {
            throw error(403, "InvalidObjectState", null, "The object is archived and not restored: " + m.key);
        }
        if (m.size == 0) {
            return InputStream.nullInputStream();
        }
        long from = Math.max(start, 0);
        long to = end < 0 || end >= m.size ? m.size - 1 : end;
        if (from >= m.size || to < from) {
            throw error(416, "InvalidRange", null, "The requested range is not satisfiable: " + start + "-" + end);
        }
        try {
            FileChannel ch = FileChannel.open(dataFile(b, m.key), StandardOpenOption.READ);
            ch.position(from);
            return new BoundedStream(Channels.newInputStream(ch), to - from + 1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static long rangeLength(Meta m, long start, long end) {
        if (m.size == 0) {
            return 0;
        }
        long from = Math.max(start, 0);
        long to = end < 0 || end >= m.size ? m.size - 1 : end;
        return Math.max(0, to - from + 1);
    }

    /**
     * One page of keys under prefix, after startAfter or the continuation token (the last entry of
     * the page before); with a delimiter, keys holding it past the prefix fold into common
     * prefixes.
     */
    public synchronized ListPage list(Bucket b, String prefix, String delimiter, String startAfter,
                                      String token, int maxKeys) {
        String p = prefix == null ? "" : prefix;
        // The continuation token is read as the plain last key or common prefix of the page
        // before. The service issues an opaque token instead.
        String after = token != null && !token.isEmpty() ? token : startAfter;
        boolean fold = delimiter != null && !delimiter.isEmpty();
        ListPage page = new ListPage();
        // Any positive maxKeys is honoured here, so one page can hold more than 1000 entries. TOS
        // caps a listing page at 1000.
        int max = maxKeys <= 0 ? 1000 : maxKeys;
        for (String key : keys(b).tailSet(p, true)) {
            if (!key.startsWith(p)) {
                break;
            }
            if (after != null && !after.isEmpty()) {
                if (key.compareTo(after) <= 0) {
                    continue;
                }
                if (fold && after.endsWith(delimiter) && key.startsWith(after)) {
                    continue;
                }
            }
            String rest = key.substring(p.length());
            int idx = fold ? rest.indexOf(delimiter) : -1;
            if (page.count() >= max) {
                page.truncated = true;
                break;
            }
            if (idx >= 0) {
                String cp = p + rest.substring(0, idx + delimiter.length());
                page.prefixes.add(cp);
                page.last = cp;
                after = cp;
            } else {
                page.objects.add(readMeta(b, key));
                page.last = key;
            }
        }
        return page;
    }

    /** One listing page. */
    public static final class ListPage {
        public final List<Meta> objects = new ArrayList<>();
        public final List<String> prefixes = new ArrayList<>();
        public boolean truncated;
        public String last;

        int count() {
            return objects.size() + prefixes.size();
        }
    }

    // ---------------------------------------------------------------- writes

    /** Reads exactly length bytes of the request body into a temp file of the bucket. */
    public Body receive(Bucket b, InputStream in, long length) {
        Path tmp = b.tmp().resolve(UUID.randomUUID().toString());
        long crc64 = 0;
        int crc32c = 0;
        long total = 0;
        byte[] buf = new byte[BUF];
        try (OutputStream out = Files.newOutputStream(tmp)) {
            while (total < length) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length - total));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                crc64 = CrcUtils.crc64(crc64, buf, 0, n);
                crc32c = CrcUtils.crc32c(crc32c, buf, 0, n);
                total += n;
            }
        } catch (IOException e) {
            deleteQuietly(tmp);
            throw new TosClientException("Failed to read the request body", e);
        }
        if (total < length) {
            deleteQuietly(tmp);
            throw error(400, "IncompleteBody", null,
                    String.format("The body holds %d bytes, %d were declared", total, length));
        }
        return new Body(tmp, total, crc64, crc32c);
    }

    public synchronized Meta put(Bucket b, String key, Body body, String storageClass, String acl,
                                 boolean forbidOverwrite) {
        try {
            checkKey(key);
            Meta old = readMeta(b, key);
            if (forbidOverwrite && old != null) {
                throw error(412, "PreconditionFailed", null, "The object already exists: " + key);
            }
            if (b.directory) {
                checkHierarchy(b, key);
                if (key.endsWith("/") && old != null) {
                    return old;
                }
                createParents(b, key);
            }
            Meta m = newMeta(b, key, body, storageClass, acl);
            commit(b, m, body.file);
            return m;
        } finally {
            deleteQuietly(body.file);
        }
    }

    /**
     * Appends the body at offset, which must be the object's size (0 creates it); preCrc64, when
     * given, must be the object's CRC-64. In a flat bucket only appendable objects grow.
     */
    public synchronized Meta append(Bucket b, String key, Body body, long offset, String preCrc64, String acl) {
        try {
            checkKey(key);
            if (key.endsWith("/")) {
                throw error(409, "AppendNotAppendable", EC_NOT_APPENDABLE, "A directory is not appendable: " + key);
            }
            Meta m = readMeta(b, key);
            if (b.directory) {
                checkHierarchy(b, key);
            } else if (m != null && !m.appendable) {
                throw error(409, "AppendNotAppendable", EC_NOT_APPENDABLE, "The object is not appendable: " + key);
            }
            long size = m == null ? 0 : m.size;
            if (offset != size) {
                throw error(409, "AppendOffsetMismatch", EC_APPEND_OFFSET_MISMATCH,
                        String.format("The append offset %d is not the object's length %d", offset, size));
            }
            if (m != null && preCrc64 != null && !preCrc64.isEmpty() && !preCrc64.equals(m.crc64String())) {
                throw error(409, "AppendCrcMismatch", EC_APPEND_OFFSET_MISMATCH,
                        "The previous CRC-64 " + preCrc64 + " is not the object's " + m.crc64String());
            }
            if (m == null) {
                if (b.directory) {
                    createParents(b, key);
                }
                m = newMeta(b, key, body, null, acl);
                m.appendable = true;
                commit(b, m, body.file);
                return m;
            }
            long crc64 = m.crc64;
            int crc32c = m.crc32c;
            byte[] buf = new byte[BUF];
            try (InputStream in = Files.newInputStream(body.file);
                 OutputStream out = Files.newOutputStream(dataFile(b, key), StandardOpenOption.APPEND)) {
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    crc64 = CrcUtils.crc64(crc64, buf, 0, n);
                    crc32c = CrcUtils.crc32c(crc32c, buf, 0, n);
                }
            }
            m.size += body.size;
            m.crc64 = crc64;
            m.crc32c = crc32c;
            m.mtime = System.currentTimeMillis();
            m.appendable = true;
            writeMeta(b, m);
            return m;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            deleteQuietly(body.file);
        }
    }

    public synchronized Meta copy(Bucket b, String src, String dst, String storageClass, String acl) {
        checkKey(dst);
        Meta s = head(b, src);
        src = s.key;
        if (b.directory) {
            checkHierarchy(b, dst);
            createParents(b, dst);
        }
        Path tmp = b.tmp().resolve(UUID.randomUUID().toString());
        try {
            Files.copy(dataFile(b, src), tmp);
            Meta m = new Meta();
            m.key = dst;
            m.size = s.size;
            m.crc64 = s.crc64;
            m.crc32c = s.crc32c;
            m.mtime = System.currentTimeMillis();
            m.dir = s.dir;
            m.storageClass = storageClass != null ? storageClass : s.storageClass;
            m.acl = acl != null ? acl : s.acl;
            m.tags.putAll(s.tags);
            commit(b, m, tmp);
            return m;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            deleteQuietly(tmp);
        }
    }

    /**
     * Renames a key; in a directory bucket a directory moves with everything under it. Missing
     * parents of the destination are created only when asked, else the rename fails.
     */
    public synchronized void rename(Bucket b, String src, String dst, boolean forbidOverwrite,
                                    boolean recursiveMkdir) {
        checkKey(dst);
        Meta s = head(b, src);
        src = s.key;
        if (b.directory && src.endsWith("/") && !dst.endsWith("/")) {
            dst = dst + "/";
        }
        if (src.equals(dst)) {
            return;
        }
        Meta d = readMeta(b, dst);
        if (d != null && forbidOverwrite) {
            throw error(412, "PreconditionFailed", null, "The destination already exists: " + dst);
        }
        if (!b.directory) {
            move(b, s, dst);
            return;
        }
        if (src.endsWith("/") && dst.startsWith(src)) {
            throw error(400, "InvalidArgument", null, "Cannot rename a directory under itself: " + dst);
        }
        if (d != null && d.dir && hasChildren(b, dst)) {
            throw error(409, "DirectoryNotEmpty", EC_DIR_NOT_EMPTY, "The destination is not empty: " + dst);
        }
        checkHierarchy(b, dst);
        for (String parent : parents(dst)) {
            if (readMeta(b, parent) == null && !recursiveMkdir) {
                throw error(404, "NoSuchParent", null, "The parent of the destination does not exist: " + parent);
            }
        }
        createParents(b, dst);
        if (src.endsWith("/")) {
            for (String key : new ArrayList<>(keys(b).tailSet(src, false))) {
                if (!key.startsWith(src)) {
                    break;
                }
                move(b, readMeta(b, key), dst + key.substring(src.length()));
            }
        }
        move(b, s, dst);
    }

    /**
     * Deletes a key; deleting a missing key succeeds. A non-empty directory of a directory bucket
     * is deleted only when recursive.
     */
    public synchronized void delete(Bucket b, String key, boolean recursive) {
        checkKey(key);
        if (b.directory && !key.endsWith("/") && readMeta(b, key) == null && readMeta(b, key + "/") != null) {
            key = key + "/";
        }
        if (b.directory && key.endsWith("/") && hasChildren(b, key)) {
            if (!recursive) {
                throw error(409, "DirectoryNotEmpty", EC_DIR_NOT_EMPTY, "The directory is not empty: " + key);
            }
            for (String child : new ArrayList<>(keys(b).tailSet(key, false))) {
                if (!child.startsWith(key)) {
                    break;
                }
                remove(b, child);
            }
        }
        remove(b, key);
    }

    public synchronized void putTags(Bucket b, String key, Map<String, String> tags) {
        Meta m = head(b, key);
        m.tags = new HashMap<>(tags);
        writeMeta(b, m);
    }

    // ---------------------------------------------------------------- multipart uploads

    public synchronized String createUpload(Bucket b, String key, String storageClass, String acl) {
        checkKey(key);
        if (b.directory) {
            checkHierarchy(b, key);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Properties p = new Properties();
        p.setProperty("key", key);
        p.setProperty("initiated", Long.toString(System.currentTimeMillis()));
        if (storageClass != null) {
            p.setProperty("storageClass", storageClass);
        }
        if (acl != null) {
            p.setProperty("acl", acl);
        }
        Path dir = b.uploads().resolve(id);
        try {
            Files.createDirectories(dir);
            store(p, dir.resolve("upload.properties"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return id;
    }

    public synchronized String putPart(Bucket b, String key, String uploadId, int partNumber, Body body) {
        try {
            Path dir = uploadDir(b, key, uploadId);
            if (partNumber < 1 || partNumber > 10000) {
                throw error(400, "InvalidPartNumber", null, "Part numbers go from 1 to 10000: " + partNumber);
            }
            // Part ETags take the same CRC-64-and-size form as etag(), not the MD5 of the part
            // that the service returns.
            String etag = Long.toHexString(body.crc64) + "-" + body.size;
            Files.move(body.file, dir.resolve("part-" + partNumber), StandardCopyOption.REPLACE_EXISTING);
            Files.write(dir.resolve("part-" + partNumber + ".etag"), etag.getBytes(StandardCharsets.UTF_8));
            return etag;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            deleteQuietly(body.file);
        }
    }

    /** Joins the named parts, in ascending part order, into the object; the upload then ends. */
    public synchronized Meta complete(Bucket b, String key, String uploadId, List<Integer> partNums,
                                      List<String> etags) {
        Path dir = uploadDir(b, key, uploadId);
        // Parts are joined whatever their size. The service refuses a completion when a part other
        // than the last is below its minimum part size.
        if (partNums.isEmpty()) {
            throw error(400, "InvalidRequest", null, "A multipart upload needs at least one part");
        }
        Path tmp = b.tmp().resolve(UUID.randomUUID().toString());
        long crc64 = 0;
        int crc32c = 0;
        long size = 0;
        int last = 0;
        byte[] buf = new byte[BUF];
        try (OutputStream out = Files.newOutputStream(tmp)) {
            for (int i = 0; i < partNums.size(); i++) {
                int num = partNums.get(i);
                if (num <= last) {
                    throw error(400, "InvalidPartOrder", null, "Parts must be in ascending order: " + num);
                }
                last = num;
                Path part = dir.resolve("part-" + num);
                Path etag = dir.resolve("part-" + num + ".etag");
                if (!Files.exists(part)
                        || !new String(Files.readAllBytes(etag), StandardCharsets.UTF_8).equals(etags.get(i))) {
                    throw error(400, "InvalidPart", null, "Part " + num + " was not uploaded with that etag");
                }
                try (InputStream in = Files.newInputStream(part)) {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        crc64 = CrcUtils.crc64(crc64, buf, 0, n);
                        crc32c = CrcUtils.crc32c(crc32c, buf, 0, n);
                        size += n;
                    }
                }
            }
        } catch (IOException e) {
            deleteQuietly(tmp);
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            deleteQuietly(tmp);
            throw e;
        }
        try {
            Properties p = load(dir.resolve("upload.properties"));
            if (b.directory) {
                checkHierarchy(b, key);
                createParents(b, key);
            }
            Meta m = newMeta(b, key, new Body(tmp, size, crc64, crc32c), p.getProperty("storageClass"),
                    p.getProperty("acl"));
            commit(b, m, tmp);
            deleteTree(dir);
            return m;
        } finally {
            deleteQuietly(tmp);
        }
    }

    public synchronized void abortUpload(Bucket b, String key, String uploadId) {
        deleteTree(uploadDir(b, key, uploadId));
    }

    /** Open uploads of keys under prefix as (key, uploadId, initiated) rows, by key then time. */
    public synchronized List<String[]> uploads(Bucket b, String prefix) {
        // All matching uploads come back in one list, with no limit or markers. The service pages
        // its list of multipart uploads.
        List<String[]> rows = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(b.uploads())) {
            for (Path dir : ds) {
                Path props = dir.resolve("upload.properties");
                if (!Files.exists(props)) {
                    continue;
                }
                Properties p = load(props);
                String key = p.getProperty("key");
                if (prefix == null || key.startsWith(prefix)) {
                    rows.add(new String[] {key, dir.getFileName().toString(), p.getProperty("initiated")});
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        rows.sort(Comparator.<String[], String>comparing(r -> r[0]).thenComparing(r -> Long.parseLong(r[2]))
                .thenComparing(r -> r[1]));
        return rows;
    }

    // ---------------------------------------------------------------- internals

    private static boolean isArchive(String storageClass) {
        return "ARCHIVE".equals(storageClass) || "COLD_ARCHIVE".equals(storageClass)
                || "DEEP_COLD_ARCHIVE".equals(storageClass);
    }

    private static void checkKey(String key) {
        if (key == null || key.isEmpty() || key.startsWith("/")) {
            throw error(400, "InvalidObjectName", null, "Invalid object key: " + key);
        }
    }

    private static Meta dirMeta(String key) {
        Meta m = new Meta();
        m.key = key;
        m.dir = true;
        m.mtime = System.currentTimeMillis();
        return m;
    }

    /** The directory entries above the key: "a/b/c" has "a/" and "a/b/". */
    private static List<String> parents(String key) {
        List<String> parents = new ArrayList<>();
        int idx = key.indexOf('/');
        while (idx >= 0 && idx < key.length() - 1) {
            parents.add(key.substring(0, idx + 1));
            idx = key.indexOf('/', idx + 1);
        }
        return parents;
    }

    /** No ancestor of the key may be a file, and a file and a directory may not share a name. */
    private void checkHierarchy(Bucket b, String key) {
        for (String parent : parents(key)) {
            String file = parent.substring(0, parent.length() - 1);
            Meta m = readMeta(b, file);
            if (m != null) {
                throw error(409, "PathUnderFile", EC_PATH_UNDER_FILE,
                        "The key " + key + " lies under the file " + file);
            }
        }
        String twin = key.endsWith("/") ? key.substring(0, key.length() - 1) : key + "/";
        if (readMeta(b, twin) != null) {
            throw error(409, "PathConflict", EC_PATH_CONFLICT, "The key " + key + " conflicts with " + twin);
        }
    }

    private void createParents(Bucket b, String key) {
        for (String parent : parents(key)) {
            if (readMeta(b, parent) == null) {
                Meta m = dirMeta(parent);
                m.storageClass = b.storageClass;
                try {
                    Path tmp = b.tmp().resolve(UUID.randomUUID().toString());
                    Files.createFile(tmp);
                    commit(b, m, tmp);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
    }

    private boolean hasChildren(Bucket b, String dir) {
        String next = keys(b).higher(dir);
        return next != null && next.startsWith(dir);
    }

    private Meta newMeta(Bucket b, String key, Body body, String storageClass, String acl) {
        Meta m = new Meta();
        m.key = key;
        m.size = body.size;
        m.crc64 = body.crc64;
        m.crc32c = body.crc32c;
        m.mtime = System.currentTimeMillis();
        m.dir = b.directory && key.endsWith("/");
        m.storageClass = storageClass != null ? storageClass : b.storageClass;
        m.acl = acl;
        return m;
    }

    private void commit(Bucket b, Meta m, Path data) {
        try {
            Files.move(data, dataFile(b, m.key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        writeMeta(b, m);
    }

    private void move(Bucket b, Meta m, String dst) {
        try {
            Files.move(dataFile(b, m.key), dataFile(b, dst), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            Files.delete(metaFile(b, m.key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m.key = dst;
        writeMeta(b, m);
    }

    private void remove(Bucket b, String key) {
        try {
            Files.deleteIfExists(metaFile(b, key));
            Files.deleteIfExists(dataFile(b, key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path uploadDir(Bucket b, String key, String uploadId) {
        Path dir = uploadId == null || uploadId.contains("/") ? null : b.uploads().resolve(uploadId);
        if (dir == null || !Files.exists(dir.resolve("upload.properties"))
                || !key.equals(load(dir.resolve("upload.properties")).getProperty("key"))) {
            throw error(404, "NoSuchUpload", null, "The upload does not exist: " + uploadId);
        }
        return dir;
    }

    private NavigableSet<String> keys(Bucket b) {
        TreeSet<String> keys = new TreeSet<>();
        try (Stream<Path> files = Files.list(b.meta())) {
            files.forEach(f -> keys.add(decode(f.getFileName().toString())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return keys;
    }

    private static String encode(String key) {
        return "k" + URLEncoder.encode(key, StandardCharsets.UTF_8);
    }

    private static String decode(String name) {
        return URLDecoder.decode(name.substring(1), StandardCharsets.UTF_8);
    }

    private static Path dataFile(Bucket b, String key) {
        return b.objects().resolve(encode(key));
    }

    private static Path metaFile(Bucket b, String key) {
        return b.meta().resolve(encode(key));
    }

    private Meta readMeta(Bucket b, String key) {
        Path f = metaFile(b, key);
        if (!Files.exists(f)) {
            return null;
        }
        Properties p = load(f);
        Meta m = new Meta();
        m.key = key;
        m.size = Long.parseLong(p.getProperty("size"));
        m.mtime = Long.parseLong(p.getProperty("mtime"));
        m.crc64 = Long.parseUnsignedLong(p.getProperty("crc64"));
        m.crc32c = Integer.parseUnsignedInt(p.getProperty("crc32c"));
        m.appendable = Boolean.parseBoolean(p.getProperty("appendable"));
        m.dir = Boolean.parseBoolean(p.getProperty("dir"));
        m.storageClass = p.getProperty("storageClass");
        m.acl = p.getProperty("acl");
        m.restored = Boolean.parseBoolean(p.getProperty("restored"));
        for (String name : p.stringPropertyNames()) {
            if (name.startsWith("tag.")) {
                m.tags.put(name.substring(4), p.getProperty(name));
            }
        }
        return m;
    }

    private void writeMeta(Bucket b, Meta m) {
        Properties p = new Properties();
        p.setProperty("size", Long.toString(m.size));
        p.setProperty("mtime", Long.toString(m.mtime));
        p.setProperty("crc64", m.crc64String());
        p.setProperty("crc32c", m.crc32cString());
        p.setProperty("appendable", Boolean.toString(m.appendable));
        p.setProperty("dir", Boolean.toString(m.dir));
        p.setProperty("restored", Boolean.toString(m.restored));
        if (m.storageClass != null) {
            p.setProperty("storageClass", m.storageClass);
        }
        if (m.acl != null) {
            p.setProperty("acl", m.acl);
        }
        m.tags.forEach((k, v) -> p.setProperty("tag." + k, v));
        Path tmp = b.tmp().resolve(UUID.randomUUID().toString());
        try {
            store(p, tmp);
            Files.move(tmp, metaFile(b, m.key), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            deleteQuietly(tmp);
            throw new UncheckedIOException(e);
        }
    }

    private static Properties load(Path f) {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    private static void store(Properties p, Path f) throws IOException {
        try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    private static void deleteQuietly(Path f) {
        try {
            Files.deleteIfExists(f);
        } catch (IOException e) {
            // a leftover temp file does no harm
        }
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(LocalObjectStore::deleteQuietly);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads at most a given number of bytes, then ends. */
    private static final class BoundedStream extends InputStream {
        private final InputStream in;
        private long remaining;

        BoundedStream(InputStream in, long remaining) {
            this.in = in;
            this.remaining = remaining;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int b = in.read();
            if (b >= 0) {
                remaining--;
            }
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (len == 0) {
                return 0;
            }
            if (remaining <= 0) {
                return -1;
            }
            int n = in.read(buf, off, (int) Math.min(len, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(in.available(), remaining);
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }
}
