package org.sonatype.nexus.repository.docker.internal;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.sonatype.nexus.repository.Facet;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.proxy.ProxyFacet;

import static java.net.HttpURLConnection.HTTP_OK;

/**
 * Facet exposing the behaviour to proxy the Docker v2 {@code /tags/list} endpoint.
 * <p>
 * It takes care of collecting all the tags in the remote.
 */
@Named
@Facet.Exposed
public class DockerV2ProxyTagsRequestExecutorFacet
    extends FacetSupport
{
  /**
   * Functionality to deserialize the JSON objects from tag list endpoint.
   */
  private final ObjectMapper objectMapper;

  @Inject
  public DockerV2ProxyTagsRequestExecutorFacet(final ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  /**
   * Main method to perform the request to the remote, collect all the tags and build a response from all of those.
   */
  public HttpResponse execute(
      final HttpContext httpContext,
      final HttpClient httpClient,
      final HttpRequestBase request) throws IOException
  {
    Objects.requireNonNull(httpClient);

    final List<V2TagListResult> v2TagListResults = new ArrayList<>();

    final HttpResponse response = getTagListResults(v2TagListResults, httpContext, httpClient, request);

    // A non-OK page ends paging; tags from earlier pages are discarded and that response is passed
    // on.
    if (response.getStatusLine().getStatusCode() != HTTP_OK) {
      return response;
    }

    final V2TagListResult result = mergeV2TagListResults(v2TagListResults);

    return buildResponseFrom(response, objectMapper.writeValueAsBytes(result));
  }

  /**
   * Builds an {@link HttpResponse} object from a corresponding template, and with an entity created from a byte array.
   *
   * @param responseTemplate Might contain additional information (such as {@code ContentType}) than what we want to
   *                         create in the new {@code HttpResponse} so we use it as template.
   * @param contentBytes     Content of the new {@code HttpResponse} entity.
   */
  private HttpResponse buildResponseFrom(final HttpResponse responseTemplate, final byte[] contentBytes) {
    BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
    basicHttpEntity.setContent(new ByteArrayInputStream(contentBytes));
    // Only the status line and content type carry over. Headers such as Link are not copied, so
    // the client sees all tags as one page.
    basicHttpEntity.setContentType(responseTemplate.getEntity().getContentType());

    BasicHttpResponse basicHttpResponse = new BasicHttpResponse(responseTemplate.getStatusLine());
    basicHttpResponse.setEntity(basicHttpEntity);

    return basicHttpResponse;
  }

  /**
   * Merges a collection of {@link V2TagListResult} into a single {@code V2TagListResult} holding the sorted, distinct
   * tags of all of them and the name of the first one.
   */
  private V2TagListResult mergeV2TagListResults(final List<V2TagListResult> tags) {
    // Requires at least one result; execute reaches here only after an OK page, which adds one.
    final V2TagListResult templateResult = tags.get(0);

    // Natural String order, case-sensitive, with distinct applied after sorting. Example: [b, a]
    // and [a, c] merge to [a, b, c].
    final List<String> tagsResult = tags.stream()
        .flatMap(tagListResult -> tagListResult.tags().stream())
        .sorted()
        .distinct()
        .collect(Collectors.toList());

    return new V2TagListResult(templateResult.name(), tagsResult);
  }

  /**
   * Deserializes the response entity to a {@link V2TagListResult} with all the tags in it. Handles the entity closing
   * too.
   */
  private V2TagListResult deserializeResponseHttpEntity(final HttpEntity httpEntity) throws IOException {
    try (InputStream content = httpEntity.getContent()) {
      return objectMapper.readValue(content, V2TagListResult.class);
    }
    catch (IOException e) {
      // Releases the connection when parsing fails, then rethrows.
      EntityUtils.consumeQuietly(httpEntity);
      throw e;
    }
  }

  /**
   * Recursively makes requests to the remote in order to retrieve all the tags, using the link header to determine if
   * there are more pages to be requested
   */
  private HttpResponse getTagListResults(
      final List<V2TagListResult> results,
      final HttpContext httpContext,
      final HttpClient httpClient,
      final HttpRequestBase request) throws IOException
  {
    HttpResponse response = null;
    Optional<HttpRequestBase> nextRequest;
    try {
      response = httpClient.execute(request, httpContext);
      if (response.getStatusLine().getStatusCode() != HTTP_OK) {
        log.debug("Failed request to {} with status {}", request.getURI(), response.getStatusLine());
        // The body is copied into memory before the finally block closes the response, so the
        // returned entity stays readable.
        return buildResponseFrom(response, IOUtils.toByteArray(response.getEntity().getContent()));
      }
      results.add(deserializeResponseHttpEntity(response.getEntity()));
      nextRequest = Optional.of(response)
          .map(this::extractLinkUriFromPageLink)
          .map(HttpGet::new);
    }
    finally {
      // Runs before the next page is requested, so only one remote response is open at a time.
      HttpClientUtils.closeQuietly(response);
    }
    if (nextRequest.isPresent()) {
      // One stack frame per page, so depth grows with the number of pages the remote reports.
      return getTagListResults(results, httpContext, httpClient, nextRequest.get());
    }
    else {
      return response;
    }
  }

  /**
   * Obtains the value of the header {@code Link} from an HTTP response and converts it into an URI.
   */
  private URI extractLinkUriFromPageLink(final HttpResponse response) {
    final Header linkHeader = response.getFirstHeader("Link");

    if (linkHeader == null) {
      return null;
    }

    final String value = linkHeader.getValue();
    final int from = value.indexOf('<');
    final int to = value.indexOf('>');

    // Takes the text between the first '<' and the first '>'; a header without both yields no next
    // page.
    if (from != -1 && to != -1) {
      String url = value.substring(from + 1, to);
      URI remoteUrl = facet(ProxyFacet.class).getRemoteUrl();
      // Resolved against the remote URL, so a relative link like /v2/foo/tags/list?last=b&n=100
      // keeps the remote's scheme and host. An absolute link is used as is.
      return remoteUrl.resolve(url);
    }

    return null;
  }
}
