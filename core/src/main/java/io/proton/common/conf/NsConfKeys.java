package io.proton.common.conf;

/**
 * Keys of a namespace's layout: how files are cut into blocks, how many copies of a block are
 * cached and how block data is checksummed. Each may be set for one namespace through
 * {@code io.proton.core.conf.NsConf}; unset there, the plain key applies.
 */
public class NsConfKeys {
  /**
   * Not instantiable; the class only holds key constants.
   */
  private NsConfKeys() {
  }

  /**
   * 64 * 1024 * 1024 = 67108864 bytes.
   */
  public static final ConfKey<Integer> NS_BLOCK_SIZE = ConfKey.intType()
      .key("proton.ns.block-size")
      .defaultValue(64 * 1024 * 1024)
      .doc("The size of the blocks a file of the namespace is split into; the last block may be "
          + "smaller. Must be in range [512, 512MB].")
      .version("1.3.0")
      .build();

  /**
   * The default of 1 keeps a single cached copy of each block.
   */
  public static final ConfKey<Integer> NS_BLOCK_REPLICATION = ConfKey.intType()
      .key("proton.ns.block-replication")
      .defaultValue(1)
      .doc("The number of data servers a block of the namespace is cached on.")
      .version("1.3.0")
      .build();

  /**
   * With the defaults, a 67108864-byte block has 67108864 / 1024 = 65536 chunks, so CRC32C needs
   * 65536 * 4 = 262144 checksum bytes.
   */
  public static final ConfKey<Integer> NS_CHUNK_SIZE = ConfKey.intType()
      .key("proton.ns.chunk-size")
      .defaultValue(1024)
      .doc("The number of bytes covered by one checksum of block data.")
      .version("1.3.0")
      .build();

  /**
   * A name of io.proton.common.object.ChecksumType; CRC32C gives 4 checksum bytes a chunk.
   */
  public static final ConfKey<String> NS_CHECKSUM_TYPE = ConfKey.stringType()
      .key("proton.ns.checksum-type")
      .defaultValue("CRC32C")
      .doc("The checksum type of block data chunks, e.g. CRC32C or CRC32.")
      .version("1.3.0")
      .build();
}
