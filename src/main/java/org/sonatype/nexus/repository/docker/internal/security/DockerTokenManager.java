/*
 * Issues Docker bearer tokens for the current security subject, tied to the DockerToken realm
 * through the superclass constructor. An authenticated subject with a principal gets a token. An
 * anonymous subject gets one only when its principals come from a listed realm. Any other subject
 * gets null.
 */
package org.sonatype.nexus.repository.docker.internal.security;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.sonatype.nexus.security.authc.apikey.ApiKeyService;
import org.sonatype.nexus.security.token.BearerTokenManager;

/**
 * Docker Bearer Token support.
 */
@Named
@Singleton
public class DockerTokenManager extends BearerTokenManager
{
  /**
   * An anonymous subject's principals must share at least one of these realm names before a token
   * is created for it.
   */
  private static final Set<String> SUPPORTED_REALMS = ImmutableSet.of("NexusAuthorizingRealm",
          "NexusAuthenticatingRealm", "Crowd", "LdapRealm", "SamlRealm");

  @Inject
  public DockerTokenManager(final ApiKeyService apiKeyService,  final SecurityHelper securityHelper) {
    super(apiKeyService, securityHelper, DockerTokenRealm.DOCKER_TOKEN_REALM_NAME);
  }

  private String createAnonymousToken(PrincipalCollection principals) {
    // An empty intersection means no listed realm supplied the principals, so null is returned
    // instead of a token.
    if (!CollectionUtils.intersection(principals.getRealmNames(), SUPPORTED_REALMS).isEmpty()) {
      return super.createToken(principals);
    }
    return null;
  }

  /**
   * Retrieves an Api Token for the current subject, if the subject is authenticated or anonymous.
   */
  @Nullable
  public String authenticate() {  // NOSONAR
    Subject subject = securityHelper.subject();
    // The authenticated test runs first, so the anonymous branch only sees subjects that fail it.
    boolean authenticated = subject.getPrincipal() != null && subject.isAuthenticated();
    if (authenticated) {
      PrincipalCollection principals = subject.getPrincipals();
      return super.createToken(principals);
    } else if (AnonymousHelper.isAnonymous(subject)) {
      PrincipalCollection principals = subject.getPrincipals();
      return createAnonymousToken(principals);
    }
    return null;
  }
}
