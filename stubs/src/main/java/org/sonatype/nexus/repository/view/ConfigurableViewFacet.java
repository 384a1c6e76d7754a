// Stand-in for the host's configurable view facet: dispatches requests through the recipe's router.
package org.sonatype.nexus.repository.view;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

@Named
public class ConfigurableViewFacet
    extends FacetSupport
    implements ViewFacet
{
  private Router router;

  public void configure(final Router router) {
    this.router = checkNotNull(router);
  }

  @Override
  public Response dispatch(final Request request) throws Exception {
    checkState(router != null, "Router not configured");
    return router.dispatch(new Context(getRepository(), request));
  }
}
