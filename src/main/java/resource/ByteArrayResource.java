package resource;

import cache.DataResource;

import guard.Guards;

public class ByteArrayResource implements DataResource {
  private final byte[] bytes;

  public ByteArrayResource(byte[] bytes) {
    this.bytes = (byte[]) Guards.requireNotNull(bytes);
  }

  @Override
  public Class dataClass() {
    return byte[].class;
  }

  /**
   * Nothing to free, because the array lives only as long as this object.
   */
  @Override
  public void release() {
  }

  @Override
  public byte[] get() {
    // Returns the held array itself, so writes into it change this resource.
    return this.bytes;
  }

  @Override
  public int size() {
    return this.bytes.length;
  }
}
