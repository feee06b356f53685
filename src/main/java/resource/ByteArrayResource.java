/*
 * Wraps a byte array as a Glide resource. It reports the array length as its size, and recycling
 * leaves it as it is.
 */
package resource;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {
  private final byte[] bytes;

  public ByteArrayResource(byte[] bytes) {
    // A null array is rejected here, so get and getSize never see null.
    this.bytes = Preconditions.checkNotNull(bytes);
  }

  @Override
  public Class<byte[]> getResourceClass() {
    return byte[].class;
  }

  @Override
  public void recycle() {
  }

  @Override
  public byte[] get() {
    // Hands back the same array it was given, so changes made by the receiver show up in this
    // resource too.
    return this.bytes;
  }

  @Override
  public int getSize() {
    return this.bytes.length;
  }
}
