/*
 * Gives the tests one shared buffer of everything printed to standard output, where the host
 * reports each process run.
 */
package de.lanritro.integration.adapter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Collects what the host prints when it runs a process, so that a test can wait for a delivery.
 */
public final class ProcessRuns {
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    private ProcessRuns() {
    }

    public static void capture() {
        // Auto-flush makes each println visible in the buffer at once. Call this before the host
        // starts so that its output lands here.
        System.setOut(new PrintStream(PRINTED, true));
    }

    public static synchronized String printed() {
        return PRINTED.toString();
    }

    /**
     * Waits up to ten seconds until the text has been printed the given number of times.
     */
    public static boolean awaitPrinted(String text, int times) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // A limit of -1 keeps trailing empty parts, so the part count minus one is the number
            // of occurrences. For example, "a x a" split on "a" gives "", " x " and "", which
            // counts 2.
            if (printed().split(java.util.regex.Pattern.quote(text), -1).length - 1 >= times) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
