// Stand-in for the host's sign-in service: users, passwords and roles from the runner's settings.
package org.sonatype.nexus.security;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

import static org.sonatype.nexus.security.anonymous.AnonymousHelper.ANONYMOUS_USER;

@Named
@Singleton
public class UsersRealm
    extends AuthorizingRealm
{
  /**
   * One of the realm names DockerTokenManager gives anonymous tokens to; this realm stands in for
   * a sign-in service such as a directory.
   */
  public static final String NAME = "LdapRealm";

  /**
   * A user; role "admin" may do everything, any other role names an action allowed on every
   * repository ("read", "add", "edit", "delete").
   */
  public record User(String name, String password, List<String> roles)
  {
  }

  private volatile Map<String, User> users = Map.of();

  private volatile boolean anonymousEnabled;

  public UsersRealm() {
    setName(NAME);
  }

  void configure(final List<User> users, final boolean anonymousEnabled) {
    this.users = users.stream().collect(Collectors.toMap(User::name, Function.identity()));
    this.anonymousEnabled = anonymousEnabled;
  }

  boolean isAnonymousEnabled() {
    return anonymousEnabled;
  }

  boolean isActive(final String userId) {
    return users.containsKey(userId) || (anonymousEnabled && ANONYMOUS_USER.equals(userId));
  }

  @Override
  protected AuthenticationInfo doGetAuthenticationInfo(final AuthenticationToken token) {
    User user = users.get(((UsernamePasswordToken) token).getUsername());
    return user == null ? null : new SimpleAuthenticationInfo(user.name(), user.password(), getName());
  }

  @Override
  protected AuthorizationInfo doGetAuthorizationInfo(final PrincipalCollection principals) {
    String userId = String.valueOf(principals.getPrimaryPrincipal());
    User user = users.get(userId);
    List<String> roles = user != null ? user.roles()
        : anonymousEnabled && ANONYMOUS_USER.equals(userId) ? List.of("read") : List.of();
    SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
    roles.forEach(role -> info.addStringPermission("repository:*:" + ("admin".equals(role) ? "*" : role)));
    return info;
  }
}
