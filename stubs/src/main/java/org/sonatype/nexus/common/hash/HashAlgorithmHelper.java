// Stand-in for the host's checksum helper: hashes a file with the given algorithms.
package org.sonatype.nexus.common.hash;

import com.google.common.hash.HashCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class HashAlgorithmHelper
{
  public Map<HashAlgorithm, HashCode> calculateChecksums(final File file, final Collection<HashAlgorithm> algorithms)
      throws IOException
  {
    try (InputStream in = Files.newInputStream(file.toPath())) {
      return Hashes.hash(algorithms, in);
    }
  }
}
