/*
 * Docker-typed asset blob DAO that adds nothing to the inherited AssetBlobDAO methods.
 */
package com.telralix.nexus.content.docker.store;

import org.sonatype.nexus.repository.content.store.AssetBlobDAO;

public interface DockerAssetBlobDAO
    extends AssetBlobDAO
{
}
