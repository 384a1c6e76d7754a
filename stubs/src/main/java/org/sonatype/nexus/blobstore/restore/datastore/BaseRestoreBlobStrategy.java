// Stand-in for the host's restore strategy base: restores one blob's asset unless it exists, honouring dry run.
package org.sonatype.nexus.blobstore.restore.datastore;

import java.util.Properties;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.log.DryRunPrefix;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class BaseRestoreBlobStrategy<T extends DataStoreRestoreBlobData>
    extends ComponentSupport
{
  private final DryRunPrefix dryRunPrefix;

  protected BaseRestoreBlobStrategy(final DryRunPrefix dryRunPrefix) {
    this.dryRunPrefix = checkNotNull(dryRunPrefix);
  }

  /**
   * Restores the asset the blob was stored for; true when it was (in a dry run: would be) restored.
   */
  public boolean restore(final Properties properties, final Blob blob, final BlobStore blobStore, final boolean dryRun) {
    T data = createRestoreData(properties, blob, blobStore);
    Repository repository = data.getRepository();
    if (repository == null || !canAttemptRestore(data)) {
      return false;
    }
    String path = getAssetPath(data);
    if (repository.facet(ContentFacet.class).assets().path(path).find().isPresent()) {
      log.debug("Skipping blob {}: asset {} exists in {}", blob.getId(), path, repository.getName());
      return false;
    }
    log.info("{}Restoring asset {} of {} from blob {} (component required: {})", dryRun ? dryRunPrefix.get() : "",
        path, repository.getName(), blob.getId(), isComponentRequired(data));
    if (!dryRun) {
      createAssetFromBlob(blob, data);
    }
    return true;
  }

  /**
   * Called once per repository after its blobs were handed over.
   */
  public abstract void after(boolean updateAssets, Repository repository);

  protected abstract boolean canAttemptRestore(T data);

  protected abstract void createAssetFromBlob(Blob blob, T data);

  protected abstract String getAssetPath(T data);

  protected abstract T createRestoreData(Properties properties, Blob blob, BlobStore blobStore);

  protected abstract boolean isComponentRequired(T data);
}
