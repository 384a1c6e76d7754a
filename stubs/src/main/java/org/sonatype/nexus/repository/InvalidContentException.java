// Stand-in for the host's invalid content error.
package org.sonatype.nexus.repository;

public class InvalidContentException
    extends RuntimeException
{
  public InvalidContentException(final String message) {
    super(message);
  }
}
