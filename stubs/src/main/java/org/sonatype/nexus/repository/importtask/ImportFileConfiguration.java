// Stand-in for the host's import of one file: the repository, the file, its asset name and hard linking.
package org.sonatype.nexus.repository.importtask;

import java.io.File;

import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

public class ImportFileConfiguration
{
  private final Repository repository;

  private final File file;

  private final String assetName;

  private final boolean hardLinkingEnabled;

  public ImportFileConfiguration(final Repository repository, final File file, final String assetName) {
    this(repository, file, assetName, false);
  }

  public ImportFileConfiguration(
      final Repository repository,
      final File file,
      final String assetName,
      final boolean hardLinkingEnabled)
  {
    this.repository = checkNotNull(repository);
    this.file = checkNotNull(file);
    this.assetName = checkNotNull(assetName);
    this.hardLinkingEnabled = hardLinkingEnabled;
  }

  public Repository getRepository() {
    return repository;
  }

  public File getFile() {
    return file;
  }

  public String getAssetName() {
    return assetName;
  }

  public boolean isHardLinkingEnabled() {
    return hardLinkingEnabled;
  }
}
