// Stand-in for the host's view response: status, headers, optional payload, attributes.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.collect.AttributesMap;

import static com.google.common.base.Preconditions.checkNotNull;

public class Response
{
  private final Status status;

  private final Headers headers;

  private final Payload payload;

  private final AttributesMap attributes;

  public Response(final Status status, final Headers headers, @Nullable final Payload payload,
      final AttributesMap attributes)
  {
    this.status = checkNotNull(status);
    this.headers = checkNotNull(headers);
    this.payload = payload;
    this.attributes = checkNotNull(attributes);
  }

  public Status getStatus() {
    return status;
  }

  public Headers getHeaders() {
    return headers;
  }

  @Nullable
  public Payload getPayload() {
    return payload;
  }

  public AttributesMap getAttributes() {
    return attributes;
  }

  @Override
  public String toString() {
    return "Response{" + status + "}";
  }

  public static class Builder
  {
    private Status status;

    private Headers headers = new Headers();

    private Payload payload;

    private AttributesMap attributes = new AttributesMap();

    public Builder copy(final Response response) {
      status = response.getStatus();
      headers = response.getHeaders();
      payload = response.getPayload();
      attributes = response.getAttributes();
      return this;
    }

    public Builder status(final Status status) {
      this.status = status;
      return this;
    }

    public Builder header(final String name, final String value) {
      headers.set(name, value);
      return this;
    }

    public Builder payload(@Nullable final Payload payload) {
      this.payload = payload;
      return this;
    }

    public Response build() {
      return new Response(status, headers, payload, attributes);
    }
  }
}
