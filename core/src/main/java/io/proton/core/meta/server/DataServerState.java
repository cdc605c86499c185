/*
 * States of a data server record; NEW has no protobuf mapping in ProtobufUtils.
 */
package io.proton.core.meta.server;

public enum DataServerState {
    OK,
    EXPIRED,
    NEW;
}
