// Stand-in for the host's repository picker: a form field naming a repository, or "*" for all.
package org.sonatype.nexus.formfields;

public class RepositoryCombobox
    extends FormField<String>
{
  private boolean allRepositoriesEntry;

  public RepositoryCombobox(final String id, final String label, final String helpText, final boolean required) {
    super(id, label, helpText, required);
  }

  public RepositoryCombobox includingAnyOfFacets(final Class<?>... facets) {
    return this;
  }

  public RepositoryCombobox includeAnEntryForAllRepositories() {
    this.allRepositoriesEntry = true;
    return this;
  }

  @Override
  public void validate(final String value) {
    if ("*".equals(value) && !allRepositoriesEntry) {
      throw new IllegalArgumentException(getId() + " does not offer all repositories");
    }
  }
}
