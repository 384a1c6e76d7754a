package org.sonatype.nexus.repository.docker.internal.datastore.store;

/**
 * DAO for docker content repositories; the docker store module names it, it adds no statements.
 */
public interface DockerContentRepositoryDAO
{
}
