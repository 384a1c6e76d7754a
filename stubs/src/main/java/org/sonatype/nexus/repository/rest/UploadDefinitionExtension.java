// Stand-in for the host's upload definition extension: what other plug-ins add to a format's upload definition.
package org.sonatype.nexus.repository.rest;

public interface UploadDefinitionExtension
{
}
