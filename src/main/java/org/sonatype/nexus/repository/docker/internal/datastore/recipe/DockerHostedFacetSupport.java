/*
 * Implements the blob upload part of a hosted Docker repository over an UploadManager and leaves
 * storage to subclasses. An upload is begun for a uuid, receives chunks by range, and is then
 * completed. On completion the manager assembles it, the bytes are checked against the expected
 * digest, a subclass stores them as an asset, and the upload is cancelled in a finally block
 * whether or not storing worked. doInit must run before any upload call, because it creates the
 * manager. The catalog is built from the names the subclass returns.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.collect.Lists;
import com.google.common.collect.Range;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.UploadManager;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerFacetUtils;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.InvalidUploadRangeException;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.docker.internal.UploadCompletion;
import org.sonatype.nexus.repository.docker.internal.V2Exception.RangeInvalid;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.mapper;

/**
 * Base of the hosted facet: the blob upload flow over an {@link UploadManager} and the catalog.
 */
public abstract class DockerHostedFacetSupport
    extends FacetSupport
    implements DockerHostedFacet
{
  /**
   * Passed unchanged to createUploadManager when the facet is initialised.
   */
  private final int uploadLockSize;

  /**
   * Null until doInit runs; every upload method dereferences it.
   */
  private UploadManager uploadManager;

  protected DockerHostedFacetSupport(final int uploadLockSize) {
    this.uploadLockSize = uploadLockSize;
  }

  @Override
  protected void doInit(final Configuration configuration) throws Exception {
    super.doInit(configuration);
    // checkNotNull makes a subclass that returns null fail at init rather than on the first
    // upload.
    uploadManager = checkNotNull(createUploadManager(uploadLockSize));
  }

  protected abstract UploadManager createUploadManager(int uploadLockSize);

  protected abstract UploadCompletion createUploadCompletion(
      String name,
      DockerDigest digest,
      Content content,
      Upload upload);

  /**
   * Stores the completed upload as the blob of the digest, or returns the blob already stored.
   */
  protected abstract Content saveUploadToAsset(Upload upload, DockerDigest digest) throws IOException;

  /**
   * Same role as saveUploadToAsset, but it receives the file the caller holds; only the File
   * overload of completeBlobUpload uses it.
   */
  protected abstract Content saveUploadToAssetViaHardLink(File blobLocation, Upload upload, DockerDigest digest)
      throws IOException;

  protected abstract Iterable<String> getUniqueComponentNames();

  @Override
  public String beginBlobUpload(final String name) throws IOException {
    // The image name is not passed on: the manager keys uploads only by repository name and uuid.
    return uploadManager.startUpload(repositoryName()).getUuid();
  }

  @Override
  public Range<Long> uploadBlobChunk(
      final String name,
      final String uuid,
      final Optional<Range<Long>> range,
      @Nullable final Payload payload) throws IOException
  {
    try {
      return uploadManager.add(repositoryName(), uuid, range, payload);
    }
    catch (InvalidUploadRangeException e) {
      throw new RangeInvalid(e.getMessage());
    }
  }

  @Override
  public long getUploadOffset(final String name, final String uuid) throws IOException {
    return uploadManager.offset(repositoryName(), uuid);
  }

  @Override
  public UploadCompletion completeBlobUpload(
      final String name,
      final String uuid,
      final DockerDigest digest,
      final Optional<Range<Long>> range,
      @Nullable final Payload payload) throws IOException
  {
    // complete is outside the try, so if completing throws, this method does not cancel the
    // upload.
    Upload upload = complete(uuid, range, payload);
    try {
      // Verifying comes before saving, so a digest mismatch throws before any asset is written.
      verify(upload, digest);
      return createUploadCompletion(name, digest, saveUploadToAsset(upload, digest), upload);
    }
    finally {
      // Runs on success and on failure, so a stored or rejected upload is released from the
      // manager either way.
      uploadManager.cancel(repositoryName(), uuid);
    }
  }

  @Override
  public UploadCompletion completeBlobUpload(
      final File content,
      final String name,
      final String uuid,
      final DockerDigest digest,
      final Payload payload) throws IOException
  {
    // No range is checked on this path.
    Upload upload = complete(uuid, Optional.empty(), payload);
    try {
      verify(upload, digest);
      return createUploadCompletion(name, digest, saveUploadToAssetViaHardLink(content, upload, digest), upload);
    }
    finally {
      uploadManager.cancel(repositoryName(), uuid);
    }
  }

  @Override
  public UploadCompletion uploadBlob(final String name, final DockerDigest digest, final Payload payload)
      throws IOException
  {
    // A single-request upload: it begins a fresh uuid and completes it at once with the whole
    // payload, reusing the same verify and cancel steps.
    return completeBlobUpload(name, beginBlobUpload(name), digest, Optional.empty(), payload);
  }

  @Override
  public void cancelBlobUpload(final String name, final String uuid) throws IOException {
    uploadManager.cancel(repositoryName(), uuid);
  }

  @Override
  public void purgeUploads(final Duration age) {
    uploadManager.purgeUploads(age);
  }

  @Override
  public Content getCatalog() throws IOException {
    List<String> names = Lists.newArrayList(getUniqueComponentNames());
    // Sorted in natural order, so the catalog is stable; for example, names b, a, c give
    // ["a","b","c"].
    names.sort(null);
    return new Content(new StringPayload(mapper.writeValueAsString(Map.of("repositories", names)),
        "application/json"));
  }

  private Upload complete(final String uuid, final Optional<Range<Long>> range, @Nullable final Payload payload)
      throws IOException
  {
    try {
      return uploadManager.complete(repositoryName(), uuid, range, payload);
    }
    catch (InvalidUploadRangeException e) {
      throw new RangeInvalid(e.getMessage());
    }
  }

  /**
   * Checked before anything is stored, so a wrong digest leaves no asset behind.
   */
  private static void verify(final Upload upload, final DockerDigest digest) throws IOException {
    try (InputStream in = upload.getInputStream()) {
      DockerFacetUtils.validateContentDigest(in, digest);
    }
  }

  private String repositoryName() {
    return getRepository().getName();
  }
}
