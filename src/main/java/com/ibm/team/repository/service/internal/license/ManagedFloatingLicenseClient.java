/*
 * Manages floating license leases for contributors on top of a FloatingLicenseClient that talks to
 * the license server. Leases are kept in two maps shared through an IDistributedOperationService,
 * or in in-memory maps when no service is given. checkoutLicense serializes work per contributor
 * and license id with a read-write lock. It then reuses a live cached lease or checks out and
 * caches a new one, and queues lease URLs in leasesToExtend. A daemon Timer calls extendLeases at
 * a fixed rate; that call drains the queue and asks the server to extend each lease. returnLicense
 * and terminateLease drop a lease from the maps and the queue before returning it to the server,
 * and shutdown cancels the timer for good.
 */
package com.ibm.team.repository.service.internal.license;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.InMemoryMap;
import com.ibm.team.jfs.app.distributed.SerializeableSerializer;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ExternalLicenseNotGrantedException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.distributed.RepoDistributedMapWrapper;
import com.ibm.team.repository.service.internal.license.FloatingLicenseClient.ContributorPolicyPair;
import com.ibm.team.repository.service.internal.license.FloatingLicenseClient.LicenseLease;
import com.ibm.team.repository.service.internal.license.nls.Messages;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManagedFloatingLicenseClient {

  /**
   * Serializable value stored in the pairsWithLeaseIds map, linking a contributor UUID and license
   * id to the URL of the lease held for them; equality covers all three fields, so a conditional
   * remove with this value matches only when the stored lease id is the same.
   */
  public static class ContributorPairWithLeaseId implements Serializable{
      private static final long serialVersionUID = -8103127260106692110L;
      private final UUID contribUUID;
      private final String licenseId;
      private final String leaseId;

      /**
       * Copies the contributor UUID and license id out of the pair; a null pair throws
       * NullPointerException.
       */
      public ContributorPairWithLeaseId(ContributorPolicyPair pair, String leaseId) {
          this(pair.getContribUUID(), pair.getLicenseId(), leaseId);
      }
      
      public ContributorPairWithLeaseId(UUID contribUUID, String licenseId, String leaseId) {
          super();
          this.contribUUID = contribUUID;
          this.licenseId = licenseId;
          this.leaseId = leaseId;
      }

      public UUID getContribUUID() {
          return contribUUID;
      }

      public String getLicenseId() {
          return licenseId;
      }

      public String getLeaseId() {
          return leaseId;
      }
      
      /**
       * Rebuilds the key pair without the lease id, as getActivePairs and the cleanup in
       * getCheckoutOperations need; each call creates a new object.
       */
      public ContributorPolicyPair  getPair() {
          return new ContributorPolicyPair(getContribUUID(), getLicenseId());
      }

      @Override
      public int hashCode() {
          // Standard 31-based combination of the three fields, with null counting as 0, consistent
          // with equals below.
          final int prime = 31;
          UUID contribUUID = getContribUUID();
          String licenseId = getLicenseId();
          String leaseId = getLeaseId();
          int result = 1;
          result = prime * result + ((contribUUID == null) ? 0 : contribUUID.hashCode());
          result = prime * result + ((licenseId == null) ? 0 : licenseId.hashCode());
          result = prime * result + ((leaseId == null) ? 0 : leaseId.hashCode());
          return result;
      }

      @Override
      public boolean equals(Object obj) {
          if (this == obj)
              return true;
          if (obj == null)
              return false;
          if (getClass() != obj.getClass())
              return false;
          ContributorPairWithLeaseId other = (ContributorPairWithLeaseId) obj;
          UUID contribUUID = getContribUUID();
          if (contribUUID == null) {
              if (other.getContribUUID() != null)
                  return false;
          } else if (!contribUUID.equals(other.getContribUUID()))
              return false;
          // purchaseId holds the license id here; as with the other two fields, two nulls compare
          // equal.
          String purchaseId = getLicenseId();
          if (purchaseId == null) {
              if (other.getLicenseId() != null)
                  return false;
          } else if (!purchaseId.equals(other.getLicenseId()))
              return false;
          String leaseId = getLeaseId();
          if (leaseId == null) {
              if (other.getLeaseId() != null)
                  return false;
          } else if (!leaseId.equals(other.getLeaseId()))
              return false;
          return true;
      }
  }

  
  /**
   * Wraps up all the operations against the distributed lease maps.
   */
  class LeaseCache {
      /**
       * This is the number of leases in the cache.
       */
      AtomicInteger size = new AtomicInteger(0);
      
      /**
       * Lease URL to lease. Callers take the value returned by setDate, setErrorMsg or
       * setOperationId and write it back whole through replaceLease.
       */
      final private IDistributedOperationService.IDistributedMap<String, FloatingLicenseClient.LicenseLease> leases;
      
      /**
       * Internal key "contributorUUID!licenseId" (see createInternalKey) to the pair plus the URL
       * of its lease, so at most one lease per contributor and license is recorded.
       */
      final private IDistributedOperationService.IDistributedMap<String, ContributorPairWithLeaseId> pairsWithLeaseIds;
      
      /**
       * With a service, both maps are named after FloatingLicenseClient plus a suffix and use Java
       * serialization with this class's loader, so every client built on the same service sees the
       * same leases; with a null service each instance gets its own in-memory maps.
       */
      LeaseCache(IDistributedOperationService service) throws TeamRepositoryException {
        if(service != null){
            leases = service.getStringKeyedMap(FloatingLicenseClient.class.getName() + ".leases", (IDistributedMap.Serializer)new SerializeableSerializer(getClass().getClassLoader()));
            pairsWithLeaseIds = service.getStringKeyedMap(FloatingLicenseClient.class.getName() + ".pairsWithLeaseIds", (IDistributedMap.Serializer)new SerializeableSerializer(getClass().getClassLoader()));
        } else {
              leases = (IDistributedOperationService.IDistributedMap)new RepoDistributedMapWrapper(new InMemoryMap());
              pairsWithLeaseIds = (IDistributedOperationService.IDistributedMap)new RepoDistributedMapWrapper(new InMemoryMap());
          }
      }
      
      private String createInternalKey(ContributorPolicyPair pair){
          if(pair == null){
              return null;
          }
          // Joins the contributor UUID value and license id with '!': for UUID value U1 and
          // license id L1 the key is "U1!L1". A null pair yields a null key.
          return pair.getContribUUID().getUuidValue() + "!" + pair.getLicenseId();
      }

      /**
       * A null lease id returns null without touching the map.
       */
      FloatingLicenseClient.LicenseLease getLease(String leaseId) throws TeamRepositoryException {
          if(leaseId== null){
              return null;
          }
          return leases.get(leaseId);
      }
      
      boolean replaceLease(FloatingLicenseClient.LicenseLease oldLease, FloatingLicenseClient.LicenseLease newLease) throws TeamRepositoryException {
        // Both leases and their dates must be non-null, because these debug arguments are
        // evaluated even when debug logging is off.
        debug(true,"Replacing lease (op={0}, exp={1}) with (op={2}, exp={3})", oldLease.getOperationId(), oldLease.getDate().toString(), newLease.getOperationId(), newLease.getDate().toString());
          
        // Conditional replace under the old lease's URL; false means the cached entry no longer
        // matched oldLease, and checkoutLicense reacts to that by rereading the lease and
        // retrying.
        boolean b = leases.replace(oldLease.getURL(), oldLease, newLease);
        debug("replace worked=", b);
        return b;
      }
      
      boolean removeLease(FloatingLicenseClient.LicenseLease lease) throws TeamRepositoryException {
          boolean removed = false;
          if(lease != null) {
              // Removes the lease only if the map still holds it under its URL, and decrements
              // size only on that success. The counter tracks this instance's puts and removes, so
              // removing a lease added through another instance that shares the maps can drive it
              // below zero, which is only logged.
              removed = leases.remove(lease.getURL(), lease);
              if(removed) {
                  int current = size.decrementAndGet();
                  if(current < 0) {
                      debug("Lease cache size is ", current);
                  }
              }
          }
          return removed;
      }
      
      int getLeasesCount() throws UnsupportedOperationException {
          // Never reports less than 0; for example, a counter of -2 is returned as 0.
          return Math.max(size.get(), 0);
      }
      
      /**
       * 
       * @param lease    The lease to insert in the cache.
       * @return The lease already cached under the lease URL, or null if there was none.
       */
      FloatingLicenseClient.LicenseLease putLeaseIfAbsent(FloatingLicenseClient.LicenseLease lease) throws TeamRepositoryException {
          FloatingLicenseClient.LicenseLease prevValue = leases.putIfAbsent(lease.getURL(), lease);
          // size grows only when this call inserted the lease, so a URL that was already present
          // is not counted twice.
          if(prevValue == null) {
              size.incrementAndGet();
          }
          return prevValue;
      }
      
      /*
       * Looks up the lease id for a specific (ContributorID,licenseId) pair
       */
      private String lookupCachedLeaseIdForPair( ContributorPolicyPair pair) throws TeamRepositoryException {
          // Returns the lease URL recorded for the pair, or null when no entry exists.
          String key = createInternalKey(pair);
          ContributorPairWithLeaseId p = pairsWithLeaseIds.get(key);
          if(p == null){
              return null;
          }
              return p.getLeaseId();
      }
      
	/*
	 * Inserts the (ContributorID,licenseId)->leaseId entry only if the pair has none yet.
	 * Returns true if the entry was inserted or the existing entry already holds this lease id.
	 */
      private boolean cachePairAndLease(ContributorPolicyPair pair, String leaseURL) throws TeamRepositoryException {
          String key = createInternalKey(pair);
          // putIfAbsent makes the first writer win: a second checkout racing for the same pair
          // gets false unless it carries the very same lease URL, and checkoutLicense then returns
          // its own lease to the server.
          ContributorPairWithLeaseId p = pairsWithLeaseIds.putIfAbsent(key, new ContributorPairWithLeaseId(pair, leaseURL));
          if(p != null){
              if(leaseURL.equals(p.getLeaseId())){
                  return true;
              } else {
                  return false;
              }
          } else {
              return true;
          }
      }
      
      boolean removePairAndLease(ContributorPolicyPair pair, String leaseURL) throws TeamRepositoryException {
          String key = createInternalKey(pair);
          // Builds the full triple so the conditional remove deletes the entry only while it still
          // points at leaseURL; a newer lease recorded for the pair is left in place.
          ContributorPairWithLeaseId p = new ContributorPairWithLeaseId(pair, leaseURL);
          return pairsWithLeaseIds.remove(key, p);
      }
      
      /**
       * Retrieves all the pair->leaseid entries for one contributor or all contributors.
       * @throws TeamRepositoryException 
       */
      private Set<ContributorPairWithLeaseId> getAllPairsWithLeaseIds(IContributor contributor) throws TeamRepositoryException {
          // Scans every key of the shared map, keeping keys that begin with the contributor's UUID
          // value, or all keys when contributor is null; entries removed between getKeys and get
          // come back null and are skipped.
          Set<String> keys = pairsWithLeaseIds.getKeys();
          Set<ContributorPairWithLeaseId> pairs = new HashSet<ContributorPairWithLeaseId>();
          String contrId = contributor == null ? null : contributor.getItemId().getUuidValue();
          for(String key : keys) {
              if(contrId == null || key.startsWith(contrId)) {
                  ContributorPairWithLeaseId p = pairsWithLeaseIds.get(key);
                  if(p != null){
                      pairs.add(p);
                  }
              }
          }
          return pairs;
      }
      
      /**
       * Retrieves all the active client-policy pairs
       * @throws TeamRepositoryException 
       */
      Set<ContributorPolicyPair> getActivePairs() throws TeamRepositoryException {
          // Collapses the entries to distinct (contributor, license) pairs; pairs come back even
          // when their lease has expired or vanished, so callers check each one with
          // getLease(pair).
          Set<ContributorPairWithLeaseId> all = getAllPairsWithLeaseIds(null);
          Set<ContributorPolicyPair> pairs = new HashSet<ContributorPolicyPair>();
          for(ContributorPairWithLeaseId pair : all) {
              pairs.add(pair.getPair());
          }
          return pairs;
      }
      
      /**
       * Retrieves the set of license ids that have cached leases for a contributor 
       * or for all contributors
       * @throws TeamRepositoryException 
       */
      Set<String> getAcquiredLicenses(IContributor contributor) throws TeamRepositoryException {
          // Lease expiry is not checked here, so a license whose lease has expired but has not yet
          // been cleaned up still appears.
          Set<String> acquiredLicenses = new HashSet<String>();
          for(ContributorPairWithLeaseId pair : getAllPairsWithLeaseIds(contributor)) {
              acquiredLicenses.add(pair.getLicenseId());
          }
          return acquiredLicenses;
      }
      
      /**
       * Retrieves the map of license Id -> checkout operations for all the cached leases 
       * for a contributor or all contributors. Entries whose lease is gone are removed.
       * @throws TeamRepositoryException 
       */
      private Map<String, String> getCheckoutOperations(IContributor contributor) throws TeamRepositoryException {
          Map<String, String> licenseToOperationMap = new HashMap<String,String>();
          // Per license id, records the operation id of its cached lease; when the lease URL no
          // longer resolves, the stale pair entry is deleted instead. Expired but still cached
          // leases are included.
          for(ContributorPairWithLeaseId pair : getAllPairsWithLeaseIds(contributor)) {
              String leaseUrl = pair.getLeaseId();
              LicenseLease lease = getLease(leaseUrl);
              if(lease != null) {
                  licenseToOperationMap.put(pair.getLicenseId(), lease.getOperationId());
              } else {
                  removePairAndLease(pair.getPair(), leaseUrl);
              }
          }
          return licenseToOperationMap;
      }
      
      /**
       * Retrieves a lease for a contributor and license id unless the lease has expired.
       * Performs cleanup in its operation
       * @throws TeamRepositoryException 
       */
      public FloatingLicenseClient.LicenseLease getLease(ContributorPolicyPair pair) throws TeamRepositoryException {
          // Two lookups: pair to lease URL, then URL to lease. An expired lease is removed from
          // both maps and null is returned; a URL with no lease left has its pair entry deleted.
          // Only a lease whose date has not yet passed is returned.
          String leaseURL = lookupCachedLeaseIdForPair(pair);
          if(leaseURL != null) {
              LicenseLease lease = getLease(leaseURL);
              if(lease != null) {
                  if(isLeaseExpired(lease)) {
                      removeLease(lease);
                      removePairAndLease(pair, leaseURL);
                      return null;
                  } else {
                      return lease;
                  }
              } else {
                  removePairAndLease(pair, leaseURL);
              }
          }
          return null;
      }
      
      private boolean isLeaseExpired(LicenseLease lease) {
          long time = lease.getDate().getTime();
          // A lease is expired once its date is strictly before the current time; a date equal to
          // now still counts as live.
          if (time < System.currentTimeMillis())
              return true;
          
          return false;
      }
      
      
  }
  
  private final Log LOG = LogFactory.getLog(getClass());
  
  /**
   * Performs the server calls: checkout, extension and return of leases, plus the queries passed
   * straight through near the end.
   */
  private final FloatingLicenseClient client;
  private final LeaseCache cache;
  
  /**
   * Set of lease URLs to extend, kept as a map of URL to URL.
   */
  private final ConcurrentMap<String, String> leasesToExtend;
  
  /**
   * Daemon timer that runs extendLeases. stopRenewals sets it to null, after which no task can be
   * scheduled again; access is guarded by synchronizing on this.
   */
  private Timer timer;
  /**
   * Currently scheduled renewal task, cancelled whenever setRenewalRate installs a new one.
   */
  private TimerTask extendLeaseTask;
  /**
   * Milliseconds that a lease denied on extension stays cached with its error before it expires.
   */
  private long denialTimeout = 0;


  public ManagedFloatingLicenseClient(String serverURL, IDistributedOperationService service, IServerDescriptionService descriptionService, IAuthenticatingClientService authService, long denialTimeout) throws TeamRepositoryException {
      // The thread name comes from ThreadHelper and the description service; true makes the timer
      // a daemon thread, so it does not keep the JVM alive.
      this.timer = new Timer(ThreadHelper.getThreadNameForURIRoot("Floating lease extending timer", descriptionService), true);
    this.client = new FloatingLicenseClient(serverURL, authService, descriptionService);
    this.denialTimeout = denialTimeout;
    this.cache = new LeaseCache(service);
    leasesToExtend = new ConcurrentHashMap<String, String>();
    
    // Schedules the first renewal task: extendLeases every 60000 ms, with the first run one minute
    // after construction.
    setRenewalRate(60000);
  }
  
  public void shutdown() {
      stopRenewals();
  }

  public void setRenewalRate(int renewalRateInMs) {
      // The task is built outside the lock. A TeamRepositoryException from extendLeases is logged
      // as a warning rather than thrown out of the task.
      final TimerTask newTask = new TimerTask() {
          @Override
        public void run() {
            try {
              extendLeases();
            } catch (TeamRepositoryException e) {
              LOG.warn(Messages.getServerString("FloatingLicenseClient.ExtendingLeasesFailed"), e);
            }
          }
      };
      
      synchronized(this) {
          // The previous task is cancelled before the new one is scheduled, so only the newest
          // task stays scheduled.
          if(extendLeaseTask != null) {
              extendLeaseTask.cancel();
          }
          if(timer == null) {
              // timer has been cancelled.
              return;
          }
          try {
              // If scheduling throws, for example on a rate of 0, which Timer rejects, the error
              // is logged and extendLeaseTask still records the unscheduled task.
              timer.scheduleAtFixedRate(newTask, renewalRateInMs, renewalRateInMs);
          } catch(Exception e) {
              LOG.error("Failed to start background lease extender", e);
          }
          extendLeaseTask = newTask;
      }
    }

  /**
     * Extend all leases queued for extension. This method tries to extend all leases regardless of 
     * whether one lease gets denied.
     * 
     * Each lease URL is claimed by removing it from the queue before it is extended. If the claim fails,
     * the lease is left alone.
     * @throws TeamRepositoryException 
     */
  protected void extendLeases() throws TeamRepositoryException {
      debug("Entering extendLeases");
      // Works on a snapshot of the queued URLs; URLs queued while the loop runs wait for the next
      // run.
      Set<String> leaseURLs = new HashSet<String>(leasesToExtend.keySet());
      
      for (String leaseURL : leaseURLs) {
          debug("extendLeases: extending lease for url:", leaseURL); 
          // Removing the URL claims it, so two overlapping runs never extend the same lease; once
          // claimed, the URL stays off the queue until a checkout queues it again.
          if( leasesToExtend.remove(leaseURL, leaseURL) ) {
              LicenseLease lease = cache.getLease(leaseURL);
              // the lease may already have been returned and removed from the cache
            if (lease != null) {
                debug(true, "extendLeases: found lease for URL {0}, op={1}, expiration={2}", leaseURL, lease.getOperationId(), lease.getDate()); 
              try {
                  // The server's extended lease is written back through replaceLease, which
                  // compares against the lease read above.
                  LicenseLease newLease = client.extendLease(lease);

                  // put the extended lease
                  cache.replaceLease(lease, newLease);
              } catch (Throwable e) {

                  // Only a failure whose cause is ExternalLicenseNotGrantedException changes the
                  // cache; any other failure is logged at debug level, and the lease keeps its old
                  // date and expires unless it is queued again.
                  Throwable cause = e.getCause();
                  if (cause instanceof ExternalLicenseNotGrantedException) {
                      // cache the denial in the lease: it now expires after the denial timeout
                      // and carries the error message
                      Date newExpireDate = new Date(System.currentTimeMillis() + denialTimeout);
                      debug(true, "extendLeases: failed to extend external license lease: {0}. Caching error for lease \"{1}\" for: {2}ms. Lease will now expire at: {3}", cause.getMessage(), lease.getURL(), denialTimeout, newExpireDate);
                      
                      // Example: with denialTimeout 300000 and a failure at time T, the lease now
                      // expires at T + 300000 ms. Until then checkoutLicense sees the error
                      // message and throws LicenseNotGrantedException, and returnLicense leaves
                      // the lease alone.
                      LicenseLease newLease = lease.setDate(newExpireDate);
                      newLease = newLease.setErrorMsg(cause.getMessage());
                      cache.replaceLease(lease, newLease);
                      
                  } else {
                      if (LOG.isDebugEnabled()) {
                          LOG.debug(Messages.getServerString("FloatingLicenseClient.Info_LeaseFailedToBeExtended"), e);
                      }
                      
                  }
              }
            } else {
                debug(true, "extendLeases: lease for URL {0} not found, nothing done", leaseURL);

            }
          } else {
              debug(true, "extendLeases: lease for URL {0} was not on the list of leases to extend, nothing done", leaseURL);
          }
      }
      debug("Exiting extendLeases()");
  }
  
  /**
   * Get a list of the current licenses acquired
   * @throws TeamRepositoryException 
   */
  public List<LicenseLeaseDTO> getActiveLeases(Collection<? extends IClientAccessLicenseType> contributorPolicies) throws TeamRepositoryException {
    
    // License id to policy, which restricts the result to licenses named in contributorPolicies.
    Map<String, IContributorLicensePolicy> map = buildPolicyMap(contributorPolicies);
    Set<ContributorPolicyPair> entrySet = cache.getActivePairs();
    
    List<LicenseLeaseDTO> result = new ArrayList<LicenseLeaseDTO>(entrySet.size());
    for ( ContributorPolicyPair pair : entrySet) {
      // getLease also drops expired or dangling entries, so the list holds only live leases.
      LicenseLease lease = cache.getLease(pair);
      if (lease == null)
        continue;

      // Leases for licenses absent from the given policies are left out.
      IContributorLicensePolicy license = map.get(pair.getLicenseId());
      if (license == null) {
        continue;
      }

      LicenseLeaseDTO leaseDto = RepositoryFactory.eINSTANCE.createLicenseLeaseDTO();
      leaseDto.setContributorUUID(pair.getContribUUID());
      leaseDto.setLicenseId(license.getId());
      leaseDto.setLicenseName(license.getName());
      // The end date is the lease expiry as a SQL timestamp, and the DTO id is the lease URL.
      leaseDto.setEndDate(new Timestamp(lease.getDate().getTime()));
      leaseDto.setUserId(lease.getUserId());
      leaseDto.setUserName(lease.getName());
      leaseDto.setId(lease.getURL());
      leaseDto.setCounted(license.isCountedInServerLimit());
      result.add(leaseDto);
    }

    return result;
  }
  
  /**
   * Return this contributors license to the server.
   * @throws TeamRepositoryException 
   */
  public void returnLicense(IContributorHandle contributor, IContributorLicensePolicy license) throws TeamRepositoryException {
      debug(true, "returnLicense: returning license {0} for contributor: \"{1}\"", license.getId(), contributor.getItemId().toString());
      
      ContributorPolicyPair pair = new ContributorPolicyPair(contributor, license);
      // An expired or missing lease makes this call a no-op apart from logging.
      LicenseLease lease = cache.getLease(pair);
      if(lease != null) {
          // check to make sure the lease isn't erroneous. If it is do not attempt to return it!
          String errorMsg = lease.getErrorMsg();
          // A lease carrying an error was denied on extension; it stays cached until its denial
          // timeout passes and is not sent back to the server.
          if (errorMsg != null && errorMsg.length() > 0) {
              debug(true, "returnLicense: lease has errors {0}, lease expiration={1}", errorMsg, lease.getDate());
              return;
          }

          // Cache entries and the extension queue are cleared before the server call, so a failing
          // returnLease still leaves the lease out of this client's bookkeeping.
          cache.removePairAndLease(pair, lease.getURL());
          cache.removeLease(lease);
          leasesToExtend.remove(lease.getURL(), lease.getURL());
          client.returnLease(lease);
          debug("returnLicense: : lease returned, expiration=", lease.getDate());
      } else {
          debug("Returning license: lease not found");
      }
    }
  
  private Map<String, IContributorLicensePolicy> buildPolicyMap(Collection<? extends IClientAccessLicenseType> contributorPolicies) {
    Map<String, IContributorLicensePolicy> map = new HashMap<String, IContributorLicensePolicy>();
    // Iterates the policies as IContributorLicensePolicy, keyed by id; on duplicate ids the later
    // policy wins.
    for (IContributorLicensePolicy policy : contributorPolicies) {
      map.put(policy.getId(), policy);
    }
    return map;
  }

  /**
   * Figure out how many people have a license active that is counted in the server limit.
   * @throws TeamRepositoryException 
   */
  public int getActiveContributorCount(Collection<? extends IClientAccessLicenseType> contributorPolicies) throws TeamRepositoryException {
    // A set of contributor UUIDs, so a person holding several counted licenses counts once: two
    // live counted leases for U1 and one for U2 give 2.
    Set<UUID> uuids = new HashSet<UUID>();
    
    Map<String, IContributorLicensePolicy> map = buildPolicyMap(contributorPolicies);
    Set<ContributorPolicyPair> entrySet = cache.getActivePairs();
    
    for (ContributorPolicyPair pair : entrySet) {
      IContributorLicensePolicy policy = map.get(pair.getLicenseId());
      if (policy == null) {
        continue;
      }
      if (!policy.isCountedInServerLimit()) {
        continue;
      }
      // Only pairs with a live lease count; getLease cleans up expired ones along the way.
      if (cache.getLease(pair) != null) {
        uuids.add(pair.getContribUUID());
      }
    }
    
    return uuids.size();
  }

  /**
   * Stop the renewals from running.
   */
  public void stopRenewals() {
      // Cancels and nulls the timer under the lock shared with setRenewalRate; later calls return
      // at once, and no renewal can be scheduled again.
      synchronized(this) {
          if(timer == null) {
              return;
          }
          timer.cancel();
          timer = null;
      }
  }

  public void terminateLease(String leaseId) throws TeamRepositoryException {
      // The lease goes back to the server only from the caller whose removeLease succeeded, so
      // concurrent terminations of the same id return it once.
      LicenseLease lease = cache.getLease(leaseId);
      if(lease != null && cache.removeLease(lease)) {
          leasesToExtend.remove(lease.getURL(), lease.getURL());
          client.returnLease(lease);
      }
  }

  /**
   * Queue the cached leases of the given license ids for extension. 
   */
  private List<String> extendLeases(IContributor contributor, List<String> licenseIds) {
      // Queues the live lease of each given license for the next extension run and reports which
      // license ids had one; lookup failures are logged and that license is skipped.
      debug("Entering extendLeases for:", licenseIds.toString());
      
    List<String> successfulExtensions = new ArrayList<String>();
    for (String licenseId : licenseIds) {
      ContributorPolicyPair pair = new ContributorPolicyPair(contributor, licenseId);
      LicenseLease lease = null;
      try {
          lease = cache.getLease(pair);
      } catch(TeamRepositoryException e) {
          LOG.error(NLS.bind("Could not extend the lease for license id: \"{0}\"", licenseId));
      }
      
      if (lease != null) {
          debug(true, "extendLeases: found lease: expiration={0}", lease.getDate());
          // putIfAbsent leaves an already queued URL as it is, so each lease is queued once.
          leasesToExtend.putIfAbsent(lease.getURL(), lease.getURL());
          successfulExtensions.add(licenseId);
      }
    }

    debug("Exiting extendLeases with successful:", successfulExtensions.toString());
    return successfulExtensions;
  }

  /**
   * Key "contributorUUID:licenseId" to the fair read-write lock coordinating checkouts for that
   * pair; a finishing thread removes the entry when it finds no other holder.
   */
  private ConcurrentHashMap<String,ReentrantReadWriteLock> checkoutsInProgress = 
      new ConcurrentHashMap<String,ReentrantReadWriteLock>();
  
  /**
   * 
   * @param request
   * @return true if a new checkout was made.
   * @throws LicenseNotGrantedException 
   */
  public boolean checkoutLicense(FloatingLicenseCheckoutRequest request) throws LicenseNotGrantedException
  {
      boolean checkedOut = false;
      String operationId = request.getOperationId();
      IClientAccessLicenseType type = request.getLicense(); 
      IContributor contributor = request.getContributor();
      // Lock key: for UUID value U1 and license id L1 it is "U1:L1", using ':' here where the
      // cache keys use '!'.
      String checkoutFor = new StringBuilder(contributor.getItemId().getUuidValue()).append(':').append(type.getId()).toString();
      
      // Make one fresh lock and use it if this is the first thread in for this checkout.
      ReentrantReadWriteLock newLock = new ReentrantReadWriteLock(true);
      // The lock half this thread holds and must release in finally; it stays null until the loop
      // acquires one.
      Lock checkOutLock = null;
      ReentrantReadWriteLock lock = null;
      try{
          IFloatingLicenseAdvisor advisor = request.getAdvisor();
          ContributorPolicyPair pair = new ContributorPolicyPair(contributor, type);
          
          LicenseLease lease = null;
  
          while(true){
              // Publishes newLock unless a lock is already registered for the key, in which case
              // that lock is used.
              lock = checkoutsInProgress.putIfAbsent(checkoutFor, newLock);  
              if(lock == null){
                  // Need a new lock
                  lock = newLock;
              }
              // The first thread in takes the write lock and shuts out everyone else.
              if(lock.writeLock().tryLock()){
                  debug(true, "Acquired write lock for: \"{0}\"", checkoutFor);
                  checkOutLock = lock.writeLock();
              } else {
                  // Another thread has the write lock, so wait for it to finish using the read lock.
                  checkOutLock = lock.readLock();
                  // Readers block here until the writer releases, so they look at the cache only
                  // after the writer's checkout has finished.
                  checkOutLock.lock();
                  debug(true, "Acquired read lock for: \"{0}\"", checkoutFor);
              }
              
              // A finishing thread's finally block may have removed the map entry while this
              // thread waited; an orphaned lock would not exclude a thread using the newly
              // registered one, so the thread retries with whatever is registered now.
              if(checkoutsInProgress.get(checkoutFor) != lock){
                  // The lock was replaced or removed in the meantime.
                  checkOutLock.unlock();
                  debug(true, "Failed to get proper lock, trying again, releasing lock for: \"{0}\"",checkoutFor);
                  continue;
              } else {
                  try {
                      // Map failures become LicenseNotGrantedException, the only checked exception
                      // this method declares.
                      lease = cache.getLease(pair);
                  } catch( TeamRepositoryException e){
                      throw createLicenseExceptionFromDistributedMapFailure(e);
                  }
                  // Holding only the read lock and still no lease: try again.
                  if(lease == null && checkOutLock != lock.writeLock()){
                      checkOutLock.unlock();
                      debug(true, "Failed to get proper lock, trying again, releasing lock for: \"{0}\"",checkoutFor);
                      continue;
                  }
                  
                  // Either this thread holds the write lock, or a lease already exists.
                  break;
              }
          }
      
          debug(true, "Entering checkoutLicense for type: \"{0}\", for op \"{1}\"", type.getId(), operationId);
        
          // code has the checkout lock
          if (lease != null) {
              debug(true, "checkoutLicense: lease exists.  Using lease: \"{0}\", expiration={1}, op={2}", lease.getURL(), lease.getDate(), lease.getOperationId());
              // A denial cached by extendLeases blocks checkouts for the pair until its denial
              // timeout expires the lease.
              String error = lease.getErrorMsg();
              if (error != null && error.length() > 0) {
                  debug("checkoutLicense: the lease contains an error, denying checkout:", error);
                  throw new LicenseNotGrantedException(error);
              }
        
              /*
              * Should finish when the replace works or the 
              * advisor decides we shouldn't try again.
              */
              while (true){
                  String storedOperation = lease.getOperationId();
                  // When the advisor returns 1 for the stored and new operation ids, the lease is
                  // rewritten to record the new operation; any other result leaves it unchanged.
                  if (advisor.compareOperation(storedOperation, operationId) == 1) {
                      LicenseLease old = lease;
                      debug(true, "checkoutLicense: replacing operation, {0}->{1}", storedOperation,  operationId);
                      lease = lease.setOperationId(operationId);
                      
                      try {
                          // If the conditional replace loses a race, the current lease is reread
                          // and the comparison is made again.
                          if(cache.replaceLease(old,lease)){
                              debug(true, "checkoutLicense: SUCCESS: replacing operation, {0}->{1}", storedOperation,  operationId);
                              break;
                          }  else {
                              lease = cache.getLease(pair);
                              debug(true, "checkoutLicense: FAILED: replacing operation, {0}->{1}", storedOperation,  operationId);
                              continue;
                          }                
                      } catch( TeamRepositoryException e) {
                          throw createLicenseExceptionFromDistributedMapFailure(e);
                      }
                  }
                  break;
              }
              
              // The reused lease is queued so the next timer run extends it.
              leasesToExtend.putIfAbsent(lease.getURL(), lease.getURL());
          } else {
  
              debug("checkoutLicense: existing lease not found, attempting a new checkout on floating license server");
              
              LicenseLease newLease = null;
              // Only the write-lock holder reaches this call, so within this instance at most one
              // server checkout per pair is in flight; across instances sharing the maps, the pair
              // map decides below.
              newLease = client.checkoutLicense(request);
              
              // Find out where the lease will be cached
              String absoluteURLString = newLease.getURL();
              
              debug(true, "checkoutLicense: got new lease from client: \"{0}\", expiration={1}, op={2}", newLease.getURL(), newLease.getDate(), newLease.getOperationId());
              
              try {
                  // The lease is stored by URL first and then claimed for the pair.
                  cache.putLeaseIfAbsent(newLease);
                  // false means another lease already owns the pair, so this one is removed,
                  // dequeued and returned to the server; checkedOut is still set to true below.
                  if(!cache.cachePairAndLease(pair, absoluteURLString)) {
                      // another lease is already cached for this pair, so give the new one back
                      cache.removeLease(newLease);
                      leasesToExtend.remove(absoluteURLString, absoluteURLString);
                      debug(true, "checkoutLicense: cache thread collision, returning lease: \"{0}\", expiration={1}", newLease.getURL(), newLease.getDate());
                      client.returnLease(newLease);
                  }
              } catch(TeamRepositoryException e) {
                  throw createLicenseExceptionFromDistributedMapFailure(e);
              }
              
              checkedOut = true;
          }
      
          // make sure the leases of checked out super or subset licenses are extended too
          List<String> superOrSubsetLicenses = advisor.findCheckedOutSuperOrSubsetLicenses(contributor,type.getId());
          List<String> licensesThatWereExtended = extendLeases(contributor, superOrSubsetLicenses);
          logExtendingLeasesOnCheckout(type, licensesThatWereExtended);
          debug(true, "checkoutLicense: exiting type: \"{0}\", for op \"{1}\", checked out={2}", type.getId(), operationId, checkedOut);
          return checkedOut;
      } finally {
          // checkOutLock is null when an exception occurs before the first lock is taken.
          if(checkOutLock == null){
              debug(true, "Thread {0} did not have a lock for {1}.",Thread.currentThread().getName(),checkoutFor);
          } else {
              debug(true, "Thread {0} releasing lock for {1}: ",Thread.currentThread().getName(),checkoutFor);
              checkOutLock.unlock();
              // After releasing, tryLock succeeds only if no other thread holds the lock; the
              // entry is then removed, but only while it still maps to this lock. Threads already
              // waiting on it later fail the identity check above and start over with a fresh
              // lock.
              if(lock.writeLock().tryLock()){
                  try{
                      debug(true, "Acquired write lock for cleaning up for: \"{0}\"", checkoutFor);
                      checkoutsInProgress.remove(checkoutFor, lock);
                      debug(true, "Releasing lock for cleaning up for {0}: ",checkoutFor);
                  } finally {
                      lock.writeLock().unlock();
                  }
              }
          }
      }
      
  }
  
  private void logExtendingLeasesOnCheckout(IClientAccessLicenseType initialType, List<String> licenseIds)
  {
      // Nothing is logged for a null or empty list; otherwise the ids are joined with commas, so
      // [A, B] becomes "A,B".
      if (licenseIds == null || licenseIds.isEmpty())
      {
          return;
      }
      StringBuffer idsAsCommaDelimitedString = new StringBuffer();

      Iterator<String> idIter = licenseIds.iterator();
      while (idIter.hasNext())
      {
          idsAsCommaDelimitedString.append(idIter.next());
          if (idIter.hasNext())
          {
              idsAsCommaDelimitedString.append(",");
          }
      }
      debug(true,"In the process of checking out a license for type: \"{0}\", the following checkouts had their leases extended: {1}", initialType.getId(), idsAsCommaDelimitedString.toString());
      
  }
  
  private LicenseNotGrantedException createLicenseExceptionFromDistributedMapFailure(TeamRepositoryException exp){
      // Wraps a distributed-map failure as a license denial, keeping the original exception as the
      // cause.
      return new LicenseNotGrantedException(Messages.getClientString("FloatingLicenseClient.FailureCommunicatingWithCluster"), exp);
  }
  
  public JSONObject getLicensesInUse(String policyId) throws TeamRepositoryException {
      // This and the next three methods pass straight through to FloatingLicenseClient.
      return client.getLicensesInUse(policyId);
  }

  public Iterable<ContributorLicenseKey> getFloatingPolicies() throws TeamRepositoryException {
      return client.getFloatingPolicies();
  }

  public String getServerURL() {
      return client.getServerURL();
  }

  public Exception getLastException() {
      return client.getLastException();
  }

  public Set<String> getCheckouts(IContributor contributor) throws TeamRepositoryException {
      // Licenses with a cached pair entry for the contributor, or for everyone when contributor is
      // null; expiry is not checked.
      return cache.getAcquiredLicenses(contributor);
    }

  public Map<String, String> getCheckoutOperations(IContributor contributor) throws TeamRepositoryException {
      return cache.getCheckoutOperations(contributor);
  }

  public boolean hasCheckout(IContributor contributor, IClientAccessLicenseType type) throws TeamRepositoryException {
      // True only for a live lease; an expired lease is removed as a side effect of getLease.
      ContributorPolicyPair pair = new ContributorPolicyPair(contributor, type);
      if (cache.getLease(pair) != null) {
          return true;
      }
      return false;
  }
  
  private void debug(String first, Object ... more) {
      // Plain form: the arguments are appended after first, each preceded by a space, so
      // debug("replace worked=", true) logs "replace worked= true".
      debug(false,first, null, more);
  }
  
  private void debug(boolean nls, String first, Object next, Object ... more) {
      // Nothing is built unless debug logging is on. With nls true, first is a pattern that
      // NLS.bind fills from next and more, and callers write {0}, {1} placeholders; with nls false
      // the pieces are joined with spaces and a null next is skipped.
      if(LOG.isDebugEnabled()) {
          if (!nls) {
              StringBuilder sb = new StringBuilder(first);
              if(next != null) {
                  sb.append(' ');
                  sb.append(next instanceof String ? next : next.toString());
              }
              for( Object something : more) {
                  sb.append(' ');
                  sb.append(something instanceof String ? something : something.toString());
              }
              first = sb.toString();
          } else {
              first = NLS.bind(first, next, more);
          }
          LOG.debug(first);
      }
  }

}
