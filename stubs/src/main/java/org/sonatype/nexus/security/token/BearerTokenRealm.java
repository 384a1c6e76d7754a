// Stand-in for the host's bearer token realm: signs in the user a token of its format was made for.
package org.sonatype.nexus.security.token;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.sonatype.nexus.security.UserPrincipalsHelper;
import org.sonatype.nexus.security.anonymous.AnonymousHelper;
import org.sonatype.nexus.security.authc.apikey.ApiKeyService;

import static com.google.common.base.Preconditions.checkNotNull;

public abstract class BearerTokenRealm
    extends AuthenticatingRealm
{
  private final ApiKeyService keyStore;

  private final UserPrincipalsHelper principalsHelper;

  private final String format;

  public BearerTokenRealm(final ApiKeyService keyStore, final UserPrincipalsHelper principalsHelper,
      final String format)
  {
    this.keyStore = checkNotNull(keyStore);
    this.principalsHelper = checkNotNull(principalsHelper);
    this.format = checkNotNull(format);
    setName(format);
    setAuthenticationTokenClass(BearerToken.class);
  }

  protected boolean isAnonymousSupported() {
    return false;
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
    String key = ((BearerToken) token).getToken();
    PrincipalCollection principals = keyStore.getPrincipals(format, key);
    if (principals == null || !principalsHelper.isActive(principals)
        || (AnonymousHelper.ANONYMOUS_USER.equals(principals.getPrimaryPrincipal()) && !isAnonymousSupported())) {
      return null;
    }
    // The token's principals keep their own realm, which answers what they may do.
    return new SimpleAuthenticationInfo(principals, key);
  }
}
