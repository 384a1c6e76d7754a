// Stand-in for the host's payload: bytes with a size and a content type.
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

public interface Payload
    extends AutoCloseable
{
  long UNKNOWN_SIZE = -1;

  InputStream openInputStream() throws IOException;

  long getSize();

  @Nullable
  String getContentType();

  @Override
  default void close() throws IOException {
  }
}
