package io.proton.common.object.tos;

import io.proton.shaded.com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Error codes ("ec" of a TOS server error) the client acts on.
 */
public class TOSErrorCodes {
    /** 409: the object was appendable but another client made it not appendable. */
    public static final String APPEND_NOT_APPENDABLE = "0017-00000209";

    /** 409: in a directory bucket the key lies under an existing file. */
    public static final String PATH_UNDER_FILE = "0026-00000020";

    /**
     * 409 conflicts that retrying cannot solve, so the request fails at once; the default of
     * fs.tos.fast-fail-409-error-codes.
     */
    public static final List<String> FAST_FAILURE_CONFLICT_ERROR_CODES =
            ImmutableList.of(APPEND_NOT_APPENDABLE, PATH_UNDER_FILE);

    /**
     * Holds constants only. FAST_FAILURE_CONFLICT_ERROR_CODES is an ImmutableList, so adding a
     * code means building a new list, not changing this one.
     */
    private TOSErrorCodes() {
    }
}
