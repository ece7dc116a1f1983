package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

/**
 * A transactional cache of integers by integer key, whose values are read from a source map, the
 * context of the reads. Caches made with the same distributed operation service and name share
 * their distributed entries, as the nodes of a cluster do.
 */
public class IntegerTransactionalCache extends TransactionalCache<Integer, Integer, Integer, Map<Integer, Integer>, Object> {

    public IntegerTransactionalCache(IDistributedOperationService distributedOperationService, String name) throws TeamRepositoryException {
        super(new SourcePolicy(), distributedOperationService, name, new IntegerKeySerializer(), new IntegerValueSerializer());
    }

    /**
     * Reads the values from the source; the reads hold the source's lock, so a writer that changes
     * several values with the lock held is seen all at once.
     */
    private static class SourcePolicy implements TransactionalCache.Policy<Integer, Integer, Integer, Map<Integer, Integer>, Object> {

        public Integer toInternalKey(Integer key) {
            return key;
        }

        public Integer computeValue(Integer key, Map<Integer, Integer> source) {
            synchronized (source) {
                // A key the source lacks gives null.
                return source.get(key);
            }
        }

        /**
         * Each key is read under its own lock, so values for several keys may come from different
         * states of the source.
         */
        public void computeValues(Collection<Integer> keys, Map<Integer, Integer> source, TransactionalCache.ComputeCallback<Integer, Integer> callback) throws TeamRepositoryException {
            for (Integer key : keys) {
                callback.put(key, computeValue(key, source));
            }
        }

        /**
         * No extra information is kept with the values.
         */
        public Object computeExtraInfo(Integer key, Integer value) {
            return null;
        }

        /**
         * The cache events are ignored.
         */
        public void cacheInvalidated(Integer key) {
        }

        public void cacheMiss(Integer key) {
        }

        public void cacheHit(Integer key) {
        }

        public void cacheAdded(Integer key) {
        }

        public void cacheAutoUpdated(Integer key) {
        }

        public void extraInfoChanged(Integer key, Object oldExtraInfo, Object newExtraInfo) {
        }
    }

    private static class IntegerKeySerializer implements IDistributedMap.Serializer<Integer, String> {

        /**
         * Keys travel as decimal strings, for example 42 as "42".
         */
        public String serialize(Integer value) {
            return value.toString();
        }

        /**
         * A string that is not a decimal int, such as "4x" or one past Integer.MAX_VALUE, becomes
         * a DistributedOperationException.
         */
        public Integer deserialize(String serialized) throws DistributedOperationException {
            try {
                return Integer.valueOf(serialized);
            } catch (NumberFormatException e) {
                throw new DistributedOperationException("Not an integer key: " + serialized, e); //$NON-NLS-1$
            }
        }
    }

    private static class IntegerValueSerializer implements IDistributedMap.Serializer<Integer, byte[]> {

        /**
         * Four bytes, big-endian as ByteBuffer's default: 258 becomes {0, 0, 1, 2}.
         */
        public byte[] serialize(Integer value) {
            return ByteBuffer.allocate(4).putInt(value.intValue()).array();
        }

        /**
         * Reads the first four bytes big-endian; fewer than four throw BufferUnderflowException,
         * and bytes after the fourth are ignored.
         */
        public Integer deserialize(byte[] serialized) {
            return Integer.valueOf(ByteBuffer.wrap(serialized).getInt());
        }
    }
}
