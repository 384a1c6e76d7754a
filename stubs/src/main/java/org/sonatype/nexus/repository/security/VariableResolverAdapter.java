// Stand-in for the host's content selector variable resolver: only handed around, never asked here.
package org.sonatype.nexus.repository.security;

import javax.inject.Named;
import javax.inject.Singleton;

@Named("simple")
@Singleton
public class VariableResolverAdapter
{
}
