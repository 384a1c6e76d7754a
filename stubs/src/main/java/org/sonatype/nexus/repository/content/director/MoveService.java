// Stand-in for the host's component move: asks the format's director, then moves the component with its assets.
package org.sonatype.nexus.repository.content.director;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.shiro.authz.AuthorizationException;
import org.sonatype.nexus.common.hash.HashAlgorithm;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.Component;
import org.sonatype.nexus.repository.content.facet.ContentFacet;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.content.fluent.FluentComponent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.security.ContentPermissionChecker;
import org.sonatype.nexus.repository.view.payloads.TempBlob;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

@Named
@Singleton
public class MoveService
{
  private static final List<HashAlgorithm> HASH_ALGORITHMS = List.of(HashAlgorithm.SHA1, HashAlgorithm.SHA256);

  private final RepositoryManager repositoryManager;

  private final Map<String, ContentDirector> directors;

  private final ContentPermissionChecker permissions;

  @Inject
  public MoveService(
      final RepositoryManager repositoryManager,
      final Map<String, ContentDirector> directors,
      final ContentPermissionChecker permissions)
  {
    this.repositoryManager = checkNotNull(repositoryManager);
    this.directors = checkNotNull(directors);
    this.permissions = checkNotNull(permissions);
  }

  /**
   * Moves the component of the name and version from the source to the destination repository; a refused or
   * failed move leaves the component in the source.
   */
  public Component move(final String sourceName, final String destinationName, final String name, final String version)
  {
    Repository source = repository(sourceName);
    Repository destination = repository(destinationName);
    String format = source.getFormat().getValue();
    checkArgument(format.equals(destination.getFormat().getValue()), "%s is not of format %s", destination, format);
    ContentDirector director = directors.get(format);
    checkArgument(director != null, "Components of format %s cannot be moved", format);
    checkState(director.allowMoveFrom(source), "Moves from %s are not allowed", source);
    checkState(director.allowMoveTo(destination), "Moves to %s are not allowed", destination);

    ContentFacet from = source.facet(ContentFacet.class);
    ContentFacet to = destination.facet(ContentFacet.class);
    FluentComponent component = from.components().name(name).version(version).find()
        .orElseThrow(() -> new IllegalArgumentException("No component " + name + ":" + version + " in " + source));
    checkState(director.allowMoveTo(component, destination), "%s:%s may not be moved to %s", name, version,
        destination);
    checkState(to.components().name(name).version(version).find().isEmpty()
        || director.redeployAllowed(destination, component), "%s:%s may not be redeployed to %s", name, version,
        destination);

    List<FluentAsset> assets = component.assets();
    for (FluentAsset asset : assets) {
      if (!permissions.isPermitted(sourceName, format, "delete", asset.path())
          || !permissions.isPermitted(destinationName, format, "add", asset.path())) {
        throw new AuthorizationException("Not permitted to move " + asset.path() + " from " + source + " to "
            + destination);
      }
    }
    Component moved = director.beforeMove(component, assets, source, destination);
    FluentComponent target = to.components().name(moved.name()).version(moved.version()).getOrCreate();
    moved.attributes().backing().forEach(target::withAttribute);
    for (FluentAsset asset : assets) {
      try (TempBlob blob = to.blobs().ingest(asset.download(), HASH_ALGORITHMS)) {
        FluentAsset copy = to.assets().path(asset.path()).kind(asset.kind()).component(target).blob(blob).save();
        asset.attributes().backing().forEach(copy::withAttribute);
      }
    }
    component.delete();
    return target;
  }

  private Repository repository(final String name) {
    Repository repository = repositoryManager.get(name);
    checkArgument(repository != null, "No repository %s", name);
    return repository;
  }
}
