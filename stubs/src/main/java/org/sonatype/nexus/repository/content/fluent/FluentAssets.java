// Stand-in for the host's fluent assets: the assets of one repository.
package org.sonatype.nexus.repository.content.fluent;

import java.util.Map;

public interface FluentAssets
    extends FluentQuery<FluentAsset>
{
  FluentAssetBuilder path(String path);

  FluentQuery<FluentAsset> byFilter(String filter, Map<String, Object> filterParams);
}
