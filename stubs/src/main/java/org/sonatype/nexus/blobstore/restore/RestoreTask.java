// Stand-in for the host's restore task: feeds the blob stores' blobs to each format's restore strategy.
package org.sonatype.nexus.blobstore.restore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.blobstore.restore.datastore.BaseRestoreBlobStrategy;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.TaskSupport;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
public class RestoreTask
    extends TaskSupport
{
  private final BlobStoreManager blobStoreManager;

  private final RepositoryManager repositoryManager;

  private final DryRunPrefix dryRunPrefix;

  private final Map<String, BaseRestoreBlobStrategy<?>> strategies;

  @Inject
  public RestoreTask(
      final BlobStoreManager blobStoreManager,
      final RepositoryManager repositoryManager,
      final DryRunPrefix dryRunPrefix,
      final Map<String, BaseRestoreBlobStrategy<?>> strategies)
  {
    this.blobStoreManager = checkNotNull(blobStoreManager);
    this.repositoryManager = checkNotNull(repositoryManager);
    this.dryRunPrefix = checkNotNull(dryRunPrefix);
    this.strategies = checkNotNull(strategies);
  }

  @Override
  public String getMessage() {
    return "Restore asset metadata of " + getConfiguration().getString(RestoreTaskDescriptor.REPOSITORY_NAME)
        + " from blob stores";
  }

  @Override
  protected Object execute() {
    String repositoryName = getConfiguration().getString(RestoreTaskDescriptor.REPOSITORY_NAME);
    return run(RepositoryTaskSupport.ALL_REPOSITORIES.equals(repositoryName) ? null : repositoryName,
        getConfiguration().getBoolean(RestoreTaskDescriptor.DRY_RUN, false),
        getConfiguration().getBoolean(RestoreTaskDescriptor.UPDATE_ASSETS, true));
  }

  /**
   * Restores the assets of the named repository (of all when null) from the permanent blobs of every blob store,
   * then lets each strategy repair what it restored. A dry run stores nothing. Gives the number of blobs restored.
   */
  public int run(@Nullable final String repositoryName, final boolean dryRun, final boolean updateAssets) {
    String prefix = dryRun ? dryRunPrefix.get() : "";
    Map<Repository, BaseRestoreBlobStrategy<?>> restored = new LinkedHashMap<>();
    int count = 0;
    for (BlobStore blobStore : blobStoreManager.browse()) {
      for (BlobId blobId : blobStore.getBlobIdStream().toList()) {
        Blob blob = blobStore.get(blobId);
        if (blob == null || blob.getHeaders().containsKey(BlobStore.TEMPORARY_BLOB_HEADER)) {
          continue;
        }
        String blobRepositoryName = blob.getHeaders().get(BlobStore.REPO_NAME_HEADER);
        if (blobRepositoryName == null || repositoryName != null && !repositoryName.equals(blobRepositoryName)) {
          continue;
        }
        Repository repository = repositoryManager.get(blobRepositoryName);
        BaseRestoreBlobStrategy<?> strategy =
            repository == null ? null : strategies.get(repository.getFormat().getValue());
        if (strategy == null) {
          continue;
        }
        Properties properties = new Properties();
        properties.putAll(blob.getHeaders());
        try {
          if (strategy.restore(properties, blob, blobStore, dryRun)) {
            restored.put(repository, strategy);
            count++;
          }
        }
        catch (RuntimeException e) {
          log.error("{}Restoring blob {} of {} failed", prefix, blobId, blobStore.getName(), e);
        }
      }
    }
    restored.forEach((repository, strategy) -> strategy.after(updateAssets && !dryRun, repository));
    log.info("{}Restored {} blobs", prefix, count);
    return count;
  }
}
