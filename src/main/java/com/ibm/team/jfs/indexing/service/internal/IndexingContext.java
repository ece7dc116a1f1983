package com.ibm.team.jfs.indexing.service.internal;

import com.ibm.team.jfs.indexing.service.internal.rdf.StorageAreaDescription;
import com.ibm.team.jfs.resource.IResource;
import com.ibm.team.jfs.resource.internal.ApplicationStorageArea;
import com.ibm.team.jfs.resource.service.internal.util.ResourceUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;

/**
 * What the indexing knows of each storage area, by its URI ("storage/&lt;area&gt;"): its
 * description (history mode, index scopes) and the consumer that owns it. An area not known yet
 * is read from the storage on first use; a change of an area replaces what is known of it.
 */
public class IndexingContext {

  private final HttpIndexingService indexingService;
  /**
   * Descriptions by area URI, filled on first use by getDescription and replaced by
   * storageAreaChanged.
   */
  private final Map<String, StorageAreaDescription> descriptions = new ConcurrentHashMap<String, StorageAreaDescription>();
  /**
   * The owner's consumer key by area URI, set together with the description.
   */
  private final Map<String, String> consumerKeys = new ConcurrentHashMap<String, String>();
  private final Map<String, String> appIdConsumerKeys = new ConcurrentHashMap<String, String>();
  private final IndexingRulesService indexingRulesService = new IndexingRulesService();

  IndexingContext(HttpIndexingService indexingService) {
    this.indexingService = indexingService;
  }

  /**
   * Whether the resources of the area keep their history: yes unless its description says "none".
   * The listing of the storage areas themselves (a null URI) keeps history.
   */
  public boolean isHistoryEnabled(String storageAreaUri) {
    // A null URI or an area that cannot be read counts as keeping history.
    StorageAreaDescription description = storageAreaUri == null ? null : getDescription(storageAreaUri);
    return description == null || description.isHistoryEnabled();
  }

  /**
   * The index scope of the area's resources, 0 for an area not known.
   */
  public int getIndexScope(String storageAreaUri) {
    StorageAreaDescription description = getDescription(storageAreaUri);
    // Scope 0 means that no agent gets the area's changes.
    return description == null ? 0 : description.getIndexScope();
  }

  public void setStorageAreaConsumerKey(String storageAreaUri, String consumerKey) {
    consumerKeys.put(storageAreaUri, consumerKey);
  }

  /**
   * The consumer that owns the area, or null for an area not known.
   */
  public String getStorageAreaConsumerKey(String storageAreaUri) {
    // An unknown owner makes the area be read, which fills consumerKeys on the way; it stays null
    // if the area is missing or cannot be read.
    if (!consumerKeys.containsKey(storageAreaUri)) {
      getDescription(storageAreaUri);
    }
    return consumerKeys.get(storageAreaUri);
  }

  private StorageAreaDescription getDescription(String storageAreaUri) {
    StorageAreaDescription description = descriptions.get(storageAreaUri);
    // A miss reads the area from storage. Errors are logged and give null. Nothing is cached for a
    // missing area, so it is looked up again on the next call.
    if (description == null) {
      try {
        IResource storageArea = indexingService.getResourceService().getResourceByUri(storageAreaUri, null);
        if (storageArea != null) {
          description = storageAreaChanged(storageArea);
        }
      } catch (TeamRepositoryException e) {
        indexingService.getLog().error(e.getMessage(), e);
      }
    }
    return description;
  }

  /**
   * Reads the description of a storage area saved or deleted; a deleted area is forgotten.
   */
  StorageAreaDescription storageAreaChanged(IResource storageArea) {
    String uri = storageArea.getUri();
    // An archived area, or one without content, is dropped from the descriptions.
    if (storageArea.isArchived() || storageArea.getContent() == null) {
      descriptions.remove(uri);
      return null;
    }
    try {
      StorageAreaDescription description = new StorageAreaDescription(
          indexingService.getResourceService().retrieveContent(storageArea.getContent(), null), storageArea.getContentType(),
          storageArea.getContent().getCharacterEncoding(), uri, indexingService, false);
      descriptions.put(uri, description);
      // The owner is the area's auth key.
      consumerKeys.put(uri, ((ApplicationStorageArea) storageArea).getAuthKey());
      return description;
    } catch (Exception e) {
      indexingService.getLog().error(e.getMessage(), e);
      return null;
    }
  }

  /**
   * The frontside URL of a storage area, or null.
   */
  public String getFrontsideURL(String storageAreaUri) {
    StorageAreaDescription description = getDescription(storageAreaUri);
    return description == null ? null : description.getFrontsideURL();
  }

  /**
   * The content of a resource, or null where it cannot be read.
   */
  public InputStream contentAsInputStream(IResource resource) {
    try {
      return indexingService.getResourceService().retrieveContent(resource.getContent(), null);
    } catch (Exception e) {
      // Callers get null in place of an exception; the log names the resource.
      getLog().error(resource.getUri() + ": " + e.getMessage(), e); //$NON-NLS-1$
      return null;
    }
  }

  public HttpIndexingService getIndexingService() {
    return indexingService;
  }

  public Log getLog() {
    return indexingService.getLog();
  }

  public IndexingRulesService getIndexingRulesService() {
    return indexingRulesService;
  }

  /**
   * The URL the resources' URIs are relative to, the public URL of the repository.
   */
  public String getRepositoryJPI() {
    return indexingService.getPublicRepositoryURL();
  }

  /**
   * The URI of the storage area of a resource URI ("storage/a" of "storage/a/n"); the URI itself
   * when it is a storage area's.
   */
  public String storageAreaPrefix(String uri) {
    String areaName = ResourceUtil.getStorageAreaName(uri);
    return areaName == null ? uri : ResourceUtil.getResourceURI(null, areaName);
  }

  /**
   * Forgets what is known of a storage area, its frontside URL among it; it is read again on use.
   */
  public void clearFrontSideURLCache(String storageAreaUri) {
    // The whole description is dropped, so history mode and index scope are read again too.
    descriptions.remove(storageAreaUri);
  }

  /**
   * The application id of a consumer: the SHA-256 of its key, in hex.
   */
  public String secureHash(String consumerKey) {
    try {
      StringBuilder hex = new StringBuilder();
      // 64 hex characters, two for each byte of the 32-byte digest; %02x keeps leading zeros, so
      // byte 0x0a gives "0a".
      for (byte b : MessageDigest.getInstance("SHA-256").digest(consumerKey.getBytes(StandardCharsets.UTF_8))) { //$NON-NLS-1$
        hex.append(String.format("%02x", b)); //$NON-NLS-1$
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Remembers the consumer of an application id (none for null).
   */
  public void setConsumerKey(String appId, String consumerKey) {
    // Null removes the entry, since ConcurrentHashMap takes no null values.
    if (consumerKey == null) {
      appIdConsumerKeys.remove(appId);
    } else {
      appIdConsumerKeys.put(appId, consumerKey);
    }
  }
}
