/*
 * Merges the list entries from several responses into one sorted, deduplicated list and pages
 * through it using the request's last and n parameters. It returns a 200 JSON response and may add
 * a Link header. Subclasses supply fromResponse, which extracts entries from one response, and
 * asResult, which shapes the JSON body.
 */
package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.net.UrlEscapers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.BaseUrlHolder;
import org.sonatype.nexus.repository.http.HttpResponses;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.payloads.StringPayload;

/**
 * Helper base class to integrate consistent pagination across multiple responses.
 */
public abstract class V2PaginationHelper
    extends ComponentSupport
{
  /**
   * One static mapper is shared by all subclasses and exposed through getMapper.
   */
  static final ObjectMapper mapper = new ObjectMapper();

  public Response handle(final Context context, final List<Response> responses) {
    // Entries come back already deduplicated and sorted in natural String order, which the
    // comparisons with last rely on.
    List<String> entries = processResponses(responses);
    String link = null;
    if (!entries.isEmpty()) {
      String last = context.getRequest().getParameters().get("last");
      if (last != null) {
        // When last sorts at or after the final entry nothing is left; when it sorts before every
        // entry the list is kept whole.
        if (last.compareTo(entries.get(entries.size() - 1)) >= 0) {
          entries.clear();
        }
        else if (last.compareTo(entries.get(0)) >= 0) {
          // Here entries.get(0) is at or before last, so the index is at least 1. For example,
          // with entries [a, b, c] and last "b", the index is 2 and the list becomes [c].
          int indexOfFirst = getIndexOfFirstEntryGreaterThanLast(entries, last);
          // Index -1 cannot occur here, because last sorts before the final entry.
          if (indexOfFirst > 0) {
            entries = entries.subList(indexOfFirst, entries.size());
          }
        }
      }

      // parseInt(null) also throws NumberFormatException, so a missing n leaves -1 and no
      // truncation happens.
      int nrOfResults = -1;
      try {
        nrOfResults = Integer.parseInt(context.getRequest().getParameters().get("n"));
      }
      catch (NumberFormatException e) {
        log.debug("Could not parse number of entries parameter 'n' as an int", e);
      }

      // For example, with n=2 and [c, d, e], the list becomes [c, d] and the next link carries
      // last=d.
      if (nrOfResults > 0 && nrOfResults < entries.size()) {
        entries = entries.subList(0, nrOfResults);
        try {
          // Keeps the request path from "/v2" onward and resolves it against the base URL.
          String path = context.getRequest().getPath()
              .substring(context.getRequest().getPath().indexOf("/v2"));
          URI uri = new URI(BaseUrlHolder.get()).resolve(path + "?n=" + nrOfResults + "&last="
              + UrlEscapers.urlFormParameterEscaper().escape(entries.get(entries.size() - 1)));
          link = "<" + uri.toASCIIString() + ">; rel=\"next\"";
        }
        catch (URISyntaxException | IllegalArgumentException e) {
          log.warn("Failed to calculate Link header", e);
        }
      }

      // When no link was computed, the first Link header found among the member responses is
      // reused; with no entries, no Link is set at all.
      if (link == null) {
        link = responses.stream()
            .map(response -> response.getHeaders().get("Link"))
            .filter(Objects::nonNull)
            .distinct()
            .findFirst()
            .orElse(null);
      }
    }
    // An empty entry list still produces a 200 response.
    Response response = createResponse(context, entries);
    if (link != null) {
      response.getHeaders().set("Link", link);
    }
    return response;
  }

  private Response createResponse(final Context context, final List<String> entries) {
    try {
      return HttpResponses.ok(
          new StringPayload(mapper.writeValueAsString(asResult(context, entries)), "application/json"));
    }
    catch (JsonProcessingException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Linear scan that returns the first entry sorting strictly after last, or -1 if none does.
   */
  private static int getIndexOfFirstEntryGreaterThanLast(final List<String> entries, final String last) {
    int indexOfFirst = -1;
    for (int i = 0; i < entries.size(); i++) {
      if (entries.get(i).compareTo(last) > 0) {
        indexOfFirst = i;
        break;
      }
    }
    return indexOfFirst;
  }

  private List<String> processResponses(final List<Response> responses) {
    return responses.stream()
        .flatMap(response -> {
          try {
            return fromResponse(response).stream();
          }
          catch (IOException e) {
            // A response that cannot be read adds nothing, and the remaining responses are still
            // merged.
            log.warn("Failed to process response", e);
            return Stream.<String>of();
          }
        })
        .distinct()
        .sorted()
        .collect(Collectors.toList());
  }

  protected ObjectMapper getMapper() {
    return mapper;
  }

  protected abstract List<String> fromResponse(Response response) throws IOException;

  protected abstract Object asResult(Context context, List<String> entries);
}
