// Stand-in for the host's asset blob store: here only a type argument of a format's store module.
package org.sonatype.nexus.repository.content.store;

public class AssetBlobStore<T>
{
}
