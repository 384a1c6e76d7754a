// Stand-in for the host's refused-write error: the repository's write policy forbids the change.
package org.sonatype.nexus.repository.content;

public class IllegalOperationException
    extends RuntimeException
{
  public IllegalOperationException(final String message) {
    super(message);
  }
}
