/*
 * Integration tests of docker proxy repositories. Each test creates new proxies in the shared
 * runner, pointing either at the server's own hosted registry or at an in-process HttpServer
 * registry. The fake registry answers bodies registered by exact path and query and logs every
 * request as that key plus its Authorization value. With bearer on, it demands the token it hands
 * out at /token. Tests pull through the proxies' connector URLs and assert on bodies, headers and
 * the fake's request log; the fake starts before and stops after each test.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import runner.Settings.RepositorySettings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pulls through proxy repositories of the real wiring: from the runner's hosted registry, and from a
 * registry faked in-process for the proxy's rules (bearer challenge, re-check, remote down, misses, foreign layers).
 */
class DockerProxyTest
    extends RunnerFixture
{
  private static final String MANIFEST_TYPE = "application/vnd.docker.distribution.manifest.v2+json";

  /**
   * One shared client; the requests it sends here carry no Authorization header.
   */
  private static final HttpClient http = HttpClient.newHttpClient();

  /**
   * Counter behind name(), kept static so proxy names stay distinct across all tests in the
   * runner.
   */
  private static int proxies;

  private FakeRegistry remote;

  @BeforeEach
  void startRemote() throws IOException {
    remote = new FakeRegistry();
  }

  @AfterEach
  void stopRemote() {
    remote.server.stop(0);
  }

  @Test
  void pullsThroughProxyFromHosted() throws Exception {
    byte[] layer = "layer".getBytes(StandardCharsets.UTF_8);
    // blob() pushes the config and layer to the hosted repository and returns the digests the
    // manifest references.
    byte[] manifest = manifest(blob("{}".getBytes(StandardCharsets.UTF_8)), blob(layer), null);
    HttpResponse<String> put = send("PUT", "/v2/demo/app/manifests/1.0", manifest, "Content-Type", MANIFEST_TYPE);
    assertEquals(201, put.statusCode(), put.body());

    // The proxy's remote is the fixture's base address with a trailing slash, the registry the
    // manifest was just pushed to.
    String proxy = connect(proxy(name(), base + "/"));
    HttpResponse<byte[]> pulled = get(proxy + "/v2/demo/app/manifests/1.0");
    assertEquals(200, pulled.statusCode());
    assertArrayEquals(manifest, pulled.body());
    assertEquals(MANIFEST_TYPE, pulled.headers().firstValue("Content-Type").orElse(null));
    assertEquals(digest(manifest), pulled.headers().firstValue("Docker-Content-Digest").orElse(null));
    assertArrayEquals(layer, get(proxy + "/v2/demo/app/blobs/" + digest(layer)).body());
    assertArrayEquals(manifest, get(proxy + "/v2/demo/app/manifests/" + digest(manifest)).body());
    assertTrue(new String(get(proxy + "/v2/demo/app/tags/list").body(), StandardCharsets.UTF_8).contains("\"1.0\""));
  }

  @Test
  void bearerChallengeGetsTokenAndEveryTagPageCarriesIt() throws Exception {
    remote.bearer = true;
    // Digests of content that was never registered, which is enough since only the manifest and
    // tags are pulled.
    byte[] manifest = manifest(digest("c".getBytes()), digest("l".getBytes()), null);
    remote.put("/v2/demo/app/manifests/1.0", MANIFEST_TYPE, manifest, null);
    // The first page lists b,a and links to the next page, which is registered under that exact
    // path and query.
    remote.put("/v2/demo/app/tags/list", "application/json", "{\"name\":\"demo/app\",\"tags\":[\"b\",\"a\"]}",
        "</v2/demo/app/tags/list?last=b&n=2>; rel=\"next\"");
    remote.put("/v2/demo/app/tags/list?last=b&n=2", "application/json", "{\"name\":\"demo/app\",\"tags\":[\"c\"]}", null);
    RepositorySettings settings = proxy(name(), remote.url());
    settings.attributes.put("httpclient",
        Map.of("authentication", Map.of("type", "username", "username", "user", "password", "pw")));
    String proxy = connect(settings);

    HttpResponse<byte[]> page = get(proxy + "/v2/demo/app/tags/list?n=2");
    // The proxy answers with the page sorted and keeps a Link past b.
    assertEquals("{\"name\":\"demo/app\",\"tags\":[\"a\",\"b\"]}", new String(page.body(), StandardCharsets.UTF_8));
    assertTrue(page.headers().firstValue("Link").orElse("").contains("last=b"));
    // The follow-up page request carried the token, so the first request is not the only one that
    // gets it.
    assertTrue(remote.requests.contains("/v2/demo/app/tags/list?last=b&n=2 Bearer tok"), remote.requests.toString());

    assertArrayEquals(manifest, get(proxy + "/v2/demo/app/manifests/1.0").body());
    // The token fetch sent the configured user name and password as basic auth, with the
    // challenge's scope URL-encoded in the query.
    assertTrue(remote.requests.contains(
        "/token?service=fake&scope=repository%3Ademo%2Fapp%3Apull " + basic("user", "pw")), remote.requests.toString());
  }

  @Test
  void staleTagManifestIsRecheckedAndCacheServesWhileRemoteIsDown() throws Exception {
    byte[] first = manifest(digest("c1".getBytes()), digest("l".getBytes()), null);
    byte[] second = manifest(digest("c2".getBytes()), digest("l".getBytes()), null);
    remote.put("/v2/demo/app/manifests/1.0", MANIFEST_TYPE, first, null);
    String fresh = connect(proxy(name(), remote.url()));
    RepositorySettings settings = proxy(name(), remote.url());
    // metadataMaxAge 0 makes this proxy's cached tag manifest stale at once, while fresh keeps the
    // default age.
    settings.attributes.put("proxy", Map.of("remoteUrl", remote.url(), "metadataMaxAge", 0));
    String stale = connect(settings);
    assertArrayEquals(first, get(fresh + "/v2/demo/app/manifests/1.0").body());
    assertArrayEquals(first, get(stale + "/v2/demo/app/manifests/1.0").body());

    remote.put("/v2/demo/app/manifests/1.0", MANIFEST_TYPE, second, null);
    // After the remote changes, fresh still serves its cached first manifest while stale fetches
    // the second.
    assertArrayEquals(first, get(fresh + "/v2/demo/app/manifests/1.0").body());
    assertArrayEquals(second, get(stale + "/v2/demo/app/manifests/1.0").body());

    remote.server.stop(0);
    // With the remote down, stale serves its cached copy, fresh serves first by digest, and a tag
    // never cached answers 502.
    assertArrayEquals(second, get(stale + "/v2/demo/app/manifests/1.0").body());
    assertArrayEquals(first, get(fresh + "/v2/demo/app/manifests/" + digest(first)).body());
    assertEquals(502, get(stale + "/v2/demo/app/manifests/2.0").statusCode());
  }

  @Test
  void missesAnswerTheV2ErrorOfTheirKind() throws Exception {
    String proxy = connect(proxy(name(), remote.url()));
    // Although the fake answers MANIFEST_UNKNOWN for every missing path, the proxy answers each
    // miss with the code of the requested kind.
    assertError(get(proxy + "/v2/demo/app/manifests/nope"), "MANIFEST_UNKNOWN");
    assertError(get(proxy + "/v2/demo/app/blobs/" + digest("x".getBytes())), "BLOB_UNKNOWN");
    assertError(get(proxy + "/v2/demo/nothing/tags/list"), "NAME_UNKNOWN");
  }

  @Test
  void foreignLayerIsFetchedFromItsUrls() throws Exception {
    byte[] layer = "foreign layer".getBytes(StandardCharsets.UTF_8);
    // The layer carries a urls list pointing at the fake's /foreign/layer, while no blob is
    // registered under the layer's digest.
    byte[] manifest = manifest(digest("c".getBytes()), digest(layer), remote.url() + "foreign/layer");
    remote.put("/v2/demo/app/manifests/1.0", MANIFEST_TYPE, manifest, null);
    remote.put("/foreign/layer", "application/octet-stream", layer, null);
    String proxy = connect(proxy(name(), remote.url()));

    assertEquals(200, get(proxy + "/v2/demo/app/manifests/1.0").statusCode());
    assertArrayEquals(layer, get(proxy + "/v2/demo/app/blobs/" + digest(layer)).body());
    // The "-" shows the foreign fetch went to that URL without an Authorization header.
    assertTrue(remote.requests.contains("/foreign/layer -"), remote.requests.toString());
  }

  // == Helpers ==

  private static String name() {
    return "docker-proxy-" + ++proxies;
  }

  private static String connect(final RepositorySettings settings) throws Exception {
    runner.create(settings);
    return connector(runner, settings.name);
  }

  private static HttpResponse<byte[]> get(final String url) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofByteArray());
  }

  /**
   * Checks only status 404 and that the body holds the pair "code":"<code>".
   */
  private static void assertError(final HttpResponse<byte[]> response, final String code) {
    assertEquals(404, response.statusCode());
    assertTrue(new String(response.body(), StandardCharsets.UTF_8).contains("\"code\":\"" + code + "\""));
  }

  /**
   * Pushes a blob monolithically to the hosted registry.
   */
  private static String blob(final byte[] bytes) throws Exception {
    HttpResponse<String> response = send("POST", "/v2/demo/app/blobs/uploads/?digest=" + digest(bytes), bytes);
    assertEquals(201, response.statusCode(), response.body());
    return digest(bytes);
  }

  /**
   * Sizes are fixed at 2 and 5 whatever the content; the layer gets a urls list only when a
   * foreign URL is given.
   */
  private static byte[] manifest(final String config, final String layer, final String foreignUrl) {
    String urls = foreignUrl != null ? ",\"urls\":[\"" + foreignUrl + "\"]" : "";
    return ("{\"schemaVersion\":2,\"mediaType\":\"" + MANIFEST_TYPE + "\","
        + "\"config\":{\"mediaType\":\"application/vnd.docker.container.image.v1+json\",\"size\":2,\"digest\":\""
        + config + "\"},\"layers\":[{\"mediaType\":\"application/vnd.docker.image.rootfs.diff.tar.gzip\","
        + "\"size\":5,\"digest\":\"" + layer + "\"" + urls + "}]}").getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A registry that answers fixed paths; with bearer on, only with the token "tok" from its /token realm.
   */
  private static final class FakeRegistry
  {
    final HttpServer server;

    /**
     * Responses keyed by raw path plus query; each value holds content type, body bytes and an
     * optional Link header.
     */
    final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    /**
     * Entries of the form "key auth", with "-" when there is no Authorization header; written by
     * the server's thread and read by the test's, hence the concurrent list.
     */
    final List<String> requests = new CopyOnWriteArrayList<>();

    /**
     * volatile, so a flag set by the test thread is seen by the server thread.
     */
    volatile boolean bearer;

    FakeRegistry() throws IOException {
      // Port 0 binds a free port, which url() reads back.
      server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", this::handle);
      server.start();
    }

    String url() {
      return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    void put(final String path, final String type, final Object body, final String link) {
      // String bodies are stored as UTF-8 bytes, and byte arrays as given.
      entries.put(path, new Object[]{type, body instanceof String s ? s.getBytes(StandardCharsets.UTF_8) : body, link});
    }

    private void handle(final HttpExchange exchange) throws IOException {
      URI uri = exchange.getRequestURI();
      // The key keeps the raw, still-encoded query, so a registered key must match the request's
      // query text and parameter order exactly.
      String key = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      requests.add(key + " " + (auth != null ? auth : "-"));
      // /token is answered before the bearer check, so fetching the token needs no token.
      if (uri.getPath().equals("/token")) {
        reply(exchange, 200, "application/json", "{\"token\":\"tok\"}".getBytes(StandardCharsets.UTF_8));
        return;
      }
      if (bearer && !"Bearer tok".equals(auth)) {
        exchange.getResponseHeaders().set("WWW-Authenticate",
            "Bearer realm=\"" + url() + "token\",service=\"fake\",scope=\"repository:demo/app:pull\"");
        reply(exchange, 401, "application/json", "{\"errors\":[{\"code\":\"UNAUTHORIZED\"}]}".getBytes());
        return;
      }
      Object[] entry = entries.get(key);
      if (entry == null) {
        reply(exchange, 404, "application/json", "{\"errors\":[{\"code\":\"MANIFEST_UNKNOWN\"}]}".getBytes());
        return;
      }
      if (entry[2] != null) {
        exchange.getResponseHeaders().set("Link", (String) entry[2]);
      }
      reply(exchange, 200, (String) entry[0], (byte[]) entry[1]);
    }

    private static void reply(final HttpExchange exchange, final int status, final String type, final byte[] body)
        throws IOException
    {
      exchange.getResponseHeaders().set("Content-Type", type);
      // The length is declared up front from the body, so exactly those bytes are written before
      // close.
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    }
  }
}
