/*
 * A Docker-specific restore data type that adds nothing to its parent.
 */
package com.telralix.nexus.blobstore.restore.internal.datastore;

import java.util.Properties;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.repository.manager.RepositoryManager;

/**
 * Gives the Docker strategy its own type argument for the base restore strategy.
 */
public class DockerRestoreBlobData
    extends DataStoreRestoreBlobData
{
  public DockerRestoreBlobData(final Blob blob, final Properties blobProperties, final BlobStore blobStore,
      final RepositoryManager repositoryManager)
  {
    super(blob, blobProperties, blobStore, repositoryManager);
  }
}
