// Stand-in for the host's asset blob validator: settles the content type of stored content.
package org.sonatype.nexus.repository.content.facet;

import javax.annotation.Nullable;

import org.sonatype.nexus.common.io.InputStreamSupplier;

public class AssetBlobValidator
{
  /**
   * The declared type when given; content is not sniffed here.
   */
  public String determineContentType(
      final boolean strictContentTypeValidation,
      final InputStreamSupplier contentSupplier,
      final String contentName,
      @Nullable final String declaredContentType)
  {
    // strictContentTypeValidation is ignored here, while Nexus's validator rejects content of a
    // mismatched type under that flag.
    return declaredContentType != null ? declaredContentType : "application/octet-stream";
  }
}
