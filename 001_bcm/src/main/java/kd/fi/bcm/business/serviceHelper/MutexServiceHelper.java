package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * Network-style mutual exclusion on a business object: one user at a time holds the lock of an
 * object (key) of an entity for an operation.
 */
public class MutexServiceHelper {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private static String lockKey(String key, String entity, String operation) {
        return entity + "|" + operation + "|" + key;
    }

    /** Takes the lock for the current user; true when it is free or already the user's. */
    public static synchronized boolean request(String key, String entity, String operation) {
        String userId = RequestContext.get().getUserId();
        Map<String, String> holder = LOCKS.get(lockKey(key, entity, operation));
        if (holder != null && !userId.equals(holder.get("userid"))) {
            return false;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", userId);
        info.put("username", RequestContext.get().getUserName());
        info.put("locktime", String.valueOf(System.currentTimeMillis()));
        LOCKS.put(lockKey(key, entity, operation), info);
        return true;
    }

    public static synchronized void release(String key, String entity, String operation) {
        String k = lockKey(key, entity, operation);
        Map<String, String> holder = LOCKS.get(k);
        if (holder != null && RequestContext.get().getUserId().equals(holder.get("userid"))) {
            LOCKS.remove(k);
        }
    }

    /** Who holds the lock (userid, username, locktime); null when it is free. */
    public static Map<String, String> getLockInfo(String key, String entity, String operation) {
        return LOCKS.get(lockKey(key, entity, operation));
    }

    public static Map<String, Boolean> batchRequest(Collection<String> keys, String entity, String operation) {
        Map<String, Boolean> result = new HashMap<>();
        for (String key : keys) {
            result.put(key, request(key, entity, operation));
        }
        return result;
    }

    public static void batchRelease(Collection<String> keys, String entity, String operation) {
        for (String key : keys) {
            release(key, entity, operation);
        }
    }
}
