// Stand-in for the host's HTTP status codes.
package org.sonatype.nexus.repository.http;

public final class HttpStatus
{
  public static final int OK = 200;

  public static final int CREATED = 201;

  public static final int ACCEPTED = 202;

  public static final int NO_CONTENT = 204;

  public static final int PARTIAL_CONTENT = 206;

  public static final int MOVED_PERMANENTLY = 301;

  public static final int FOUND = 302;

  public static final int TEMPORARY_REDIRECT = 307;

  public static final int BAD_REQUEST = 400;

  public static final int UNAUTHORIZED = 401;

  public static final int FORBIDDEN = 403;

  public static final int NOT_FOUND = 404;

  public static final int METHOD_NOT_ALLOWED = 405;

  public static final int REQUESTED_RANGE_NOT_SATISFIABLE = 416;

  public static final int INTERNAL_SERVER_ERROR = 500;

  public static final int BAD_GATEWAY = 502;

  public static final int SERVICE_UNAVAILABLE = 503;

  private HttpStatus() {
  }
}
