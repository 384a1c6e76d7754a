// Stand-in for the host's missing asset error: an asset a component needs is not in the repository.
package org.sonatype.nexus.repository.content.error;

public class MissingAssetException
    extends RuntimeException
{
  public MissingAssetException(
      final String path,
      final String format,
      final boolean writableMember,
      final String repositoryName,
      final String componentName)
  {
    super(String.format("Missing %s asset %s of component %s in repository %s%s", format, path, componentName,
        repositoryName, writableMember ? " (the writable member of a group)" : ""));
  }
}
