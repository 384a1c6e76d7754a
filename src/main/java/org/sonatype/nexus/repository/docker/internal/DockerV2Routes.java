/*
 * Builds the route matchers for the Docker Registry v2 API, each pairing an HTTP-method check with
 * a path pattern under /v2/. Image names may span several path segments, and manifest routes take
 * either a digest of the form algorithm:hex or a tag. deployMatcher is separate from the others:
 * it classifies a request as a deploy operation by its method and, for some methods, by its path.
 */
package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers.and;
import static org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers.or;

/**
 * Docker API v2 (Registry API) routes.
 */
public final class DockerV2Routes {


  public static final String V2 = "v2";

  /**
   * Splits a reference such as sha256:abc into digestAlg and digestHex tokens.
   */
  private static final String DIGEST = "{digestAlg}:{digestHex}";

  /**
   * The .+ pattern lets the name cross slashes, so library/ubuntu is captured whole as name.
   */
  private static final String NAME = "{name:.+}";

  private DockerV2Routes() {
    // empty
  }

  /**
   * The version-check endpoint, matched exactly for GET or HEAD.
   */
  public static Route.Builder v2ApiVersionCheckMatcher() {
    return new Route.Builder().matcher(and(
        new ActionMatcher(HttpMethods.GET, HttpMethods.HEAD),
        new LiteralMatcher("/v2/")
    ));
  }

  public static Route.Builder manifestsMatcher(final String... httpMethods) {
    // A reference with a colon can fit the digest form; one without a colon can fit only the tag
    // form.
    return new Route.Builder().matcher(and(
        new ActionMatcher(httpMethods),
        or(
            new TokenMatcher("/v2/" + NAME + "/manifests/" + DIGEST),
            new TokenMatcher("/v2/" + NAME + "/manifests/{tag}")
        )
    ));
  }

  /**
   * Same paths as manifestsMatcher, fixed to DELETE.
   */
  public static Route.Builder manifestsDeleteMatcher(){
    return new Route.Builder().matcher(and(
        new ActionMatcher(HttpMethods.DELETE),
        or(
            new TokenMatcher("/v2/" + NAME + "/manifests/" + DIGEST),
            new TokenMatcher("/v2/" + NAME + "/manifests/{tag}")
        )
    ));
  }

  public static Route.Builder blobsMatcher(final String... httpMethods) {
    return new Route.Builder().matcher(and(
        new ActionMatcher(httpMethods),
        new TokenMatcher("/v2/" + NAME + "/blobs/" + DIGEST)
    ));
  }

  /**
   * POST to uploads/ starts an upload; the overload below matches an existing upload by its {uuid}
   * for the given method.
   */
  public static Route.Builder blobUploadMatcher() {
    return new Route.Builder().matcher(and(
        new ActionMatcher(HttpMethods.POST),
        new TokenMatcher("/v2/" + NAME + "/blobs/uploads/")
    ));
  }

  public static Route.Builder blobUploadMatcher(final String httpMethod) {
    return new Route.Builder().matcher(and(
        new ActionMatcher(httpMethod),
        new TokenMatcher("/v2/" + NAME + "/blobs/uploads/{uuid}")
    ));
  }

  public static Route.Builder v2TagListMatcher() {
    return new Route.Builder().matcher(and(
        new ActionMatcher(HttpMethods.GET),
        new TokenMatcher("/v2/" + NAME + "/tags/list")
    ));
  }

  /**
   * The catalog path has no name segment.
   */
  public static Route.Builder v2CatalogMatcher() {
    return new Route.Builder().matcher(and(
        new ActionMatcher(HttpMethods.GET),
        new TokenMatcher("/v2/_catalog")
    ));
  }

  /**
   * Only GET is accepted for the token endpoint.
   */
  public static Route.Builder tokenAuthzMatcher() {
    return new Route.Builder().matcher(and(
            new ActionMatcher(HttpMethods.GET),
            new TokenMatcher("/v2/token")
    ));
  }

  /**
   * Matches any Docker V2 request that represents a deploy operation.
   */
  public static Route.Builder deployMatcher() {
    // True if any branch holds: GET /v2/library/app/manifests/latest matches none of them, while
    // HEAD /v2/library/app/blobs/sha256:abc matches the second branch.
    return new Route.Builder().matcher(or(
        // POST, DELETE, UPDATE and PATCH are all deploy methods, regardless of path.
        new ActionMatcher(HttpMethods.POST, HttpMethods.DELETE, "UPDATE", HttpMethods.PATCH),
        // HEAD is also a deploy method when it matches a blob path.
        and(new TokenMatcher("/" + V2 + "/" + NAME + "/blobs/" + DIGEST), new ActionMatcher(HttpMethods.HEAD)),
        // GET and PUT methods are also deploy methods when matches a chunk upload path.
        and(new TokenMatcher("/" + V2 + "/" + NAME + "/blobs/uploads/{uuid}"), new ActionMatcher(HttpMethods.GET, HttpMethods.PUT)),
        // PUT is also a deploy method when it matches a manifest path.
        and(new TokenMatcher("/" + V2 + "/" + NAME + "/manifests/{reference}"), new ActionMatcher(HttpMethods.PUT))
    ));
  }
}
