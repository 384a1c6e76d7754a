package org.sonatype.nexus.repository.docker.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.licensing.feature.Feature;

/**
 * The licensed feature that allows docker subdomain configuration.
 */
@Named
@Singleton
public class DockerSubdomainFeature
    implements Feature
{
  /**
   * The string getId reports; every instance reports the same one.
   */
  public static final String ID = "DockerSubdomain";

  @Override
  public String getId() {
    return ID;
  }
}
