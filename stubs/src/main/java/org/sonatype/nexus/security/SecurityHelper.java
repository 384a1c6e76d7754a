// Stand-in for the host's security helper: the current Shiro subject and its repository rights.
package org.sonatype.nexus.security;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

@Named
@Singleton
public class SecurityHelper
{
  public Subject subject() {
    return SecurityUtils.getSubject();
  }

  /**
   * Whether the current subject may do the action ("read", "add", "edit", "delete") on the repository.
   */
  public boolean isPermitted(final String repositoryName, final String action) {
    return subject().isPermitted("repository:" + repositoryName + ":" + action);
  }
}
