// Stand-in for the host's HTTP status codes.
package org.sonatype.nexus.repository.http;

public final class HttpStatus
{
  public static final int OK = 200;

  public static final int PARTIAL_CONTENT = 206;

  public static final int UNAUTHORIZED = 401;

  public static final int FORBIDDEN = 403;

  public static final int NOT_FOUND = 404;

  public static final int REQUESTED_RANGE_NOT_SATISFIABLE = 416;

  public static final int INTERNAL_SERVER_ERROR = 500;

  private HttpStatus() {
  }
}
