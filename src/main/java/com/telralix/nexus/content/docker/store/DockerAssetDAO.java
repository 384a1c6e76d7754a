/*
 * Docker-typed asset DAO that adds nothing to the inherited AssetDAO methods.
 */
package com.telralix.nexus.content.docker.store;

import org.sonatype.nexus.repository.content.store.AssetDAO;

public interface DockerAssetDAO
    extends AssetDAO
{
}
