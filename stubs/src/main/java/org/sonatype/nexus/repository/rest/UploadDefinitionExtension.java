// Stand-in for the host's upload definition extension: adds to a format's upload definition.
package org.sonatype.nexus.repository.rest;

import org.sonatype.nexus.repository.upload.UploadDefinition;

public interface UploadDefinitionExtension
{
  void contribute(UploadDefinition definition);
}
