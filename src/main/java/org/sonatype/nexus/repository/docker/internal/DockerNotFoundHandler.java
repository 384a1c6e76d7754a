/*
 * Calls the rest of the handler chain first and then inspects the result, so it sees 404s from
 * every later handler. The route's AssetKind attribute picks which v2 exception is thrown.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;

/**
 * Turns a plain proxy miss (404 without a v2 error body) into the v2 error for the route's asset kind.
 */
@Named
@Singleton
public class DockerNotFoundHandler
    extends ComponentSupport
    implements Handler
{
  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    Response response = context.proceed();
    // Any non-404 passes through, and so does a 404 that already carries a JSON body.
    if (response.getStatus().getCode() != 404 || hasErrorBody(response)) {
      return response;
    }
    Map<String, String> tokens = V2Handlers.tokens(context);
    // A route without a name token, such as the catalog, reports the repository name.
    String name = tokens.getOrDefault("name", context.getRepository().getName());
    AssetKind assetKind = context.getAttributes().get(AssetKind.class);
    if (assetKind == AssetKind.MANIFEST) {
      // The presence of digest tokens tells a by-digest manifest route from a by-tag one.
      if (tokens.containsKey("digestAlg")) {
        throw new V2Exception.ManifestUnknownByDigest(name,
            new DockerDigest(tokens.get("digestAlg"), tokens.get("digestHex")));
      }
      throw new V2Exception.ManifestUnknownByTag(name, tokens.get("tag"));
    }
    if (assetKind == AssetKind.BLOB) {
      // The DockerDigest constructor throws on null or malformed tokens, so this depends on blob
      // routes supplying both.
      throw new V2Exception.BlobNotFound(new DockerDigest(tokens.get("digestAlg"), tokens.get("digestHex")));
    }
    if (assetKind == AssetKind.TAG_LIST || assetKind == AssetKind.CATALOG) {
      throw new V2Exception.NameUnknown(name);
    }
    // Any other asset kind keeps the plain 404.
    return response;
  }

  private static boolean hasErrorBody(final Response response) {
    String contentType = response.getPayload() != null ? response.getPayload().getContentType() : null;
    return contentType != null && contentType.contains("json");
  }
}
