// Stand-in for the host's bearer token manager: hands out API keys of its format as tokens.
package org.sonatype.nexus.security.token;

import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.SecurityHelper;
import org.sonatype.nexus.security.authc.apikey.ApiKeyService;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class BearerTokenManager
{
  private final ApiKeyService apiKeyService;

  protected final SecurityHelper securityHelper;

  private final String format;

  public BearerTokenManager(final ApiKeyService apiKeyService, final SecurityHelper securityHelper,
      final String format)
  {
    this.apiKeyService = checkNotNull(apiKeyService);
    this.securityHelper = checkNotNull(securityHelper);
    this.format = checkNotNull(format);
  }

  protected String createToken(final PrincipalCollection principals) {
    return apiKeyService.apiKey(format, principals);
  }
}
