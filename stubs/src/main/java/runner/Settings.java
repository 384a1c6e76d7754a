// Stand-in for the host's configuration: the runner's settings file (stubs/runner.json) as plain JSON.
package runner;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Settings
{
  /** The work directory (blob store, database); absolute once the runner booted. */
  public String workDirectory = "work";

  /** The main HTTP port; 0 picks a free one. */
  public int port = 8081;

  public boolean anonymousAccess = true;

  public List<User> users = new ArrayList<>();

  /** Values for {@code @Named("${key:-default}")} injections, over the system properties. */
  public Map<String, String> properties = new LinkedHashMap<>();

  public List<RepositorySettings> repositories = new ArrayList<>();

  public static class User
  {
    public String name;

    public String password;

    public List<String> roles = new ArrayList<>();
  }

  public static class RepositorySettings
  {
    public String name;

    public String recipe;

    /** Attribute sections: storage, docker, proxy, httpclient. */
    public Map<String, Map<String, Object>> attributes = new LinkedHashMap<>();
  }

  public static Settings read(final Path file) throws IOException {
    return new ObjectMapper().readValue(file.toFile(), Settings.class);
  }
}
