/*
 * Bearer token realm registered under the name DockerToken, the same name DockerTokenManager
 * passes to its superclass; it reports anonymous subjects as supported.
 */
package org.sonatype.nexus.repository.docker.internal.security;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.eclipse.sisu.Description;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.authc.apikey.ApiKeyService;
import org.sonatype.nexus.security.token.BearerTokenRealm;

/**
 * Docker Bearer Token support.
 */
@Named(DockerTokenRealm.DOCKER_TOKEN_REALM_NAME)
@Singleton
@Description("Docker Bearer Token Realm")
public final class DockerTokenRealm
    extends BearerTokenRealm
{
  /**
   * Package-private so DockerTokenManager can share it; it serves as both the injection name and
   * the realm name.
   */
  static final String DOCKER_TOKEN_REALM_NAME = "DockerToken";

  @Inject
  public DockerTokenRealm(final ApiKeyService keyStore,
                          final UserPrincipalsHelper principalsHelper)
  {
    super(keyStore, principalsHelper, DOCKER_TOKEN_REALM_NAME);
  }

  @Override
  protected boolean isAnonymousSupported() {
    return true;
  }
}
