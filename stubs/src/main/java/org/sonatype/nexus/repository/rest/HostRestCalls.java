// Stand-in for the host's REST resources: tasks, move, search, UI state and licence change under /service/rest/v1.
package org.sonatype.nexus.repository.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.telralix.nexus.licensing.ext.LicenseChangedEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.rapture.StateService;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.director.MoveService;
import org.sonatype.nexus.repository.content.error.MissingAssetException;
import org.sonatype.nexus.repository.search.SearchService;
import org.sonatype.nexus.scheduling.TaskRunner;

import runner.HostCall;
import runner.ViewHttpHandler;

import static com.google.common.base.Preconditions.checkNotNull;

@Named("v1")
@Singleton
public class HostRestCalls
    implements HostCall
{
  private final ObjectMapper mapper = new ObjectMapper();

  private final TaskRunner taskRunner;

  private final MoveService moveService;

  private final SearchService searchService;

  private final StateService stateService;

  private final EventManager eventManager;

  @Inject
  public HostRestCalls(
      final TaskRunner taskRunner,
      final MoveService moveService,
      final SearchService searchService,
      final StateService stateService,
      final EventManager eventManager)
  {
    this.taskRunner = checkNotNull(taskRunner);
    this.moveService = checkNotNull(moveService);
    this.searchService = checkNotNull(searchService);
    this.stateService = checkNotNull(stateService);
    this.eventManager = checkNotNull(eventManager);
  }

  /**
   * Calls: POST tasks/<type id>?field=value..., POST move?source=&destination=&name=&version=,
   * GET search?repository=&docker.imageName=..., GET search/query?..., GET state, POST license/changed.
   */
  @Override
  public void handle(final HttpExchange exchange) throws Exception {
    String call = exchange.getRequestURI().getPath().replaceFirst("^/service/rest/v1/", "");
    boolean post = "POST".equals(exchange.getRequestMethod());
    Map<String, String> parameters = new LinkedHashMap<>();
    ViewHttpHandler.query(exchange.getRequestURI().getRawQuery(), parameters::put);
    int status = 200;
    Object answer;
    try {
      if (post && call.startsWith("tasks/")) {
        answer = taskRunner.run(call.substring("tasks/".length()), parameters);
      }
      else if (post && call.equals("move")) {
        Component moved = moveService.move(parameters.get("source"), parameters.get("destination"),
            parameters.get("name"), parameters.get("version"));
        answer = Map.of("name", moved.name(), "version", moved.version());
      }
      else if (call.equals("search")) {
        answer = searchService.search(parameters);
      }
      else if (call.equals("search/query")) {
        answer = mapper.readTree(searchService.elasticQuery(parameters));
      }
      else if (call.equals("state")) {
        answer = stateService.getState();
      }
      else if (post && call.equals("license/changed")) {
        eventManager.post(new LicenseChangedEvent());
        answer = stateService.getState();
      }
      else {
        status = 404;
        answer = Map.of("error", "No call " + exchange.getRequestMethod() + " " + call);
      }
    }
    catch (AuthorizationException e) {
      status = 403;
      answer = Map.of("error", String.valueOf(e.getMessage()));
    }
    catch (IllegalArgumentException | IllegalStateException | MissingAssetException e) {
      status = 400;
      answer = Map.of("error", String.valueOf(e.getMessage()));
    }
    byte[] body = mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(answer);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length);
    exchange.getResponseBody().write(body);
  }
}
