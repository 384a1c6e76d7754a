// Stand-in for the host's API key store: one key a user and domain, kept in memory.
package org.sonatype.nexus.security.authc.apikey;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.subject.PrincipalCollection;

@Named
@Singleton
public class ApiKeyService
{
  private final Map<String, String> keysByUser = new ConcurrentHashMap<>();

  private final Map<String, PrincipalCollection> principalsByKey = new ConcurrentHashMap<>();

  /**
   * The user's key in the domain, made on first use.
   */
  public String apiKey(final String domain, final PrincipalCollection principals) {
    return keysByUser.computeIfAbsent(domain + "/" + principals.getPrimaryPrincipal(), user -> {
      String key = domain + "." + UUID.randomUUID();
      principalsByKey.put(key, principals);
      return key;
    });
  }

  @Nullable
  public PrincipalCollection getPrincipals(final String domain, final String key) {
    return key.startsWith(domain + ".") ? principalsByKey.get(key) : null;
  }
}
