package io.proton.commit;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.object.ObjectOutputStream;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.ObjectWriter;
import io.proton.common.object.Part;
import io.proton.common.object.request.PutRequest;
import io.proton.common.util.CommonUtils;
import io.proton.core.bfs.object.ObjectCommitData;
import io.proton.fs.CoreFileSystem;
import io.proton.fs.FSUtils;
import io.proton.fs.RawFileSystem;
import io.proton.shaded.com.google.common.base.Preconditions;
import io.proton.shaded.com.google.common.collect.ImmutableMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.hadoop.fs.Path;

/**
 * Writes a file of a job's output through its magic path: a path below a "__magic" directory,
 * e.g. out/__magic/job-1/task-1/__base/part-0 for out/part-0 (without "__base", the file lands
 * in the directory holding "__magic"). The data goes to the destination as a multipart upload that
 * close leaves open, so the destination stays unseen; what its commit needs is written to the
 * magic path instead, for {@link CorePendingOps} to commit or abort.
 */
public class MagicOutputStream extends ObjectOutputStream {
    /**
     * Matched as a whole path name, so a directory named "x__magic" does not count.
     */
    public static final String MAGIC = "__magic";
    public static final String BASE = "__base";
    /** The tag that carries the written length on the magic file, when enabled. */
    public static final String DATA_LENGTH_TAG = "header.x-hadoop-s3a-magic-data-length";

    /**
     * Kept besides the superclass's copy so finishUpload can put the record and tags through the
     * same writer.
     */
    private final ObjectWriter writer;
    private final Conf conf;
    private final Path magicPath;
    private boolean closed = false;

    /**
     * Each stream builds its own storage; close releases it through writer.closeStorage.
     */
    public MagicOutputStream(CoreFileSystem fs, ExecutorService uploadPool, Conf conf, Path magicPath) {
        this(new ObjectWriter(newStorage(fs.getUri(), conf), uploadPool), conf, magicPath);
    }

    private MagicOutputStream(ObjectWriter writer, Conf conf, Path magicPath) {
        // The upload is opened for the destination key, so the data already sits under the final
        // name when it is committed.
        super(writer, conf, destination(magicPath).toUri(), false);
        this.writer = writer;
        this.conf = conf;
        this.magicPath = magicPath;
    }

    private static ObjectStorage newStorage(URI fsUri, Conf conf) {
        return RawFileSystem.newObjectStorage(fsUri.getScheme(), fsUri.getAuthority(), conf);
    }

    /**
     * True for a path below a "__magic" directory.
     */
    public static boolean isMagic(URI uri) {
        // Uses the first "__magic". E.g. out/__magic is false, since nothing follows it, and
        // out/__magic/part-0 is true.
        List<String> names = names(new Path(uri));
        return names.indexOf(MAGIC) >= 0 && names.indexOf(MAGIC) < names.size() - 1;
    }

    /**
     * The file a magic path writes: the names before "__magic", then those after "__base", or
     * else only the last name.
     */
    public static Path destination(Path magicPath) {
        // E.g. out/__magic/job-1/task-1/__base/part-0 gives names [out, __magic, job-1, task-1,
        // __base, part-0], with magic = 1.
        List<String> names = names(magicPath);
        int magic = names.indexOf(MAGIC);
        Preconditions.checkArgument(magic >= 0 && magic < names.size() - 1, "Not a magic path: %s", magicPath);
        // The last "__base" counts, and only if it comes after "__magic"; one before it is
        // ignored.
        int base = names.lastIndexOf(BASE);
        List<String> dest = new ArrayList<>(names.subList(0, magic));
        // Here base = 4, giving [out, part-0]. Without "__base", out/__magic/job-1/part-0 also
        // gives [out, part-0].
        dest.addAll(base > magic ? names.subList(base + 1, names.size()) : names.subList(names.size() - 1, names.size()));
        // Fails when "__base" is the last name, e.g. out/__magic/x/__base leaves dest = [out],
        // whose size equals magic.
        Preconditions.checkArgument(dest.size() > magic, "No file name after %s in %s", BASE, magicPath);
        URI uri = magicPath.toUri();
        // Scheme and authority are kept; the result is always absolute.
        return new Path(uri.getScheme(), uri.getAuthority(), "/" + String.join("/", dest));
    }

    private static List<String> names(Path path) {
        List<String> names = new ArrayList<>();
        // Walks up to the root, prepending each name, so the list runs from the top down; the root
        // alone gives an empty list.
        for (Path p = path; p != null && !p.isRoot(); p = p.getParent()) {
            names.add(0, p.getName());
        }
        return names;
    }

    /**
     * Leaves the upload open and puts its commit record at the magic path.
     */
    @Override
    protected void finishUpload(String key, String uploadId, List<Part> parts) throws IOException {
        // The record is stored at the magic path's own key, apart from the destination's.
        String magicKey = FSUtils.pathToKey(magicPath);
        byte[] pending = CorePendingOps.encode(new ObjectCommitData(key, uploadId, parts));
        // The provider returns a fresh stream over the same bytes each time it is called, so every
        // read starts from the first byte.
        writer.put(PutRequest.builder()
                .key(magicKey)
                .streamProvider(() -> new ByteArrayInputStream(pending))
                .contentLength(pending.length)
                .build());
        // Put after the record so the tag goes onto an object that already exists; the value is
        // the byte count written to this stream.
        if (conf.get(ConfKeys.MAGIC_FILE_DATA_LENGTH_MAKER_ENABLED)) {
            writer.putTags(magicKey, ImmutableMap.of(DATA_LENGTH_TAG, String.valueOf(totalWroteSize())));
        }
    }

    @Override
    public void close() throws IOException {
        // A second close does nothing, even if the first one threw.
        if (closed) {
            return;
        }
        // Set before super.close, so a failed close is not run again.
        closed = true;
        try {
            super.close();
        } finally {
            // Cleanup errors are swallowed so they never hide an exception from super.close; the
            // writer is closed before its storage.
            CommonUtils.runQuietly(writer::close);
            CommonUtils.runQuietly(writer::closeStorage);
        }
    }
}
