// Stand-in for the host's content: a payload with attributes (headers to send, cache info).
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class Content
    implements Payload
{
  private final Payload payload;

  private final AttributesMap attributes;

  public Content(final Payload payload) {
    this.payload = checkNotNull(payload);
    this.attributes = payload instanceof Content ? ((Content) payload).getAttributes() : new AttributesMap();
  }

  /**
   * Content over another payload that keeps the attributes of the given content.
   */
  public Content(final Content content, final Payload payload) {
    this.payload = checkNotNull(payload);
    this.attributes = content.getAttributes();
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return payload.openInputStream();
  }

  @Override
  public long getSize() {
    return payload.getSize();
  }

  @Nullable
  @Override
  public String getContentType() {
    return payload.getContentType();
  }

  @Override
  public void close() throws IOException {
    payload.close();
  }
}
