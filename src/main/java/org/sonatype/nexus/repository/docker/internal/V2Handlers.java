/*
 * Implements the Docker Registry HTTP API v2 endpoints as handler methods that routes bind to,
 * together with decorators that wrap the rest of the handler chain. Path tokens captured by the
 * route matcher are read through tokens(), stored-content work goes to DockerHostedFacet, and
 * responses are built here with the digest, upload-UUID, Location and Range headers. Handlers
 * signal failures by throwing, and catchExceptions turns them into {"errors":[...]} bodies, so
 * that decorator has to run outside the content handlers. JSON bodies are written by a single
 * static ObjectMapper.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.ShiroException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.content.IllegalOperationException;
import org.sonatype.nexus.repository.docker.internal.security.DockerTokenManager;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.repository.view.matchers.token.TokenMatcher;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Docker Registry HTTP API v2 handlers, shared by the hosted and proxy recipes.
 */
@Named
@Singleton
public class V2Handlers
    extends ComponentSupport
{
  public static final String API_VERSION_HEADER = "Docker-Distribution-API-Version";

  public static final String API_VERSION = "registry/2.0";

  public static final String CONTENT_DIGEST_HEADER = "Docker-Content-Digest";

  public static final String UPLOAD_UUID_HEADER = "Docker-Upload-UUID";

  /**
   * Remote hosts that mean the proxy points at Docker Hub, where one-segment names live under library/.
   */
  static final Set<String> DOCKER_HUB_HOSTS = ImmutableSet.of("registry-1.docker.io", "index.docker.io");

  /**
   * Name components as the registry spec gives them, joined by slashes.
   */
  private static final String NAME_COMPONENT = "[a-z0-9]+(?:(?:[._]|__|[-]*)[a-z0-9]+)*";

  /**
   * Example: "library/ubuntu" and "my.org_x/app-1" match, while "Ubuntu", "a//b" and "-a" do not,
   * because every component must start and end with a lowercase letter or digit.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile(NAME_COMPONENT + "(?:/" + NAME_COMPONENT + ")*");

  /**
   * Accepts "0-1023", "bytes 0-1023" and "bytes=0-1023/4096"; start and end are groups 1 and 2,
   * and any total after the slash is ignored.
   */
  private static final Pattern CONTENT_RANGE = Pattern.compile("(?:bytes[ =])?(\\d+)-(\\d+)(?:/\\S+)?");

  /**
   * One instance shared by every call; a configured ObjectMapper can write concurrently, which
   * suits the singleton.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Used only by tokenAuthzHandler.
   */
  private final DockerTokenManager tokenManager;

  @Inject
  public V2Handlers(final DockerTokenManager tokenManager) {
    this.tokenManager = checkNotNull(tokenManager);
  }

  // == Chain decorators ==

  public Response apiVersion(final Context context) throws Exception {
    Response response = context.proceed();
    // Set after the inner handlers return, so every returned response, error bodies included,
    // carries the version; a thrown exception bypasses it.
    response.getHeaders().set(API_VERSION_HEADER, API_VERSION);
    return response;
  }

  /**
   * Turns failures of the rest of the chain into the v2 error body {"errors":[...]}.
   */
  public Response catchExceptions(final Context context) throws Exception {
    // Catch order matters: without the ShiroException branch, security failures would fall into
    // the generic Exception branch and become a 500 instead of reaching the security layer.
    try {
      return context.proceed();
    }
    catch (V2Exception e) {
      // Expected client errors are logged only at debug; the exception's own status and error list
      // become the body.
      log.debug("V2 error on {}: {}", context.getRequest(), e.getMessage());
      return errorResponse(e.getHttpCode(), e.getErrors());
    }
    catch (IllegalOperationException e) {
      // the repository's write policy refuses the change
      return errorResponse(400, List.of(V2Error.DENIED.withDetail(e.getMessage())));
    }
    catch (ShiroException e) {
      // authentication and authorization failures are answered by the security layer
      throw e;
    }
    catch (Exception e) {
      // Anything else, unchecked exceptions included, is logged with its stack trace and answered
      // 500 UNKNOWN, with the exception message, possibly null, as detail.
      log.warn("Failed to handle {}", context.getRequest(), e);
      return errorResponse(500, List.of(V2Error.UNKNOWN.withDetail(e.getMessage())));
    }
  }

  public Response contentDigest(final Context context) throws Exception {
    Response response = context.proceed();
    // Adds the header only if no inner handler set one and the payload is Content, whose
    // attributes may hold the digest; otherwise the response is left untouched.
    if (!response.getHeaders().contains(CONTENT_DIGEST_HEADER) && response.getPayload() instanceof Content) {
      withDigest(response, (Content) response.getPayload());
    }
    return response;
  }

  public Response acceptRanges(final Context context) throws Exception {
    Response response = context.proceed();
    response.getHeaders().set("Accept-Ranges", "bytes");
    return response;
  }

  /**
   * Keeps the asset kind of the route for the proxy facet and the not-found handler.
   */
  public Response assetKind(final Context context, final AssetKind assetKind) throws Exception {
    context.getAttributes().set(AssetKind.class, assetKind);
    return context.proceed();
  }

  /**
   * On a proxy of Docker Hub, a one-segment image name is an official image under library/.
   */
  public Response dockerHubLibraryRedirect(final Context context) throws Exception {
    String name = tokens(context).get("name");
    // Names containing a slash are already namespaced, and repositories without a Docker Hub
    // remote pass straight through.
    if (name == null || name.contains("/") || !isDockerHub(context)) {
      return context.proceed();
    }
    // the route matched /v2/<name>/..., so the image name is the path's second segment
    Request request = context.getRequest();
    // Example: /v2/ubuntu/manifests/latest becomes /v2/library/ubuntu/manifests/latest; substring
    // drops only the leading "/v2/".
    StringBuilder location = new StringBuilder("/v2/library/").append(request.getPath().substring("/v2/".length()));
    String separator = "?";
    // Only the paging parameters n and last are carried over, form-escaped, and any other query
    // parameter is dropped; e.g. n=10 and last="a b" give ?n=10&last=a+b.
    for (String key : List.of("n", "last")) {
      String value = request.getParameters().get(key);
      if (value != null) {
        location.append(separator).append(key).append('=').append(UrlEscapers.urlFormParameterEscaper().escape(value));
        separator = "&";
      }
    }
    // A 302 with no body; the repeated request names library/..., which contains a slash and so
    // passes this decorator.
    return new Response.Builder().status(Status.success(302)).header("Location", location.toString()).build();
  }

  // == Version check and token ==

  public Response v2ApiVersionCheck(final Context context) {
    // Always answers 200 with an empty JSON object; nothing here checks the caller.
    return json(200, "{}");
  }

  public Response tokenAuthzHandler(final Context context) {
    String token = tokenManager.authenticate();
    // A null token means the caller could not be authenticated, answered as 401 UNAUTHORIZED.
    if (token == null) {
      return errorResponse(401, List.of(V2Error.UNAUTHORIZED));
    }
    Map<String, String> body = new LinkedHashMap<>();
    // The same value goes under both token and access_token, the two field names token clients
    // read, and LinkedHashMap keeps that order in the JSON.
    body.put("token", token);
    body.put("access_token", token);
    return json(200, toJson(body));
  }

  // == Manifests ==

  public Response getManifest(final Context context) throws IOException {
    DockerHostedFacet facet = hosted(context);
    Map<String, String> tokens = tokens(context);
    String name = tokens.get("name");
    DockerDigest digest = digest(tokens);
    // A digest in the path takes precedence over a tag; only the tag lookup is told which schema
    // the Accept header allows.
    Content content = digest != null
        ? facet.getManifestByDigest(name, digest)
        : facet.getManifestByTag(name, tokens.get("tag"), acceptedSchema(context.getRequest()));
    return withDigest(ok(content), content);
  }

  public Response putManifest(final Context context) throws IOException {
    DockerHostedFacet facet = hosted(context);
    Map<String, String> tokens = tokens(context);
    // Validated here before anything is stored; getManifest and the delete handlers use the name
    // token unchecked.
    String name = checkName(tokens.get("name"));
    DockerDigest digest = digest(tokens);
    // A request without a body gets an empty payload, so the facet never receives null.
    Payload payload = payloadOrEmpty(context);
    Content content;
    try {
      content = digest != null
          ? facet.putManifestByDigest(name, digest, payload, true)
          : facet.putManifestByTag(name, tokens.get("tag"), payload, true);
    }
    catch (JsonProcessingException e) {
      // Invalid JSON becomes a ManifestInvalid V2Exception; other IOExceptions reach
      // catchExceptions and become a 500.
      throw new V2Exception.ManifestInvalid("manifest is not valid JSON");
    }
    // Location and the digest header use the digest the facet stored, not the tag or digest from
    // the URL; String.valueOf turns a missing attribute into "null".
    String stored = String.valueOf(content.getAttributes().get(CONTENT_DIGEST_HEADER));
    return new Response.Builder()
        .status(Status.success(201))
        .header("Location", "/v2/" + name + "/manifests/" + stored)
        .header(CONTENT_DIGEST_HEADER, stored)
        .build();
  }

  public Response deleteManifest(final Context context) {
    DockerHostedFacet facet = hosted(context);
    Map<String, String> tokens = tokens(context);
    DockerDigest digest = digest(tokens);
    // With a digest the manifest itself is deleted; with a tag only that tag is removed.
    if (digest != null) {
      facet.deleteManifestByDigest(tokens.get("name"), digest);
    }
    else {
      facet.deleteTag(tokens.get("name"), tokens.get("tag"));
    }
    return status(202);
  }

  // == Blobs ==

  public Response getBlob(final Context context) {
    DockerDigest digest = digest(tokens(context));
    Response response = ok(hosted(context).getBlob(digest));
    // The header echoes the requested digest rather than reading content attributes.
    response.getHeaders().set(CONTENT_DIGEST_HEADER, digest.toString());
    return response;
  }

  public Response deleteBlob(final Context context) {
    hosted(context).deleteBlob(digest(tokens(context)));
    return status(202);
  }

  // == Uploads ==

  /**
   * Starts an upload; with ?digest= the body is the whole blob (monolithic upload).
   */
  public Response postUploadRequest(final Context context) throws IOException {
    DockerHostedFacet facet = hosted(context);
    String name = checkName(tokens(context).get("name"));
    String digestParam = context.getRequest().getParameters().get("digest");
    // Monolithic case: the blob is stored in one step and answered 201 at its blob URL, without
    // opening an upload session.
    if (digestParam != null) {
      UploadCompletion completion = facet.uploadBlob(name, parseDigest(digestParam), payloadOrEmpty(context));
      return blobCreated(name, completion.getDigest());
    }
    // Otherwise a session is opened, and its id is returned with 202 and Range 0-0, since range(0)
    // clamps to zero.
    return uploadResponse(202, name, facet.beginBlobUpload(name), 0);
  }

  public Response patchUploadRequest(final Context context) throws IOException {
    DockerHostedFacet facet = hosted(context);
    Map<String, String> tokens = tokens(context);
    String name = tokens.get("name");
    String uuid = tokens.get("uuid");
    // Without Content-Range the facet is given Optional.empty; a malformed header is rejected
    // earlier with 416.
    Range<Long> range = facet.uploadBlobChunk(name, uuid, contentRange(context.getRequest()),
        context.getRequest().getPayload());
    // The facet's upper endpoint is passed to range() as a length, so an upper endpoint of 1024 is
    // reported as Range 0-1023.
    return uploadResponse(202, name, uuid, range.upperEndpoint());
  }

  public Response putUploadRequest(final Context context) throws IOException {
    DockerHostedFacet facet = hosted(context);
    Map<String, String> tokens = tokens(context);
    String name = tokens.get("name");
    String digestParam = context.getRequest().getParameters().get("digest");
    // Completing an upload requires the digest query parameter; without it the request fails with
    // DIGEST_INVALID before the facet is called.
    if (digestParam == null) {
      throw new V2Exception.DigestInvalid("digest parameter missing");
    }
    // The final PUT may carry a last chunk with its Content-Range, passed to the facet together
    // with the expected digest.
    UploadCompletion completion = facet.completeBlobUpload(name, tokens.get("uuid"), parseDigest(digestParam),
        contentRange(context.getRequest()), context.getRequest().getPayload());
    return blobCreated(name, completion.getDigest());
  }

  public Response getUploadRequest(final Context context) throws IOException {
    Map<String, String> tokens = tokens(context);
    String name = tokens.get("name");
    String uuid = tokens.get("uuid");
    // Reports the stored offset as Range; an offset of 0 gives 0-0, the same as a fresh upload.
    return uploadResponse(204, name, uuid, hosted(context).getUploadOffset(name, uuid));
  }

  public Response deleteUploadRequest(final Context context) throws IOException {
    Map<String, String> tokens = tokens(context);
    hosted(context).cancelBlobUpload(tokens.get("name"), tokens.get("uuid"));
    return status(204);
  }

  // == Listings ==

  public Response getCatalog(final Context context) throws IOException {
    return ok(hosted(context).getCatalog());
  }

  public Response getTagList(final Context context) throws IOException {
    return ok(hosted(context).getTagList(tokens(context).get("name")));
  }

  // == Helpers ==

  public static Map<String, String> tokens(final Context context) {
    // Falls back to an empty map when no token matcher ran, so callers get null for each token
    // instead of a NullPointerException.
    TokenMatcher.State state = context.getAttributes().get(TokenMatcher.State.class);
    return state != null ? state.getTokens() : Map.of();
  }

  /**
   * The schema a client can read: schema 1 only when its Accept names schema 1 and no schema 2 or OCI type.
   */
  static V2Manifest.SchemaVersion acceptedSchema(final Request request) {
    // Example: an Accept of only application/vnd.docker.distribution.manifest.v1+json gives
    // Schema1, while adding a type that IMAGE_MANIFEST or IMAGE_INDEX matches, or sending no
    // Accept, gives Schema2.
    List<String> accept = request.getHeaders().getAll("Accept");
    boolean schema2 = MediaType.IMAGE_MANIFEST.matchesAny(accept) || MediaType.IMAGE_INDEX.matchesAny(accept);
    // A substring test, so the signed v1 type ending in +prettyjws also counts as schema 1.
    boolean schema1 = accept.stream().anyMatch(value -> value.contains("application/vnd.docker.distribution.manifest.v1"));
    return schema1 && !schema2 ? V2Manifest.SchemaVersion.Schema1 : V2Manifest.SchemaVersion.Schema2;
  }

  static boolean isDockerHub(final Context context) {
    // Reads the proxy section of the repository configuration; a repository without one is never
    // treated as Docker Hub.
    Map<String, Object> proxy = context.getRepository().getConfiguration().getAttributes().get("proxy");
    Object remoteUrl = proxy != null ? proxy.get("remoteUrl") : null;
    if (remoteUrl == null) {
      return false;
    }
    // A malformed URL makes URI.create throw IllegalArgumentException, and a URL without a host
    // yields false; the host is lowercased, so Registry-1.Docker.io matches.
    String host = URI.create(remoteUrl.toString().trim()).getHost();
    return host != null && DOCKER_HUB_HOSTS.contains(host.toLowerCase());
  }

  static Response errorResponse(final int code, final List<V2Error> errors) {
    // Status.failure is used whatever code is passed, and the errors are wrapped in
    // V2FailureResult and written by the shared mapper.
    return new Response.Builder()
        .status(Status.failure(code))
        .payload(new StringPayload(toJson(new V2FailureResult(errors)), "application/json"))
        .build();
  }

  @Nullable
  private static DockerDigest digest(final Map<String, String> tokens) {
    // Routes split a digest into digestAlg and digestHex; without digestAlg it is a tag route and
    // null is returned. Example: sha256 and abc123 are joined as "sha256:abc123" before parsing.
    String alg = tokens.get("digestAlg");
    return alg == null ? null : parseDigest(alg + ":" + tokens.get("digestHex"));
  }

  private static DockerDigest parseDigest(final String value) {
    try {
      return DockerDigest.parse(value);
    }
    catch (IllegalArgumentException e) {
      // A parse failure becomes DIGEST_INVALID, so a bad digest is a client error rather than a
      // 500 from the generic catch.
      throw new V2Exception.DigestInvalid("invalid digest: " + value);
    }
  }

  private static String checkName(final String name) {
    // A null name, one longer than 255 characters, or one that fails NAME_PATTERN all fail as
    // NAME_INVALID; String.valueOf keeps a null name printable.
    if (name == null || name.length() > 255 || !NAME_PATTERN.matcher(name).matches()) {
      throw new V2Exception.NameInvalid(String.valueOf(name), "invalid repository name");
    }
    return name;
  }

  private static Optional<Range<Long>> contentRange(final Request request) {
    String value = request.getHeaders().get("Content-Range");
    if (value == null || value.isBlank()) {
      return Optional.empty();
    }
    Matcher matcher = CONTENT_RANGE.matcher(value.trim());
    if (!matcher.matches()) {
      throw new V2Exception(416, V2Error.BLOB_UPLOAD_INVALID.withDetail("invalid Content-Range: " + value));
    }
    // Range.closed throws IllegalArgumentException when start exceeds end, and digits too long for
    // a long throw NumberFormatException; both reach catchExceptions as a 500.
    return Optional.of(Range.closed(Long.parseLong(matcher.group(1)), Long.parseLong(matcher.group(2))));
  }

  private static String range(final long length) {
    // Formats a length as a Range header value: 1024 gives 0-1023, and the clamp makes 0 give 0-0.
    return "0-" + Math.max(0, length - 1);
  }

  public static Payload payloadOrEmpty(final Context context) {
    Payload payload = context.getRequest().getPayload();
    return payload != null ? payload : new StringPayload("", "application/octet-stream");
  }

  public static DockerHostedFacet hosted(final Context context) {
    return context.getRepository().facet(DockerHostedFacet.class);
  }

  private static Response uploadResponse(final int code, final String name, final String uuid, final long length) {
    return new Response.Builder()
        .status(Status.success(code))
        .header("Location", "/v2/" + name + "/blobs/uploads/" + uuid)
        .header("Range", range(length))
        .header(UPLOAD_UUID_HEADER, uuid)
        .build();
  }

  private static Response blobCreated(final String name, final String digest) {
    return new Response.Builder()
        .status(Status.success(201))
        .header("Location", "/v2/" + name + "/blobs/" + digest)
        .header(CONTENT_DIGEST_HEADER, digest)
        .build();
  }

  private static Response withDigest(final Response response, final Content content) {
    // The header name doubles as the attribute key; the header is overwritten only when that
    // attribute exists.
    Object digest = content.getAttributes().get(CONTENT_DIGEST_HEADER);
    if (digest != null) {
      response.getHeaders().set(CONTENT_DIGEST_HEADER, digest.toString());
    }
    return response;
  }

  private static Response ok(final Payload payload) {
    return new Response.Builder().status(Status.success(200)).payload(payload).build();
  }

  private static Response status(final int code) {
    return new Response.Builder().status(Status.success(code)).build();
  }

  private static Response json(final int code, final String body) {
    return new Response.Builder()
        .status(Status.success(code))
        .payload(new StringPayload(body, "application/json"))
        .build();
  }

  private static String toJson(final Object value) {
    try {
      return mapper.writeValueAsString(value);
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }
}
