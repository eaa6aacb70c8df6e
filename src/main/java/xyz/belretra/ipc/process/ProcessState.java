package xyz.belretra.ipc.process;

/**
 * Состояние процесса
 */
public enum ProcessState {
    /**
     * Процесс завершен
     */
    terminated, 
    
    
    /**
     * Процесс выполняется
     */
    running
}
