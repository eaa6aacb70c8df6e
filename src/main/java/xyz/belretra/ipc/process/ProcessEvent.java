package xyz.belretra.ipc.process;

import java.util.EventObject;

/**
 * Событие связанное с процессом. 
 */
public class ProcessEvent extends EventObject {
    private Process process;
    
    /**
     * Конструктор
     * @param source источник события 
     * @param proc ссылка на процесс порождающий событие
     */
    public ProcessEvent( Object source, Process proc )
    {
        super(source);
        // Null is rejected here, so getProcess never returns null.
        if( proc==null ) throw new IllegalArgumentException("proc==null");
        
        process = proc;
    }

    /**
     * Возвращает ссылку на процесс креирущую данное событие
     * @return ссылка на процесс
     */
    public Process getProcess() {
        return process;
    }    
}
