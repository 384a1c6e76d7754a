// Stand-in for the host's upload handler base: the upload definition and the edit permission check.
package org.sonatype.nexus.repository.upload;

import java.util.Map;
import java.util.Set;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.rest.UploadDefinitionExtension;

public abstract class UploadHandlerSupport
    extends ComponentSupport
    implements UploadHandler
{
  /**
   * The extensions are ignored here; Nexus adds their fields to the upload definition.
   */
  public UploadHandlerSupport(
      final Set<UploadDefinitionExtension> uploadDefinitionExtensions)
  {
  }

  protected UploadDefinition getDefinition(final String format, final boolean multipleUpload) {
    return new UploadDefinition(format, multipleUpload);
  }

  /**
   * Refuses the path unless the current user may edit it in the repository.
   */
  protected void ensurePermitted(
      final String repositoryName,
      final String format,
      final String path,
      final Map<String, String> coordinates)
  {
    if (!contentPermissionChecker().isPermitted(repositoryName, format, "edit", path)) {
      throw new AuthorizationException("Not permitted to edit " + path + " in " + repositoryName);
    }
  }
}
