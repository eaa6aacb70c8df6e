/*
 * Passes each process event to empty hook methods chosen by the event's type, so a subclass
 * overrides only the hooks it needs.
 */
package xyz.belretra.ipc.process;

/**
 * Адаптер обработчика событий ввода вывода.
 * Упрощает разработку создания обработчика
 */
public class ProcessAdapter implements ProcessListener {
    public void processEvent(ProcessEvent event)
    {
        if( event instanceof ProcessOutputEvent ){
            processOutput((ProcessOutputEvent)event);
        }

        if( event instanceof ProcessStateEvent ){
            int code = ((ProcessStateEvent)event).getExitCode();
            Process proc = ((ProcessStateEvent)event).getProcess();
            // Both termination hooks run for every state event, the code-only one first, and the
            // event's state is not checked.
            processTerminated(code);
            processTerminated(code, proc);
        }
    }

    protected void processOutput(ProcessOutputEvent event)
    {
    }
    protected void processTerminated(int exitCode)
    {
    }
    protected void processTerminated(int exitCode, Process proc)
    {
    }
}
