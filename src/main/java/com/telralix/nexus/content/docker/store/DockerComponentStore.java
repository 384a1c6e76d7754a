/*
 * Component store for docker content whose queries all go through DockerComponentDAO, set up per
 * store name and cluster mode.
 */
package com.telralix.nexus.content.docker.store;

import com.google.inject.assistedinject.Assisted;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.store.ComponentStore;

public class DockerComponentStore
    extends ComponentStore<DockerComponentDAO>
{
  /**
   * storeName comes from an assisted-inject factory at creation time; the clustered flag is read
   * from configuration and is false when unset.
   */
  @Inject
  public DockerComponentStore(
      final DataSessionSupplier sessionSupplier,
      @Named("${nexus.datastore.clustered.enabled:-false}") final boolean clustered,
      @Assisted final String storeName)
  {
    super(sessionSupplier, clustered, storeName, DockerComponentDAO.class);
  }
}
