// Stand-in for the host's user principals helper: whether the user behind principals may still sign in.
package org.sonatype.nexus.security;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class UserPrincipalsHelper
{
  private final UsersRealm usersRealm;

  @Inject
  public UserPrincipalsHelper(final UsersRealm usersRealm) {
    this.usersRealm = checkNotNull(usersRealm);
  }

  public boolean isActive(final PrincipalCollection principals) {
    return usersRealm.isActive(String.valueOf(principals.getPrimaryPrincipal()));
  }
}
