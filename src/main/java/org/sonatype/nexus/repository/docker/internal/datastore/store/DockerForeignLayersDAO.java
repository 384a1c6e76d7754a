package org.sonatype.nexus.repository.docker.internal.datastore.store;

import javax.annotation.Nullable;

/**
 * DAO for the docker_foreign_layers table; statements in DockerForeignLayersDAO.xml.
 */
public interface DockerForeignLayersDAO
{
  /**
   * Returns null when no row is stored for the digest.
   */
  @Nullable
  DockerForeignLayersData getForeignLayerUrls(String digest);

  /**
   * Inserts the row or replaces the URLs of the digest's row.
   */
  void updateForeignLayerUrls(DockerForeignLayersData data);
}
