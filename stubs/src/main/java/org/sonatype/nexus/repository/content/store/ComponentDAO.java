// Stand-in for the host's component DAO: MyBatis mapper, statements in ComponentDAO.xml.
package org.sonatype.nexus.repository.content.store;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public interface ComponentDAO
{
  @Nullable
  ComponentData read(long id);

  @Nullable
  ComponentData find(String repository, String name, String version);

  List<ComponentData> browse(
      String repository,
      @Nullable String filter,
      @Nullable Map<String, Object> filterParams,
      int limit,
      @Nullable Long token);

  List<String> names(String repository);

  void create(ComponentData component);

  void updateAttributes(ComponentData component);

  void delete(long id);
}
