package kd.macc.aca.algox.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.aca.algox.enums.AcaMutexEnum;

/**
 * Per cost account locks for exclusive work (held in this JVM).
 */
public class AcaMutexHelper {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    /**
     * Takes the lock; returns null when taken now, else a message with one %s for the cost account name.
     */
    public static String requireMutex(AcaMutexEnum kind, Long costAccountId) {
        if (LOCKS.add(key(kind, costAccountId))) {
            return null;
        }
        return ResManager.loadKDString("成本账簿“%s”正在进行辅助费用分配，请稍后再试。", "AcaMutexHelper_0", "macc-aca-opplugin");
    }

    public static void releaseMutex(AcaMutexEnum kind, Long costAccountId) {
        LOCKS.remove(key(kind, costAccountId));
    }

    private static String key(AcaMutexEnum kind, Long costAccountId) {
        return kind.name() + "@" + costAccountId;
    }
}
