// Stand-in for the host's hard link helper: puts a file into the repository's blob store without copying it.
package org.sonatype.nexus.repository.content.utils;

import com.google.common.hash.HashCode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class HardLinkHelper
{
  private final BlobStoreManager blobStoreManager;

  @Inject
  public HardLinkHelper(final BlobStoreManager blobStoreManager) {
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  public Blob ingestHardLink(final Repository repository, final File file, final HashCode sha1) {
    return ingestHardLink(repository, file, sha1, null);
  }

  /**
   * The blob stays temporary until the asset taking it makes it permanent.
   */
  public Blob ingestHardLink(
      final Repository repository,
      final File file,
      final HashCode sha1,
      @Nullable final String contentType)
  {
    Map<String, String> headers = new HashMap<>();
    headers.put(BlobStore.REPO_NAME_HEADER, repository.getName());
    headers.put(BlobStore.CONTENT_TYPE_HEADER, contentType);
    headers.put(BlobStore.TEMPORARY_BLOB_HEADER, "true");
    return blobStoreManager.forRepository(repository).create(file.toPath(), headers);
  }
}
