package org.sonatype.nexus.repository.docker;

import com.google.common.collect.Range;

import java.io.IOException;
import java.time.Duration;
import java.util.Optional;

import org.sonatype.nexus.repository.docker.internal.InvalidUploadRangeException;
import org.sonatype.nexus.repository.docker.internal.Upload;
import org.sonatype.nexus.repository.view.Payload;

/**
 * Manages partial uploads to a docker hosted registry.
 */
public interface UploadManager
{
  /**
   * Starts a chunked upload.
   *
   * @param repositoryName name of the repository
   * @return both a UUID for the upload and a location for chunks to sent to
   */
  Upload startUpload(final String repositoryName) throws IOException;

  /**
   * Adds data to a chunked upload.
   *
   * @param repositoryName name of the repository
   * @param uuid           the upload identifier
   * @param range          the range in the upload this payload represents, if missing the payloads is expected to be the next chunk in series
   * @param payload        the data for the chunk
   * @return the offset of the top of the upload
   * @throws InvalidUploadRangeException in cases of error, such as:
   *                   <ul>
   *                   <li>non-positive offsets</li>
   *                   <li>negative content length</li>
   *                   <li>out of order chunk</li>
   *                   <li>invalid upload identifier</li>
   *                   </ul>
   */
  Range<Long> add(
      final String repositoryName,
      final String uuid,
      final Optional<Range<Long>> range,
      final Payload payload)
      throws IOException, InvalidUploadRangeException;

  /**
   * Completes a chunked upload.
   *
   * @param repositoryName name of the repository
   * @param uuid           the upload identifier
   * @param range          the range in the upload this payload represents, if missing the payloads is expected to be the next chunk in series
   * @param payload        the data for the final chunk
   * @return an upload information containing the upload identifier, offset in, the digest of the
   *         result and if this upload created the asset or not
   * @throws InvalidUploadRangeException in cases of error, such as:
   *                   <ul>
   *                   <li>out of order chunk</li>
   *                   <li>invalid upload identifier</li>
   *                   </ul>
   */
  Upload complete(
      final String repositoryName,
      final String uuid,
      final Optional<Range<Long>> range,
      final Payload payload)
      throws IOException, InvalidUploadRangeException;

  /**
   * Cancels a chunked upload and removes added chunks.
   *
   * @param repositoryName name of the repository
   * @param uuid           the upload identifier
   */
  void cancel(final String repositoryName, final String uuid) throws IOException;

  /**
   * Get the offset of a chunked upload. This can be used for resuming an upload.
   *
   * @param repositoryName name of the repository
   * @param uuid           the upload identifier
   */
  long offset(final String repositoryName, final String uuid) throws IOException;

  /**
   * Removes all info around partial uploads that are expired by timeout.
   *
   * @param limit the age after which a partial upload is considered expired
   */
  void purgeUploads(final Duration limit);
}
