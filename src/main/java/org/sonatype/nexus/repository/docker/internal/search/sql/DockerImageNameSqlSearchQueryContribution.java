/*
 * Turns an image name search value into SQL search terms. Blank input yields no terms at all; a
 * term containing a slash is built by the inherited support, and a bare name becomes a LenientTerm
 * instead.
 */
package org.sonatype.nexus.repository.docker.internal.search.sql;

import java.util.stream.Stream;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.nexus.repository.search.sql.SqlSearchQueryContributionSupport;
import org.sonatype.nexus.repository.search.sql.query.syntax.LenientTerm;
import org.sonatype.nexus.repository.search.sql.query.syntax.StringTerm;

@Singleton
@Named(DockerImageNameSqlSearchQueryContribution.NAME)
public class DockerImageNameSqlSearchQueryContribution
    extends SqlSearchQueryContributionSupport
{
  public static final String NAME = "attributes.docker.imageName";

  @Override
  protected Stream<String> split(final String value) {
    // Blank covers null, empty and whitespace-only input, so none of these reach the inherited
    // split.
    if (StringUtils.isBlank(value)) {
      return Stream.empty();
    }
    return super.split(value);
  }

  @Override
  protected StringTerm createMatchTerm(final boolean exact, final String value) {
    // A slash marks a name with a path part, such as library/ubuntu, so only names without one,
    // such as ubuntu, take the lenient branch.
    if (value.indexOf('/') != -1) {
      return super.createMatchTerm(exact, value);
    }
    else {
      return new LenientTerm(value);
    }
  }
}
