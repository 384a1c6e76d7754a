/*
 * Holds the stored content and the digest string of a finished upload, and the constructor rejects
 * a null value for either. The name and range arguments are not kept.
 */
package org.sonatype.nexus.repository.docker.internal;

import org.sonatype.nexus.repository.view.Content;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * A completed upload: the stored blob and its digest.
 */
public class UploadCompletion
{
  private final Content content;

  private final String digest;

  public UploadCompletion(final Content content, final String name, final String digest, final String range) {
    this.content = checkNotNull(content);
    this.digest = checkNotNull(digest);
  }

  public Content getContent() {
    return content;
  }

  public String getDigest() {
    return digest;
  }
}
