/*
 * Registers the docker format's repository, component, asset and asset blob stores, each typed to
 * its docker DAO.
 */
package com.telralix.nexus.content.docker.store;

import javax.inject.Named;

import org.sonatype.nexus.repository.content.store.AssetBlobStore;
import org.sonatype.nexus.repository.content.store.AssetStore;
import org.sonatype.nexus.repository.content.store.BespokeFormatStoreModule;
import org.sonatype.nexus.repository.content.store.ContentRepositoryStore;
import org.sonatype.nexus.repository.docker.internal.datastore.store.DockerContentRepositoryDAO;

/**
 * The class body is empty, so the four generic type arguments alone decide which store and DAO
 * types are bound under the name docker.
 */
@Named("docker")
public class DockerStoreModule
    extends
    BespokeFormatStoreModule<ContentRepositoryStore<DockerContentRepositoryDAO>, DockerComponentStore, AssetStore<DockerAssetDAO>, AssetBlobStore<DockerAssetBlobDAO>>
{
}
