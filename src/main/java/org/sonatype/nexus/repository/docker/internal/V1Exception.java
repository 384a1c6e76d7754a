/*
 * Carries an HTTP status with the error text of a Docker Registry v1 request, so that
 * V1HandlersSupport.v1Exception can answer with that status and an {"error": message} body. Each
 * nested subclass fixes the status for one kind of failure: 409 for an image that already exists,
 * 404 for a missing image, images, repository or tag, and 400 for a bad checksum, layer metadata,
 * image id or tag name.
 */
package org.sonatype.nexus.repository.docker.internal;

/**
 * Represents an exception encountered during a V1 API request; its message is the {@code error} of
 * the v1 error body.
 */
public class V1Exception
    extends RuntimeException
{
  /**
   * The status given to the error response; it is not range-checked, so any int passes through.
   */
  private final int httpCode;

  public V1Exception(final int httpCode, final String message) {
    super(message);
    this.httpCode = httpCode;
  }

  public int getHttpCode() {
    return httpCode;
  }

  public static class ImageAlreadyExists
      extends V1Exception
  {
    public ImageAlreadyExists() {
      // Delegates to the message constructor, so both forms share the 409 status.
      this("Image already exists");
    }

    public ImageAlreadyExists(final String message) {
      super(409, message);
    }
  }

  public static class ImageNotFound
      extends V1Exception
  {
    public ImageNotFound() {
      super(404, "Image not found");
    }
  }

  public static class ImagesNotFound
      extends V1Exception
  {
    public ImagesNotFound() {
      super(404, "Images not found");
    }
  }

  public static class RepositoryNotFound
      extends V1Exception
  {
    public RepositoryNotFound() {
      super(404, "Repository not found");
    }
  }

  public static class TagNotFound
      extends V1Exception
  {
    public TagNotFound() {
      super(404, "Tag not found");
    }
  }

  public static class InvalidChecksum
      extends V1Exception
  {
    public InvalidChecksum(final String message) {
      super(400, message);
    }
  }

  public static class InvalidLayerMetadata
      extends V1Exception
  {
    public InvalidLayerMetadata(final String message) {
      super(400, message);
    }
  }

  public static class InvalidImageId
      extends V1Exception
  {
    public InvalidImageId(final String layerId) {
      // The id is appended as given; a null id shows as "null" through string concatenation.
      super(400, "Invalid image id: " + layerId);
    }
  }

  public static class InvalidTagName
      extends V1Exception
  {
    public InvalidTagName(final String tag) {
      super(400, "Invalid tag name: " + tag);
    }
  }
}
