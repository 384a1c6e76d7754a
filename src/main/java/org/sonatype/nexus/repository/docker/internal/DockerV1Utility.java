/*
 * Helpers for Docker v1 handling: merging image index lists, and turning search request parameters
 * into a SearchParams record with defaulted and clamped values. parseSearchParams and
 * parseSearchParameters compute the same result by the same steps.
 */
package org.sonatype.nexus.repository.docker.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.sonatype.nexus.repository.view.Parameters;

public class DockerV1Utility
{
  public static List<Map<String, Object>> mergeIndexes(final List<Map<String, Object>> existingIndexes, final List<Map<String, Object>> newIndex) {
    // The result holds the same map objects as existingIndexes, so a merge through putAll below
    // also changes the caller's maps.
    final List<Map<String, Object>> mergedIndex = new ArrayList<>(existingIndexes);

    for (final Map<String, Object> newImage : newIndex) {
      // An entry matches only when both id and Tag are equal, with two missing keys counting as
      // equal; only existingIndexes is searched, so duplicates within newIndex are all appended.
      final Optional<Map<String, Object>> existing = existingIndexes.stream()
              .filter(existingIndex -> idEquals(newImage, existingIndex) && tagEquals(newImage, existingIndex))
              .findFirst();

      if (existing.isPresent()) {
        existing.get().putAll(newImage);
      } else {
        mergedIndex.add(newImage);
      }
    }

    return mergedIndex;
  }

  private static boolean tagEquals(final Map<String, Object> newIndex, final Map<String, Object> existingIndex) {
    return Objects.equals(existingIndex.get("Tag"), newIndex.get("Tag"));
  }

  private static boolean idEquals(final Map<String, Object> newIndex, final Map<String, Object> existingIndex) {
    return Objects.equals(existingIndex.get("id"), newIndex.get("id"));
  }

  public static SearchParams parseSearchParams(final Parameters parameters) {
    // An absent q becomes *; n and page are parsed with Integer.parseInt, so a non-numeric value
    // throws NumberFormatException.
    return new SearchParams(
            parameters.get("q") != null ? parameters.get("q") : "*",
            getNumResults(parameters),
            getPage(parameters)
    );
  }

  public static SearchParams parseSearchParameters(Parameters parameters) {
    final String query = parameters.get("q") != null ? parameters.get("q") : "*";
    final int pageSize = getNumResults(parameters);
    final int page = getPage(parameters);

    return new SearchParams(query, pageSize, page);
  }

  private static int getNumResults(final Parameters parameters) {
    return numResults(parameters.get("n") != null ? Integer.parseInt(parameters.get("n")) : null);
  }

  private static int getPage(final Parameters parameters) {
    return page(parameters.get("page") != null ? Integer.parseInt(parameters.get("page")) : null);
  }

  public record SearchParams(String query, int pageSize, int page) {}

  private static int page(final Integer page) {
    // Pages are 1-based: null, 0 and negatives all become 1, e.g. page=-3 gives 1.
    if (page == null || page < 1) {
      return 1;
    }
    return page;
  }

  /**
   * The page size defaults to 25 and is clamped to 1..100, e.g. n=0 gives 1 and n=500 gives 100.
   */
  private static int numResults(final Integer n) {
    if (n == null) {
      return 25;
    }
    if (n < 1) {
      return 1;
    }
    else if (n > 100) {
      return 100;
    }
    return n;
  }
}
