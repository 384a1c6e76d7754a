/*
 * Serves the Docker Registry v1 API of a hosted repository. Each public method reads the route
 * tokens and the request from a Context, calls the matching operation of the repository's
 * DockerHostedFacet, and wraps the answer in a response. Search is computed here by filtering the
 * facet's catalog JSON; every other request is passed straight to the facet. The start and the end
 * of a push both go through putImagesIndex, told apart by its boolean flag.
 */
package org.sonatype.nexus.repository.docker.internal.datastore;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.docker.internal.DockerHostedFacet;
import org.sonatype.nexus.repository.docker.internal.DockerV1Utility;
import org.sonatype.nexus.repository.docker.internal.DockerV1Utility.SearchParams;
import org.sonatype.nexus.repository.docker.internal.V1Exception;
import org.sonatype.nexus.repository.docker.internal.V1HandlersSupport;
import org.sonatype.nexus.repository.docker.internal.V2Handlers;
import org.sonatype.nexus.repository.view.Content;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.security.SecurityHelper;

/**
 * Docker Registry API v1 handlers of a hosted repository, over its {@link DockerHostedFacet}.
 */
@Named
@Singleton
public class V1Handlers
    extends V1HandlersSupport
{
  /**
   * The client sends a layer checksum in this header, and getLayerMetadata returns the stored
   * value under the same header.
   */
  public static final String CHECKSUM_HEADER = "X-Docker-Checksum-Payload";

  @Inject
  public V1Handlers(final SecurityHelper securityHelper) {
    super(securityHelper);
  }

  /**
   * Searches the image names of the repository: {@code ?q=} (a part of the name, "*" for all), {@code n}
   * per page and {@code page}.
   */
  public Response search(final Context context) throws IOException {
    SearchParams params = DockerV1Utility.parseSearchParams(context.getRequest().getParameters());
    // The query and each name are both lower-cased with the English locale, so matching ignores
    // case and does not depend on the server's default locale.
    String query = params.query().trim().toLowerCase(Locale.ENGLISH);
    List<Map<String, Object>> found = new ArrayList<>();
    try (InputStream in = hosted(context).getCatalog().openInputStream()) {
      for (JsonNode node : mapper.readTree(in).path("repositories")) {
        String name = node.asText();
        // A query that is empty after trimming, or is "*", keeps every name.
        if (query.isEmpty() || "*".equals(query) || name.toLowerCase(Locale.ENGLISH).contains(query)) {
          Map<String, Object> result = new LinkedHashMap<>();
          result.put("name", name);
          result.put("description", "");
          found.add(result);
        }
      }
    }
    // Start index of the page, clamped so that a page past the end gives an empty subList. For
    // example, with 25 hits and n=10, page 3 gives from=20 and results 20 to 24, and page 4 gives
    // from=25 and no results.
    int from = Math.min(found.size(), (params.page() - 1) * params.pageSize());
    Map<String, Object> body = new LinkedHashMap<>();
    // The query is echoed back as the client sent it, neither trimmed nor lower-cased.
    body.put("query", params.query());
    body.put("num_results", found.size());
    // Ceiling division: 25 hits with a page size of 10 give (25+9)/10 = 3 pages, and no hits give
    // 0.
    body.put("num_pages", (found.size() + params.pageSize() - 1) / params.pageSize());
    body.put("page", params.page());
    body.put("page_size", params.pageSize());
    body.put("results", found.subList(from, Math.min(found.size(), from + params.pageSize())));
    return ok(json(mapper.writeValueAsString(body)));
  }

  public Response getImagesIndex(final Context context) {
    return ok(hosted(context).getImagesIndex(name(context)));
  }

  /**
   * {@code PUT /v1/repositories/<name>/} opens a push (200), {@code PUT …/images} ends it (204); both merge
   * the given entries into the images index.
   */
  public Response putImagesIndex(final Context context, final boolean images) throws IOException {
    Payload payload = context.getRequest().getPayload();
    // An absent body or a body of size zero leaves the index as it is, but the handler still
    // answers as usual.
    if (payload != null && payload.getSize() != 0) {
      hosted(context).putImagesIndex(name(context), payload);
    }
    // The closing call answers 204 with no body; the opening call answers 200 with an empty JSON
    // string.
    return images ? respond(204, null) : ok(json("\"\""));
  }

  public Response getTags(final Context context) throws IOException {
    return ok(hosted(context).getTags(name(context)));
  }

  public Response getTag(final Context context) throws IOException {
    return ok(hosted(context).getTag(name(context), tokens(context).get("tag")));
  }

  public Response putTag(final Context context) throws IOException {
    hosted(context).putTag(name(context), tokens(context).get("tag"), parseUserAgent(context), payload(context));
    return ok(json("\"OK\""));
  }

  public Response getLayerMetadata(final Context context) throws IOException {
    Content content = hosted(context).getLayerMetadata(tokens(context).get("layerId"));
    Response response = ok(content);
    // Only these two attributes are copied to headers, and each only when it is present on the
    // stored content.
    for (String header : new String[]{"X-Docker-Size", CHECKSUM_HEADER}) {
      Object value = content.getAttributes().get(header);
      if (value != null) {
        response.getHeaders().set(header, value.toString());
      }
    }
    return response;
  }

  public Response putLayerMetadata(final Context context) throws IOException {
    hosted(context).putLayerMetadata(tokens(context).get("layerId"), payload(context));
    return ok(json("\"\""));
  }

  public Response getLayerContent(final Context context) {
    return ok(hosted(context).getLayerContent(tokens(context).get("layerId")));
  }

  public Response putLayer(final Context context) throws IOException {
    hosted(context).putLayerContent(tokens(context).get("layerId"), payload(context));
    return ok(json("\"\""));
  }

  /**
   * Publishes the layer once the client's {@code X-Docker-Checksum-Payload} matches the stored one.
   */
  public Response putLayerChecksum(final Context context) {
    String checksum = context.getRequest().getHeaders().get(CHECKSUM_HEADER);
    // Without the header there is nothing to compare, so the request fails with 400 before the
    // facet is called.
    if (checksum == null) {
      throw new V1Exception(400, "Missing image checksum");
    }
    hosted(context).doPutLayerChecksum(tokens(context).get("layerId"), checksum);
    return ok(json("\"\""));
  }

  public Response getLayerAncestry(final Context context) throws IOException {
    return ok(hosted(context).getLayerAncestry(tokens(context).get("layerId")));
  }

  /**
   * The facet lookup and the payload lookup are shared with the v2 handlers, so both APIs resolve
   * them the same way.
   */
  private static DockerHostedFacet hosted(final Context context) {
    return V2Handlers.hosted(context);
  }

  private static Payload payload(final Context context) {
    return V2Handlers.payloadOrEmpty(context);
  }
}
