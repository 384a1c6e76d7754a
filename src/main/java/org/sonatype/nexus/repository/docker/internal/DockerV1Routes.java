/*
 * Builds the route matchers for the Docker Registry v1 API. Each factory returns a Route.Builder
 * whose matcher ANDs v1EnabledMatcher, which asks the request's repository whether v1 is enabled,
 * with an HTTP-method check and a path pattern. Repository-scoped paths accept both a
 * namespace/repository form and a bare repository form. v1ClientVersionMatcher differs: it selects
 * any /v1/ request from a client whose User-Agent docker_version is below 0.10 or cannot be
 * parsed.
 */
package org.sonatype.nexus.repository.docker.internal;

import org.eclipse.aether.util.version.GenericVersionScheme;
import org.eclipse.aether.version.InvalidVersionSpecificationException;
import org.eclipse.aether.version.Version;
import org.eclipse.aether.version.VersionScheme;
import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Matcher;
import org.sonatype.nexus.repository.view.Route;
import org.sonatype.nexus.repository.view.matchers.ActionMatcher;
import org.sonatype.nexus.repository.view.matchers.LiteralMatcher;
import org.sonatype.nexus.repository.view.matchers.PrefixMatcher;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;

import static org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers.and;
import static org.sonatype.nexus.repository.view.matchers.logic.LogicMatchers.or;

/**
 * Docker API v1 (Registry API) routes.
 */
public final class DockerV1Routes {

  public static final String V1_REPOSITORIES = "v1/repositories";

  public static final String V1_IMAGES = "v1/images";

  /**
   * One parser is used for both the 0.10 threshold and the client versions, so both sides compare
   * under the same ordering.
   */
  private static final VersionScheme SCHEME = new GenericVersionScheme();

  private static final Version VERSION_0_10;

  static {
    // Parsed in a static block because parseVersion declares a checked exception; a failure is
    // rethrown unchecked and stops class initialization.
    try {
      VERSION_0_10 = SCHEME.parseVersion("0.10");
    }
    catch (InvalidVersionSpecificationException e) {
      throw new RuntimeException(e);
    }
  }

  private DockerV1Routes() {
    // empty
  }

  /**
   * Matches v1 API requests from Docker clients older than v0.10.0
   */
  public static Route.Builder v1ClientVersionMatcher() {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new PrefixMatcher("/v1/"),
        new Matcher()
        {
          @Override
          public boolean matches(final Context context) {
            String dockerVersion = V1HandlersSupport.parseUserAgent(context).get("docker_version");
            try {
              // A missing docker_version gives false, so clients that report no version are not
              // matched; otherwise it is true when 0.10 is greater than the client version, e.g.
              // 0.9.1 matches but 0.10.0 and 1.6 do not.
              return dockerVersion != null && VERSION_0_10.compareTo(SCHEME.parseVersion(dockerVersion)) > 0;
            }
            catch (InvalidVersionSpecificationException ignored) {
              // A version string that cannot be parsed is treated as an old client and matches.
              return true;
            }
          }
        }));
  }

  /**
   * Matches the image index path for whatever HTTP method the caller passes, under either a
   * namespaced or a bare repository.
   */
  public static Route.Builder imageMatcher(final String httpMethod) {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(httpMethod),
        or(
            new TokenMatcher("/" + V1_REPOSITORIES + "/{namespace}/{repository}/images"),
            new TokenMatcher("/" + V1_REPOSITORIES + "/{repository}/images")
        )
    ));
  }

  /**
   * Only PUT is accepted, and the trailing slash is part of both patterns.
   */
  public static Route.Builder repositoryMatcher() {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(HttpMethods.PUT),
        or(
            new TokenMatcher("/" + V1_REPOSITORIES + "/{namespace}/{repository}/"),
            new TokenMatcher("/" + V1_REPOSITORIES + "/{repository}/")
        )
    ));
  }

  public static Route.Builder tagsMatcher() {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(HttpMethods.GET),
        or(
            new TokenMatcher("/" + V1_REPOSITORIES + "/{namespace}/{repository}/tags"),
            new TokenMatcher("/" + V1_REPOSITORIES + "/{repository}/tags")
        )
    ));
  }

  /**
   * Like tagsMatcher but with a {tag} token after tags/, and for the given method.
   */
  public static Route.Builder tagMatcher(final String httpMethod) {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(httpMethod),
        or(
            new TokenMatcher("/" + V1_REPOSITORIES + "/{namespace}/{repository}/tags/{tag}"),
            new TokenMatcher("/" + V1_REPOSITORIES + "/{repository}/tags/{tag}")
        )
    ));
  }

  /**
   * Literal matchers, so exactly /v1/users and /v1/users/ are accepted and no tokens are captured.
   */
  public static Route.Builder userMatcher(final String httpMethod) {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(httpMethod),
        or(
            new LiteralMatcher("/v1/users"),
            new LiteralMatcher("/v1/users/")
        )
    ));
  }

  /**
   * Layer routes carry no repository in the path; only {layerId} is captured.
   */
  public static Route.Builder layerJsonMatcher(final String httpMethod) {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(httpMethod),
        new TokenMatcher("/v1/images/{layerId}/json")
    ));
  }

  public static Route.Builder layerContentMatcher(final String httpMethod) {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(httpMethod),
        new TokenMatcher("/v1/images/{layerId}/layer")
    ));
  }

  public static Route.Builder layerAncestryMatcher() {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(HttpMethods.GET),
        new TokenMatcher("/v1/images/{layerId}/ancestry")
    ));
  }

  /**
   * Only PUT is accepted for the checksum path.
   */
  public static Route.Builder checksumMatcher() {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(HttpMethods.PUT),
        new TokenMatcher("/v1/images/{layerId}/checksum")
    ));
  }

  /**
   * The search query arrives as request parameters, so only the literal path is matched here.
   */
  public static Route.Builder searchMatcher() {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(HttpMethods.GET),
        new LiteralMatcher("/v1/search")
    ));
  }

  public static Route.Builder pingMatcher() {
    return new Route.Builder().matcher(and(
        DockerV1Routes::v1EnabledMatcher,
        new ActionMatcher(HttpMethods.GET),
        new LiteralMatcher("/v1/_ping")
    ));
  }

  /**
   * Reads the flag on each request from the repository's DockerV1Facet, so a change to the
   * repository's docker configuration applies without rebuilding the routes.
   */
  private static boolean v1EnabledMatcher(final Context context) {
    return context.getRepository().facet(DockerV1Facet.class).isV1Enabled();
  }

}
