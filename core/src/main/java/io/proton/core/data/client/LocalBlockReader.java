package io.proton.core.data.client;

import io.proton.common.conf.Conf;
import io.proton.common.conf.ConfKeys;
import io.proton.common.util.Endpoint;

import java.net.InetAddress;

/**
 * Reads a block range from the data server on this host, at its transfer port
 * (proton.dataserver.port), over a connection of its own that is closed with the reader.
 */
public class LocalBlockReader extends RemoteBlockReader {
  public LocalBlockReader(ReadBlockRequest request, Conf conf) {
    // The pool keeps no idle connection (maxIdle 0), so the reader's connection is closed when
    // released rather than reused.
    super(request,
        Endpoint.of(InetAddress.getLoopbackAddress().getHostAddress(), conf.get(ConfKeys.DATA_SERVER_PORT)),
        conf,
        new ConnPool<>(new PeerFactory(conf), 0, 0));
  }
}
