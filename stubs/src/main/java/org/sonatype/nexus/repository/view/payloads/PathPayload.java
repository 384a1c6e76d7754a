// Stand-in for the host's path payload: a file's bytes with a content type.
package org.sonatype.nexus.repository.view.payloads;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

public class PathPayload
    extends StreamPayload
{
  public PathPayload(final Path path, @Nullable final String contentType) {
    super(() -> Files.newInputStream(path), path.toFile().length(), contentType);
  }
}
