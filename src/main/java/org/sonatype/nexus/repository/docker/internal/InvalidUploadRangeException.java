package org.sonatype.nexus.repository.docker.internal;

/**
 * A chunk of an upload that does not continue it where it ends.
 */
public class InvalidUploadRangeException
    extends Exception
{
  /**
   * Checked, so each caller that appends a chunk must handle it.
   */
  public InvalidUploadRangeException(final String message) {
    super(message);
  }
}
