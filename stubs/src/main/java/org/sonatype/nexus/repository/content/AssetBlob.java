// Stand-in for the host's asset blob: the stored blob an asset refers to.
package org.sonatype.nexus.repository.content;

import java.time.OffsetDateTime;

public interface AssetBlob
{
  OffsetDateTime blobCreated();
}
