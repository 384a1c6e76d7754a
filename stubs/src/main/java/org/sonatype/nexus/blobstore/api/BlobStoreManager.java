// Stand-in for the host's blob store manager: the named blob stores the runner opened.
package org.sonatype.nexus.blobstore.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.file.FileBlobStore;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkState;

@Named
@Singleton
public class BlobStoreManager
{
  private final Map<String, BlobStore> stores = new ConcurrentHashMap<>();

  /**
   * Opens (once) a file blob store of the given name kept in the given directory.
   */
  public BlobStore open(final String name, final Path directory) {
    return stores.computeIfAbsent(name, key -> new FileBlobStore(key, directory));
  }

  @Nullable
  public BlobStore get(final String name) {
    return stores.get(name);
  }

  public Collection<BlobStore> browse() {
    return stores.values();
  }

  /**
   * The blob store named by the repository's {@code storage.blobStoreName} attribute ("default" when unset).
   */
  public BlobStore forRepository(final Repository repository) {
    String name = repository.getConfiguration().attributes("storage").get("blobStoreName", String.class, "default");
    BlobStore blobStore = get(name);
    checkState(blobStore != null, "Blob store %s of repository %s is not open", name, repository.getName());
    return blobStore;
  }
}
