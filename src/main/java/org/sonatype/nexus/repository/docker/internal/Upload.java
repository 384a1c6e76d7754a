package org.sonatype.nexus.repository.docker.internal;

import com.google.common.collect.Iterators;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.sonatype.nexus.blobstore.api.Blob;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A chunked upload in progress: its chunks are temporary blobs, read back in order as one stream.
 */
public class Upload
{
  private final String repositoryName;

  private final String uuid;

  /**
   * Kept in upload order; the stream reads the chunks in this order.
   */
  private final List<Blob> chunks = new ArrayList<>();

  private long length;

  /**
   * Starts at creation, so an upload that never receives a chunk still ages toward purging.
   */
  private Instant lastModified = Instant.now();

  Upload(final String repositoryName, final String uuid) {
    this.repositoryName = checkNotNull(repositoryName);
    this.uuid = checkNotNull(uuid);
  }

  public String getRepositoryName() {
    return repositoryName;
  }

  public String getUuid() {
    return uuid;
  }

  /**
   * The number of bytes received so far.
   */
  public long length() {
    return length;
  }

  public Instant getLastModified() {
    return lastModified;
  }

  /**
   * The bytes received so far; each chunk is opened when the stream reaches it.
   */
  public InputStream getInputStream() {
    // Copied so that chunks appended while the stream is read neither show up nor break the lazy
    // iteration.
    List<Blob> snapshot = List.copyOf(chunks);
    return new SequenceInputStream(Iterators.asEnumeration(
        Iterators.transform(snapshot.iterator(), Blob::getInputStream)));
  }

  void append(final Blob chunk) {
    chunks.add(chunk);
    // The sum of the chunk sizes: chunks of 5 and 7 bytes give 12.
    length += chunk.getSize();
    touch();
  }

  void touch() {
    lastModified = Instant.now();
  }

  /**
   * The live list, not a copy; its size gives the index of the next chunk.
   */
  List<Blob> chunks() {
    return chunks;
  }
}
