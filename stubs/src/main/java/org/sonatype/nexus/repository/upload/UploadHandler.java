// Stand-in for the host's per-format upload handler: stores uploaded and imported files.
package org.sonatype.nexus.repository.upload;

import java.io.File;
import java.io.IOException;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.importtask.ImportFileConfiguration;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.security.VariableResolverAdapter;
import org.sonatype.nexus.repository.view.Content;

public interface UploadHandler
{
  UploadResponse handle(Repository repository, ComponentUpload upload) throws IOException;

  Content handle(Repository repository, File content, String path) throws IOException;

  Content handle(ImportFileConfiguration configuration) throws IOException;

  UploadDefinition getDefinition();

  ContentPermissionChecker contentPermissionChecker();

  VariableResolverAdapter getVariableResolverAdapter();

  boolean supportsUiUpload();

  boolean supportsExportImport();
}
