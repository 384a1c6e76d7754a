/*
 * Runs chunked uploads over a concurrent map from uuid to Upload. add, complete, cancel and offset
 * each take the lock stripe for the uuid, then look up the upload, which must belong to the named
 * repository. Each non-empty chunk is stored as a temporary blob named by uuid and chunk index.
 * Discarding an upload removes its map entry and deletes its chunk blobs. purgeUploads walks every
 * entry under the same locks, so it cannot interleave with an append to the same upload.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.google.common.collect.Range;
import com.google.common.util.concurrent.Striped;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.V2Exception.BlobUploadUnknown;
import org.sonatype.nexus.repository.view.Payload;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * {@link UploadManager} keeping each chunk as a temporary blob in the repository's blob store, with
 * one lock stripe per uuid. An unknown uuid gives {@link BlobUploadUnknown}.
 */
public class UploadManagerImpl
    extends ComponentSupport
    implements UploadManager
{
  private final Supplier<BlobStore> blobStoreSupplier;

  private final Striped<Lock> locks;

  private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

  public UploadManagerImpl(final Supplier<BlobStore> blobStoreSupplier, final int uploadLockSize) {
    this.blobStoreSupplier = checkNotNull(blobStoreSupplier);
    // Striped gives a fixed number of locks, so unrelated uuids may share one, but a given uuid
    // always maps to the same lock.
    this.locks = Striped.lock(uploadLockSize);
  }

  @Override
  public Upload startUpload(final String repositoryName) {
    Upload upload = new Upload(repositoryName, UUID.randomUUID().toString());
    uploads.put(upload.getUuid(), upload);
    return upload;
  }

  @Override
  public Range<Long> add(
      final String repositoryName,
      final String uuid,
      final Optional<Range<Long>> range,
      @Nullable final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    try (Locked locked = lock(uuid)) {
      // The result is the bytes received so far as [0, length). For example, after chunks of 100
      // and 50 bytes it is [0, 150).
      return Range.closedOpen(0L, append(find(repositoryName, uuid), range, payload).length());
    }
  }

  @Override
  public Upload complete(
      final String repositoryName,
      final String uuid,
      final Optional<Range<Long>> range,
      @Nullable final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    try (Locked locked = lock(uuid)) {
      // Unlike cancel, this leaves the upload in the map.
      return append(find(repositoryName, uuid), range, payload);
    }
  }

  @Override
  public void cancel(final String repositoryName, final String uuid) {
    try (Locked locked = lock(uuid)) {
      discard(find(repositoryName, uuid));
    }
  }

  @Override
  public long offset(final String repositoryName, final String uuid) {
    try (Locked locked = lock(uuid)) {
      return find(repositoryName, uuid).length();
    }
  }

  /**
   * Cancels every upload whose last change is not newer than {@code limit} ago; a zero limit purges all.
   */
  @Override
  public void purgeUploads(final Duration limit) {
    // For example, a one-hour limit at 12:00 gives an 11:00 cutoff, and an upload last touched at
    // exactly 11:00 is purged because it is not after the cutoff.
    Instant cutoff = Instant.now().minus(limit);
    for (Upload upload : uploads.values()) {
      try (Locked locked = lock(upload.getUuid())) {
        // The containsKey recheck under the lock skips an upload that a concurrent cancel removed
        // after the weakly consistent iteration returned it.
        if (!upload.getLastModified().isAfter(cutoff) && uploads.containsKey(upload.getUuid())) {
          log.debug("Purging incomplete upload {} of {}", upload.getUuid(), upload.getRepositoryName());
          discard(upload);
        }
      }
    }
  }

  private Locked lock(final String uuid) {
    Lock lock = locks.get(uuid);
    lock.lock();
    // The unlock is returned as a Locked, so try-with-resources releases the lock after the body
    // runs or throws.
    return lock::unlock;
  }

  private Upload find(final String repositoryName, final String uuid) {
    Upload upload = uploads.get(uuid);
    // An upload of another repository is reported the same way as an unknown uuid.
    if (upload == null || !upload.getRepositoryName().equals(repositoryName)) {
      throw new BlobUploadUnknown(uuid);
    }
    return upload;
  }

  /**
   * A given range must start where the upload ends.
   */
  private Upload append(final Upload upload, final Optional<Range<Long>> range, @Nullable final Payload payload)
      throws IOException, InvalidUploadRangeException
  {
    // A range must have a lower bound equal to the current length. At length 150, a range starting
    // at 150 is accepted and one starting at 100 is rejected.
    if (range.isPresent() && (!range.get().hasLowerBound() || range.get().lowerEndpoint() != upload.length())) {
      throw new InvalidUploadRangeException(
          "Range " + range.get() + " does not start at the upload's end " + upload.length());
    }
    // The touch happens before the empty-payload return, so even an empty chunk keeps the upload
    // from being purged.
    upload.touch();
    if (payload == null || payload.getSize() == 0) {
      return upload;
    }
    Blob blob;
    try (InputStream in = payload.openInputStream()) {
      // The chunk index in the name is the count of chunks so far, so the third chunk is named
      // ".../2".
      blob = blobStoreSupplier.get().create(in, Map.of(
          BlobStore.BLOB_NAME_HEADER, "docker-upload/" + upload.getUuid() + "/" + upload.chunks().size(),
          BlobStore.REPO_NAME_HEADER, upload.getRepositoryName(),
          BlobStore.CONTENT_TYPE_HEADER, "application/octet-stream",
          BlobStore.TEMPORARY_BLOB_HEADER, "true"));
    }
    upload.append(blob);
    return upload;
  }

  private void discard(final Upload upload) {
    // Removing the entry first makes the uuid unknown to later calls before its blobs are deleted.
    uploads.remove(upload.getUuid());
    BlobStore blobStore = blobStoreSupplier.get();
    for (Blob chunk : upload.chunks()) {
      blobStore.delete(chunk.getId(), "docker upload " + upload.getUuid() + " discarded");
    }
  }

  /**
   * close is narrowed to throw no checked exception, so the try-with-resources blocks above need
   * no catch.
   */
  private interface Locked
      extends AutoCloseable
  {
    @Override
    void close();
  }
}
