// Stand-in for the host's repository facet contract: a part of a repository with a lifecycle.
package org.sonatype.nexus.repository;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.sonatype.nexus.repository.config.Configuration;

public interface Facet
{
  /**
   * Marks a facet type under which other facets look the facet up.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface Exposed
  {
  }

  void attach(Repository repository) throws Exception;

  void validate(Configuration configuration) throws Exception;

  void init() throws Exception;

  void start() throws Exception;

  void stop() throws Exception;
}
