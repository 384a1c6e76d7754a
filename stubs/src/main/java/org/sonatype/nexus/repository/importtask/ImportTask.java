// Stand-in for the host's import task: hands each file under a directory to the format's upload handler.
package org.sonatype.nexus.repository.importtask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.RepositoryTaskSupport;
import org.sonatype.nexus.repository.upload.UploadHandler;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;

@Named
public class ImportTask
    extends RepositoryTaskSupport
{
  private final Map<String, UploadHandler> uploadHandlers;

  @Inject
  public ImportTask(final Map<String, UploadHandler> uploadHandlers) {
    this.uploadHandlers = checkNotNull(uploadHandlers);
  }

  @Override
  public String getMessage() {
    return "Import " + getConfiguration().getString(ImportTaskDescriptor.DIRECTORY) + " into "
        + getConfiguration().getString(REPOSITORY_NAME_FIELD_ID);
  }

  @Override
  protected void execute(final Repository repository) {
    UploadHandler handler = uploadHandlers.get(repository.getFormat().getValue());
    Path directory = Paths.get(getConfiguration().getString(ImportTaskDescriptor.DIRECTORY));
    boolean hardLinking = getConfiguration().getBoolean(ImportTaskDescriptor.HARD_LINKING, false);
    List<Path> files;
    try (Stream<Path> walk = Files.walk(directory)) {
      files = walk.filter(Files::isRegularFile).sorted().collect(toList());
    }
    catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (Path file : files) {
      String assetName = directory.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
      try {
        handler.handle(new ImportFileConfiguration(repository, file.toFile(), assetName, hardLinking));
      }
      catch (IOException e) {
        throw new UncheckedIOException("Import of " + file + " failed", e);
      }
    }
  }

  @Override
  protected boolean appliesTo(final Repository repository) {
    UploadHandler handler = uploadHandlers.get(repository.getFormat().getValue());
    return handler != null && handler.supportsExportImport();
  }
}
