// Stand-in for the host's base URL holder: the URL the current request came in on, per thread.
package org.sonatype.nexus.common.app;

public final class BaseUrlHolder
{
  private static final ThreadLocal<String> BASE_URL = new ThreadLocal<>();

  private BaseUrlHolder() {
  }

  public static String get() {
    return BASE_URL.get();
  }

  public static void set(final String baseUrl) {
    BASE_URL.set(baseUrl);
  }
}
