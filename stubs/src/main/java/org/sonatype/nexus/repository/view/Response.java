// Stand-in for the host's view response: status, headers, optional payload.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class Response
{
  private final Status status;

  private final Headers headers;

  private final Payload payload;

  public Response(final Status status, final Headers headers, @Nullable final Payload payload) {
    this.status = checkNotNull(status);
    this.headers = checkNotNull(headers);
    this.payload = payload;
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

  @Override
  public String toString() {
    return "Response{" + status + "}";
  }

  public static class Builder
  {
    private Status status;

    private Headers headers = new Headers();

    private Payload payload;

    public Builder copy(final Response response) {
      status = response.getStatus();
      headers = response.getHeaders();
      payload = response.getPayload();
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
      return new Response(status, headers, payload);
    }
  }
}
