/*
 * Builds a Docker proxy repository. apply attaches the shared facets from DockerRecipeSupport plus
 * the proxy-specific ones, and configure assembles the request router that goes into the view
 * facet. Each route is a matcher followed by a chain of handlers. The helpers route, v2Route and
 * v2PaginableRoute build the common v1 asset, v2 asset and v2 paginated chains, using boolean
 * flags to add or skip optional steps. Dependencies arrive through two injected methods, inject in
 * the superclass and setDependencies here, and configure reads handlers filled by both, so both
 * must have run before apply.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.cache.NegativeCacheFacet;
import org.sonatype.nexus.repository.cache.NegativeCacheHandler;
import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerNotFoundHandler;
import org.sonatype.nexus.repository.docker.internal.DockerV1Routes;
import org.sonatype.nexus.repository.docker.internal.DockerV2ProxyTagsRequestExecutorFacet;
import org.sonatype.nexus.repository.docker.internal.DockerV2Routes;
import org.sonatype.nexus.repository.docker.internal.V2CatalogHandler;
import org.sonatype.nexus.repository.docker.internal.V2TagListHandler;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.proxy.ProxyHandler;
import org.sonatype.nexus.repository.purge.PurgeUnusedFacet;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;

import static com.google.common.base.Preconditions.checkNotNull;

@AvailabilityVersion(from = "1.0")
@Named(DockerProxyRecipe.NAME)
@Singleton
public class DockerProxyRecipe
    extends DockerRecipeSupport
{
  public static final String NAME = "docker-proxy";

  /**
   * Named flags for the boolean arguments below. All are always true, so a call site passes the
   * flag for true and its negation for false.
   */
  private static final boolean HANDLE_LIBRARY_REDIRECTS = true;

  private static final boolean USE_ROUTING_RULES = true;

  private static final boolean ACCEPT_RANGES = true;

  /**
   * Facets are held as providers, and apply calls get() on each one for the repository being
   * configured.
   */
  private Provider<DockerProxyFacetImpl> proxyFacet;

  private Provider<DockerV2ProxyTagsRequestExecutorFacet> tagsRequestExecutorFacet;

  private Provider<HttpClientFacet> httpClientFacet;

  private Provider<NegativeCacheFacet> negativeCacheFacet;

  private Provider<SingleAssetMaintenanceFacet> componentMaintenanceFacet;

  private Provider<DockerGCFacetImpl> dockerGCFacet;

  private Provider<PurgeUnusedFacet> purgeUnusedFacet;

  /**
   * Single handler instances, each placed into every route chain in configure that lists it.
   */
  private NegativeCacheHandler negativeCacheHandler;

  private DockerNotFoundHandler notFoundHandler;

  private ProxyHandler proxyHandler;

  private V2CatalogHandler v2CatalogHandler;

  private V2TagListHandler v2TagListHandler;

  /**
   * The qualifiers select the proxy Type and the docker Format, which are handed to RecipeSupport
   * through the superclass constructor.
   */
  @Inject
  public DockerProxyRecipe(@Named("proxy") final Type type,
                           @Named("docker") final Format format)
  {
    super(type, format);
  }

  /**
   * Under JSR-330 this runs after the superclass inject method, because superclass methods are
   * injected first. checkNotNull makes a missing binding throw a NullPointerException here rather
   * than later in apply or configure.
   */
  @Inject
  public void setDependencies(final Provider<DockerProxyFacetImpl> proxyFacet,
                              final Provider<DockerV2ProxyTagsRequestExecutorFacet> tagsRequestExecutorFacet,
                              final Provider<HttpClientFacet> httpClientFacet,
                              final Provider<NegativeCacheFacet> negativeCacheFacet,
                              final Provider<SingleAssetMaintenanceFacet> componentMaintenanceFacet,
                              final Provider<DockerGCFacetImpl> dockerGCFacet,
                              final Provider<PurgeUnusedFacet> purgeUnusedFacet,
                              final NegativeCacheHandler negativeCacheHandler,
                              final DockerNotFoundHandler notFoundHandler,
                              final ProxyHandler proxyHandler,
                              final V2CatalogHandler v2CatalogHandler,
                              final V2TagListHandler v2TagListHandler)
  {
    this.proxyFacet = checkNotNull(proxyFacet);
    this.tagsRequestExecutorFacet = checkNotNull(tagsRequestExecutorFacet);
    this.httpClientFacet = checkNotNull(httpClientFacet);
    this.negativeCacheFacet = checkNotNull(negativeCacheFacet);
    this.componentMaintenanceFacet = checkNotNull(componentMaintenanceFacet);
    this.dockerGCFacet = checkNotNull(dockerGCFacet);
    this.purgeUnusedFacet = checkNotNull(purgeUnusedFacet);
    this.negativeCacheHandler = checkNotNull(negativeCacheHandler);
    this.notFoundHandler = checkNotNull(notFoundHandler);
    this.proxyHandler = checkNotNull(proxyHandler);
    this.v2CatalogHandler = checkNotNull(v2CatalogHandler);
    this.v2TagListHandler = checkNotNull(v2TagListHandler);
  }

  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    // configure is called before the view facet is attached, so the facet already holds the full
    // router when it joins the repository.
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(httpClientFacet.get());
    repository.attach(negativeCacheFacet.get());
    repository.attach(dockerConnectorFacet.get());
    repository.attach(proxyFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(componentMaintenanceFacet.get());
    repository.attach(searchFacet.get());
    repository.attach(purgeUnusedFacet.get());
    repository.attach(dockerV1Facet.get());
    repository.attach(browseFacet.get());
    repository.attach(dockerRestoreFacet.get());
    repository.attach(dockerGCFacet.get());
    repository.attach(tagsRequestExecutorFacet.get());
  }

  private ViewFacet configure(final ConfigurableViewFacet facet) {
    Router.Builder builder = new Router.Builder();

    // The v2 base endpoint sets no asset kind and has no negative cache or proxy step. Its chain
    // runs apiVersion, catchExceptions and the security steps, then ends at v2ApiVersionCheck.
    builder.route(DockerV2Routes.v2ApiVersionCheckMatcher()
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::v2ApiVersionCheck)
        .create());

    // The third argument of v2Route switches the accept-ranges handler; every v2Route applies
    // routingRuleHandler. Manifests and blob GET run without accept-ranges.
    builder.route(v2Route(DockerV2Routes.manifestsMatcher("GET", "HEAD"), AssetKind.MANIFEST, !ACCEPT_RANGES));
    // Blob HEAD is the only v2Route passing ACCEPT_RANGES, so only this chain gets
    // v2Handlers::acceptRanges, inserted right after apiVersion.
    builder.route(v2Route(DockerV2Routes.blobsMatcher("HEAD"), AssetKind.BLOB, ACCEPT_RANGES));
    builder.route(v2Route(DockerV2Routes.blobsMatcher("GET"), AssetKind.BLOB, !ACCEPT_RANGES));
    // The tag list passes both flags as true, so its chain starts with dockerHubLibraryRedirect
    // and includes routingRuleHandler. The catalog route below passes both as false, so it starts
    // at timingHandler and has no routing-rule step.
    builder.route(v2PaginableRoute(
        DockerV2Routes.v2TagListMatcher(),
        AssetKind.TAG_LIST,
        v2TagListHandler,
        HANDLE_LIBRARY_REDIRECTS,
        USE_ROUTING_RULES));
    builder.route(v2PaginableRoute(
        DockerV2Routes.v2CatalogMatcher(),
        AssetKind.CATALOG,
        v2CatalogHandler,
        !HANDLE_LIBRARY_REDIRECTS,
        !USE_ROUTING_RULES));

    // The version probe is answered by v1Handlers.oldDocker() after only the timing and
    // v1Exception steps, with no security step in this chain.
    builder.route(DockerV1Routes.v1ClientVersionMatcher()
        .handler(timingHandler)
        .handler(v1Handlers::v1Exception)
        .handler(context -> v1Handlers.oldDocker())
        .create());

    // The v1 image, tags and tag lookups pass USE_ROUTING_RULES, so routingRuleHandler runs after
    // handlerContributor. The three layer routes below pass its negation and go from
    // handlerContributor straight to negativeCacheHandler.
    builder.route(route(DockerV1Routes.imageMatcher("GET"), AssetKind.IMAGES, USE_ROUTING_RULES));
    builder.route(route(DockerV1Routes.tagsMatcher(), AssetKind.TAGS, USE_ROUTING_RULES));
    builder.route(route(DockerV1Routes.tagMatcher("GET"), AssetKind.TAG, USE_ROUTING_RULES));

    builder.route(route(DockerV1Routes.layerJsonMatcher("GET"), AssetKind.LAYER_METADATA, !USE_ROUTING_RULES));
    builder.route(route(DockerV1Routes.layerContentMatcher("GET"), AssetKind.LAYER_CONTENT, !USE_ROUTING_RULES));
    builder.route(route(DockerV1Routes.layerAncestryMatcher(), AssetKind.LAYER_ANCESTRY, !USE_ROUTING_RULES));

    // Search still ends at proxyHandler, but it sets AssetKind.SEARCH after the security steps and
    // has no routing-rule, negative-cache, conditional, content-header or partial-fetch step.
    builder.route(DockerV1Routes.searchMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(context -> v1Handlers.assetKind(context, AssetKind.SEARCH))
        .handler(v1Handlers::v1Exception)
        .handler(lastDownloadedHandler)
        .handler(proxyHandler)
        .create());

    // Ping and the two user routes share the timing, security and contributor prefix, then answer
    // from v1Handlers without reaching proxyHandler.
    builder.route(DockerV1Routes.pingMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(context -> v1Handlers.ping())
        .create());

    builder.route(DockerV1Routes.userMatcher("GET")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::getUsers)
        .create());

    builder.route(DockerV1Routes.userMatcher("POST")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::createUser)
        .create());

    // Token authorization is a one-handler chain with no timing or security step ahead of it.
    builder.route(DockerV2Routes.tokenAuthzMatcher().handler(v2Handlers::tokenAuthzHandler).create());

    addBrowseUnsupportedRoute(builder);

    // Fallback for requests that match none of the routes registered above.
    builder.defaultHandlers(HttpHandlers.notFound());
    // The built router is installed into the same facet instance that is returned and then
    // attached by apply.
    facet.configure(builder.create());

    return facet;
  }

  /**
   * Builds a v1 asset chain. The asset kind is set before security, the optional routing-rule step
   * follows handlerContributor, and the chain ends with lastDownloadedHandler then proxyHandler.
   * Example: layerContentMatcher with useRoutingRules false gives timing,
   * assetKind(LAYER_CONTENT), security, contributor, then negativeCacheHandler directly.
   */
  private Route route(final Route.Builder builder, final AssetKind assetKind, final boolean useRoutingRules) {
    builder.handler(timingHandler)
        .handler(context -> v1Handlers.assetKind(context, assetKind))
        .handler(securityHandler)
        .handler(handlerContributor);
    if (useRoutingRules) {
      builder.handler(routingRuleHandler);
    }
    return builder.handler(negativeCacheHandler)
        .handler(v1Handlers::v1Exception)
        .handler(v1Handlers::validateLayerId)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(partialFetchHandler)
        .handler(v1Handlers::xDockerEndpoints)
        .handler(v1Handlers::nameAsCookie)
        .handler(lastDownloadedHandler)
        .handler(proxyHandler)
        .create();
  }

  /**
   * Builds a v2 manifest or blob chain. The library redirect and asset kind come first,
   * catchExceptions and notFoundHandler sit ahead of securityHandler, and contentDigest runs just
   * before lastDownloadedHandler and proxyHandler.
   */
  private Route v2Route(final Route.Builder builder, final AssetKind assetKind, final boolean acceptRanges) {
    builder.handler(timingHandler)
        .handler(v2Handlers::dockerHubLibraryRedirect)
        .handler(context -> v2Handlers.assetKind(context, assetKind))
        .handler(v2Handlers::apiVersion);
    if (acceptRanges) {
      builder.handler(v2Handlers::acceptRanges);
    }
    return builder.handler(v2Handlers::catchExceptions)
        .handler(notFoundHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(routingRuleHandler)
        .handler(negativeCacheHandler)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(partialFetchHandler)
        .handler(v2Handlers::contentDigest)
        .handler(lastDownloadedHandler)
        .handler(proxyHandler)
        .create();
  }

  /**
   * Builds the chain for paginated v2 listings, where paginable (the tag list or catalog handler)
   * sits just before lastDownloadedHandler and proxyHandler. When handleLibraryRedirects is true,
   * the redirect is added ahead of timingHandler, whereas v2Route puts timingHandler first.
   */
  private Route v2PaginableRoute(
      final Route.Builder builder,
      final AssetKind assetKind,
      final Handler paginable,
      final boolean handleLibraryRedirects,
      final boolean useRoutingRules)
  {
    if (handleLibraryRedirects) {
      builder.handler(v2Handlers::dockerHubLibraryRedirect);
    }
    builder.handler(timingHandler)
        .handler(context -> v2Handlers.assetKind(context, assetKind))
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(notFoundHandler)
        .handler(securityHandler)
        .handler(handlerContributor);
    if (useRoutingRules) {
      builder.handler(routingRuleHandler);
    }
    // catchExceptions is added a second time here, right before paginable, besides the one added
    // after apiVersion.
    return builder.handler(negativeCacheHandler)
        .handler(v2Handlers::catchExceptions)
        .handler(paginable)
        .handler(lastDownloadedHandler)
        .handler(proxyHandler)
        .create();
  }
}
