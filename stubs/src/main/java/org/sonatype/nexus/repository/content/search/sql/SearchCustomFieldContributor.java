// Stand-in for the host's per-format search fields: a format adds its asset's values to the search record.
package org.sonatype.nexus.repository.content.search.sql;

import org.sonatype.nexus.repository.content.Asset;
import org.sonatype.nexus.repository.search.sql.SearchRecord;

public interface SearchCustomFieldContributor
{
  void populateSearchCustomFields(SearchRecord searchTableData, Asset asset);
}
