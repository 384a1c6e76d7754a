// Stand-in for the host's facet base class: holds the repository and runs the lifecycle hooks.
package org.sonatype.nexus.repository;

import java.util.Optional;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.config.Configuration;

public abstract class FacetSupport
    extends ComponentSupport
    implements Facet
{
  public enum State
  {
    NEW, ATTACHED, INITIALISED, STARTED, STOPPED, DESTROYED
  }

  private Repository repository;

  private State state = State.NEW;

  @Override
  public void attach(final Repository repository) throws Exception {
    this.repository = repository;
    state = State.ATTACHED;
  }

  @Override
  public void validate(final Configuration configuration) throws Exception {
    doValidate(configuration);
  }

  @Override
  public void init() throws Exception {
    doInit(repository.getConfiguration());
    state = State.INITIALISED;
  }

  @Override
  public void start() throws Exception {
    doStart();
    state = State.STARTED;
  }

  @Override
  public void stop() throws Exception {
    doStop();
    state = State.STOPPED;
  }

  @Override
  public void destroy() throws Exception {
    doDestroy();
    state = State.DESTROYED;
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

  protected void doDestroy() throws Exception {
  }

  public State getState() {
    return state;
  }

  protected Repository getRepository() {
    return repository;
  }

  protected <T> T facet(final Class<T> type) {
    return repository.facet(type);
  }

  protected <T> Optional<T> optionalFacet(final Class<T> type) {
    return repository.optionalFacet(type);
  }
}
