// Stand-in for the host's temporary blob: an ingested blob with its hashes, deleted on close unless kept.
package org.sonatype.nexus.repository.view.payloads;

import com.google.common.hash.HashCode;

import java.io.InputStream;
import java.util.Map;

import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.common.io.InputStreamSupplier;

import static com.google.common.base.Preconditions.checkNotNull;

public class TempBlob
    implements InputStreamSupplier, AutoCloseable
{
  private final Blob blob;

  private final Map<HashAlgorithm, HashCode> hashes;

  private final BlobStore blobStore;

  private boolean kept;

  public TempBlob(final Blob blob, final Map<HashAlgorithm, HashCode> hashes, final BlobStore blobStore) {
    this.blob = checkNotNull(blob);
    this.hashes = checkNotNull(hashes);
    this.blobStore = checkNotNull(blobStore);
  }

  public Blob getBlob() {
    return blob;
  }

  public Map<HashAlgorithm, HashCode> getHashes() {
    return hashes;
  }

  /**
   * Called when an asset takes the blob over, so closing no longer deletes it.
   */
  public void keep() {
    kept = true;
  }

  @Override
  public InputStream get() {
    return blob.getInputStream();
  }

  @Override
  public void close() {
    if (!kept) {
      blobStore.delete(blob.getId(), "temporary blob closed");
    }
  }
}
