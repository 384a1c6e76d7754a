// Stand-in for the host's search request: field filters, an optional repository and what to include.
package org.sonatype.nexus.repository.search;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class SearchRequest
{
  private final Map<String, String> searchFilters = new LinkedHashMap<>();

  private String repository;

  private boolean checkAuthorization = true;

  private boolean includeAssets;

  public static Builder builder() {
    return new Builder();
  }

  public Map<String, String> getSearchFilters() {
    return searchFilters;
  }

  @Nullable
  public String getRepository() {
    return repository;
  }

  public boolean isCheckAuthorization() {
    return checkAuthorization;
  }

  public boolean isIncludeAssets() {
    return includeAssets;
  }

  public static class Builder
  {
    private final SearchRequest request = new SearchRequest();

    public Builder searchFilter(final String field, final String value) {
      request.searchFilters.put(field, value);
      return this;
    }

    public Builder repository(final String repository) {
      request.repository = repository;
      return this;
    }

    public Builder disableAuthorization() {
      request.checkAuthorization = false;
      return this;
    }

    public Builder includeAssets() {
      request.includeAssets = true;
      return this;
    }

    public SearchRequest build() {
      return request;
    }
  }
}
