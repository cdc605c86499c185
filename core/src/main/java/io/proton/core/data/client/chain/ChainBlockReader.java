/*
 * Reads a range of one block through a chain of readers built from the block's locations: one per
 * endpoint, local ones added with addFirst and remote ones with addLast, plus a raw reader added
 * last. read and skip run through the chain and advance readOff by what the reader returns. Each
 * supplier builds its request from the live readOff, so a reader created later resumes where
 * reading stopped.
 */
package io.proton.core.data.client.chain;

import io.proton.common.chain.Chain;
import io.proton.common.util.Bytes;
import io.proton.common.util.Endpoint;
import io.proton.common.util.NetUtils;
import io.proton.core.data.client.BlockReader;
import io.proton.core.data.client.BlockReaderFactory;
import io.proton.core.data.client.ReadBlockRequest;
import io.proton.core.entity.BlockInfo;
import io.proton.core.entity.BlockLocation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link BlockReader} as a chain of {@link BlockReader}.
 */
public class ChainBlockReader implements BlockReader {
  private static final Logger LOG = LoggerFactory.getLogger(ChainBlockReader.class);

  private final BlockReaderFactory factory;

  private final ReadBlockRequest request;
  private final BlockInfo blk;

  private final Chain<BlockReader> chain;

  private int readOff;
  private final int endOff;

  public ChainBlockReader(
      BlockReaderFactory factory,
      ReadBlockRequest request,
      BlockInfo blk,
      boolean fallbackEnabled) {
    this.factory = factory;
    this.request = request;
    this.blk = blk;
    this.readOff = request.offsetInBlock();
    this.endOff = request.offsetInBlock() + request.length();
    // Must run last, since the suppliers read blk, readOff and endOff; a failure in build surfaces
    // here as UncheckedIOException.
    this.chain = createChain(fallbackEnabled);
  }

  /**
   * Nothing to prepare here; each reader is initialized inside its supplier.
   */
  @Override
  public void initialize() throws IOException {}

  @Override
  public int read(byte[] buf, int off, int len) throws IOException {
    Bytes.checkOverflow(buf, off, len);

    // Once readOff reaches endOff, -1 is returned without consulting any reader.
    if (!hasMoreData()) {
      return -1;
    }

    return chain.run(
        reader -> {
          int read = reader.read(buf, off, len);
          readOff += read;
          return read;
        });
  }

  @Override
  public int skip(int n) throws IOException {
    // Zero or negative counts are returned as is, without touching the chain or readOff.
    if (n <= 0) {
      return n;
    }
    return chain.run(
        reader -> {
          int skip = reader.skip(n);
          readOff += skip;
          return skip;
        });
  }

  @Override
  public int pos() {
    return readOff;
  }

  @Override
  public void close() throws IOException {
    chain.close();
  }

  public BlockReader reader() {
    return chain.curItem();
  }

  private Chain<BlockReader> createChain(Boolean fallbackEnabled) {
    List<Endpoint> endpoints =
        Arrays.stream(blk.locations()).map(BlockLocation::endpoint).collect(Collectors.toList());
    Collections.shuffle(endpoints, ThreadLocalRandom.current());

    // The predicate ignores its input and always answers fallbackEnabled.
    Chain.Builder<BlockReader> builder = Chain.builder().shouldContinue(unused -> fallbackEnabled);

    // One try covers the whole loop, so a host that fails to resolve stops it: endpoints added
    // before it stay, and the rest are left out.
    try {
      for (Endpoint e : endpoints) {
        if (NetUtils.isLocalAddress(InetAddress.getByName(e.host()))) {
          builder.addFirst(
              () -> {
                BlockReader reader = factory.newMixedReader(createRequest(), e);
                reader.initialize();
                return reader;
              });
        } else {
          builder.addLast(
              () -> {
                BlockReader reader = factory.newMixedReader(createRequest(), e);
                reader.initialize();
                return reader;
              });
        }
      }
    } catch (Exception e) {
      LOG.warn("Failed to parse block endpoints.", e);
    } finally {
      // Placed in finally so the raw reader joins the chain even when endpoint resolution throws.
      builder.addLast(
          () -> {
            BlockReader reader = factory.newRawReader(createRequest());
            reader.initialize();
            return reader;
          });
    }

    try {
      return builder.build();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private ReadBlockRequest createRequest() {
    // With offsetInBlock 100 and length 50, after 30 bytes have been read this asks for offset 130
    // and length 20.
    return ReadBlockRequest.of(
        request.src(),
        request.fileChecksum(),
        request.offsetInFile(),
        request.numBytes(),
        readOff,
        endOff - readOff);
  }

  private boolean hasMoreData() {
    return endOff - readOff > 0;
  }
}
