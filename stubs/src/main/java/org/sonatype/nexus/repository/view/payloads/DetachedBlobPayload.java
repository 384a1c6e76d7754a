// Stand-in for the host's detached blob payload: a payload reading a stored blob no asset holds.
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.view.Payload;

import static com.google.common.base.Preconditions.checkNotNull;

public class DetachedBlobPayload
    implements Payload
{
  private final Blob blob;

  public DetachedBlobPayload(final Blob blob) {
    this.blob = checkNotNull(blob);
  }

  @Override
  public InputStream openInputStream() {
    return blob.getInputStream();
  }

  @Override
  public long getSize() {
    return blob.getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return blob.getHeaders().get(BlobStore.CONTENT_TYPE_HEADER);
  }
}
