// Stand-in for the host's cache info: when cached content was last checked with the remote.
package org.sonatype.nexus.repository.cache;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

import static com.google.common.base.Preconditions.checkNotNull;

public class CacheInfo
{
  private final DateTime lastVerified;

  private final String cacheToken;

  public CacheInfo(final DateTime lastVerified, @Nullable final String cacheToken) {
    this.lastVerified = checkNotNull(lastVerified);
    this.cacheToken = cacheToken;
  }

  public DateTime getLastVerified() {
    return lastVerified;
  }

  @Nullable
  public String getCacheToken() {
    return cacheToken;
  }
}
