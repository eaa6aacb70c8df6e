package xyz.belretra.ipc.process;

/**
 * Событие уведомления о смене состояния процесса
 */
public class ProcessStateEvent extends ProcessEvent {
    private ProcessState state;
    private int exitCode;
    
    /**
     * The state may be null; only proc is checked.
     */
    public ProcessStateEvent( Object src, Process proc, ProcessState state, int exitCode )
    {
        super(src,proc);
        this.state = state;
        this.exitCode = exitCode;
    }
    
    /**
     * Возвращает код терминации
     * @return код терминации
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Возвращает состояние процесса
     * @return состояние процесса
     */
    public ProcessState getState() {
        return state;
    }
}
