// Stand-in for the host's asset blob DAO: MyBatis mapper, statements in AssetBlobDAO.xml.
package org.sonatype.nexus.repository.content.store;

public interface AssetBlobDAO
{
  void create(AssetBlobData assetBlob);

  void delete(long assetBlobId);
}
