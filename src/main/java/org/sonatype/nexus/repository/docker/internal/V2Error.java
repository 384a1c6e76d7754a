/*
 * Holds one entry of a v2 error list: a code, a message and an optional detail, which Jackson
 * writes through the getters in the order code, message, detail. The public constants are shared
 * templates and the fields are final, so context is attached only through withDetail, which builds
 * a fresh object. V2Handlers.errorResponse wraps a list of these in a V2FailureResult to form the
 * response body.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * An error of the Docker Registry HTTP API v2, written as {@code {"code", "message", "detail"}}.
 */
@JsonPropertyOrder({"code", "message", "detail"})
public final class V2Error
{
  public static final V2Error BLOB_UNKNOWN = new V2Error("BLOB_UNKNOWN", "blob unknown to registry");

  public static final V2Error BLOB_UPLOAD_INVALID = new V2Error("BLOB_UPLOAD_INVALID", "blob upload invalid");

  public static final V2Error BLOB_UPLOAD_UNKNOWN =
      new V2Error("BLOB_UPLOAD_UNKNOWN", "blob upload unknown to registry");

  public static final V2Error DIGEST_INVALID =
      new V2Error("DIGEST_INVALID", "provided digest did not match uploaded content");

  public static final V2Error MANIFEST_INVALID = new V2Error("MANIFEST_INVALID", "manifest invalid");

  public static final V2Error MANIFEST_UNKNOWN = new V2Error("MANIFEST_UNKNOWN", "manifest unknown");

  public static final V2Error NAME_INVALID = new V2Error("NAME_INVALID", "invalid repository name");

  public static final V2Error NAME_UNKNOWN = new V2Error("NAME_UNKNOWN", "repository name not known to registry");

  public static final V2Error TAG_INVALID = new V2Error("TAG_INVALID", "manifest tag did not match URI");

  /**
   * The specification has no own code for a missing tag: a tag names a manifest.
   */
  public static final V2Error TAG_UNKNOWN = new V2Error("MANIFEST_UNKNOWN", "tag unknown");

  // The constant's name differs from the code it writes: clients receive RANGE_INVALID.
  public static final V2Error RANGE_NOT_SATISFIABLE = new V2Error("RANGE_INVALID", "invalid content range");

  public static final V2Error UNAUTHORIZED = new V2Error("UNAUTHORIZED", "authentication required");

  public static final V2Error DENIED = new V2Error("DENIED", "requested access to the resource is denied");

  // catchExceptions uses this for any exception it does not recognise, with the exception message
  // as detail.
  public static final V2Error UNKNOWN = new V2Error("UNKNOWN", "unknown error");

  private final String code;

  private final String message;

  // Free-form value handed to Jackson as it is; null in every constant here.
  private final Object detail;

  // code and message must not be null, or checkNotNull throws NullPointerException; detail is not
  // checked.
  public V2Error(final String code, final String message, @Nullable final Object detail) {
    this.code = checkNotNull(code);
    this.message = checkNotNull(message);
    this.detail = detail;
  }

  public V2Error(final String code, final String message) {
    this(code, message, null);
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  @Nullable
  public Object getDetail() {
    return detail;
  }

  /**
   * A copy of this error carrying the given detail; the constants stay unchanged.
   */
  public V2Error withDetail(@Nullable final Object detail) {
    return new V2Error(code, message, detail);
  }
}
