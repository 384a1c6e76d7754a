// Stand-in for the host's blob: stored bytes with the properties (headers) they were created with.
package org.sonatype.nexus.blobstore.api;

import java.io.InputStream;
import java.util.Map;

public interface Blob
{
  BlobId getId();

  /**
   * The blob's properties, see the header names on {@link BlobStore}.
   */
  Map<String, String> getHeaders();

  InputStream getInputStream();

  long getSize();
}
