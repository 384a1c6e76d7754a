// Stand-in for the host's view request: method, path within the repository, query, headers, body.
package org.sonatype.nexus.repository.view;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class Request
{
  private final String action;

  private final String path;

  private final Parameters parameters;

  private final Headers headers;

  private final Payload payload;

  public Request(
      final String action,
      final String path,
      final Parameters parameters,
      final Headers headers,
      @Nullable final Payload payload)
  {
    this.action = checkNotNull(action);
    this.path = checkNotNull(path);
    this.parameters = checkNotNull(parameters);
    this.headers = checkNotNull(headers);
    this.payload = payload;
  }

  public String getAction() {
    return action;
  }

  public String getPath() {
    return path;
  }

  public Parameters getParameters() {
    return parameters;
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
    return action + " " + path;
  }
}
