/*
 * Registers the repository format under the name "docker", and NAME exposes the same string to
 * other code.
 */
package org.sonatype.nexus.repository.docker.internal;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Format;

/**
 * The Docker repository format.
 */
@Named(DockerFormat.NAME)
@Singleton
public class DockerFormat
    extends Format
{
  public static final String NAME = "docker";

  public DockerFormat() {
    super(NAME);
  }
}
