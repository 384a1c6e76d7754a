// Stand-in for the host's hash algorithm: a lower-case name and a Guava hash function.
package org.sonatype.nexus.common.hash;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import static com.google.common.base.Preconditions.checkNotNull;

@SuppressWarnings("deprecation")
public record HashAlgorithm(String name, HashFunction function)
{
  public static final HashAlgorithm SHA1 = new HashAlgorithm("sha1", Hashing.sha1());

  public static final HashAlgorithm SHA256 = new HashAlgorithm("sha256", Hashing.sha256());

  public HashAlgorithm {
    checkNotNull(name);
    checkNotNull(function);
  }
}
