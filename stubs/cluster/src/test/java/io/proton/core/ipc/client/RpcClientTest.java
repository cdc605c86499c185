package io.proton.core.ipc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.proton.common.conf.Conf;
import io.proton.common.util.Endpoint;
import io.proton.common.util.Range;
import io.proton.core.data.client.DefaultDataClient;
import io.proton.core.error.CommonCode;
import io.proton.core.error.MetaCode;
import io.proton.core.util.ServiceNames;
import io.proton.shaded.com.google.protobuf.RpcCallback;
import io.proton.shaded.com.google.protobuf.RpcController;
import io.proton.shaded.proto.generated.BaseProto;
import io.proton.shaded.proto.generated.DataServerProto;
import io.proton.shaded.proto.generated.DataServerProto.DataService;
import io.proton.stubs.rpc.RpcServer;
import io.proton.stubs.rpc.RpcServerController;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Failures of data RPCs from DefaultDataClient through RpcClient, the codecs and the connection
 * pool; the calls that succeed are in CachedReadTest.
 */
class RpcClientTest {
  private static final byte[] SUM = {7};

  private final AtomicInteger calls = new AtomicInteger();
  private final Conf conf = Conf.of();
  private RpcServer server;
  private RpcClient rpcClient;

  /** evictBlock fails with INTERNAL_ERROR twice, unpinBlock with NOT_EXISTS, cachedRanges never answers for "slow". */
  private final DataService.Interface service = new DataService.Interface() {
    @Override
    public void asyncCacheBlock(RpcController c, DataServerProto.CacheBlockRequest r,
                                RpcCallback<DataServerProto.CacheBlockResponse> done) {
      done.run(DataServerProto.CacheBlockResponse.getDefaultInstance());
    }

    @Override
    public void evictBlock(RpcController c, DataServerProto.EvictBlockRequest r,
                           RpcCallback<DataServerProto.EvictBlockResponse> done) {
      if (calls.incrementAndGet() <= 2) {
        ((RpcServerController) c).setFailed(CommonCode.INTERNAL_ERROR.returnCode(), "busy");
        done.run(null);
      } else {
        done.run(DataServerProto.EvictBlockResponse.getDefaultInstance());
      }
    }

    @Override
    public void unpinBlock(RpcController c, DataServerProto.UnpinBlockRequest r,
                           RpcCallback<DataServerProto.UnpinBlockResponse> done) {
      calls.incrementAndGet();
      ((RpcServerController) c).setFailed(MetaCode.NOT_EXISTS.returnCode(), r.getSrc() + " not cached");
      done.run(null);
    }

    @Override
    public void cachedRanges(RpcController c, DataServerProto.CachedRangesRequest r,
                             RpcCallback<DataServerProto.CachedRangesResponse> done) {
      if (!r.getSrc().equals("slow")) {
        done.run(DataServerProto.CachedRangesResponse.newBuilder()
            .addRanges(BaseProto.Range.newBuilder().setOff(r.getBlockOffsetInFile()).setLen(r.getBlockNumBytes()))
            .build());
      }
    }
  };

  @AfterEach
  void tearDown() throws IOException {
    if (rpcClient != null) {
      rpcClient.close();
    }
    if (server != null) {
      server.close();
    }
  }

  private int startServer(int port) throws IOException {
    server = new RpcServer("127.0.0.1", port).register(ServiceNames.DATA_SERVICE, DataService.newReflectiveService(service));
    return server.start();
  }

  private DefaultDataClient client(int port) {
    rpcClient = new RpcClient(ServiceNames.DATA_SERVICE, conf, 1);
    return new DefaultDataClient(conf,
        DataService.newBlockingStub(rpcClient.createRpcChannel(Endpoint.of("127.0.0.1", port))));
  }

  @Test
  void retryableCodeIsRetriedUntilSuccess() throws IOException {
    client(startServer(0)).evictBlock("/f", SUM, 0, 100);
    assertEquals(3, calls.get());
  }

  @Test
  void metaCodeBecomesTypedExceptionWithoutRetry() throws IOException {
    DefaultDataClient client = client(startServer(0));
    assertThrows(FileNotFoundException.class, () -> client.unpinBlock("/f", SUM, 0, 100));
    assertEquals(1, calls.get());
  }

  @Test
  void unansweredCallTimesOut() throws IOException {
    DefaultDataClient client = client(startServer(0));
    rpcClient.setClientRpcTimeoutMs(200);
    IOException e = assertThrows(IOException.class, () -> client.cachedRanges("slow", SUM, 0, 1));
    assertInstanceOf(TimeoutException.class, e.getCause());
  }

  @Test
  void brokenConnectionIsReplacedOnNextCall() throws IOException {
    int port = startServer(0);
    DefaultDataClient client = client(port);
    List<Range> ranges = Collections.singletonList(Range.of(0, 1));
    assertEquals(ranges, client.cachedRanges("/f", SUM, 0, 1));
    server.close();
    startServer(port);
    assertEquals(ranges, client.cachedRanges("/f", SUM, 0, 1));
  }
}
