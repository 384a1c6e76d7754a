// Stand-in for the host's search: walks the content store and keeps the components the field filters match.
package org.sonatype.nexus.repository.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.sonatype.nexus.common.entity.Continuations;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.content.search.sql.SearchCustomFieldContributor;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.search.query.DefaultElasticSearchContribution;
import org.sonatype.nexus.repository.search.sql.SearchRecord;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContributionSupport;
import org.sonatype.nexus.repository.search.sql.query.syntax.StringTerm;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;

@Named
@Singleton
public class SearchService
{
  private static final String IMAGE_NAME = "attributes.docker.imageName";

  private static final String LAYER_ANCESTRY = "attributes.docker.layerAncestry";

  private static final String CONTENT_DIGEST = "assets.attributes.docker.content_digest";

  // short names the search call accepts
  private static final Map<String, String> ALIASES = Map.of(
      "docker.imageName", IMAGE_NAME, "docker.layerId", LAYER_ANCESTRY, "docker.contentDigest", CONTENT_DIGEST);

  private static final SqlSearchQueryContributionSupport DEFAULT_SQL = new SqlSearchQueryContributionSupport();

  private static final DefaultElasticSearchContribution DEFAULT_ELASTIC = new DefaultElasticSearchContribution();

  private final RepositoryManager repositoryManager;

  private final ContentPermissionChecker contentPermissionChecker;

  private final Map<String, SqlSearchQueryContributionSupport> sqlContributions;

  private final Map<String, DefaultElasticSearchContribution> elasticContributions;

  private final Map<String, SearchCustomFieldContributor> fieldContributors;

  @Inject
  public SearchService(
      final RepositoryManager repositoryManager,
      final ContentPermissionChecker contentPermissionChecker,
      final Map<String, SqlSearchQueryContributionSupport> sqlContributions,
      final Map<String, DefaultElasticSearchContribution> elasticContributions,
      final Map<String, SearchCustomFieldContributor> fieldContributors)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.contentPermissionChecker = checkNotNull(contentPermissionChecker);
    this.sqlContributions = checkNotNull(sqlContributions);
    this.elasticContributions = checkNotNull(elasticContributions);
    this.fieldContributors = checkNotNull(fieldContributors);
  }

  /**
   * The search call: "repository" names the repository, every other parameter is a field filter.
   */
  public List<ComponentSearchResult> search(final Map<String, String> parameters) {
    return browse(request(parameters));
  }

  /**
   * The query-string query the field filters would send to a search server.
   */
  public String elasticQuery(final Map<String, String> parameters) {
    BoolQueryBuilder query = QueryBuilders.boolQuery();
    request(parameters).getSearchFilters().forEach((field, value) ->
        elasticContributions.getOrDefault(field, DEFAULT_ELASTIC).contribute(query::must, field, value));
    return query.toString();
  }

  public List<ComponentSearchResult> browse(final SearchRequest request) {
    List<ComponentSearchResult> results = new ArrayList<>();
    for (Repository repository : repositories(request)) {
      Optional<ContentFacet> content = repository.optionalFacet(ContentFacet.class);
      if (content.isEmpty()) {
        continue;
      }
      SearchCustomFieldContributor contributor = fieldContributors.get(repository.getFormat().getValue());
      for (FluentComponent component : Continuations.iterableOf(content.get().components()::browse)) {
        List<FluentAsset> assets = component.assets();
        SearchRecord record = new SearchRecord();
        if (contributor != null) {
          assets.forEach(asset -> contributor.populateSearchCustomFields(record, asset));
        }
        if (request.getSearchFilters().entrySet().stream()
            .allMatch(filter -> matches(filter.getKey(), filter.getValue(), component, record))) {
          results.add(new ComponentSearchResult(repository.getName(), component.name(), component.version(),
              !request.isIncludeAssets() ? List.of() : assets.stream()
                  .map(asset -> new AssetSearchResult(asset.path(), asset.attributes().backing()))
                  .collect(toList())));
        }
      }
    }
    return results;
  }

  private static SearchRequest request(final Map<String, String> parameters) {
    SearchRequest.Builder builder = SearchRequest.builder().includeAssets();
    parameters.forEach((key, value) -> {
      if ("repository".equals(key)) {
        builder.repository(value);
      }
      else {
        builder.searchFilter(ALIASES.getOrDefault(key, key), value);
      }
    });
    return builder.build();
  }

  private List<Repository> repositories(final SearchRequest request) {
    List<Repository> repositories = new ArrayList<>();
    if (request.getRepository() == null) {
      repositoryManager.browse().forEach(repositories::add);
    }
    else {
      Optional.ofNullable(repositoryManager.get(request.getRepository())).ifPresent(repositories::add);
    }
    if (request.isCheckAuthorization()) {
      repositories.removeIf(repository -> !contentPermissionChecker.isPermitted(repository.getName(),
          repository.getFormat().getValue(), "read", null));
    }
    return repositories;
  }

  /**
   * A filter matches when its value has no terms, or when any term matches any of the field's values.
   */
  private boolean matches(
      final String field,
      final String value,
      final FluentComponent component,
      final SearchRecord record)
  {
    // Only these three docker fields can be searched here, and any other field, such as a
    // component's name or version, throws an IllegalArgumentException, while the host's search
    // accepts those fields.
    Collection<String> candidates = switch (field) {
      case IMAGE_NAME -> Set.of(component.name());
      case LAYER_ANCESTRY -> record.getFormatFieldValues1();
      case CONTENT_DIGEST -> record.getFormatFieldValues2();
      default -> throw new IllegalArgumentException("Unknown search field: " + field);
    };
    List<StringTerm> terms = sqlContributions.getOrDefault(field, DEFAULT_SQL).terms(value);
    return terms.isEmpty() || terms.stream().anyMatch(term -> candidates.stream().anyMatch(term::matches));
  }
}
