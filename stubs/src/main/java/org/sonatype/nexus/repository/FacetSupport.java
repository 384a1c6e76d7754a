// Stand-in for the host's facet base class: holds the repository and runs the lifecycle hooks.
package org.sonatype.nexus.repository;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.config.Configuration;

/**
 * Stores the attached repository and forwards each lifecycle call to its do-hook; unlike Nexus
 * FacetSupport, it tracks no state and never checks call order.
 */
public abstract class FacetSupport
    extends ComponentSupport
    implements Facet
{
  public enum State
  {
    STARTED
  }

  private Repository repository;

  @Override
  public void attach(final Repository repository) throws Exception {
    this.repository = repository;
  }

  @Override
  public void validate(final Configuration configuration) throws Exception {
    doValidate(configuration);
  }

  @Override
  public void init() throws Exception {
    doInit(repository.getConfiguration());
  }

  @Override
  public void start() throws Exception {
    doStart();
  }

  @Override
  public void stop() throws Exception {
    doStop();
  }

  protected void doValidate(final Configuration configuration) throws Exception {
  }

  protected void doInit(final Configuration configuration) throws Exception {
    doConfigure(configuration);
  }

  protected void doConfigure(final Configuration configuration) throws Exception {
  }

  protected void doStart() throws Exception {
  }

  protected void doStop() throws Exception {
  }

  protected Repository getRepository() {
    return repository;
  }

  protected <T> T facet(final Class<T> type) {
    return repository.facet(type);
  }
}
