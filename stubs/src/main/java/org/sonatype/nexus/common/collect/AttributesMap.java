// Stand-in for the host's attributes map: a typed view over a plain backing map.
package org.sonatype.nexus.common.collect;

import com.google.common.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;

public class AttributesMap
{
  protected final Map<String, Object> backing;

  public AttributesMap() {
    this(new LinkedHashMap<>());
  }

  public AttributesMap(final Map<String, Object> backing) {
    this.backing = checkNotNull(backing);
  }

  public Map<String, Object> backing() {
    return backing;
  }

  @Nullable
  public Object get(final String key) {
    return backing.get(key);
  }

  @Nullable
  public <T> T get(final String key, final Class<T> type) {
    return type.cast(backing.get(key));
  }

  public <T> T get(final String key, final Class<T> type, final T defaultValue) {
    T value = get(key, type);
    return value != null ? value : defaultValue;
  }

  @Nullable
  @SuppressWarnings("unchecked")
  public <T> T get(final String key, final TypeToken<T> type) {
    return (T) backing.get(key);
  }

  @Nullable
  public <T> T get(final Class<T> type) {
    return get(type.getName(), type);
  }

  public <T> T require(final Class<T> type) {
    return checkNotNull(get(type), "Missing attribute %s", type.getName());
  }

  @Nullable
  public Object set(final String key, @Nullable final Object value) {
    if (value == null) {
      return backing.remove(key);
    }
    return backing.put(key, value);
  }

  @Nullable
  public <T> Object set(final Class<T> type, @Nullable final T value) {
    return set(type.getName(), value);
  }

  @Nullable
  public Object remove(final String key) {
    return backing.remove(key);
  }

  public boolean contains(final String key) {
    return backing.containsKey(key);
  }

  public boolean isEmpty() {
    return backing.isEmpty();
  }

  @Override
  public String toString() {
    return backing.toString();
  }
}
