// Stand-in for the host's configuration facet: reads a repository's attribute sections as typed objects.
package org.sonatype.nexus.repository.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import javax.inject.Named;

import org.sonatype.nexus.repository.FacetSupport;

import static com.google.common.base.Preconditions.checkArgument;

@Named
public class ConfigurationFacet
    extends FacetSupport
{
  private static final ObjectMapper MAPPER = new ObjectMapper()
      .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

  public <T> T readSection(final Configuration configuration, final String key, final Class<T> type) {
    return MAPPER.convertValue(configuration.getAttributes().get(key), type);
  }

  /**
   * Fails when the section is missing or does not convert to the given type.
   */
  public <T> void validateSection(final Configuration configuration, final String key, final Class<T> type) {
    Map<String, Object> section = configuration.getAttributes().get(key);
    checkArgument(section != null, "Missing configuration section %s of %s", key, configuration.getRepositoryName());
    // Only conversion is checked here; the host's facet also applies bean validation.
    readSection(configuration, key, type);
  }
}
