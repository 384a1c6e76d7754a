// Stand-in for the host's security set-up: Shiro over every realm bean, signing in each HTTP request.
package org.sonatype.nexus.security;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Headers;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.sonatype.nexus.security.anonymous.AnonymousHelper.ANONYMOUS_USER;

/**
 * The host's SecuritySystem is an interface; here it is a concrete singleton that builds its own
 * Shiro security manager and adds a static authenticate, which the interface does not have.
 */
@Named
@Singleton
public class SecuritySystem
    extends ComponentSupport
{
  private static volatile SecuritySystem current;

  private final UsersRealm usersRealm;

  private final DefaultSecurityManager securityManager;

  @Inject
  public SecuritySystem(final List<Realm> realms, final UsersRealm usersRealm) {
    this.usersRealm = checkNotNull(usersRealm);
    this.securityManager = new DefaultSecurityManager(new ArrayList<>(realms));
    // No sessions: every request signs in again from its own header.
    DefaultSubjectDAO subjectDAO = (DefaultSubjectDAO) securityManager.getSubjectDAO();
    ((DefaultSessionStorageEvaluator) subjectDAO.getSessionStorageEvaluator()).setSessionStorageEnabled(false);
    SecurityUtils.setSecurityManager(securityManager);
    current = this;
  }

  public void configure(final List<UsersRealm.User> users, final boolean anonymousEnabled) {
    usersRealm.configure(users, anonymousEnabled);
  }

  /**
   * Signs in the subject of a request (Basic: a user; Bearer: a token; none: anonymous) on this thread.
   */
  public static Subject authenticate(final Headers headers) {
    UsersRealm usersRealm = current.usersRealm;
    DefaultSecurityManager securityManager = current.securityManager;
    Subject subject = new Subject.Builder(securityManager).buildSubject();
    String authorization = Strings.nullToEmpty(headers.get("Authorization"));
    try {
      AuthenticationToken token = null;
      if (authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), UTF_8)
            .split(":", 2);
        token = new UsernamePasswordToken(pair[0], pair.length > 1 ? pair[1] : "");
      }
      else if (authorization.regionMatches(true, 0, "Bearer ", 0, 7)) {
        token = new BearerToken(authorization.substring(7).trim());
      }
      if (token != null) {
        subject.login(token);
      }
      else if (usersRealm.isAnonymousEnabled()) {
        subject = new Subject.Builder(securityManager)
            .principals(new SimplePrincipalCollection(ANONYMOUS_USER, UsersRealm.NAME))
            .buildSubject();
      }
    }
    catch (AuthenticationException | IllegalArgumentException e) {
      current.log.debug("Sign-in refused: {}", e.toString());
    }
    ThreadContext.bind(subject);
    return subject;
  }
}
