// Stand-in for the host's blob store.
package org.sonatype.nexus.blobstore.api;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public interface BlobStore
{
  /** Property holding the asset path the blob was stored for. */
  String BLOB_NAME_HEADER = "blob-name";

  /** Property holding the name of the repository the blob was stored for. */
  String REPO_NAME_HEADER = "repo-name";

  String CONTENT_TYPE_HEADER = "content-type";

  /** Property present while a blob is temporary, that is not yet held by an asset. */
  String TEMPORARY_BLOB_HEADER = "temporary";

  String getName();

  Blob create(InputStream in, Map<String, String> headers);

  /**
   * A blob holding the given file, hard linked when the store can, else copied.
   */
  Blob create(Path sourceFile, Map<String, String> headers);

  /**
   * An asset took the blob over: the temporary mark goes and the given headers (blob name, repository
   * name, content type) are set.
   */
  Blob makePermanent(BlobId blobId, Map<String, String> headers);

  @Nullable
  Blob get(BlobId blobId);

  boolean delete(BlobId blobId, String reason);

  /**
   * Every blob id in the store.
   */
  Stream<BlobId> getBlobIdStream();

  boolean isStorageAvailable();
}
