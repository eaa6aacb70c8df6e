/*
 * Runs a directory listing twice through ProcUtil.execQuery, first with an absolute program path
 * and then with a bare command name, and prints each ProcessResult's output, error text, exit code
 * and run time.
 */
package xyz.belretra.ipc.process;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Test {
    public static void main( String args[] ){
        try {
            ProcessResult res = null;

            res = ProcUtil.execQuery("/bin/ls -la");

            System.out.println("ls result:");
            System.out.println("std out:"+res.getStdout());
            System.out.println("std err:"+res.getStderr());
            System.out.println("return value:"+res.getExitCode());
            System.out.println("exec. milli sec.:"+res.getExecutePeriod());

            // Same listing without the absolute path, so the two printed results can be compared.
            res = ProcUtil.execQuery("ls -la");

            System.out.println("ls 2 result:");
            System.out.println("std out:"+res.getStdout());
            System.out.println("std err:"+res.getStderr());
            System.out.println("return value:"+res.getExitCode());
            System.out.println("exec. milli sec.:"+res.getExecutePeriod());
        } catch (IOException ex) {
            // An IOException from the first query skips the second.
            Logger.getLogger(Test.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
