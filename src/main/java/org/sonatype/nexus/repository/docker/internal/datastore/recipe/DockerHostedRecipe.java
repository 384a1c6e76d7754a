/*
 * Builds a hosted Docker repository from injected facets and a request router. The container calls
 * the constructor, then setDependencies; apply must come after both, because it reads the
 * providers and handlers that setDependencies stores. apply attaches facets one by one, first
 * calling configure so the view facet already holds its router. configure maps Docker V2 and V1
 * endpoints to ordered handler chains, most of which start with timing, then error handling,
 * security and the contributor hook before the endpoint handler. Two routes skip the security
 * handler: the token authorization route and the V1 client version check. The token authorization
 * route also has no timing handler, and any request no route matches gets a not-found response.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.content.maintenance.SingleAssetMaintenanceFacet;
import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerV1Routes;
import org.sonatype.nexus.repository.docker.internal.DockerV2Routes;
import org.sonatype.nexus.repository.docker.internal.V2CatalogHandler;
import org.sonatype.nexus.repository.docker.internal.V2TagListHandler;
import org.sonatype.nexus.repository.http.HttpHandlers;
import org.sonatype.nexus.repository.view.ConfigurableViewFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Router;
import org.sonatype.nexus.repository.view.ViewFacet;

/**
 * Docker hosted {@link Recipe} for components in datastore
 */
@AvailabilityVersion(from = "1.0")
@Named(DockerHostedRecipe.NAME)
@Singleton
public class DockerHostedRecipe
    extends DockerRecipeSupport
{
  public static final String NAME = "docker-hosted";

  /**
   * Held as a provider rather than an instance so that apply asks for the facet only when a
   * repository is being built, once per apply call.
   */
  private Provider<DockerHostedFacet> dockerHostedFacet;

  /**
   * Maintenance facet attached right after the content facet; it is requested through the generic
   * SingleAssetMaintenanceFacet type rather than a Docker-specific class.
   */
  private Provider<SingleAssetMaintenanceFacet> componentMaintenanceFacet;

  /**
   * Garbage collection facet, the last facet apply attaches, so every other facet is already on
   * the repository when it is added.
   */
  private Provider<DockerGCFacetImpl> dockerGCFacet;

  /**
   * Placed in the catalog route ahead of securityHandler, so it runs before the security check
   * does; the tag list handler below holds the same early position in its own route.
   */
  private V2CatalogHandler v2CatalogHandler;

  /**
   * Tag list handler used only by the V2 tag listing route, between catchExceptions and
   * securityHandler.
   */
  private V2TagListHandler v2TagListHandler;

  /**
   * Type and format are picked by name, hosted and docker, and handed to the superclass; every
   * other dependency arrives later through setDependencies.
   */
  @Inject
  public DockerHostedRecipe(@Named("hosted") final Type type, @Named("docker") final Format format)
  {
    super(type, format);
  }

  /**
   * Method injection runs after construction, so these fields are null until the container calls
   * it. Each argument goes through Preconditions.checkNotNull, which throws NullPointerException
   * at injection time instead of failing later inside apply.
   */
  @Inject
  public void setDependencies(
      final Provider<DockerHostedFacet> dockerHostedFacet,
      final Provider<SingleAssetMaintenanceFacet> componentMaintenanceFacet,
      final Provider<DockerGCFacetImpl> dockerGCFacet,
      final V2CatalogHandler v2CatalogHandler,
      final V2TagListHandler v2TagListHandler)
  {
    this.dockerHostedFacet = Preconditions.checkNotNull(dockerHostedFacet);
    this.componentMaintenanceFacet = Preconditions.checkNotNull(componentMaintenanceFacet);
    this.dockerGCFacet = Preconditions.checkNotNull(dockerGCFacet);
    this.v2CatalogHandler = Preconditions.checkNotNull(v2CatalogHandler);
    this.v2TagListHandler = Preconditions.checkNotNull(v2TagListHandler);
  }

  /**
   * Attaches facets in the sequence written, calling get on each provider. The view facet is built
   * and given its router by configure inside the same call, so it is fully configured before it is
   * attached. Any exception from a facet or from configure is passed to the caller through the
   * declared throws clause.
   */
  @Override
  public void apply(@Nonnull final Repository repository) throws Exception {
    repository.attach(securityFacet.get());
    repository.attach(configure(viewFacet.get()));
    repository.attach(dockerConnectorFacet.get());
    repository.attach(dockerHostedFacet.get());
    repository.attach(contentFacet.get());
    repository.attach(componentMaintenanceFacet.get());
    repository.attach(searchFacet.get());
    repository.attach(dockerV1Facet.get());
    repository.attach(browseFacet.get());
    repository.attach(dockerRestoreFacet.get());
    repository.attach(dockerGCFacet.get());
  }

  /**
   * Configure {@link ViewFacet}
   */
  private ViewFacet configure(final ConfigurableViewFacet facet) {
    // Collects every Docker route plus a default handler; nothing is routed until builder.create
    // is called at the end of configure and the result is given to the facet.
    Router.Builder builder = new Router.Builder();

    //Version check
    builder.route(DockerV2Routes.v2ApiVersionCheckMatcher()
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::v2ApiVersionCheck)
        .create());

    //Manifest (by tag or digest)
    builder.route(DockerV2Routes.manifestsMatcher("GET", "HEAD")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::contentDigest)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(partialFetchHandler)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(v2Handlers::getManifest)
        .create());

    // Manifest upload keeps contentDigest and contentHeadersHandler but leaves out
    // partialFetchHandler, conditionalRequestHandler and lastDownloadedHandler, which the GET and
    // HEAD manifest route above uses for reads.
    builder.route(DockerV2Routes.manifestsMatcher("PUT")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::contentDigest)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(contentHeadersHandler)
        .handler(v2Handlers::putManifest)
        .create());

    // Manifest deletion uses its own matcher instead of manifestsMatcher with a DELETE method. Its
    // chain has no digest or content header handlers, only the common prefix and deleteManifest.
    builder.route(DockerV2Routes.manifestsDeleteMatcher()
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::deleteManifest)
        .create());

    // blob upload routes supporting chunked uploads
    builder.route(DockerV2Routes.blobUploadMatcher()
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::postUploadRequest)
        .create());

    // Chunked blob upload is spread over routes that share blobUploadMatcher: the no-argument
    // matcher feeds postUploadRequest, and this PATCH route feeds patchUploadRequest. All of them
    // share the same five-handler prefix.
    builder.route(DockerV2Routes.blobUploadMatcher("PATCH")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::patchUploadRequest)
        .create());

    // The PUT step of the upload session goes to putUploadRequest, after the POST and PATCH routes
    // above.
    builder.route(DockerV2Routes.blobUploadMatcher("PUT")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::putUploadRequest)
        .create());

    // GET on an upload location is handled by getUploadRequest rather than by a blob download
    // handler.
    builder.route(DockerV2Routes.blobUploadMatcher("GET")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::getUploadRequest)
        .create());

    // DELETE on an upload location goes to deleteUploadRequest; blob deletion by digest has its
    // own route further down.
    builder.route(DockerV2Routes.blobUploadMatcher("DELETE")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::deleteUploadRequest)
        .create());

    //Blob download by digest
    builder.route(DockerV2Routes.blobsMatcher("HEAD")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::acceptRanges)
        .handler(v2Handlers::contentDigest)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(v2Handlers::getBlob)
        .create());

    // GET and HEAD both end in getBlob but differ in their chains: HEAD adds acceptRanges and has
    // no partialFetchHandler, while GET runs partialFetchHandler before the conditional and
    // content header handlers.
    builder.route(DockerV2Routes.blobsMatcher("GET")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::contentDigest)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(partialFetchHandler)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(lastDownloadedHandler)
        .handler(v2Handlers::getBlob)
        .create());

    // Blob deletion runs only the common prefix and deleteBlob, with no conditional, content
    // header or last-downloaded handling.
    builder.route(DockerV2Routes.blobsMatcher("DELETE")
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::catchExceptions)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v2Handlers::deleteBlob)
        .create());

    //Registry listing
    builder.route(DockerV2Routes.v2CatalogMatcher()
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::contentDigest)
        .handler(v2Handlers::catchExceptions)
        .handler(v2CatalogHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(partialFetchHandler)
        .handler(conditionalRequestHandler)
        .handler(lastDownloadedHandler)
        .handler(v2Handlers::getCatalog)
        .create());

    //Image listing
    builder.route(DockerV2Routes.v2TagListMatcher()
        .handler(timingHandler)
        .handler(v2Handlers::apiVersion)
        .handler(v2Handlers::contentDigest)
        .handler(v2Handlers::catchExceptions)
        .handler(v2TagListHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(partialFetchHandler)
        .handler(conditionalRequestHandler)
        .handler(lastDownloadedHandler)
        .handler(v2Handlers::getTagList)
        .create());

    //Version check
    builder.route(DockerV1Routes.v1ClientVersionMatcher()
        .handler(timingHandler)
        .handler(v1Handlers::v1Exception)
        .handler(handlerContributor)
        .handler((Context context) -> v1Handlers.oldDocker())
        .create());

    //Login
    builder.route(DockerV1Routes.userMatcher("GET")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::getUsers)
        .create());

    // User creation shares userMatcher with the GET login route above; only the HTTP method tells
    // the two apart, and both end in v1Handlers.
    builder.route(DockerV1Routes.userMatcher("POST")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::createUser)
        .create());

    //Search
    builder.route(DockerV1Routes.searchMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::search)
        .create());

    //Image metadata
    builder.route(DockerV1Routes.imageMatcher("GET")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(v1Handlers::v1Exception)
        .handler(lastDownloadedHandler)
        .handler(v1Handlers::xDockerEndpoints)
        .handler(v1Handlers::getImagesIndex)
        .create());

    //Image push
    builder.route(DockerV1Routes.imageMatcher("PUT")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::v1Exception)
        .handler(v1Handlers::xDockerEndpoints)
        .handler((Context context) -> v1Handlers.putImagesIndex(context, true))
        .create());

    //Repository push
    builder.route(DockerV1Routes.repositoryMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::v1Exception)
        .handler(v1Handlers::xDockerEndpoints)
        .handler((Context context) -> v1Handlers.putImagesIndex(context, false))
        .create());

    //Tag listing
    builder.route(DockerV1Routes.tagsMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(v1Handlers::v1Exception)
        .handler(lastDownloadedHandler)
        .handler(v1Handlers::getTags)
        .create());

    //Tag fetching
    builder.route(DockerV1Routes.tagMatcher("GET")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(v1Handlers::v1Exception)
        .handler(lastDownloadedHandler)
        .handler(v1Handlers::getTag)
        .create());

    //Tag push
    builder.route(DockerV1Routes.tagMatcher("PUT")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::v1Exception)
        .handler(v1Handlers::putTag)
        .create());

    //Layer JSON metadata fetching
    builder.route(DockerV1Routes.layerJsonMatcher("GET")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(v1Handlers::v1Exception)
        .handler(lastDownloadedHandler)
        .handler(v1Handlers::getLayerMetadata)
        .create());

    //Layer JSON metadata push
    builder.route(DockerV1Routes.layerJsonMatcher("PUT")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::v1Exception)
        .handler(v1Handlers::putLayerMetadata)
        .create());

    //Layer content fetching
    builder.route(DockerV1Routes.layerContentMatcher("GET")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(partialFetchHandler)
        .handler(v1Handlers::v1Exception)
        .handler(lastDownloadedHandler)
        .handler(v1Handlers::getLayerContent)
        .create());

    //Layer content push
    builder.route(DockerV1Routes.layerContentMatcher("PUT")
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::v1Exception)
        .handler(v1Handlers::putLayer)
        .create());

    //Layer checksum push
    builder.route(DockerV1Routes.checksumMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(v1Handlers::v1Exception)
        .handler(v1Handlers::putLayerChecksum)
        .create());

    //Layer ancestor
    builder.route(DockerV1Routes.layerAncestryMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler(conditionalRequestHandler)
        .handler(contentHeadersHandler)
        .handler(v1Handlers::v1Exception)
        .handler(lastDownloadedHandler)
        .handler(v1Handlers::getLayerAncestry)
        .create());

    //Ping
    builder.route(DockerV1Routes.pingMatcher()
        .handler(timingHandler)
        .handler(securityHandler)
        .handler(handlerContributor)
        .handler((Context context) -> v1Handlers.ping())
        .create());

    //AuthZ
    builder.route(DockerV2Routes.tokenAuthzMatcher()
        .handler(v2Handlers::tokenAuthzHandler)
        .create());
    // Added after every Docker route and before the default handler, so the browse-unsupported
    // route is the last explicit route in the router.
    addBrowseUnsupportedRoute(builder);
    // Requests matched by none of the routes above fall through to this not-found handler.
    builder.defaultHandlers(HttpHandlers.notFound());
    // The router is built once here and installed on the facet before apply attaches it, so the
    // facet never reaches the repository without routes.
    facet.configure(builder.create());

    // Returns the same facet it was given so that apply can configure and attach it in one
    // expression.
    return facet;
  }
}
