/*
 * Lets ComputeThread report results without depending on the GUI classes.
 */
package soltevan.calculator.gui.event;

import java.util.List;

/**
 * Receives ComputeThread's results, one formatted result per editor line; called off the FX thread.
 */
public interface ComputeListener {
    void computed(List<String> results);
}
