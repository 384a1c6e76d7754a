// Stand-in for the host's hashing utility: hashes a stream with one or several algorithms in one pass.
package org.sonatype.nexus.common.hash;

import com.google.common.hash.HashCode;
import com.google.common.hash.Hasher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Hashes
{
  private Hashes() {
  }

  public static HashCode hash(final HashAlgorithm algorithm, final InputStream in) throws IOException {
    return hash(List.of(algorithm), in).get(algorithm);
  }

  public static Map<HashAlgorithm, HashCode> hash(final Collection<HashAlgorithm> algorithms, final InputStream in)
      throws IOException
  {
    Map<HashAlgorithm, Hasher> hashers = new LinkedHashMap<>();
    algorithms.forEach(algorithm -> hashers.put(algorithm, algorithm.function().newHasher()));
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      for (Hasher hasher : hashers.values()) {
        hasher.putBytes(buffer, 0, read);
      }
    }
    Map<HashAlgorithm, HashCode> hashes = new LinkedHashMap<>();
    hashers.forEach((algorithm, hasher) -> hashes.put(algorithm, hasher.hash()));
    return hashes;
  }
}
