// Stand-in for the host's per-format store manager: the database and blob stores of a format's facets.
package org.sonatype.nexus.repository.content.store;

import java.util.function.Supplier;

import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Gives only the session supplier and blob store manager; the host's manager gives per-format
 * stores.
 */
public class FormatStoreManager
{
  private final Supplier<DataSessionSupplier> sessionSupplier;

  private final Supplier<BlobStoreManager> blobStoreManager;

  public FormatStoreManager(
      final Supplier<DataSessionSupplier> sessionSupplier,
      final Supplier<BlobStoreManager> blobStoreManager)
  {
    this.sessionSupplier = checkNotNull(sessionSupplier);
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  public DataSessionSupplier sessionSupplier() {
    return sessionSupplier.get();
  }

  public BlobStoreManager blobStoreManager() {
    return blobStoreManager.get();
  }
}
