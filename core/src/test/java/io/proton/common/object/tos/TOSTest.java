/*
 * Each test opens TOS on a temp root through LocalTos, changing a setting where needed, such as
 * page size, checksum type or batch size. Checksums returned by put are later handed to reads,
 * which check the object against them. Flat buckets are compared with directory buckets ("hns") in
 * how they list, rename and delete directories.
 */
package io.proton.common.object.tos;

import static io.proton.common.object.tos.LocalTos.put;
import static io.proton.common.object.tos.LocalTos.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.Version;
import io.proton.common.object.ErrCode;
import io.proton.common.object.ObjectInfo;
import io.proton.common.object.ObjectUtils;
import io.proton.common.object.exceptions.ChecksumMismatchException;
import io.proton.common.object.exceptions.ObjectStorageException;
import io.proton.common.object.request.RenameRequest;
import io.proton.common.util.Constants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32C;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TOS on the SDK stand-in: reads checked by checksum, listing, rename and batch delete rules. */
class TOSTest {
    @TempDir
    Path root;

    /**
     * Keeps the keys in iteration order, so the assertions also check the order of the listing.
     */
    private static List<String> keys(Iterable<ObjectInfo> objs) {
        List<String> keys = new ArrayList<>();
        objs.forEach(o -> keys.add(o.key()));
        return keys;
    }

    @Test
    void readChecksContentAgainstExpectedChecksum() throws Exception {
        TOS tos = LocalTos.open(root, "flat", false, LocalTos.conf(root));
        // By default, put returns the CRC-64 as unsigned decimal text.
        byte[] checksum = put(tos, "a", "0123456789");
        assertArrayEquals(LocalTos.crc64("0123456789"), checksum);
        assertArrayEquals(checksum, tos.head("a").checksum());
        // get takes an offset and a length: offset 3 and length 4 of "0123456789" give "3456".
        try (var in = tos.get("a", 3, 4).verifiedStream(checksum)) {
            assertEquals("3456", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Overwriting changes the object's checksum.
        put(tos, "a", "changed");
        // The check compares the object's current checksum, not the bytes of the range, so even a
        // 1-byte read fails once the object has changed.
        assertThrows(ChecksumMismatchException.class, () -> tos.get("a", 0, 1).verifiedStream(checksum));
        // user agent: the configured product, then this process's runtime facts
        assertTrue(tos.client().config().getUserAgent().startsWith("Proton/" + Version.version + " ("));
    }

    @Test
    void crc32cChecksumTypeIsReadFromItsHeader() throws Exception {
        // With CRC32C, the returned checksum is the CRC32C value as decimal text. The value fits
        // in a long, so Long.toString matches.
        TOS tos = LocalTos.open(root, "flat", false, LocalTos.conf(root).set("fs.tos.checksum-type", "CRC32C"));
        byte[] checksum = put(tos, "a", "abc");
        CRC32C crc32c = new CRC32C();
        crc32c.update("abc".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(Long.toString(crc32c.getValue()).getBytes(StandardCharsets.UTF_8), checksum);
        assertEquals("abc", read(tos, "a", checksum));
        // An unsupported checksum type is rejected when the client is opened.
        assertThrows(IllegalArgumentException.class,
                () -> LocalTos.open(root, "flat", false, LocalTos.conf(root).set("fs.tos.checksum-type", "MD5")));
    }

    @Test
    void putWithoutOverwriteRefusesExistingKey() throws Exception {
        TOS tos = LocalTos.open(root, "flat", false, LocalTos.conf(root));
        // A second call on the same key does not fail.
        ObjectUtils.ensureEmptyKeyExist(tos, "d/");
        ObjectUtils.ensureEmptyKeyExist(tos, "d/");
        // The empty directory marker carries the fixed MAGIC_CHECKSUM.
        assertArrayEquals(Constants.MAGIC_CHECKSUM, tos.head("d/").checksum());
        put(tos, "f", "x");
        // With overwrite set to false, a put onto an existing key fails with ALREADY_EXIST.
        ObjectStorageException e = assertThrows(ObjectStorageException.class, () -> tos.put(
                io.proton.common.object.request.PutRequest.builder().key("f").streamProvider(LocalTos.bytes("y"))
                        .contentLength(1).overwrite(false).build()));
        assertEquals(ErrCode.ALREADY_EXIST, e.code());
    }

    @Test
    void listFoldsDeeperKeysAcrossPages() throws Exception {
        // A page size of 2 makes the listings below span several pages.
        TOS tos = LocalTos.open(root, "flat", false, LocalTos.conf(root).set("fs.tos.list.objects-count", "2"));
        for (String key : new String[] {"p/", "p/a", "p/b/1", "p/b/2", "p/c", "p/d/x/y", "q"}) {
            put(tos, key, "");
        }
        // Non-recursive listing folds deeper keys into "p/b/" and "p/d/", lists the marker "p/"
        // first, and leaves out "q" by prefix.
        assertEquals(List.of("p/", "p/a", "p/b/", "p/c", "p/d/"), keys(tos.list("p/", null, false)));
        // The second argument is a start-after key: everything after "p/a" is returned,
        // recursively and unfolded.
        assertEquals(List.of("p/b/1", "p/b/2", "p/c", "p/d/x/y"), keys(tos.list("p/", "p/a", true)));
        // The first entry, "p/", is reported as a directory.
        assertTrue(tos.list("p/", null, false).iterator().next().isDir());
        // a flat bucket has directories only where keys imply them
        assertEquals("p/d/", tos.objectStatus("p/d").key());
        // The same answer comes back with get-file-status disabled.
        assertEquals("p/d/", LocalTos.open(root, "flat", false, LocalTos.conf(root)
                .set("fs.tos.get-file-status.enabled", "false")).objectStatus("p/d").key());
        // No key starts with "p/e", so there is no status.
        assertNull(tos.objectStatus("p/e"));
        // "p/d/" is only implied by deeper keys. No object exists there, so head returns null.
        assertNull(tos.head("p/d/"));
    }

    @Test
    void renameNeedsCapabilityAndKeepsExistingDestination() throws Exception {
        TOS flat = LocalTos.open(root, "flat", false, LocalTos.conf(root));
        put(flat, "a", "1");
        RenameRequest req = RenameRequest.builder().srcKey("a").dstKey("b").build();
        // A flat bucket cannot rename and throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> flat.rename(req));

        TOS hns = LocalTos.open(root, "hns", true, LocalTos.conf(root));
        put(hns, "src/x/1", "1");
        put(hns, "src/2", "2");
        put(hns, "dst/2", "old");
        // Moves the whole "src/" subtree. createDstParent creates "to/" as well, and "src/" is
        // gone from the listing that follows. The existing "dst/2" is untouched.
        hns.rename(RenameRequest.builder().srcKey("src/").dstKey("to/new/").createDstParent(true).build());
        assertEquals(List.of("dst/", "dst/2", "to/", "to/new/", "to/new/2", "to/new/x/", "to/new/x/1"),
                keys(hns.list("", null, true)));
        ObjectStorageException e = assertThrows(ObjectStorageException.class,
                () -> hns.rename(RenameRequest.builder().srcKey("to/new/2").dstKey("dst/2").build()));
        assertEquals(ErrCode.ALREADY_EXIST, e.code());
        ObjectStorageException missing = assertThrows(ObjectStorageException.class,
                () -> hns.rename(RenameRequest.builder().srcKey("nope").dstKey("dst/3").build()));
        assertEquals(ErrCode.NOT_FOUND, missing.code());
    }

    @Test
    void batchDeleteRemovesEntriesBeforeTheirDirectory() throws Exception {
        // A batch size of 1 puts each key in its own request. The result is empty even though "d/"
        // comes first, so entries are removed before their directories.
        TOS hns = LocalTos.open(root, "hns", true, LocalTos.conf(root).set("fs.tos.batch.delete.objects-count", "1"));
        put(hns, "d/e/f", "1");
        put(hns, "k/g", "1");
        // The returned list holds the keys that were not deleted.
        assertEquals(List.of(), hns.batchDelete(List.of("d/", "d/e/", "d/e/f")));
        // a directory whose entries are not all in the request stays, and is reported
        assertEquals(List.of("k/"), hns.batchDelete(List.of("k/")));
        // A directory that still has entries cannot be deleted singly: DIR_NOT_EMPTY.
        ObjectStorageException e = assertThrows(ObjectStorageException.class, () -> hns.delete("k/"));
        assertEquals(ErrCode.DIR_NOT_EMPTY, e.code());
        // deleteAll removes "k/" together with everything under it.
        hns.deleteAll("k/");
        assertEquals(List.of(), keys(hns.list("", null, true)));
    }
}
