// Stand-in for the host's default search contribution: a query-string query on the field.
package org.sonatype.nexus.repository.search.query;

import java.util.function.Consumer;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

public class DefaultElasticSearchContribution
{
  private static final String RESERVED = "+-=&|><!(){}[]^\"~:\\/";

  public void contribute(final Consumer<QueryBuilder> query, final String fieldName, final String value) {
    if (value != null) {
      query.accept(QueryBuilders.queryStringQuery(escape(value)).field(fieldName).lowercaseExpandedTerms(false));
    }
  }

  /**
   * Escapes the query-string syntax characters but keeps the * and ? wildcards.
   */
  protected String escape(final String value) {
    StringBuilder escaped = new StringBuilder();
    for (char c : value.toCharArray()) {
      if (RESERVED.indexOf(c) != -1) {
        escaped.append('\\');
      }
      escaped.append(c);
    }
    return escaped.toString();
  }
}
