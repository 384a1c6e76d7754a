package org.sonatype.nexus.repository.docker.internal;

import com.google.common.reflect.TypeToken;

import java.util.List;

/**
 * Type tokens of Docker format attributes.
 */
public final class DockerAttributes
{
  /**
   * The layer ancestry: layer ids from the layer itself up to its root.
   */
  public static final TypeToken<List<String>> T_ANCESTRY = new TypeToken<List<String>>() { };

  /**
   * Constants only. Example ancestry: layer C with parent B under root A is [C, B, A].
   */
  private DockerAttributes() {
  }
}
