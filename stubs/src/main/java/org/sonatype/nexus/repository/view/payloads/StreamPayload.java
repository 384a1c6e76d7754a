// Stand-in for the host's stream payload: bytes from a stream supplier, with a size and content type.
package org.sonatype.nexus.repository.view.payloads;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.view.Payload;

import static com.google.common.base.Preconditions.checkNotNull;

public class StreamPayload
    implements Payload
{
  private final InputStreamSupplier supplier;

  private final long size;

  private final String contentType;

  public StreamPayload(final InputStreamSupplier supplier, final long size, @Nullable final String contentType) {
    this.supplier = checkNotNull(supplier);
    this.size = size;
    this.contentType = contentType;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return supplier.get();
  }

  @Override
  public long getSize() {
    return size;
  }

  @Nullable
  @Override
  public String getContentType() {
    return contentType;
  }
}
