// Stand-in for the host's input stream supplier: hands out a fresh stream on every call.
package org.sonatype.nexus.common.io;

import java.io.IOException;
import java.io.InputStream;

@FunctionalInterface
public interface InputStreamSupplier
{
  InputStream get() throws IOException;
}
