// Stand-in for the host's UI component upload (the docker format does not take them).
package org.sonatype.nexus.repository.upload;

public class ComponentUpload
{
}
