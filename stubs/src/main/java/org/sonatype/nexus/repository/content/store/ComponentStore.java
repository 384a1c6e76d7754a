// Stand-in for the host's component store: here only a type argument of a format's store module.
package org.sonatype.nexus.repository.content.store;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;

public class ComponentStore<T extends ComponentDAO>
{
  /**
   * Every argument is ignored here, while the host's component store uses them to reach its DAO.
   */
  public ComponentStore(
      final DataSessionSupplier sessionSupplier,
      final boolean clustered,
      final String storeName,
      final Class<T> daoClass)
  {
  }
}
