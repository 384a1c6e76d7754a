package com.telralix.nexus.content.docker.store;

import org.sonatype.nexus.repository.content.store.ComponentDAO;

/**
 * DAO for docker components; adds nothing to the base component DAO.
 */
public interface DockerComponentDAO
    extends ComponentDAO
{
}
