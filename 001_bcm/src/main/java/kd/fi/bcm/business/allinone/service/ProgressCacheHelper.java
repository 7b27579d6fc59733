/*
 * Tracks per-id merge progress in the application cache as a "leafCount,orgCount" string stored
 * under KEY_PROCESS followed by the id. initProcess seeds "0,0" only when no entry exists.
 * setProcess adds one to one of the two counts while holding a distributed lock on that same key
 * string. getProcess parses both counts back out, and removeProcess drops the entry.
 */
package kd.fi.bcm.business.allinone.service;

import kd.bos.dlock.DLock;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;

public class ProgressCacheHelper {
    public static final String KEY_PROCESS = "MergeCount$";
    public static void initProcess(long id) {
        String key = KEY_PROCESS + id;
        if (AppCacheServiceHelper.get(key) == null) {
            AppCacheServiceHelper.put(key, "0,0");
        }
    }

    public static void setProcess(long id, boolean isLeaf) {
        // 获取分布式锁
        String key = KEY_PROCESS + id;
        try (DLock lock = DLock.create(key)) {
            try {
                // If the lock cannot be taken within 1000 ms, nothing inside this block runs and
                // the count stays as it was, with no exception raised.
                if (lock.tryLock(1000L)) {
                    if (AppCacheServiceHelper.get(key) == null) {
                        // With no cached entry, the first call's count becomes the start value:
                        // isLeaf=true stores "1,0" and isLeaf=false stores "0,1".
                        int leafCount = isLeaf ? 1 : 0;
                        int orgCount = isLeaf ? 0 : 1;
                        AppCacheServiceHelper.put(key, leafCount + "," + orgCount);
                    } else {
                        String value = (String) AppCacheServiceHelper.get(key);
                        // The value is parsed positionally, with the leaf count first. For
                        // example, "3,2" with isLeaf=false is written back as "3,3".
                        String[] split = value.split(",");
                        int leafCount = Integer.parseInt(split[0]);
                        int orgCount = Integer.parseInt(split[1]);
                        // 更新进度值
                        if (isLeaf)
                            leafCount++;
                        else
                            orgCount++;
                        AppCacheServiceHelper.put(key, leafCount + "," + orgCount);
                    }
                }
            } finally {
                // The lock is released in finally, before try-with-resources closes the DLock.
                lock.unlock();
            }
        }
    }

    public static void removeProcess(Long id) {
        // 清理缓存
        AppCacheServiceHelper.remove(KEY_PROCESS + id);
    }

    public static Pair<Integer, Integer> getProcess(Long id) {
        String key = KEY_PROCESS + id;
        if (AppCacheServiceHelper.get(key) != null) {
            String value = (String) AppCacheServiceHelper.get(key);
            String[] split = value.split(",");
            int leafFinishedCount = Integer.parseInt(split[0]);
            int subFinishedCount = Integer.parseInt(split[1]);
            return Pair.onePair(leafFinishedCount, subFinishedCount);
        }
        // The (-1,-1) pair tells "no record" apart from zero progress, because initProcess stores
        // "0,0" rather than leaving the entry absent.
        return Pair.onePair(-1, -1); // 缓存中无进度记录
    }
}
