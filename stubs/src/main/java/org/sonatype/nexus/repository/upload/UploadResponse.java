// Stand-in for the host's UI upload answer (the docker format does not give them).
package org.sonatype.nexus.repository.upload;

public class UploadResponse
{
}
