package org.sonatype.nexus.repository.docker.internal;

import com.google.common.collect.Range;

import java.io.InputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.file.FileBlobStore;
import org.sonatype.nexus.repository.docker.internal.V2Exception.BlobUploadUnknown;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Chunked uploads: chunks in order only, unknown or discarded uuids, purge by age.
 */
class UploadManagerImplTest
{
  @TempDir
  Path directory;

  private BlobStore blobStore;

  private UploadManagerImpl uploads;

  @BeforeEach
  void setUp() {
    blobStore = new FileBlobStore("default", directory);
    uploads = new UploadManagerImpl(() -> blobStore, 4);
  }

  @Test
  void chunksMustContinueTheUpload() throws Exception {
    String uuid = uploads.startUpload("hosted").getUuid();
    assertEquals(Range.closedOpen(0L, 3L), uploads.add("hosted", uuid, Optional.of(Range.closed(0L, 2L)), bytes("abc")));
    // a chunk that skips or repeats bytes is refused and changes nothing
    assertThrows(InvalidUploadRangeException.class,
        () -> uploads.add("hosted", uuid, Optional.of(Range.closed(5L, 6L)), bytes("xy")));
    assertThrows(InvalidUploadRangeException.class,
        () -> uploads.add("hosted", uuid, Optional.of(Range.closed(0L, 1L)), bytes("xy")));
    // a range that does not match the chunk's size is refused too
    assertThrows(InvalidUploadRangeException.class,
        () -> uploads.add("hosted", uuid, Optional.of(Range.closed(3L, 9L)), bytes("de")));
    assertEquals(3, uploads.offset("hosted", uuid));

    Upload upload = uploads.complete("hosted", uuid, Optional.empty(), bytes("de"));
    assertEquals(5, upload.length());
    try (InputStream in = upload.getInputStream()) {
      assertEquals("abcde", new String(in.readAllBytes(), UTF_8));
    }
  }

  @Test
  void unknownOrDiscardedUploadsAreUnknown() throws Exception {
    assertThrows(BlobUploadUnknown.class, () -> uploads.offset("hosted", "no-such-uuid"));
    String uuid = uploads.startUpload("hosted").getUuid();
    uploads.add("hosted", uuid, Optional.empty(), bytes("abc"));
    // another repository does not see it
    assertThrows(BlobUploadUnknown.class, () -> uploads.add("other", uuid, Optional.empty(), bytes("d")));

    uploads.cancel("hosted", uuid);
    assertThrows(BlobUploadUnknown.class, () -> uploads.add("hosted", uuid, Optional.empty(), bytes("d")));
    assertEquals(0, blobStore.getBlobIdStream().count());
  }

  @Test
  void purgeCancelsUploadsOlderThanTheAge() throws Exception {
    String uuid = uploads.startUpload("hosted").getUuid();
    uploads.add("hosted", uuid, Optional.empty(), bytes("abc"));

    uploads.purgeUploads(Duration.ofHours(24));
    assertEquals(3, uploads.offset("hosted", uuid));

    uploads.purgeUploads(Duration.ZERO);
    assertThrows(BlobUploadUnknown.class, () -> uploads.offset("hosted", uuid));
    assertEquals(0, blobStore.getBlobIdStream().count());
  }

  private static BytesPayload bytes(final String text) {
    return new BytesPayload(text.getBytes(UTF_8), "application/octet-stream");
  }
}
