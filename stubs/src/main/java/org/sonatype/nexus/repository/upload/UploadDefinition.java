// Stand-in for the host's upload definition: the format and whether one upload takes several assets.
package org.sonatype.nexus.repository.upload;

public class UploadDefinition
{
  private final String format;

  private final boolean multipleUpload;

  public UploadDefinition(final String format, final boolean multipleUpload) {
    this.format = format;
    this.multipleUpload = multipleUpload;
  }

  public String getFormat() {
    return format;
  }

  public boolean isMultipleUpload() {
    return multipleUpload;
  }
}
