/*
 * Validates and formats content digests. The compact constructor rejects a null or malformed part,
 * parse splits the text at its single colon and passes both parts to that constructor, and
 * toString joins them back with a colon.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A content digest such as {@code sha256:<hex>}: an algorithm and the hex-encoded hash.
 */
public record DockerDigest(String algorithm, String hash)
{
  /**
   * Lower-case alphanumeric runs joined by one of + . _ - (for example "sha256"), with no leading
   * or trailing separator.
   */
  private static final Pattern ALGORITHM = Pattern.compile("[a-z0-9]+(?:[+._-][a-z0-9]+)*");

  private static final Pattern HEX = Pattern.compile("[a-fA-F0-9]+");

  /**
   * Exactly one colon with text on both sides, so "a:b:c" and ":abc" both fail.
   */
  private static final Pattern DIGEST = Pattern.compile("([^:]+):([^:]+)");

  public DockerDigest {
    checkNotNull(algorithm);
    checkNotNull(hash);
    checkArgument(ALGORITHM.matcher(algorithm).matches(), "Invalid digest algorithm: %s", algorithm);
    // The hash may be hex of any non-zero length, in either case.
    checkArgument(HEX.matcher(hash).matches(), "Invalid digest hash: %s", hash);
  }

  /**
   * Parses {@code alg:hex}; anything else throws {@link IllegalArgumentException}.
   */
  public static DockerDigest parse(final String digest) {
    checkNotNull(digest);
    Matcher matcher = DIGEST.matcher(digest);
    checkArgument(matcher.matches(), "Invalid digest: %s", digest);
    return new DockerDigest(matcher.group(1), matcher.group(2));
  }

  @Override
  public String toString() {
    return algorithm + ":" + hash;
  }
}
