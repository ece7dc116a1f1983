package com.ibm.team.repository.service.internal.distributed;

import com.ibm.team.jfs.app.distributed.IDistributedMap.Serializer;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;


import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The distributed operation service of a server that runs alone: the shared data is held in this
 * server's memory, serialized as it would travel between the nodes of a cluster.
 */
public class DistributedOperationService extends AbstractService implements IDistributedOperationService {

	private final ConcurrentMap<String, ConcurrentMap<String, byte[]>> maps = new ConcurrentHashMap<String, ConcurrentMap<String, byte[]>>();

	public <K, V> IDistributedMap<K, V> getMap(String name, Serializer<K, String> keySerializer, Serializer<V, byte[]> valueSerializer) {
		if (name == null) {
			throw new IllegalArgumentException("A distributed map needs a name"); //$NON-NLS-1$
		}
		ConcurrentMap<String, byte[]> entries = maps.get(name);
		if (entries == null) {
			ConcurrentMap<String, byte[]> created = new ConcurrentHashMap<String, byte[]>();
			entries = maps.putIfAbsent(name, created);
			if (entries == null) {
				entries = created;
			}
		}
		return new DistributedMap<K, V>(name, entries, keySerializer, valueSerializer);
	}

	/**
	 * @return false: no other server shares the data
	 */
	public boolean isInCluster() {
		return false;
	}

	/**
	 * @return the name of this server's host
	 */
	public String humanReadableNodeId() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost"; //$NON-NLS-1$
		}
	}
}
