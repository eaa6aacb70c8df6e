/*
 * Holds one boolean that is read and written under the instance lock, so a value set by one thread
 * is seen by others.
 */
package xyz.belretra.ipc.process;

/**
 * Синхронизированный битовый флаг
 */
public class SyncFlag {
    private boolean value = false;

    public SyncFlag(boolean initValue) {
        value = initValue;
    }

    public synchronized boolean value() {
        return value;
    }

    public synchronized void value(boolean value) {
        this.value = value;
    }
}
