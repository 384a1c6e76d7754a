/*
 * Reads the docker section of a repository's configuration and answers whether the v1 API is
 * enabled for that repository. doValidate checks the section against Config, doConfigure reads it
 * into the config field, and isV1Enabled returns the flag from that field, so it relies on
 * doConfigure having run first.
 */
package org.sonatype.nexus.repository.docker.internal;

import javax.inject.Named;
import javax.validation.constraints.NotNull;

import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.ConfigurationFacet;

@Named
public class DockerV1FacetImpl
    extends FacetSupport
    implements DockerV1Facet
{

  static final String CONFIG_KEY = "docker";

  private Config config;

  @Override
  protected void doValidate(final Configuration configuration) throws Exception {
    facet(ConfigurationFacet.class).validateSection(configuration, CONFIG_KEY, Config.class);
  }

  @Override
  protected void doConfigure(final Configuration configuration) throws Exception {
    config = facet(ConfigurationFacet.class).readSection(configuration, CONFIG_KEY, Config.class);
    log.debug("Config: {}", config);
  }

  @Override
  public boolean isV1Enabled() {
    // Reads the field directly, so it fails with a NullPointerException if called before
    // doConfigure has set config.
    return config.v1Enabled;
  }

  /**
   * Configuration model for the Docker repository v1Enabled attribute.
   */
  static class Config
  {
    /**
     * On a primitive boolean this constraint cannot fail, since the value is never null.
     */
    @NotNull
    public boolean v1Enabled;

    @Override
    public String toString() {
      return getClass().getSimpleName() + "{" +
          "v1Enabled=" + v1Enabled +
          '}';
    }
  }
}
