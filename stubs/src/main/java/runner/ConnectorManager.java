// Stand-in for the host's connector support: an HTTP port per repository that serves its view at the root.
package runner;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Repository;

import static com.google.common.base.Preconditions.checkState;

@Named
@Singleton
public class ConnectorManager
    extends ComponentSupport
{
  private final Map<String, HttpServer> servers = new ConcurrentHashMap<>();

  /**
   * Serves the repository at the root of the given port (0 picks a free one) and returns the port.
   */
  public int open(final Repository repository, final int port) throws IOException {
    checkState(!servers.containsKey(repository.getName()), "Connector of %s already open", repository);
    HttpServer server = serve(port, Map.of("/", ViewHttpHandler.forRepository(repository)));
    servers.put(repository.getName(), server);
    log.info("Repository {} connector on port {}", repository, server.getAddress().getPort());
    return server.getAddress().getPort();
  }

  public void close(final Repository repository) {
    HttpServer server = servers.remove(repository.getName());
    if (server != null) {
      shutdown(server);
    }
  }

  /**
   * The port of the repository's open connector, else -1.
   */
  public int getPort(final String repositoryName) {
    HttpServer server = servers.get(repositoryName);
    return server != null ? server.getAddress().getPort() : -1;
  }

  /**
   * Starts a server on localhost with the given handlers by path prefix.
   */
  static HttpServer serve(final int port, final Map<String, HttpHandler> handlers) throws IOException {
    // Binds to loopback only, unlike the host, which by default listens on all addresses, so other
    // machines cannot reach these ports.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    handlers.forEach(server::createContext);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    return server;
  }

  static void shutdown(final HttpServer server) {
    server.stop(0);
    ((ExecutorService) server.getExecutor()).shutdownNow();
  }
}
