/*
 * Runs real shell commands from a temporary directory to test ProcUtil end to end: separate and
 * merged output streams, fed input, large output, time limits, routing of errors to listeners or
 * the log, exit and output listeners, setting bounds, and the printout of the Test program. Some
 * ProcUtil settings are static, so tests that change them restore the old value in a finally block
 * and leave other tests unaffected. The commands need sh, seq, cat, sleep, true and false on the
 * path.
 */
package xyz.belretra.ipc.process;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.beans.ExceptionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ProcUtilTest {
    @TempDir
    Path dir;

    @Test
    public void execQueryKeepsStdoutStderrAndExitCodeApart() throws Exception {
        // The script writes one line to each stream and exits with 3, so each of the three results
        // is checked against a different value.
        Path script = Files.writeString(dir.resolve("run.sh"), "echo out; echo err >&2; exit 3\n");
        ProcessResult res = ProcUtil.execQuery("sh "+script);
        assertEquals("out\n", res.getStdout());
        assertEquals("err\n", res.getStderr());
        assertEquals(3, res.getExitCode());
        // Only a non-negative value is required, because the elapsed time differs from run to run.
        assertTrue(res.getExecutePeriod()>=0);
    }

    @Test
    public void unionOutputAndErrorsPutsStderrIntoStdout() throws Exception {
        Path script = Files.writeString(dir.resolve("run.sh"), "echo out; echo err >&2; echo tail\n");
        // The merge flag is static, and the finally block sets it back to false so later tests get
        // separate streams again.
        ProcUtil.setUnionOutputAndErrors(true);
        try {
            ProcessResult res = ProcUtil.execQuery("sh "+script);
            // The checks use contains rather than equality, so the order in which the two streams'
            // lines reach the merged output does not matter.
            assertTrue(res.getStdout().contains("out\n"), res.getStdout());
            assertTrue(res.getStdout().contains("err\n"), res.getStdout());
            assertTrue(res.getStdout().contains("tail\n"), res.getStdout());
            assertEquals("", res.getStderr());
        } finally {
            ProcUtil.setUnionOutputAndErrors(false);
        }
    }

    @Test
    public void execQueryKeepsLargeOutputWhateverTheReadWait() throws Exception {
        // The two calls differ only in the integers after the charsets: the first passes 1 and 0
        // where the second passes 1024 and 10. Both must still return every line.
        String big = ProcUtil.execQuery("seq 1 100000", null, null, 0, null,
                UTF_8, UTF_8, 1, 0, UTF_8, 1024, 0).getStdout();
        // String.split drops trailing empty strings, so output that ends with a newline gives
        // exactly one piece per line, 100000 here.
        assertEquals(100000, big.split("\n").length);
        String waited = ProcUtil.execQuery("seq 1 1000", null, null, 0, null,
                UTF_8, UTF_8, 1024, 10, UTF_8, 1024, 10).getStdout();
        assertEquals(1000, waited.split("\n").length);
    }

    @Test
    public void execQueryFeedsInputToProgram() throws Exception {
        // The non-ASCII text checks that the UTF-8 input and output charsets carry the text
        // through cat unchanged.
        String input = "привет, мир\nline 2\n";
        ProcessResult res = ProcUtil.execQuery("cat", null, null, 0, input,
                UTF_8, UTF_8, 1024, 0, UTF_8, 1024, 0);
        assertEquals(input, res.getStdout());
        assertEquals(0, res.getExitCode());
    }

    @Test
    public void timeLimitStopsRunningProcess() throws Exception {
        long t0 = System.currentTimeMillis();
        // The 500 passed here must stop the 10-second sleep, and a process stopped this way is
        // expected to report exit code -1.
        ProcessResult res = ProcUtil.execQuery("sleep 10", null, null, 500, null);
        long took = System.currentTimeMillis() - t0;
        assertEquals(-1, res.getExitCode());
        // The 5000 ms bound is loose enough for a slow machine, but a run that waited out the full
        // sleep would still fail it.
        assertTrue(took<5000, "took "+took+" ms");
        // With a limit the command easily meets, the real exit code must come back (1 from false)
        // rather than -1.
        assertEquals(1, ProcUtil.execQuery("false", null, null, 5000, null).getExitCode());
    }

    @Test
    public void ioErrorGoesToListenerElseToLog() throws Exception {
        // true exits without reading its standard input, so writing 2 MiB to it is expected to
        // fail with an IOException once the pipe is closed.
        String bigInput = "x".repeat(2*1024*1024);
        List<Exception> got = new CopyOnWriteArrayList<>();
        ExceptionListener listener = got::add;
        List<LogRecord> logged = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r){ logged.add(r); }
            @Override public void flush(){}
            @Override public void close(){}
        };
        // The handler goes on the logger named after ProcUtil, where the test expects the error to
        // be logged when no listener is registered.
        Logger logger = Logger.getLogger(ProcUtil.class.getName());
        ProcUtil.addExceptionListenr(listener);
        try {
            ProcUtil.execQuery("true", null, null, bigInput);
            assertFalse(got.isEmpty());
            assertInstanceOf(IOException.class, got.get(0));
        } finally {
            // The listener is removed before the second call, so the second error has no listener
            // to reach.
            ProcUtil.removeExceptionListener(listener);
        }
        int before = got.size();
        logger.addHandler(handler);
        try {
            ProcUtil.execQuery("true", null, null, bigInput);
        } finally {
            logger.removeHandler(handler);
        }
        // The removed listener's list must not grow, and the error must show up as a SEVERE record
        // that carries the IOException.
        assertEquals(before, got.size());
        assertTrue(logged.stream().anyMatch(r -> r.getLevel()==Level.SEVERE && r.getThrown() instanceof IOException));
    }

    @Test
    public void exitListenerReportsExitCode() throws Exception {
        Process proc = ProcUtil.exec(new String[]{ "sh", "-c", "exit 7" });
        CountDownLatch done = new CountDownLatch(1);
        // The code cannot exit with -100, so an unset result stays distinct from 7. The array lets
        // the anonymous class store the value.
        int[] code = { -100 };
        ProcUtil.runProcessExitListener(proc, new ProcessAdapter(){
            @Override
            protected void processTerminated(int exitCode, Process p){
                code[0] = exitCode;
                done.countDown();
            }
        }, new SyncFlag(false));
        // The latch makes the test wait for the listener's callback and fails the test if none
        // arrives within 5 seconds.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(7, code[0]);
    }

    @Test
    public void readerListenerDeliversOutputAndRefusesExitedProcess() throws Exception {
        // The sleep keeps the process alive while the reader thread receives hello.
        Process proc = ProcUtil.exec(new String[]{ "sh", "-c", "echo hello; sleep 1" });
        StringBuffer out = new StringBuffer();
        Thread reader = ProcUtil.runProcessReaderListener(proc, new ProcessAdapter(){
            @Override
            protected void processOutput(ProcessOutputEvent event){
                out.append(event.decodeString(UTF_8));
            }
        }, proc.getInputStream(), new SyncFlag(false));
        reader.join(5000);
        assertEquals("hello\n", out.toString());

        proc.waitFor();
        // After waitFor has returned, registering a reader for the exited process must be refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ProcUtil.runProcessReaderListener(
                proc, new ProcessAdapter(), proc.getInputStream(), new SyncFlag(false)));
    }

    @Test
    public void settingsKeepTheirBounds(){
        // The current values are saved so the finally block can restore these static settings.
        Long window = ProcUtil.getRepeatCheckWindow();
        Long maxTime = ProcUtil.getMaxExecuteProcessTime();
        Integer errLen = ProcUtil.getErrorsBufferLength();
        try {
            // Out-of-range values are corrected: a window of 1 is raised to 10, a negative time
            // limit becomes 0, and a null buffer length becomes 1024.
            ProcUtil.setRepeatCheckWindow(1L);
            assertEquals(10L, ProcUtil.getRepeatCheckWindow());
            ProcUtil.setMaxExecuteProcessTime(-5L);
            assertEquals(0L, ProcUtil.getMaxExecuteProcessTime());
            ProcUtil.setErrorsBufferLength(null);
            assertEquals(1024, ProcUtil.getErrorsBufferLength());
        } finally {
            ProcUtil.setRepeatCheckWindow(window);
            ProcUtil.setMaxExecuteProcessTime(maxTime);
            ProcUtil.setErrorsBufferLength(errLen);
        }
    }

    @Test
    public void programPrintsBothListings(){
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is replaced by a buffer and restored in the finally block, so later output
        // goes to the console again.
        System.setOut(new PrintStream(buf, true, UTF_8));
        try {
            xyz.belretra.ipc.process.Test.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String printed = buf.toString(UTF_8);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of matches even when the text ends with the marker. For example, "xA yA" split on
        // A gives 3 pieces, which means 2 matches.
        assertEquals(2, printed.split("return value:0", -1).length-1, printed);
    }
}
