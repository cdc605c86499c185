/*
 * Reads a JSON commit record from a magic path through the Hadoop file system and hands its key,
 * upload id and parts to an object storage, which finishes or cancels the multipart upload. The
 * storage client is built on first use from the file system's scheme, authority and a copy of its
 * configuration, and later calls reuse it; close shuts it down. encode and decode are the two
 * halves of one record format, so a field renamed in one must be renamed in the other.
 */
package io.proton.commit;

import io.proton.common.conf.Conf;
import io.proton.common.object.ObjectStorage;
import io.proton.common.object.Part;
import io.proton.common.util.CommonUtils;
import io.proton.common.util.JsonUtils;
import io.proton.core.bfs.object.ObjectCommitData;
import io.proton.fs.RawFileSystem;
import io.proton.shaded.com.fasterxml.jackson.databind.JsonNode;
import io.proton.shaded.com.fasterxml.jackson.databind.node.ArrayNode;
import io.proton.shaded.com.fasterxml.jackson.databind.node.ObjectNode;
import io.proton.shaded.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Commits or aborts the uploads that {@link MagicOutputStream} left open, from the records at
 * their magic paths. Commit makes the destination file appear with the written data; abort drops
 * the uploaded parts, so the destination never appears. The records stay for the job to clean up
 * with its magic directory. CoreFileSystem names this class under pending.ops.impl.
 */
public class CorePendingOps implements Closeable {
    private static final Logger LOG = LoggerFactory.getLogger(CorePendingOps.class);

    private final FileSystem fs;
    /**
     * Null until storage() first runs; storage() and close both lock this object while they use
     * it.
     */
    private ObjectStorage storage;

    public CorePendingOps(FileSystem fs) {
        this.fs = fs;
    }

    /**
     * Completes the upload recorded at the magic path.
     */
    public void commit(Path magicPath) throws IOException {
        // The record is read before any storage call, so an unreadable or malformed record fails
        // with an IOException and leaves the upload as it was.
        ObjectCommitData data = load(magicPath);
        LOG.debug("Commit {} of {}", data, magicPath);
        try {
            storage().completeUpload(data.key(), data.uploadId(), data.parts());
        } catch (RuntimeException e) {
            // Wrapping the unchecked storage failure keeps the IOException contract and puts the
            // magic path in the message.
            throw new IOException(String.format("Failed to commit %s: %s", magicPath, e.getMessage()), e);
        }
    }

    /**
     * Aborts the upload recorded at the magic path.
     */
    public void abort(Path magicPath) throws IOException {
        ObjectCommitData data = load(magicPath);
        LOG.debug("Abort {} of {}", data, magicPath);
        try {
            storage().abortMultipartUpload(data.key(), data.uploadId());
        } catch (RuntimeException e) {
            throw new IOException(String.format("Failed to abort %s: %s", magicPath, e.getMessage()), e);
        }
    }

    private ObjectCommitData load(Path magicPath) throws IOException {
        try (InputStream in = fs.open(magicPath)) {
            return decode(IOUtils.toByteArray(in));
        }
    }

    /**
     * Synchronized so that concurrent commits or aborts build only one client.
     */
    private synchronized ObjectStorage storage() {
        if (storage == null) {
            storage = RawFileSystem.newObjectStorage(fs.getUri().getScheme(), fs.getUri().getAuthority(),
                    Conf.copyOf(fs.getConf()));
        }
        return storage;
    }

    static byte[] encode(ObjectCommitData data) throws IOException {
        ObjectNode node = JsonUtils.defaultMapper().createObjectNode();
        node.put("key", data.key());
        node.put("uploadId", data.uploadId());
        ArrayNode parts = node.putArray("parts");
        for (Part part : data.parts()) {
            // Decode reads back the names num, size and eTag; a part (1, 5, "e1") is written as
            // {"num":1,"size":5,"eTag":"e1"} inside the parts array.
            parts.addObject().put("num", part.num()).put("size", part.size()).put("eTag", part.eTag());
        }
        return JsonUtils.defaultMapper().writeValueAsBytes(node);
    }

    static ObjectCommitData decode(byte[] record) throws IOException {
        JsonNode node = JsonUtils.defaultMapper().readTree(record);
        // Rejects JSON without the top-level fields, such as a file that is not a record; a
        // present but empty parts array passes and yields an empty part list.
        if (node == null || !node.hasNonNull("key") || !node.hasNonNull("uploadId") || !node.has("parts")) {
            throw new IOException("Not a pending commit record");
        }
        List<Part> parts = new ArrayList<>();
        for (JsonNode part : node.get("parts")) {
            parts.add(Part.of(part.get("num").asInt(), part.get("size").asLong(), part.get("eTag").asText()));
        }
        return new ObjectCommitData(node.get("key").asText(), node.get("uploadId").asText(), parts);
    }

    @Override
    public synchronized void close() throws IOException {
        // Storage exists only if a commit or abort created it; a failure to close it is swallowed,
        // so close does not throw it.
        if (storage != null) {
            CommonUtils.runQuietly(storage::close);
        }
    }
}
