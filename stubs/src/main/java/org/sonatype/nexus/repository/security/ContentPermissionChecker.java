// Stand-in for the host's content permission checker: the current subject's right to act on a repository.
package org.sonatype.nexus.repository.security;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.security.SecurityHelper;

import static com.google.common.base.Preconditions.checkNotNull;

@Named
@Singleton
public class ContentPermissionChecker
{
  private final SecurityHelper securityHelper;

  @Inject
  public ContentPermissionChecker(final SecurityHelper securityHelper) {
    this.securityHelper = checkNotNull(securityHelper);
  }

  /**
   * Rights here are a repository's, whatever the format and path.
   */
  public boolean isPermitted(final String repositoryName, final String format, final String action,
      final String path)
  {
    return securityHelper.isPermitted(repositoryName, action);
  }
}
