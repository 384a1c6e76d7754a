package org.sonatype.nexus.repository.docker.internal;

import java.util.List;

/**
 * V2 failure result.
 */
public record V2FailureResult(List<V2Error> errors)
{
}
