// Stand-in for the host's fluent blobs: ingests payloads into the repository's blob store.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Collection;

import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

public interface FluentBlobs
{
  /**
   * Stores the payload as a temporary blob, hashed with the algorithms while it streams in.
   */
  TempBlob ingest(Payload payload, Collection<HashAlgorithm> algorithms);
}
