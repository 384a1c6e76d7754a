package org.sonatype.nexus.repository.docker.internal;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.sonatype.nexus.runner.Runner;
import org.sonatype.nexus.runner.Settings;
import org.sonatype.nexus.runner.Settings.RepositorySettings;

/**
 * Boots the real runner in-process on free ports, with an admin ("admin"/"admin123") and a read-only
 * ("reader"/"reader123") user and anonymous access on.
 */
public final class RunnerFixture
{
  private RunnerFixture() {
  }

  public static Runner boot(final Path workDirectory, final RepositorySettings... repositories) throws Exception {
    Settings settings = new Settings();
    settings.workDirectory = workDirectory.toString();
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
    repository.attributes = new LinkedHashMap<>(attributes);
    return repository;
  }

  private static Settings.User user(final String name, final String password, final String role) {
    Settings.User user = new Settings.User();
    user.name = name;
    user.password = password;
    user.roles = List.of(role);
    return user;
  }
}
