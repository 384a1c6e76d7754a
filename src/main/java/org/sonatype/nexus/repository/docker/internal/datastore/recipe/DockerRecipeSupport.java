/*
 * Holds the facet providers and handlers that Docker recipes share, filled through one injected
 * method and read directly by subclasses such as DockerProxyRecipe. Subclasses call get() on the
 * provider fields in apply to obtain the facets they attach, and place the handler fields into the
 * route chains they build.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import javax.inject.Inject;
import javax.inject.Provider;

import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.RecipeSupport;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.browse.BrowseFacet;
import org.sonatype.nexus.repository.content.search.SearchFacet;
import org.sonatype.nexus.repository.docker.DockerConnectorFacet;
import org.sonatype.nexus.repository.docker.datastore.restore.DockerRestoreFacet;
import org.sonatype.nexus.repository.docker.internal.DockerSecurityFacet;
import org.sonatype.nexus.repository.docker.internal.DockerV1Facet;
import org.sonatype.nexus.repository.docker.internal.V2Handlers;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.docker.internal.datastore.V1Handlers;
import org.sonatype.nexus.repository.http.PartialFetchHandler;
import org.sonatype.nexus.repository.routing.RoutingRuleHandler;
import org.sonatype.nexus.repository.security.SecurityHandler;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.handlers.ConditionalRequestHandler;
import org.sonatype.nexus.repository.view.handlers.ContentHeadersHandler;
import org.sonatype.nexus.repository.view.handlers.HandlerContributor;
import org.sonatype.nexus.repository.view.handlers.LastDownloadedHandler;
import org.sonatype.nexus.repository.view.handlers.TimingHandler;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Package-private and abstract: subclasses pass Type and Format through the constructor and read
 * the protected fields, which stay null until inject has run.
 */
abstract class DockerRecipeSupport
    extends RecipeSupport
{
  /**
   * Held as providers, so a subclass resolves each facet by calling get() when it applies the
   * recipe to a repository.
   */
  protected Provider<DockerRestoreFacet> dockerRestoreFacet;

  protected Provider<DockerSecurityFacet> securityFacet;

  protected Provider<ConfigurableViewFacet> viewFacet;

  protected Provider<DockerContentFacet> contentFacet;

  protected Provider<BrowseFacet> browseFacet;

  protected Provider<DockerV1Facet> dockerV1Facet;

  protected Provider<DockerConnectorFacet> dockerConnectorFacet;

  /**
   * timingHandler and the other handler fields each hold one instance, shared by every route chain
   * that a subclass adds it to.
   */
  protected TimingHandler timingHandler;

  protected Provider<SearchFacet> searchFacet;

  protected SecurityHandler securityHandler;

  protected PartialFetchHandler partialFetchHandler;

  protected RoutingRuleHandler routingRuleHandler;

  protected ConditionalRequestHandler conditionalRequestHandler;

  protected ContentHeadersHandler contentHeadersHandler;

  protected LastDownloadedHandler lastDownloadedHandler;

  protected HandlerContributor handlerContributor;

  protected V1Handlers v1Handlers;

  protected V2Handlers v2Handlers;

  /**
   * Passes the subclass's Type and Format to RecipeSupport; the proxy subclass supplies the proxy
   * type and docker format chosen by its qualifiers.
   */
  protected DockerRecipeSupport(final Type type, final Format format) {
    super(type, format);
  }

  /**
   * Under JSR-330 this runs before any injected method declared in a subclass, such as
   * setDependencies in DockerProxyRecipe. Each argument goes through checkNotNull, so a null
   * throws a NullPointerException at that point and leaves the fields after it unset.
   */
  @Inject
  public void inject(
      final Provider<DockerRestoreFacet> dockerRestoreFacet,
      final Provider<DockerSecurityFacet> securityFacet,
      final Provider<ConfigurableViewFacet> viewFacet,
      final Provider<DockerContentFacet> contentFacet,
      final Provider<BrowseFacet> browseFacet,
      final Provider<DockerV1Facet> dockerV1Facet,
      final Provider<DockerConnectorFacet> dockerConnectorFacet,
      final TimingHandler timingHandler,
      final Provider<SearchFacet> searchFacet,
      final SecurityHandler securityHandler,
      final PartialFetchHandler partialFetchHandler,
      final RoutingRuleHandler routingRuleHandler,
      final ConditionalRequestHandler conditionalRequestHandler,
      final ContentHeadersHandler contentHeadersHandler,
      final LastDownloadedHandler lastDownloadedHandler,
      final HandlerContributor handlerContributor,
      final V1Handlers v1Handlers,
      final V2Handlers v2Handlers)
  {
    this.dockerRestoreFacet = checkNotNull(dockerRestoreFacet);
    this.securityFacet = checkNotNull(securityFacet);
    this.viewFacet = checkNotNull(viewFacet);
    this.contentFacet = checkNotNull(contentFacet);
    this.browseFacet = checkNotNull(browseFacet);
    this.dockerV1Facet = checkNotNull(dockerV1Facet);
    this.dockerConnectorFacet = checkNotNull(dockerConnectorFacet);
    this.timingHandler = checkNotNull(timingHandler);
    this.searchFacet = checkNotNull(searchFacet);
    this.securityHandler = checkNotNull(securityHandler);
    this.partialFetchHandler = checkNotNull(partialFetchHandler);
    this.routingRuleHandler = checkNotNull(routingRuleHandler);
    this.conditionalRequestHandler = checkNotNull(conditionalRequestHandler);
    this.contentHeadersHandler = checkNotNull(contentHeadersHandler);
    this.lastDownloadedHandler = checkNotNull(lastDownloadedHandler);
    this.handlerContributor = checkNotNull(handlerContributor);
    this.v1Handlers = checkNotNull(v1Handlers);
    this.v2Handlers = checkNotNull(v2Handlers);
  }
}
