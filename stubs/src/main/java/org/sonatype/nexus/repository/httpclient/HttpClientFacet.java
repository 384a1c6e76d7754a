// Stand-in for the host's HTTP client facet: an Apache HttpClient with the repository's remote credentials.
package org.sonatype.nexus.repository.httpclient;

import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Named;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.sonatype.nexus.repository.FacetSupport;
import org.sonatype.nexus.repository.config.Configuration;

@Named
public class HttpClientFacet
    extends FacetSupport
{
  private UsernamePasswordCredentials credentials;

  private CloseableHttpClient httpClient;

  @Override
  @SuppressWarnings("unchecked")
  protected void doConfigure(final Configuration configuration) {
    Map<String, Object> section = configuration.getAttributes().get("httpclient");
    Map<String, Object> authentication =
        section != null ? (Map<String, Object>) section.get("authentication") : null;
    credentials = null;
    // Only the username type is read; other authentication types, which the host's facet also
    // supports, leave no credentials.
    if (authentication != null && "username".equals(authentication.get("type"))) {
      credentials = new UsernamePasswordCredentials(
          (String) authentication.get("username"), (String) authentication.get("password"));
    }
  }

  @Override
  protected void doStart() {
    BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    if (credentials != null) {
      credentialsProvider.setCredentials(AuthScope.ANY, credentials);
    }
    // Connection settings such as timeouts are ignored here, unlike in the host's facet.
    httpClient = HttpClientBuilder.create()
        .setDefaultCredentialsProvider(credentialsProvider)
        .build();
  }

  @Override
  protected void doStop() throws Exception {
    httpClient.close();
  }

  public HttpClient getHttpClient() {
    return httpClient;
  }

  /**
   * The remote credentials, for requests that must send them unasked (a bearer token fetch).
   */
  @Nullable
  public UsernamePasswordCredentials getCredentials() {
    return credentials;
  }
}
