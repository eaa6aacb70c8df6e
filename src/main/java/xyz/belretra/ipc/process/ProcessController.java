/*
 * Declares an empty public class with no fields or methods.
 */
package xyz.belretra.ipc.process;

public class ProcessController {
}
