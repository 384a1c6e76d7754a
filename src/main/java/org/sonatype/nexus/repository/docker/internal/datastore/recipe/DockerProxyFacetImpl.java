/*
 * Makes a Docker proxy repository answer from its cache and fill that cache from a remote
 * registry. get chooses, by the request's asset kind, a storage path, whether the content can go
 * stale, a remote call and a store step, and passes them to proxy. proxy serves the cached copy
 * when it is fresh, and otherwise calls the remote and stores a 200 answer. Each remote call to
 * the registry goes through withBearer, which on a 401 with a Bearer challenge fetches a token and
 * retries once. doConfigure must run before get, since it sets the remote URL and the max age
 * those steps read.
 */
package org.sonatype.nexus.repository.docker.internal.datastore.recipe;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthProtocolState;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.joda.time.DateTime;
import org.sonatype.nexus.common.io.InputStreamSupplier;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.cache.CacheInfo;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.docker.internal.AssetKind;
import org.sonatype.nexus.repository.docker.internal.DockerDigest;
import org.sonatype.nexus.repository.docker.internal.DockerManifestLayer;
import org.sonatype.nexus.repository.docker.internal.DockerV2ProxyTagsRequestExecutorFacet;
import org.sonatype.nexus.repository.docker.internal.V2Error;
import org.sonatype.nexus.repository.docker.internal.V2Exception;
import org.sonatype.nexus.repository.docker.internal.V2Handlers;
import org.sonatype.nexus.repository.docker.internal.V2Manifest;
import org.sonatype.nexus.repository.docker.internal.V2ManifestUtil;
import org.sonatype.nexus.repository.docker.internal.datastore.DockerContentFacet;
import org.sonatype.nexus.repository.httpclient.HttpClientFacet;
import org.sonatype.nexus.repository.proxy.ProxyFacet;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.payloads.BytesPayload;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.blobName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.manifestName;
import static org.sonatype.nexus.repository.docker.internal.DockerFacetUtils.tagName;
import static org.sonatype.nexus.repository.docker.internal.datastore.recipe.DockerFacetDatabaseUtils.assetPath;

/**
 * Proxy facet of a Docker proxy repository: answers from the cache, and fetches from the remote registry
 * (following its bearer token challenge) what is missing or, for tag manifests and listings, older than the
 * metadata max age. When the remote cannot be reached, what is cached is served.
 */
@Named
public class DockerProxyFacetImpl
    extends FacetSupport
    implements ProxyFacet
{
  /**
   * Every manifest type this proxy can keep, so the remote answers its own manifest, not a conversion.
   */
  static final String MANIFEST_ACCEPT = String.join(", ",
      "application/vnd.docker.distribution.manifest.v2+json",
      "application/vnd.docker.distribution.manifest.list.v2+json",
      "application/vnd.oci.image.manifest.v1+json",
      "application/vnd.oci.image.index.v1+json",
      "application/vnd.docker.distribution.manifest.v1+prettyjws",
      "application/vnd.docker.distribution.manifest.v1+json");

  /**
   * Matches key="value" pairs in a challenge header; for example, realm="R",service="S",scope="X"
   * yields three pairs. A value cannot contain a quote.
   */
  private static final Pattern CHALLENGE_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

  /**
   * A number of minutes, because isStale subtracts it with minusMinutes; 1440 minutes is one day.
   */
  private static final int DEFAULT_METADATA_MAX_AGE = 1440;

  /**
   * Used only to parse catalog pages and token answers and to write the merged catalog; manifests
   * are read through V2ManifestUtil.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  private final V2ManifestUtil v2ManifestUtil;

  /**
   * Always ends with "/", so resolve places relative paths under the base path instead of
   * replacing its last segment.
   */
  private URI remoteUrl;

  /**
   * A negative value turns staleness off, so cached metadata is never fetched again.
   */
  private int metadataMaxAge;

  @Inject
  public DockerProxyFacetImpl(final V2ManifestUtil v2ManifestUtil) {
    this.v2ManifestUtil = checkNotNull(v2ManifestUtil);
  }

  @Override
  protected void doConfigure(final Configuration configuration) {
    String url = configuration.attributes("proxy").get("remoteUrl", String.class).trim();
    // Without the trailing slash, a base such as a path ending in "mirror" would lose that segment
    // when paths are resolved against it.
    remoteUrl = URI.create(url.endsWith("/") ? url : url + "/");
    metadataMaxAge = configuration.attributes("proxy")
        .get("metadataMaxAge", Number.class, DEFAULT_METADATA_MAX_AGE).intValue();
  }

  @Override
  public URI getRemoteUrl() {
    return remoteUrl;
  }

  @Nullable
  @Override
  public Content get(final Context context) throws IOException {
    AssetKind kind = context.getAttributes().require(AssetKind.class);
    Map<String, String> tokens = V2Handlers.tokens(context);
    // Routes without a name token get an empty name.
    String name = tokens.getOrDefault("name", "");
    String path = context.getRequest().getPath();
    DockerDigest digest = digest(tokens);
    String tag = tokens.get("tag");
    switch (kind) {
      case MANIFEST:
        // A request by digest is never fetched again once it is cached; a request by tag is
        // treated as metadata and is checked again after the max age.
        return proxy(assetPath(digest != null ? manifestName(name, digest) : tagName(name, tag)), digest == null,
            () -> remote(remote(path), MANIFEST_ACCEPT),
            response -> storeManifest(name, tag, digest, response));
      case BLOB:
        // Blobs are never fetched again once cached; a foreign layer may come from its own urls
        // rather than from the remote.
        return proxy(assetPath(blobName(digest)), false,
            () -> fetchBlob(digest, path),
            response -> content().putBlob(digest, cached(payload(response)), AssetKind.BLOB, new HashMap<>()));
      case TAG_LIST:
        return proxy(path, true,
            () -> withBearer(httpContext -> facet(DockerV2ProxyTagsRequestExecutorFacet.class)
                .execute(httpContext, client(), new HttpGet(remote(path)))),
            response -> store(path, kind, response));
      case CATALOG:
        return proxy(path, true, () -> fetchCatalog(path), response -> store(path, kind, response));
      case SEARCH:
        // Search answers are not stored: with no asset path there is no cached copy, so every
        // search goes to the remote, and a remote that is down gives 502.
        return proxy(null, true, () -> remote(search(path, context.getRequest().getParameters()), null),
            response -> cached(bytes(response)));
      default:
        // v1 images index, tags and layers, kept under their request path
        boolean metadata = kind == AssetKind.IMAGES || kind == AssetKind.TAGS || kind == AssetKind.TAG;
        return proxy(path, metadata, () -> remote(remote(path), null), response -> store(path, kind, response));
    }
  }

  /**
   * The cached content when fresh enough, else the remote's answer as stored by the given step. A remote
   * that does not have it (4xx) leaves what is cached, or null; one that cannot be reached (connection
   * failure, 5xx, 429) leaves what is cached, or answers 502.
   */
  @Nullable
  private Content proxy(
      @Nullable final String assetPath,
      final boolean metadata,
      final RemoteCall call,
      final Store store) throws IOException
  {
    // With no asset path nothing is looked up, so the remote is always asked.
    Content cached = assetPath != null ? content().get(assetPath).orElse(null) : null;
    // Content that is not metadata is served whenever it is cached; metadata is served only while
    // isStale is false.
    if (cached != null && !(metadata && isStale(cached))) {
      return cached;
    }
    HttpResponse response;
    try {
      response = call.execute();
    }
    catch (IOException e) {
      // A connection failure falls back to the cached copy, even a stale one.
      return unavailable(cached, assetPath, e.toString());
    }
    try {
      int status = response.getStatusLine().getStatusCode();
      if (status == 200) {
        return store.store(response);
      }
      // Server errors and 429 mean the remote is down: the stale copy is served, or else a 502.
      // Other statuses, such as 404 or a 401 left after the token retry, fall through below.
      if (status >= 500 || status == 429) {
        return unavailable(cached, assetPath, response.getStatusLine().toString());
      }
      if (status == 404) {
        log.debug("Remote {} does not have {}", remoteUrl, assetPath);
      }
      else {
        log.warn("Remote {} answered {} for {}", remoteUrl, response.getStatusLine(), assetPath);
      }
      // A stale copy is still served on a 4xx answer; the result is null when nothing is cached.
      return cached;
    }
    finally {
      // The response is closed once the store step returns, so every store step must read the
      // entity before it returns.
      HttpClientUtils.closeQuietly(response);
    }
  }

  private Content unavailable(@Nullable final Content cached, @Nullable final String assetPath, final String reason) {
    log.warn("Remote {} unavailable for {}: {}", remoteUrl, assetPath, reason);
    if (cached != null) {
      return cached;
    }
    throw new V2Exception("remote unavailable", 502, List.of(V2Error.UNKNOWN.withDetail("remote unavailable: " + reason)));
  }

  private boolean isStale(final Content content) {
    CacheInfo cacheInfo = content.getAttributes().get(CacheInfo.class);
    // Content is stale when no CacheInfo is recorded or its last verification is older than the
    // max age; with 1440, content verified 25 hours ago is stale and content verified 23 hours ago
    // is not.
    return metadataMaxAge >= 0 && (cacheInfo == null
        || cacheInfo.getLastVerified().isBefore(DateTime.now().minusMinutes(metadataMaxAge)));
  }

  // == Storing ==

  /**
   * Keeps a manifest by digest and, asked by tag, under its tag too, with the manifest's media type; the
   * urls of its foreign layers are kept for their blobs.
   */
  private Content storeManifest(
      final String name,
      @Nullable final String tag,
      @Nullable final DockerDigest requested,
      final HttpResponse response) throws IOException
  {
    // Read into memory once, so the same array is parsed, digested and stored.
    byte[] bytes = EntityUtils.toByteArray(response.getEntity());
    InputStreamSupplier supplier = () -> new ByteArrayInputStream(bytes);
    Header type = response.getEntity().getContentType();
    V2Manifest manifest = v2ManifestUtil.readManifest(supplier, name,
        type != null ? type.getValue().split(";")[0].trim() : "application/json");
    // The digest is computed from the bytes, not taken from the request or from a header.
    DockerDigest digest = v2ManifestUtil.manifestDigest(supplier);
    for (DockerManifestLayer layer : manifest.getLayers()) {
      // Only layers that have urls are recorded, and this happens before the manifest itself is
      // stored.
      if (layer.digest() != null && layer.urls() != null && !layer.urls().isEmpty()) {
        content().updateForeignLayerUrls(layer.digest(), layer.urls());
      }
    }
    Content content = cached(new BytesPayload(bytes, manifest.getMediaType()));
    // A request by digest is stored under the requested digest; a request by tag is stored under
    // the computed digest.
    Content stored = content().putManifestByDigest(name, requested != null ? requested : digest, content);
    // A request by tag also stores the same content under the tag, and that stored result is what
    // is returned.
    return tag != null ? content().putManifestByTag(name, tag, digest, content) : stored;
  }

  private Content store(final String path, final AssetKind kind, final HttpResponse response) throws IOException {
    // Stored under the request path with no extra attributes.
    return content().putHardLinkedBlob(path, cached(bytes(response)), kind, new HashMap<>());
  }

  /**
   * Content verified with the remote now.
   */
  private static Content cached(final Payload payload) {
    Content content = new Content(payload);
    // This verification time is what isStale compares against; the second argument is left null.
    content.getAttributes().set(CacheInfo.class, new CacheInfo(DateTime.now(), null));
    return content;
  }

  private static Payload bytes(final HttpResponse response) throws IOException {
    Header type = response.getEntity().getContentType();
    return new BytesPayload(EntityUtils.toByteArray(response.getEntity()), type != null ? type.getValue() : null);
  }

  private static Payload payload(final HttpResponse response) {
    HttpEntity entity = response.getEntity();
    Header type = entity.getContentType();
    // The entity is read through its content stream supplier, and its length is negative when the
    // remote does not give one.
    return new StreamPayload(entity::getContent, entity.getContentLength(), type != null ? type.getValue() : null);
  }

  // == Remote calls ==

  /**
   * A foreign layer comes from the first of its urls that has it, without the remote's credentials;
   * other blobs from the remote.
   */
  private HttpResponse fetchBlob(final DockerDigest digest, final String path) throws IOException {
    List<String> urls = content().getForeignLayerUrls(digest.toString());
    if (urls == null || urls.isEmpty()) {
      return remote(remote(path), null);
    }
    HttpResponse response = null;
    for (String url : urls) {
      // Closes the previous url's failed answer before the next url is tried; on the first pass
      // there is nothing to close.
      HttpClientUtils.closeQuietly(response);
      HttpClientContext httpContext = HttpClientContext.create();
      // An empty credentials provider keeps the remote's credentials off the foreign hosts.
      httpContext.setCredentialsProvider(new BasicCredentialsProvider());
      response = client().execute(new HttpGet(url), httpContext);
      if (response.getStatusLine().getStatusCode() == 200) {
        return response;
      }
    }
    // If no url answered 200, the last url's response is returned and proxy judges its status.
    return response;
  }

  /**
   * Every page of the remote catalog, merged into one answer.
   */
  private HttpResponse fetchCatalog(final String path) throws IOException {
    // The TreeSet sorts the names and drops duplicates that appear on more than one page.
    TreeSet<String> names = new TreeSet<>();
    URI next = remote(path);
    while (next != null) {
      URI uri = next;
      HttpResponse response = withBearer(httpContext -> client().execute(new HttpGet(uri), httpContext));
      if (response.getStatusLine().getStatusCode() != 200) {
        // A failing page ends the walk: its response is returned unclosed for proxy to judge, and
        // names gathered from earlier pages are dropped.
        return response;
      }
      try (InputStream in = response.getEntity().getContent()) {
        mapper.readTree(in).path("repositories").forEach(node -> names.add(node.asText()));
        // The next page is read from the Link header before the finally block closes the response.
        next = nextPage(response);
      }
      finally {
        HttpClientUtils.closeQuietly(response);
      }
    }
    // The merged catalog is wrapped as a 200 response, so proxy stores it like a single remote
    // answer.
    BasicHttpResponse merged = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
    merged.setEntity(new ByteArrayEntity(mapper.writeValueAsBytes(Map.of("repositories", names)),
        ContentType.APPLICATION_JSON));
    return merged;
  }

  @Nullable
  private URI nextPage(final HttpResponse response) {
    Header link = response.getFirstHeader("Link");
    String value = link != null ? link.getValue() : "";
    int from = value.indexOf('<');
    int to = value.indexOf('>');
    // Takes the text between the first "<" and the first ">", as in </v2/_catalog?last=b&n=100>;
    // rel="next", and resolves it against the remote URL. A leading "/" resolves from the host
    // root. No header, or no brackets, ends the paging.
    return from != -1 && to > from ? remoteUrl.resolve(value.substring(from + 1, to)) : null;
  }

  private HttpResponse remote(final URI uri, @Nullable final String accept) throws IOException {
    return withBearer(httpContext -> {
      HttpGet get = new HttpGet(uri);
      if (accept != null) {
        // Only manifest requests set Accept; other calls keep the client's default.
        get.setHeader(HttpHeaders.ACCEPT, accept);
      }
      return client().execute(get, httpContext);
    });
  }

  /**
   * Runs the call; a 401 with a Bearer challenge gets a token from the challenge's realm and the call runs
   * once more with it.
   */
  private HttpResponse withBearer(final HttpCall call) throws IOException {
    // The first attempt carries no token.
    HttpClientContext httpContext = HttpClientContext.create();
    HttpResponse response = call.execute(httpContext);
    if (response.getStatusLine().getStatusCode() != 401) {
      return response;
    }
    // the tag list executor answers a 401 without its headers; the client keeps the remote's answer
    String challenge = bearerChallenge(response);
    // If the returned response has no challenge, it is read from the response the client recorded
    // in the context.
    if (challenge == null && httpContext.getResponse() != null) {
      challenge = bearerChallenge(httpContext.getResponse());
    }
    if (challenge == null) {
      // A 401 without a Bearer challenge is returned unchanged.
      return response;
    }
    HttpClientUtils.closeQuietly(response);
    // There is only one retry, with a new context holding the token; a second 401 is returned to
    // the caller.
    return call.execute(httpContext(fetchToken(challenge)));
  }

  @Nullable
  private static String bearerChallenge(final HttpResponse response) {
    for (Header header : response.getHeaders(HttpHeaders.WWW_AUTHENTICATE)) {
      // Matches the "Bearer " prefix ignoring case; the 7 characters include the space, and the
      // first matching header is used.
      if (header.getValue().regionMatches(true, 0, "Bearer ", 0, 7)) {
        return header.getValue();
      }
    }
    return null;
  }

  /**
   * Asks the challenge's realm for a token for its service and scope: with the configured credentials
   * (Basic), or anonymously.
   */
  private String fetchToken(final String challenge) throws IOException {
    Map<String, String> parameters = new HashMap<>();
    Matcher matcher = CHALLENGE_PARAMETER.matcher(challenge);
    while (matcher.find()) {
      // Keys are lower-cased, so Realm and realm are the same key; a repeated key keeps its last
      // value.
      parameters.put(matcher.group(1).toLowerCase(), matcher.group(2));
    }
    HttpGet get;
    try {
      URIBuilder uri = new URIBuilder(parameters.get("realm"));
      // Service and scope are copied as query parameters when present; for example, realm R,
      // service S and scope X give R?service=S&scope=X.
      for (String key : List.of("service", "scope")) {
        if (parameters.containsKey(key)) {
          uri.addParameter(key, parameters.get(key));
        }
      }
      get = new HttpGet(uri.build());
    }
    catch (URISyntaxException e) {
      throw new IOException("Bad token realm in " + challenge, e);
    }
    UsernamePasswordCredentials credentials = facet(HttpClientFacet.class).getCredentials();
    // Without configured credentials, the token is requested anonymously.
    if (credentials != null) {
      String basic = credentials.getUserName() + ":" + credentials.getPassword();
      get.setHeader(HttpHeaders.AUTHORIZATION,
          "Basic " + Base64.getEncoder().encodeToString(basic.getBytes(StandardCharsets.UTF_8)));
    }
    HttpResponse response = client().execute(get, HttpClientContext.create());
    try {
      JsonNode body = mapper.readTree(EntityUtils.toByteArray(response.getEntity()));
      // "token" is preferred and "access_token" is the fallback; an empty string is returned when
      // neither is present.
      return body.path("token").asText(body.path("access_token").asText(""));
    }
    finally {
      HttpClientUtils.closeQuietly(response);
    }
  }

  /**
   * A context whose requests to the remote host carry the token: the client adds it to each request
   * (the tag list's later pages too) and drops it when redirected to another host.
   */
  private static HttpClientContext httpContext(final String token) {
    HttpClientContext httpContext = HttpClientContext.create();
    AuthState authState = new AuthState();
    // The overridden scheme sends the password, which here is the token, as a Bearer header
    // instead of Basic.
    authState.update(new BasicScheme()
    {
      @Override
      public Header authenticate(final Credentials credentials, final HttpRequest request, final HttpContext context) {
        return new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + credentials.getPassword());
      }
    }, new UsernamePasswordCredentials("", token));
    // Marking the state as successful lets the client send the header without waiting for a
    // challenge.
    authState.setState(AuthProtocolState.SUCCESS);
    httpContext.setAttribute(HttpClientContext.TARGET_AUTH_STATE, authState);
    return httpContext;
  }

  // == Helpers ==

  private URI remote(final String path) {
    // The leading "/" is dropped so the path resolves under the remote URL's own path, not from
    // its host root.
    return remoteUrl.resolve(path.startsWith("/") ? path.substring(1) : path);
  }

  private URI search(final String path, final Parameters parameters) {
    try {
      URIBuilder uri = new URIBuilder(remote(path));
      for (String key : List.of("q", "n", "page")) {
        // Only q, n and page are forwarded, and each only when present.
        if (parameters.get(key) != null) {
          uri.addParameter(key, parameters.get(key));
        }
      }
      return uri.build();
    }
    catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  @Nullable
  private static DockerDigest digest(final Map<String, String> tokens) {
    String algorithm = tokens.get("digestAlg");
    // With no digestAlg token the result is null, and get then treats the request as a request by
    // tag.
    return algorithm != null ? new DockerDigest(algorithm, tokens.get("digestHex")) : null;
  }

  private DockerContentFacet content() {
    return facet(DockerContentFacet.class);
  }

  private HttpClient client() {
    return facet(HttpClientFacet.class).getHttpClient();
  }

  private interface RemoteCall
  {
    HttpResponse execute() throws IOException;
  }

  /**
   * Receives the context that withBearer builds, so the retry can run the same call with a new
   * context that holds the token.
   */
  private interface HttpCall
  {
    HttpResponse execute(HttpClientContext httpContext) throws IOException;
  }

  private interface Store
  {
    Content store(HttpResponse response) throws IOException;
  }
}
