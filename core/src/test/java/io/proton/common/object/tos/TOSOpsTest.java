/*
 * Each test opens a TOS on a temp root through LocalTos, seeds objects with put, then calls append
 * with the bytes and their length. Every append returns the checksum of the whole object, not only
 * of the new bytes, so tests compare it with crc64 of the full expected text and read back with
 * that checksum verified. Failures come out as ObjectStorageException carrying an ErrCode:
 * NOT_APPENDABLE, INVALID_KEY or OBJECT_ERROR.
 */
package io.proton.common.object.tos;

import static io.proton.common.object.tos.LocalTos.bytes;
import static io.proton.common.object.tos.LocalTos.crc64;
import static io.proton.common.object.tos.LocalTos.put;
import static io.proton.common.object.tos.LocalTos.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.proton.common.object.ErrCode;
import io.proton.common.object.exceptions.ObjectStorageException;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TOSOps.append through TOS on flat and directory buckets of the SDK stand-in. */
class TOSOpsTest {
    /**
     * Each test gets its own store root, so buckets start empty.
     */
    @TempDir
    Path root;

    @Test
    void flatBucketMakesPlainObjectAppendableThenAppends() throws Exception {
        TOS tos = LocalTos.open(root, "flat", false, LocalTos.conf(root));
        put(tos, "dir/a.txt", "hello");
        // An object written by put starts out not appendable.
        assertFalse(tos.head("dir/a.txt").appendable());

        // The last argument is the length of the new bytes: 6 for " world".
        byte[] checksum = tos.append("dir/a.txt", bytes(" world"), 6);

        // The checksum covers "hello world", the whole object after the append.
        assertArrayEquals(crc64("hello world"), checksum);
        assertTrue(tos.head("dir/a.txt").appendable());
        // The read is checked against the returned checksum, so it would fail if that checksum did
        // not describe the stored bytes.
        assertEquals("hello world", read(tos, "dir/a.txt", checksum));
        // no temp copy is left next to the object
        assertEquals(1, count(tos.list("dir/", null, true)));
        // a second append goes straight on, and a missing key is created by append
        assertArrayEquals(crc64("hello world!"), tos.append("dir/a.txt", bytes("!"), 1));
        // "dir/b.txt" did not exist. Append creates it, and the checksum is that of "new" alone.
        assertArrayEquals(crc64("new"), tos.append("dir/b.txt", bytes("new"), 3));
    }

    @Test
    void flatBucketWithRenameTransformsThroughTempKey() throws Exception {
        // With rename enabled, the object becomes appendable by way of a temporary key.
        TOS tos = LocalTos.open(root, "flat", false, LocalTos.conf(root).set("fs.tos.rename.enabled", "true"));
        put(tos, "a", "12345");
        byte[] checksum = tos.append("a", bytes("6"), 1);
        assertEquals("123456", read(tos, "a", checksum));
        // Only "a" is left afterwards, so the temporary key has been removed.
        assertEquals(1, count(tos.list("", null, true)));
    }

    @Test
    void emptyAppendReturnsChecksumOfExistingObject() throws Exception {
        TOS tos = LocalTos.open(root, "flat", false, LocalTos.conf(root));
        byte[] checksum = put(tos, "a", "abc");
        // A zero-length append returns the checksum that put gave. As the next line shows, it does
        // not make the object appendable either.
        assertArrayEquals(checksum, tos.append("a", bytes(""), 0));
        assertFalse(tos.head("a").appendable());
    }

    @Test
    void objectMadeUnappendableByAnotherClientIsNotAppendable() throws Exception {
        TOS writer = LocalTos.open(root, "flat", false, LocalTos.conf(root));
        // Append creates "a" as an appendable object.
        writer.append("a", bytes("abc"), 3);
        // this client still sees the appendable object it headed before another client's put
        TosObjectInfo stale = writer.head("a");
        // Replaces "a" with a plain, non-appendable object.
        put(writer, "a", "abc");
        // head is overridden to return the earlier appendable info, so append takes its appendable
        // path against an object that is no longer appendable.
        TOS tos = new TOS() {
            @Override
            public TosObjectInfo head(String key) {
                return stale;
            }
        };
        // A TOS built directly must be initialized before use, just as LocalTos.open does.
        tos.initialize(LocalTos.conf(root), "flat", "tos");

        // The store refuses to append to the now plain object, and that refusal surfaces as
        // NOT_APPENDABLE.
        ObjectStorageException e = assertThrows(ObjectStorageException.class, () -> tos.append("a", bytes("d"), 1));
        assertEquals(ErrCode.NOT_APPENDABLE, e.code());
    }

    @Test
    void directoryBucketAppendsAndMapsErrors() throws Exception {
        // The "hns" bucket is opened as a directory bucket.
        TOS tos = LocalTos.open(root, "hns", true, LocalTos.conf(root));
        put(tos, "d/f", "ab");
        // On a directory bucket, an object written by put takes an append directly: "ab" plus "c"
        // gives "abc".
        byte[] checksum = tos.append("d/f", bytes("c"), 1);
        assertArrayEquals(crc64("abc"), checksum);
        assertEquals("abc", read(tos, "d/f", checksum));

        ObjectStorageException underFile = assertThrows(ObjectStorageException.class,
                () -> tos.append("d/f/g", bytes("x"), 1));
        assertEquals(ErrCode.INVALID_KEY, underFile.code());

        ObjectStorageException dir = assertThrows(ObjectStorageException.class,
                () -> tos.append("d", bytes("x"), 1));
        assertEquals(ErrCode.NOT_APPENDABLE, dir.code());
    }

    @Test
    void otherFailuresBecomeObjectError() throws Exception {
        TOS tos = LocalTos.open(root, "hns", true, LocalTos.conf(root));
        // the provider gives fewer bytes than announced, which the store refuses
        ObjectStorageException e = assertThrows(ObjectStorageException.class,
                () -> tos.append("f", bytes("ab"), 5));
        assertEquals(ErrCode.OBJECT_ERROR, e.code());
    }

    /**
     * list returns an Iterable with no size, so the items are counted by walking them.
     */
    private static int count(Iterable<?> items) {
        int n = 0;
        for (Object ignored : items) {
            n++;
        }
        return n;
    }
}
