// Stand-in for the host's recipe: builds a repository of one type and format by attaching facets.
package org.sonatype.nexus.repository;

public interface Recipe
{
  Type getType();

  Format getFormat();

  void apply(Repository repository) throws Exception;
}
