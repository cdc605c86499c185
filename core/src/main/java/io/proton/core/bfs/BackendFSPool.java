package io.proton.core.bfs;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.CommonUtils;
import io.proton.core.bfs.hadoop.DFSBackendFS;
import io.proton.core.bfs.object.ObjectBackendFS;
import io.proton.core.conf.NsConf;
import io.proton.fs.CoreFileSystem;
import io.proton.fs.FSUtils;
import io.proton.fs.RawFileSystem;
import io.proton.shaded.com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one backend file system per scheme and authority, built with that namespace's
 * configuration: an object storage backend for a scheme that has an object storage ({@code tos},
 * or {@code proton.objectstorage.<scheme>.impl} set), else a Hadoop file system. The backend's own
 * Hadoop configuration never resolves the scheme back to CoreFileSystem, which would loop.
 */
public class BackendFSPool implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(BackendFSPool.class);
    private static final String TOS_SCHEME = "tos";

    private final Conf conf;
    private final Map<String, BackendFS> pool = new ConcurrentHashMap<>();

    public BackendFSPool(Conf conf) {
        this.conf = conf;
    }

    /**
     * Returns the backend of the file system a path (a URI string) belongs to, for callers that
     * report their own errors: a backend that cannot be created is an UncheckedIOException.
     */
    public BackendFS getOrCreate(String path) {
        try {
            return getOrCreate(new Path(path).toUri());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the backend for the URI's scheme and authority, creating it on first use. A URI
     * without scheme or authority takes them from the default file system.
     */
    public BackendFS getOrCreate(URI uri) throws IOException {
        URI fsUri = uri;
        // The default file system is looked up only when needed: a data server asks on each read.
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            fsUri = FSUtils.normalizeURI(uri, FSUtils.toHadoopConf(conf));
        }
        String scheme = fsUri.getScheme();
        Preconditions.checkArgument(scheme != null && !scheme.isEmpty(), "No scheme in %s", uri);
        String authority = fsUri.getAuthority() == null ? "" : fsUri.getAuthority();
        try {
            // A backend is created at most once per key, so concurrent callers share it. A create
            // that throws leaves no entry, so the next call tries again.
            return pool.computeIfAbsent(scheme + "://" + authority, key -> {
                try {
                    return create(scheme, authority);
                } catch (IOException e) {
                    // The mapping function cannot throw a checked exception. The IOException is
                    // wrapped here and unwrapped below so the caller gets it unchanged.
                    throw new UncheckedIOException(e);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    private BackendFS create(String scheme, String authority) throws IOException {
        // Settings are looked up per namespace, so two authorities of one scheme can be built with
        // different configurations.
        Conf bfsConf = NsConf.getNsConf(conf, scheme, authority);
        boolean objectStorage = isObjectStorage(bfsConf, scheme);
        // Must run before initialize, because the backend builds its Hadoop configuration from
        // bfsConf.
        resolveSchemeToBackend(bfsConf, scheme, objectStorage);
        BackendFS bfs = objectStorage ? new ObjectBackendFS() : new DFSBackendFS();
        try {
            // The backend is rooted at scheme, authority and "/" only; any path of the original
            // URI is dropped.
            bfs.initialize(new URI(scheme, authority, "/", null, null), bfsConf);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        } catch (IOException | RuntimeException e) {
            // A backend that failed to initialize is closed and never cached, so a later call
            // builds a new one.
            CommonUtils.runQuietly(bfs::close);
            throw e;
        }
        LOG.info("Created backend file system {} for {}://{}", bfs.getClass().getSimpleName(),
                scheme, authority);
        return bfs;
    }

    private static boolean isObjectStorage(Conf conf, String scheme) {
        // tos counts as object storage even without the impl key.
        return TOS_SCHEME.equals(scheme) || conf.get(ConfKeys.OBJECT_STORAGE_IMPL.format(scheme)) != null;
    }

    /**
     * A client registers CoreFileSystem as fs.&lt;scheme&gt;.impl; in the backend's copy that key
     * names the real file system instead (RawFileSystem for an object storage, else the one Hadoop
     * registers for the scheme), and its instances are never shared through Hadoop's cache.
     */
    private static void resolveSchemeToBackend(Conf bfsConf, String scheme, boolean objectStorage)
            throws IOException {
        String implKey = String.format("fs.%s.impl", scheme);
        String impl = bfsConf.unmodifiableMap().get(implKey);
        if (impl != null && isCoreFileSystem(impl.trim())) {
            String real = objectStorage
                    ? RawFileSystem.class.getName()
                    : FileSystem.getFileSystemClass(scheme, null).getName();
            LOG.debug("Backend of scheme {} uses {} instead of {}", scheme, real, impl);
            bfsConf.set(implKey, real);
        }
        // Set for every scheme, even when the impl key was left alone, so each backend owns its
        // Hadoop instance and closing it affects no other.
        bfsConf.set(String.format("fs.%s.impl.disable.cache", scheme), true);
    }

    private static boolean isCoreFileSystem(String className) {
        try {
            // The class is loaded without initialization. A class that is missing or fails to link
            // counts as not CoreFileSystem, so the key is kept as configured.
            Class<?> clazz = Class.forName(className, false, BackendFSPool.class.getClassLoader());
            return CoreFileSystem.class.isAssignableFrom(clazz);
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        // Each backend is closed through runQuietly in turn. The map is then emptied, so a later
        // getOrCreate builds new backends.
        pool.values().forEach(bfs -> CommonUtils.runQuietly(bfs::close));
        pool.clear();
    }
}
