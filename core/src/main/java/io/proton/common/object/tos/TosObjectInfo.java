package io.proton.common.object.tos;

import io.proton.common.object.ObjectInfo;
import io.proton.common.object.ObjectMetaKey;
import io.proton.shaded.com.google.common.base.MoreObjects;

import java.util.Date;
import java.util.Map;

/**
 * An object of TOS with what appending to it needs: whether it is appendable and its CRC-64 (the
 * previous checksum an append must name), besides the common object facts.
 */
public class TosObjectInfo extends ObjectInfo {
    private final boolean appendable;
    private final String crc64ecma;

    public TosObjectInfo(String key, long size, Date mtime, byte[] checksum, boolean isDir,
                         boolean appendable, String crc64ecma, Map<String, Object> meta) {
        super(key, size, mtime, checksum, isDir, meta);
        this.appendable = appendable;
        this.crc64ecma = crc64ecma;
        // The flag also goes into meta() under APPENDABLE's name, so code that only reads the
        // generic meta can still tell an appendable object.
        meta().put(ObjectMetaKey.APPENDABLE.name(), appendable);
    }

    public boolean appendable() {
        return appendable;
    }

    /** The CRC-64/ECMA of the object as TOS gives it: an unsigned decimal number. */
    public String crc64ecma() {
        return crc64ecma;
    }

    @Override
    public String toString() {
        // Leaves out the checksum and the meta map.
        return MoreObjects.toStringHelper(this)
                .add("key", key())
                .add("size", size())
                .add("mtime", mtime())
                .add("isDir", isDir())
                .add("appendable", appendable)
                .add("crc64ecma", crc64ecma)
                .toString();
    }
}
