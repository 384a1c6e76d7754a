// Stand-in for the host's HTTP front: a JDK server exchange to a view Request and the Response back.
package runner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.http.HttpMethods;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Parameters;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.ViewFacet;
import org.sonatype.nexus.repository.view.payloads.StreamPayload;
import org.sonatype.nexus.repository.view.payloads.StringPayload;
import org.sonatype.nexus.security.SecuritySystem;

import static com.google.common.base.Preconditions.checkNotNull;

public class ViewHttpHandler
    extends ComponentSupport
    implements HttpHandler
{
  private static final String REPOSITORY_PREFIX = "/repository/";

  private final Function<String, Repository> repositoryByName;

  private final Repository repository;

  /**
   * For the main port: the first path segment after /repository/ names the repository.
   */
  public ViewHttpHandler(final Function<String, Repository> repositoryByName) {
    this(checkNotNull(repositoryByName), null);
  }

  private ViewHttpHandler(
      @Nullable final Function<String, Repository> repositoryByName,
      @Nullable final Repository repository)
  {
    this.repositoryByName = repositoryByName;
    this.repository = repository;
  }

  /**
   * For a connector port: every path belongs to the given repository.
   */
  public static ViewHttpHandler forRepository(final Repository repository) {
    return new ViewHttpHandler(null, checkNotNull(repository));
  }

  @Override
  public void handle(final HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      String prefix = "";
      Repository repository = this.repository;
      if (repository == null) {
        String rest = path.startsWith(REPOSITORY_PREFIX) ? path.substring(REPOSITORY_PREFIX.length()) : "";
        String name = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
        prefix = REPOSITORY_PREFIX + name;
        repository = name.isEmpty() ? null : repositoryByName.apply(name);
      }
      if (repository == null) {
        write(exchange, HttpResponses.notFound("No repository at " + path));
        return;
      }
      String host = exchange.getRequestHeaders().getFirst("Host");
      BaseUrlHolder.set("http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()) + prefix);
      String ownPath = path.substring(prefix.length());
      Request request = new Request(exchange.getRequestMethod(), ownPath.isEmpty() ? "/" : ownPath,
          parameters(exchange.getRequestURI().getRawQuery()), headers(exchange), payload(exchange));
      Response response;
      try {
        SecuritySystem.authenticate(request.getHeaders());
        response = repository.facet(ViewFacet.class).dispatch(request);
      }
      catch (Exception e) {
        log.warn("Failed to serve {} {}", request, repository, e);
        response = HttpResponses.serverError(e.toString());
      }
      write(exchange, response);
    }
  }

  private static Parameters parameters(final String rawQuery) {
    Parameters parameters = new Parameters();
    query(rawQuery, parameters::add);
    return parameters;
  }

  /**
   * Hands each name and value of the raw query, decoded, to the sink.
   */
  public static void query(@Nullable final String rawQuery, final BiConsumer<String, String> sink) {
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        if (!pair.isEmpty()) {
          String[] nameValue = pair.split("=", 2);
          sink.accept(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
              nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
      }
    }
  }

  static Headers headers(final HttpExchange exchange) {
    Headers headers = new Headers();
    exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.add(name, value)));
    return headers;
  }

  private static Payload payload(final HttpExchange exchange) {
    com.sun.net.httpserver.Headers requestHeaders = exchange.getRequestHeaders();
    String length = requestHeaders.getFirst("Content-Length");
    if (length == null && !requestHeaders.containsKey("Transfer-Encoding")) {
      return null;
    }
    return new StreamPayload(exchange::getRequestBody, length != null ? Long.parseLong(length.trim()) : Payload.UNKNOWN_SIZE,
        requestHeaders.getFirst("Content-Type"));
  }

  private static void write(final HttpExchange exchange, final Response response) throws IOException {
    com.sun.net.httpserver.Headers responseHeaders = exchange.getResponseHeaders();
    responseHeaders.putAll(response.getHeaders().entries());
    int code = response.getStatus().getCode();
    String message = response.getStatus().getMessage();
    Payload payload = response.getPayload() == null && message != null && !response.getStatus().isSuccessful()
        ? new StringPayload(message + "\n", "text/plain") : response.getPayload();
    if (payload != null && payload.getContentType() != null && !responseHeaders.containsKey("Content-Type")) {
      responseHeaders.set("Content-Type", payload.getContentType());
    }
    long size = payload != null ? payload.getSize() : 0;
    boolean head = HttpMethods.HEAD.equals(exchange.getRequestMethod());
    try (Payload closing = payload) {
      if (head || code == 204 || code == 304 || code < 200) {
        if (head && payload != null && size >= 0 && !responseHeaders.containsKey("Content-Length")) {
          responseHeaders.set("Content-Length", Long.toString(size));
        }
        exchange.sendResponseHeaders(code, -1);
        return;
      }
      responseHeaders.remove("Content-Length");
      // the JDK server takes -1 for no body, 0 for chunked, otherwise the exact length
      exchange.sendResponseHeaders(code, size == 0 ? -1 : size < 0 ? 0 : size);
      if (size != 0) {
        try (InputStream in = payload.openInputStream(); OutputStream body = exchange.getResponseBody()) {
          in.transferTo(body);
        }
      }
    }
  }
}
