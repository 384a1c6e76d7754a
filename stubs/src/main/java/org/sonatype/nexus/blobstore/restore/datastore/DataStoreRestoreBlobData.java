// Stand-in for the host's restore data: one blob's properties and the repository they name.
package org.sonatype.nexus.blobstore.restore.datastore;

import java.util.Properties;

import javax.annotation.Nullable;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;

import static com.google.common.base.Preconditions.checkNotNull;

public class DataStoreRestoreBlobData
{
  private final Properties blobProperties;

  private final RepositoryManager repositoryManager;

  /**
   * This stub ignores the blob and blobStore arguments and offers no getters for them, unlike the
   * host class, which keeps both.
   */
  public DataStoreRestoreBlobData(
      final Blob blob,
      final Properties blobProperties,
      final BlobStore blobStore,
      final RepositoryManager repositoryManager)
  {
    this.blobProperties = checkNotNull(blobProperties);
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  /**
   * The asset path the blob was stored for.
   */
  public String getBlobName() {
    return blobProperties.getProperty(BlobStore.BLOB_NAME_HEADER);
  }

  @Nullable
  public Repository getRepository() {
    return repositoryManager.get(blobProperties.getProperty(BlobStore.REPO_NAME_HEADER));
  }
}
