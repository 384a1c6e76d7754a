/*
 * Represents a V2 API failure as an unchecked exception that carries an HTTP status code and a
 * list of V2Error values. The nested subclasses each fix one status (400, 404 or 416) and one
 * error constant, and attach detail built from their constructor arguments. The single-error
 * constructor wraps its error in a one-element list and takes the exception message from that
 * error.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Represents an exception encountered during a V2 API request.
 *
 * @see V2Error
 */
public class V2Exception
    extends RuntimeException
{
  /**
   * Stored exactly as given; no range check is made, so any int passes through.
   */
  private final int httpCode;

  /**
   * Never null, because checkNotNull throws NullPointerException first; an empty list is still
   * accepted.
   */
  private final List<V2Error> errors;

  public V2Exception(final String message, final int httpCode, final List<V2Error> errors) {
    super(message);
    this.httpCode = httpCode;
    this.errors = Preconditions.checkNotNull(errors);
  }

  public V2Exception(final int httpCode, final V2Error error) {
    // The message comes from the error itself, so a null error fails here on getMessage before the
    // list is built.
    this(error.getMessage(), httpCode, Lists.newArrayList(error));
  }

  public int getHttpCode() {
    return httpCode;
  }

  public List<V2Error> getErrors() {
    return errors;
  }

  public static class NameUnknown
      extends V2Exception
  {
    public NameUnknown(final String name) {
      // Detail is a list of single-entry maps; Map.of throws NullPointerException on a null name,
      // so callers must pass a value.
      super(404, V2Error.NAME_UNKNOWN.withDetail(List.of(Map.of("Name", name))));
    }
  }

  public static class NameInvalid
      extends V2Exception
  {
    public NameInvalid(final String name, final String reason) {
      // Name and reason become two separate one-key maps, in that order.
      super(400, V2Error.NAME_INVALID.withDetail(List.of(Map.of("Name", name), Map.of("Reason", reason))));
    }
  }

  public static class ManifestUnknownByTag
      extends V2Exception
  {
    public ManifestUnknownByTag(final String name, final String tag) {
      super(404, V2Error.MANIFEST_UNKNOWN.withDetail(List.of(Map.of("Name", name), Map.of("Tag", tag))));
    }
  }

  public static class ManifestUnknownByDigest
      extends V2Exception
  {
    public ManifestUnknownByDigest(final String name, final DockerDigest revision) {
      super(404, V2Error.MANIFEST_UNKNOWN.withDetail(
          List.of(Map.of("Name", name), Map.of("Revision", revision.toString()))));
    }
  }

  public static class TagUnknown
      extends V2Exception
  {
    public TagUnknown(final String name, final String tag) {
      super(404, V2Error.TAG_UNKNOWN.withDetail(List.of(Map.of("Name", name), Map.of("Tag", tag))));
    }
  }

  public static class BlobNotFound
      extends V2Exception
  {
    public BlobNotFound(final DockerDigest digest) {
      // Uses the same BLOB_UNKNOWN error as BlobUnknown below, but with status 404 rather than
      // 400.
      super(404, V2Error.BLOB_UNKNOWN.withDetail(digest.toString()));
    }
  }

  public static class DigestInvalid
      extends V2Exception
  {
    public DigestInvalid(final String detail) {
      super(400, V2Error.DIGEST_INVALID.withDetail(detail));
    }
  }

  public static class DigestInvalidByMismatch
      extends V2Exception
  {
    public DigestInvalidByMismatch() {
      // Takes no arguments; the detail text is always the fixed "digest mismatch".
      super(400, V2Error.DIGEST_INVALID.withDetail("digest mismatch"));
    }
  }

  public static class TagInvalid
      extends V2Exception
  {
    public TagInvalid() {
      super(400, V2Error.TAG_INVALID);
    }
  }

  public static class BlobUnknown
      extends V2Exception
  {
    public BlobUnknown(final DockerDigest digest) {
      super(400, V2Error.BLOB_UNKNOWN.withDetail(digest.toString()));
    }
  }

  public static class ManifestInvalid
      extends V2Exception
  {
    public ManifestInvalid(final String message) {
      super(400, V2Error.MANIFEST_INVALID.withDetail(message));
    }
  }

  public static class BlobUploadUnknown
      extends V2Exception
  {
    public BlobUploadUnknown(final String message) {
      super(404, V2Error.BLOB_UPLOAD_UNKNOWN.withDetail(message));
    }
  }

  public static class RangeInvalid
      extends V2Exception
  {
    public RangeInvalid(final String message) {
      // 416 is the HTTP status for a range that cannot be satisfied.
      super(416, V2Error.RANGE_NOT_SATISFIABLE.withDetail(message));
    }
  }
}
