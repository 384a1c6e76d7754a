// Stand-in for the host's temporary blob payload: a payload reading an ingested temporary blob.
package org.sonatype.nexus.repository.view.payloads;

import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.view.Payload;

import static com.google.common.base.Preconditions.checkNotNull;

public class TempBlobPayload
    implements Payload
{
  private final TempBlob tempBlob;

  private final String contentType;

  public TempBlobPayload(final TempBlob tempBlob, @Nullable final String contentType) {
    this.tempBlob = checkNotNull(tempBlob);
    this.contentType = contentType;
  }

  @Override
  public InputStream openInputStream() {
    return tempBlob.get();
  }

  @Override
  public long getSize() {
    return tempBlob.getBlob().getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return contentType;
  }
}
