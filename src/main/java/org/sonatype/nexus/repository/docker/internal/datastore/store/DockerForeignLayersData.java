package org.sonatype.nexus.repository.docker.internal.datastore.store;

/**
 * The URLs a foreign layer is fetched from, stored by layer digest as a JSON list.
 */
public class DockerForeignLayersData
{
  /**
   * The layer digest the URLs are stored under.
   */
  private String digest;

  /**
   * A JSON list of URLs kept as text; it is not parsed here.
   */
  private String urls;

  public String getDigest() {
    return digest;
  }

  public void setDigest(final String digest) {
    this.digest = digest;
  }

  public String getUrls() {
    return urls;
  }

  public void setUrls(final String urls) {
    this.urls = urls;
  }
}
