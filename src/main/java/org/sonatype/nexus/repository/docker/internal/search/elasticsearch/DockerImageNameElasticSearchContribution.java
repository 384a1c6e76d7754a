/*
 * Builds the Elasticsearch query for a Docker image name search field. A name containing a slash
 * goes through the inherited default handling. A bare name instead adds a bool query whose two
 * clauses match either the name itself or the name with a library/ prefix.
 */
package org.sonatype.nexus.repository.docker.internal.search.elasticsearch;

import java.util.function.Consumer;

import javax.inject.Named;
import javax.inject.Singleton;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.sonatype.nexus.repository.search.query.DefaultElasticSearchContribution;

@Singleton
@Named("attributes.docker.imageName")
public class DockerImageNameElasticSearchContribution
    extends DefaultElasticSearchContribution
{
  @Override
  public void contribute(final Consumer<QueryBuilder> query, final String fieldName, final String value) {
    // A null value adds nothing to the query.
    if (value != null) {
      if (value.contains("/")) {
        // Context path is used.
        super.contribute(query, fieldName, value);
      }
      else {
        // Context path is NOT used; also match the implicit "library/" prefix.
        QueryBuilder qb = QueryBuilders.queryStringQuery(escape(value))
            .field(fieldName)
            .lowercaseExpandedTerms(false);
        QueryBuilder qbLibrary = QueryBuilders.queryStringQuery(escape("library/" + value))
            .field(fieldName)
            .lowercaseExpandedTerms(false);
        // With only should clauses and no must clause, one matching clause is enough; for example,
        // ubuntu finds both ubuntu and library/ubuntu.
        query.accept(QueryBuilders.boolQuery().should(qb).should(qbLibrary));
      }
    }
  }
}
