// Stand-in for the host's launcher: Sisu over Guice, repositories from their recipes, the main HTTP port.
package runner;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.sisu.space.BeanScanning;
import org.eclipse.sisu.space.SpaceModule;
import org.eclipse.sisu.space.URLClassSpace;
import org.eclipse.sisu.wire.ParameterKeys;
import org.eclipse.sisu.wire.WireModule;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.Recipe;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.config.ConfigurationFacet;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.security.SecuritySystem;
import org.sonatype.nexus.security.UsersRealm;

import runner.Settings.RepositorySettings;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Runner
    extends ComponentSupport
{
  private static final String REST_PREFIX = "/service/rest/";

  private final Settings settings;

  private final Injector injector;

  private final RepositoryManager repositoryManager;

  private final List<Repository> repositories = new ArrayList<>();

  // asked for in the module so that Sisu wires these maps of @Named beans
  private Provider<Map<String, Recipe>> recipes;

  private Provider<Map<String, HostCall>> hostCalls;

  private HttpServer server;

  private Runner(final Settings settings) {
    this.settings = checkNotNull(settings);
    Map<String, String> properties = new HashMap<>();
    System.getProperties().forEach((key, value) -> properties.put(key.toString(), value.toString()));
    properties.putAll(settings.properties);
    injector = Guice.createInjector(new WireModule(
        new SpaceModule(new URLClassSpace(Runner.class.getClassLoader()), BeanScanning.INDEX),
        binder -> {
          binder.bind(ParameterKeys.PROPERTIES).toInstance(properties);
          binder.bind(Settings.class).toInstance(settings);
          recipes = binder.getProvider(new Key<Map<String, Recipe>>() { });
          hostCalls = binder.getProvider(new Key<Map<String, HostCall>>() { });
        }));
    repositoryManager = injector.getInstance(RepositoryManager.class);
  }

  public static void main(final String[] args) throws Exception {
    String file = args.length > 0 ? args[0] : System.getProperty("runner.settings", "stubs/runner.json");
    Runner runner = start(Settings.read(Paths.get(file)));
    Runtime.getRuntime().addShutdownHook(new Thread(runner::stop));
    System.out.println("Runner up: http://localhost:" + runner.getPort() + "/repository/<name>/");
    runner.repositories.forEach(repository -> System.out.println(
        "  " + repository + ": connector port " + runner.getConnectorPort(repository.getName())));
    new CountDownLatch(1).await();
  }

  /**
   * Boots the runner: ports given as 0 are picked free, see {@link #getPort()} and {@link #getConnectorPort}.
   */
  public static Runner start(final Settings settings) throws Exception {
    Path workDirectory = Paths.get(settings.workDirectory).toAbsolutePath();
    Files.createDirectories(workDirectory);
    settings.workDirectory = workDirectory.toString();
    Runner runner = new Runner(settings);
    try {
      runner.injector.getInstance(DataSessionSupplier.class)
          .open("jdbc:h2:file:" + workDirectory.resolve("db").resolve("content"));
      runner.configureSecurity();
      for (RepositorySettings repository : settings.repositories) {
        runner.create(repository);
      }
      runner.server = ConnectorManager.serve(settings.port, Map.of(
          "/", exchange -> runner.reply(exchange, 404, "Not found"),
          "/repository/", new ViewHttpHandler(runner.repositoryManager::get),
          REST_PREFIX, runner::hostCall));
    }
    catch (Exception e) {
      runner.stop();
      throw e;
    }
    runner.log.info("Serving {} on port {}", workDirectory, runner.getPort());
    return runner;
  }

  /**
   * Creates and starts a repository from its recipe.
   */
  public Repository create(final RepositorySettings repositorySettings) throws Exception {
    Configuration configuration = new Configuration();
    configuration.setRepositoryName(repositorySettings.name);
    repositorySettings.attributes.forEach(
        (key, section) -> configuration.getAttributes().put(key, new LinkedHashMap<>(section)));
    Recipe recipe = recipes.get().get(repositorySettings.recipe);
    if (recipe == null) {
      throw new IllegalArgumentException("Unknown recipe " + repositorySettings.recipe);
    }
    Object blobStoreName = configuration.attributes("storage").get("blobStoreName");
    String blobStore = blobStoreName != null ? blobStoreName.toString() : "default";
    injector.getInstance(BlobStoreManager.class).open(blobStore,
        Paths.get(settings.workDirectory, "blobs", blobStore));
    Repository repository = new Repository(configuration, recipe.getType(), recipe.getFormat());
    repository.attach(injector.getInstance(ConfigurationFacet.class));
    recipe.apply(repository);
    repositoryManager.add(repository);
    repositories.add(repository);
    repository.start();
    return repository;
  }

  public Injector getInjector() {
    return injector;
  }

  public int getPort() {
    return server.getAddress().getPort();
  }

  /**
   * The port of the repository's Docker connector, -1 when it has none.
   */
  public int getConnectorPort(final String repositoryName) {
    return injector.getInstance(ConnectorManager.class).getPort(repositoryName);
  }

  public void stop() {
    if (server != null) {
      ConnectorManager.shutdown(server);
      server = null;
    }
    for (Repository repository : repositories) {
      try {
        repository.stop();
      }
      catch (Exception e) {
        log.warn("Stopping {} failed", repository, e);
      }
    }
    repositories.clear();
    injector.getInstance(DataSessionSupplier.class).close();
  }

  private void configureSecurity() {
    injector.getInstance(SecuritySystem.class).configure(
        settings.users.stream().map(user -> new UsersRealm.User(user.name, user.password, user.roles)).toList(),
        settings.anonymousAccess);
  }

  private void hostCall(final HttpExchange exchange) throws IOException {
    String rest = exchange.getRequestURI().getPath().substring(REST_PREFIX.length());
    for (Map.Entry<String, HostCall> call : hostCalls.get().entrySet()) {
      if (rest.equals(call.getKey()) || rest.startsWith(call.getKey() + "/")) {
        try {
          // the call runs as the caller, like a repository request
          SecuritySystem.authenticate(ViewHttpHandler.headers(exchange));
          call.getValue().handle(exchange);
        }
        catch (Exception e) {
          log.warn("Host call {} failed", exchange.getRequestURI(), e);
          reply(exchange, 500, String.valueOf(e.getMessage()));
        }
        finally {
          exchange.close();
        }
        return;
      }
    }
    reply(exchange, 404, "No host call at " + rest);
  }

  private void reply(final HttpExchange exchange, final int code, final String message) throws IOException {
    try (exchange) {
      byte[] bytes = (message + "\n").getBytes(UTF_8);
      exchange.sendResponseHeaders(code, bytes.length);
      exchange.getResponseBody().write(bytes);
    }
  }
}
