/*
 * A single daemon worker with a one-slot mailbox. compute stores the latest line list and wakes
 * run, which takes and clears it under the lock, evaluates each line outside the lock and passes
 * the list to the listener. Requests that arrive during a batch overwrite each other, so only the
 * newest is evaluated next.
 */
package soltevan.calculator.math;

import java.util.ArrayList;
import java.util.List;

import soltevan.calculator.gui.event.ComputeListener;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * Evaluates the editor's lines off the FX thread and hands the formatted results to its listener.
 */
public class ComputeThread extends Thread {
    // held while a file loads
    private static volatile boolean enabled = false;

    private final ComputeListener listener;
    private List<String> lines;

    public ComputeThread(ComputeListener listener) {
        super("ComputeThread");
        setDaemon(true);
        this.listener = listener;
    }

    public static void setEnabled(boolean enabled) {
        ComputeThread.enabled = enabled;
    }

    /**
     * Asks for the results of these lines; a newer request replaces one not yet started.
     */
    public synchronized void compute(List<String> lines) {
        // While disabled, the request is dropped rather than queued, so a caller must recompute
        // after enabling.
        if (enabled) {
            this.lines = lines;
            notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            List<String> next;
            synchronized (this) {
                while (lines == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                next = lines;
                lines = null;
            }
            // The fraction setting is read once per batch, so all lines of one result list use the
            // same mode.
            boolean fraction = Config.instance.isFraction();
            List<String> results = new ArrayList<>();
            for (String line : next) {
                results.add(evaluate(line, fraction));
            }
            listener.computed(results);
        }
    }

    private static String evaluate(String line, boolean fraction) {
        if (line.isBlank()) {
            return "";
        }
        try {
            return Util.roundCalResult(Evaluator.instance.newMathExpression(line).parse().evaluate(fraction));
        } catch (Exception e) {
            // A failing line shows its error message in place of a result, and the other lines are
            // still evaluated.
            return Util.getMessage(e);
        }
    }
}
