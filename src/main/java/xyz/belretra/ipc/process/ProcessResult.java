package xyz.belretra.ipc.process;

import java.util.Date;

/**
 * Результат выполнения процесса
 */
public class ProcessResult {
    private String stdout = null;
    private String stderr = null;
    private int exitCode = 0;
    private Date startDate = null;
    private Date endDate = null;
    
    public ProcessResult( 
        String stdout, String stderr,
        int exitCode, Date startDate, Date endDate )
    {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    /**
     * Время окончания выполнения задачи
     * @return дата/время
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Код вообращаемый при завершении выполнения процесса
     * @return код
     */
    public int getExitCode() {
        return exitCode;
    }

    /**
     * Время начала выполнения задачи
     * @return дата/время
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Поток ошибок
     * @return stderr стандартный поток ошибок
     */
    public String getStderr() {
        return stderr;
    }

    /**
     * Стандартный поток вывода
     * @return stdout стандартный поток вывода
     */
    public String getStdout() {
        return stdout;
    }
    
    /**
     * Время выполнения в мсек
     * @return период выполнения
     */
    public long getExecutePeriod(){
        // Returns -1 when either date is missing; the value is in milliseconds from startDate to
        // endDate.
        if( endDate!=null && startDate!=null ){
            return endDate.getTime() - startDate.getTime();
        }
        
        return -1;
    }
}
