package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

/**
 * The v2 tag list answer, {@code {"name": ..., "tags": [...]}}.
 */
public record V2TagListResult(String name, List<String> tags)
{
}
