package org.sonatype.nexus.repository.docker;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

import runner.ConnectorManager;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Opens the repository's Docker connector, an HTTP port serving the repository at the root, when the
 * repository's {@code docker.httpPort} attribute is set; closes it on stop.
 */
@Named
public class DockerConnectorFacet
    extends FacetSupport
{
  private final ConnectorManager connectorManager;

  /**
   * Set only after a successful open, so stop closes only a connector that this facet opened.
   */
  private boolean open;

  @Inject
  public DockerConnectorFacet(final ConnectorManager connectorManager) {
    this.connectorManager = checkNotNull(connectorManager);
  }

  @Override
  protected void doStart() throws Exception {
    // A repository with no "docker" attribute map, or no httpPort in it, gets no connector.
    Map<String, Object> docker = getRepository().getConfiguration().getAttributes().get("docker");
    Object httpPort = docker != null ? docker.get("httpPort") : null;
    if (httpPort != null) {
      // The port must be stored as a number; any other type fails the start with a
      // ClassCastException.
      connectorManager.open(getRepository(), ((Number) httpPort).intValue());
      open = true;
    }
  }

  @Override
  protected void doStop() {
    if (open) {
      connectorManager.close(getRepository());
      open = false;
    }
  }
}
