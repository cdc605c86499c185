/*
 * Turns RPC failures into IOExceptions that callers can match by type. A ServiceException is
 * searched along its causal chain. A RemoteException is mapped by the range of its return code,
 * and metadata codes map to specific java.io and Hadoop filesystem exceptions. Only the remote
 * message is carried over; the RemoteException is not attached as the cause.
 */
package io.proton.core.util;

import io.proton.common.object.exceptions.SessionTimeoutException;
import io.proton.core.error.MetaCode;
import io.proton.core.error.RemoteException;
import io.proton.core.error.ReturnCode;
import io.proton.shaded.com.google.common.base.Throwables;
import io.proton.shaded.com.google.protobuf.ServiceException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.apache.hadoop.fs.FileAlreadyExistsException;
import org.apache.hadoop.fs.ParentNotDirectoryException;
import org.apache.hadoop.fs.PathIsNotDirectoryException;
import org.apache.hadoop.fs.PathIsNotEmptyDirectoryException;

public class ErrorUtils {
    private ErrorUtils() {

    }

    public static IOException unwrapServiceException(ServiceException se) {
        // The chain starts with se itself and is walked outward to inward, and the first element
        // that matches any check decides the result.
        for (Throwable t : Throwables.getCausalChain(se)) {
            if (t instanceof RemoteException) {
                return unwrapRemoteException((RemoteException) t);
            }
            // A TimeoutException is not an IOException, so it is wrapped to fit the return type.
            if (t instanceof TimeoutException) {
                return new IOException(t);
            }
            if (t instanceof IOException) {
                return (IOException) t;
            }
        }
        // No matching cause was found, so se's direct cause is wrapped as is.
        return new IOException(se.getCause());
    }

    public static IOException unwrapRemoteException(RemoteException e) {
        // The code ranges rely on MAX_COMMON_CODE, MAX_META_CODE and MAX_DATA_CODE rising in that
        // order. A code at or below MAX_COMMON_CODE is common, and one above it but at or below
        // MAX_META_CODE is a metadata code.
        if (e.returnCode().code() <= ReturnCode.MAX_COMMON_CODE) {
            return new IOException(e.getMessage());
        } else if (e.returnCode().code() <= ReturnCode.MAX_META_CODE) {
            switch (MetaCode.valueOf(e.returnCode())) {
                case INTERNAL_ERROR:
                case ILLEGAL_ARG:
                    return new IOException(e.getMessage());
                case ALREADY_EXISTS: return new FileAlreadyExistsException(e.getMessage());
                case NOT_EXISTS:
                // A missing path and a path that is not a file both surface as
                // FileNotFoundException.
                case NOT_FILE: return new FileNotFoundException(e.getMessage());
                case NOT_DIR: return new PathIsNotDirectoryException(e.getMessage());
                case PARENT_NOT_DIR: return new ParentNotDirectoryException(e.getMessage());
                case DIR_NOT_EMPTY: return new PathIsNotEmptyDirectoryException(e.getMessage());
                // A missing data server is reported to callers as a session timeout.
                case DATASERVER_NOT_FOUND: return new SessionTimeoutException(e.getMessage());
                default: {
                    return new IOException(e.getMessage());
                }
            }
        } else if (e.returnCode().code() <= ReturnCode.MAX_DATA_CODE) {
            // Data-range codes, and codes above every range, keep only the message.
            return new IOException(e.getMessage());
        } else {
            return new IOException(e.getMessage());
        }
    }
}
