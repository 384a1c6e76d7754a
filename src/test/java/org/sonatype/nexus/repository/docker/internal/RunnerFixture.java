package org.sonatype.nexus.repository.docker.internal;

import com.google.common.hash.Hashing;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import runner.Runner;
import runner.Settings;
import runner.Settings.RepositorySettings;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Boots the real runner in-process on free ports, with an admin ("admin"/"admin123") and a read-only
 * ("reader"/"reader123") user and anonymous access on. A test class extending it shares one runner
 * with the hosted repository "docker-hosted", whose connector is at {@link #base}.
 */
public abstract class RunnerFixture
{
  /**
   * Static, so every test of a subclass shares one work directory and one runner.
   */
  @TempDir
  protected static Path work;

  protected static Runner runner;

  protected static String base;

  @BeforeAll
  static void bootHosted() throws Exception {
    runner = boot(work, hosted("docker-hosted"));
    base = connector(runner, "docker-hosted");
  }

  @AfterAll
  static void stopRunner() {
    runner.stop();
  }

  public static Runner boot(final Path workDirectory, final RepositorySettings... repositories) throws Exception {
    Settings settings = new Settings();
    settings.workDirectory = workDirectory.toString();
    // Port 0 lets the runner take a free port; getConnectorPort reads back the one it took.
    settings.port = 0;
    settings.users = List.of(user("admin", "admin123", "admin"), user("reader", "reader123", "read"));
    settings.repositories = List.of(repositories);
    return Runner.start(settings);
  }

  /**
   * A hosted repository with v1 on and a connector on a free port.
   */
  public static RepositorySettings hosted(final String name) {
    return repository(name, "docker-hosted", Map.of(
        "storage", Map.of("blobStoreName", "default", "writePolicy", "ALLOW", "strictContentTypeValidation", true),
        "docker", Map.of("v1Enabled", true, "httpPort", 0)));
  }

  /**
   * A proxy repository of the given remote with a connector on a free port.
   */
  public static RepositorySettings proxy(final String name, final String remoteUrl) {
    return repository(name, "docker-proxy", Map.of(
        "storage", Map.of("blobStoreName", "default", "strictContentTypeValidation", true),
        "docker", Map.of("v1Enabled", true, "httpPort", 0),
        "proxy", Map.of("remoteUrl", remoteUrl, "metadataMaxAge", 1440)));
  }

  public static RepositorySettings repository(
      final String name,
      final String recipe,
      final Map<String, Map<String, Object>> attributes)
  {
    RepositorySettings repository = new RepositorySettings();
    repository.name = name;
    repository.recipe = recipe;
    // A mutable copy of the outer map only; the inner maps stay as given.
    repository.attributes = new LinkedHashMap<>(attributes);
    return repository;
  }

  /**
   * The root URL of the repository's connector.
   */
  public static String connector(final Runner runner, final String repository) {
    return "http://localhost:" + runner.getConnectorPort(repository);
  }

  /**
   * Sends a request as the admin to the URL, or to a path under {@link #base}; headers come as name, value pairs.
   */
  public static HttpResponse<String> send(
      final String method,
      final String url,
      @Nullable final byte[] body,
      final String... headers)
      throws Exception
  {
    // A URL starting with "/" is taken under the static base; any other URL is used as is.
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.startsWith("/") ? base + url : url))
        .header("Authorization", basic("admin", "admin123"))
        .method(method, body != null ? BodyPublishers.ofByteArray(body) : BodyPublishers.noBody());
    // Headers must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
    // name.
    for (int i = 0; i < headers.length; i += 2) {
      request.header(headers[i], headers[i + 1]);
    }
    // A new client each time; its default policy does not follow redirects, so a 302 comes back as
    // is.
    return HttpClient.newHttpClient().send(request.build(), BodyHandlers.ofString());
  }

  public static String basic(final String user, final String password) {
    // For "admin" and "admin123" this encodes the text "admin:admin123".
    return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
  }

  @Nullable
  public static String header(final HttpResponse<?> response, final String name) {
    // Only the first value counts; an absent header gives null.
    return response.headers().firstValue(name).orElse(null);
  }

  /**
   * The hex SHA-256 of the text: a v1 layer id.
   */
  public static String id(final String text) {
    // 64 lowercase hex digits, with no "sha256:" prefix, unlike digest.
    return Hashing.sha256().hashString(text, UTF_8).toString();
  }

  public static String digest(final byte[] bytes) {
    return "sha256:" + Hashing.sha256().hashBytes(bytes);
  }

  public static String digest(final String text) {
    return digest(text.getBytes(UTF_8));
  }

  /**
   * The v1 layer checksum: SHA-256 over the layer's JSON, a newline and the layer.
   */
  public static String checksum(final byte[] json, final byte[] layer) {
    // For a layer "layer0", the hash covers the JSON bytes, then one 0x0A byte, then "layer0".
    return "sha256:" + Hashing.sha256().newHasher().putBytes(json).putByte((byte) '\n').putBytes(layer).hash();
  }

  private static Settings.User user(final String name, final String password, final String role) {
    Settings.User user = new Settings.User();
    user.name = name;
    user.password = password;
    user.roles = List.of(role);
    return user;
  }
}
