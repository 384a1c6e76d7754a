// Stand-in for the host's file blob store: each blob is a bytes file beside a properties file of its headers.
package org.sonatype.nexus.blobstore.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.Blob;
import org.sonatype.nexus.blobstore.api.BlobId;
import org.sonatype.nexus.blobstore.api.BlobStore;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

public class FileBlobStore
    extends ComponentSupport
    implements BlobStore
{
  private static final String PROPERTIES = ".properties";

  private final String name;

  private final Path directory;

  public FileBlobStore(final String name, final Path directory) {
    this.name = checkNotNull(name);
    this.directory = io(() -> Files.createDirectories(directory));
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Blob create(final InputStream in, final Map<String, String> headers) {
    BlobId blobId = new BlobId(UUID.randomUUID().toString());
    io(() -> Files.copy(in, bytes(blobId)));
    return writeHeaders(blobId, headers);
  }

  @Override
  public Blob create(final Path sourceFile, final Map<String, String> headers) {
    BlobId blobId = new BlobId(UUID.randomUUID().toString());
    try {
      Files.createLink(bytes(blobId), sourceFile);
    }
    catch (IOException | UnsupportedOperationException e) {
      log.debug("Copying {} as it cannot be hard linked: {}", sourceFile, e.toString());
      io(() -> Files.copy(sourceFile, bytes(blobId), REPLACE_EXISTING));
    }
    return writeHeaders(blobId, headers);
  }

  @Override
  public synchronized Blob makePermanent(final BlobId blobId, final Map<String, String> headers) {
    Map<String, String> merged = new HashMap<>(checkNotNull(get(blobId), "Missing blob %s", blobId).getHeaders());
    merged.remove(TEMPORARY_BLOB_HEADER);
    merged.putAll(headers);
    return writeHeaders(blobId, merged);
  }

  @Nullable
  @Override
  public Blob get(final BlobId blobId) {
    Path file = properties(blobId);
    if (!Files.exists(file)) {
      return null;
    }
    Properties properties = new Properties();
    io(() -> {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      }
      return null;
    });
    return blob(blobId, properties);
  }

  @Override
  public boolean delete(final BlobId blobId, final String reason) {
    log.debug("Deleting blob {} of {}: {}", blobId, name, reason);
    // This stub removes both files at once; the host's file blob store only marks the blob as
    // deleted and leaves the actual removal to compaction.
    return io(() -> Files.deleteIfExists(properties(blobId)) | Files.deleteIfExists(bytes(blobId)));
  }

  /**
   * The ids present when called; blobs created while the stream is walked are not in it.
   */
  @Override
  public Stream<BlobId> getBlobIdStream() {
    return io(() -> {
      try (Stream<Path> files = Files.list(directory)) {
        return files.map(file -> file.getFileName().toString())
            .filter(file -> file.endsWith(PROPERTIES))
            .map(file -> new BlobId(file.substring(0, file.length() - PROPERTIES.length())))
            .toList();
      }
    }).stream();
  }

  @Override
  public boolean isStorageAvailable() {
    return Files.isDirectory(directory) && Files.isWritable(directory);
  }

  /**
   * This stub keeps every blob in one flat directory, unlike the host's store, which spreads blob
   * files over volume and chapter subdirectories.
   */
  private Path bytes(final BlobId blobId) {
    return directory.resolve(blobId.id() + ".bytes");
  }

  private Path properties(final BlobId blobId) {
    return directory.resolve(blobId.id() + PROPERTIES);
  }

  private Blob blob(final BlobId blobId, final Properties properties) {
    Map<String, String> headers = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> headers.put(key, properties.getProperty(key)));
    return new FileBlob(blobId, Map.copyOf(headers), bytes(blobId));
  }

  /**
   * Writes the headers that have a value.
   */
  private Blob writeHeaders(final BlobId blobId, final Map<String, String> headers) {
    Properties properties = new Properties();
    headers.forEach((key, value) -> {
      if (value != null) {
        properties.setProperty(key, value);
      }
    });
    io(() -> {
      try (OutputStream out = Files.newOutputStream(properties(blobId))) {
        properties.store(out, null);
      }
      return null;
    });
    return blob(blobId, properties);
  }

  private interface IoCall<T>
  {
    T call() throws IOException;
  }

  private static <T> T io(final IoCall<T> call) {
    try {
      return call.call();
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private record FileBlob(BlobId id, Map<String, String> headers, Path path)
      implements Blob
  {
    @Override
    public BlobId getId() {
      return id;
    }

    @Override
    public Map<String, String> getHeaders() {
      return headers;
    }

    @Override
    public InputStream getInputStream() {
      return io(() -> Files.newInputStream(path));
    }

    @Override
    public long getSize() {
      return io(() -> Files.size(path));
    }
  }
}
