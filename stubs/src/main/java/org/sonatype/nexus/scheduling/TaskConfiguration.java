// Stand-in for the host's task configuration: the task's field values as strings.
package org.sonatype.nexus.scheduling;

import java.util.HashMap;
import java.util.Map;

public class TaskConfiguration
{
  private final Map<String, String> values = new HashMap<>();

  public String getString(final String key) {
    return values.get(key);
  }

  public int getInteger(final String key, final int defaultValue) {
    String value = values.get(key);
    return value == null || value.isBlank() ? defaultValue : Integer.parseInt(value.trim());
  }

  public boolean getBoolean(final String key, final boolean defaultValue) {
    String value = values.get(key);
    return value == null || value.isBlank() ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public void setString(final String key, final String value) {
    values.put(key, value);
  }
}
