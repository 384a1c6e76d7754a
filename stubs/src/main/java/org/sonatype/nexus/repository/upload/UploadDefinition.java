// Stand-in for the host's upload definition: the format and whether one upload takes several assets.
package org.sonatype.nexus.repository.upload;

public record UploadDefinition(String format, boolean multipleUpload)
{
}
