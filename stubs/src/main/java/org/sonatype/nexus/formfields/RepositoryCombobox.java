// Stand-in for the host's repository picker: a form field naming a repository, or "*" for all.
package org.sonatype.nexus.formfields;

public class RepositoryCombobox
    extends FormField
{
  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean required) {
  }

  /**
   * The facets are ignored here; the host's picker filters by them.
   */
  public RepositoryCombobox includingAnyOfFacets(final Class<?>... facets) {
    return this;
  }

  public RepositoryCombobox includeAnEntryForAllRepositories() {
    return this;
  }
}
