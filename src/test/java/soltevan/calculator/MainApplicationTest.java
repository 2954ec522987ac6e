/*
 * Launches the real JavaFX application once and drives it through its scene. fx runs work on the
 * FX thread and waits for the result, lookup finds nodes by CSS selector, fire walks the menu bar
 * by item text, and assertResults types into the editor and polls the results area. All tests
 * share one window and the shared Config and MainPanel instances, so settings one test changes
 * stay in force for the next unless it resets them.
 */
package soltevan.calculator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.Log;

/**
 * Starts the program as a user does and runs its jobs through the main panel, its menus and the decimal panel.
 */
class MainApplicationTest {
    @BeforeAll
    static void start() throws Exception {
        // Application.launch may run only once per JVM, so a stage left by an earlier test class
        // is reused. Preferences are cleared only before the first launch, so that the launch
        // starts from defaults.
        if (MainApplication.stage == null) {
            Preferences.userRoot().node("soltevan/SmartMathCalculator").clear();
            Thread launcher = new Thread(() -> Application.launch(MainApplication.class));
            // Marked daemon because launch blocks until the application exits, and that thread
            // must not keep the JVM alive after the tests.
            launcher.setDaemon(true);
            launcher.start();
        }
        // Polls for up to 20 seconds until the stage is assigned and shown. isShowing is read
        // through fx because stage state belongs to the FX thread.
        long end = System.currentTimeMillis() + 20000;
        while (MainApplication.stage == null || !fx(MainApplication.stage::isShowing)) {
            assertTrue(System.currentTimeMillis() < end, "the window did not open");
            Thread.sleep(100);
        }
        // runLater tasks run in order, so this empty round trip returns only after every task
        // queued earlier has finished.
        fx(() -> true); // openFileLater has run
    }

    static <T> T fx(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        // Blocks the test thread. An exception from the task comes back wrapped in
        // ExecutionException, and a task running over 10 seconds fails with TimeoutException.
        // Calling this from the FX thread would make it wait on itself until the timeout.
        return future.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    static <T> T lookup(String id) {
        // The selector is CSS, such as "#editor" by id or ".menu-bar" by style class. The
        // unchecked cast fails only where the caller assigns the node to the wrong type.
        return (T) MainApplication.stage.getScene().lookup(id);
    }

    static void fire(String... path) throws Exception {
        fx(() -> {
            MenuBar bar = lookup(".menu-bar");
            // The first level is the bar's menus, viewed as MenuItem because Menu extends it.
            var items = bar.getMenus().stream().map(menu -> (MenuItem) menu).toList();
            MenuItem item = null;
            for (String text : path) {
                // Each step matches the exact text, mnemonic underscore included, as in
                // "_Options"; orElseThrow fails the test when no item has that text.
                item = items.stream().filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
                // After a plain item, items becomes null, so a path that continues past a leaf
                // throws NullPointerException.
                items = item instanceof Menu menu ? menu.getItems() : null;
            }
            // The selection is flipped here before fire, as a click would do, so the handler sees
            // the new state.
            if (item instanceof CheckMenuItem check) {
                check.setSelected(!check.isSelected());
            }
            item.fire();
            return null;
        });
    }

    // types the text into the editor and waits for the results column to show the expected lines
    static void assertResults(String text, String... expected) throws Exception {
        TextArea editor = lookup("#editor");
        TextArea results = lookup("#results");
        fx(() -> {
            editor.setText(text);
            return null;
        });
        // Expected lines are joined with newlines, so a blank editor line expects an empty string
        // in that place.
        String want = String.join("\n", expected);
        long end = System.currentTimeMillis() + 10000;
        // Results may appear after the edit, so the text is polled every 50 ms for up to 10
        // seconds. On timeout, the final assert reports the last text seen.
        while (!want.equals(fx(results::getText)) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(want, fx(results::getText));
    }

    @Test
    void startsWithTitlePanelAndNotice() throws Exception {
        assertEquals("Smart Math Calculator", fx(MainApplication.stage::getTitle));
        assertEquals(470, MainApplication.stage.getMinWidth());
        assertTrue(fx(() -> lookup("#decimalPlaces") != null));
        assertEquals(10.7f, Config.instance.getTrialVersion());
        // Passes only if Log.init ran at start and the startup message reached the file.
        assertTrue(Files.readString(Log.getLogFile().toPath()).contains("Initialization done."));
    }

    @Test
    void storesWindowSize() throws Exception {
        fx(() -> {
            MainApplication.stage.setWidth(650);
            return null;
        });
        // Passes only if a change to the stage width is copied into Config.
        assertEquals(650, Config.instance.getWidth());
    }

    @Test
    void calculatesEachLine() throws Exception {
        // Each editor line gets its own result line and the blank line gives an empty one. 2^3^2
        // groups from the right to 2^9 = 512, and errors show their message after "Error: ".
        assertResults("1+2\n\n2^3^2\n-sqrt(16)\nmax(3, 7)\n1/0\nfoo(2)",
                "3", "", "512", "-4", "7", "Error: Division by zero", "Error: Unknown function: foo");
    }

    @Test
    void settingsChangeTheResultsAndReset() throws Exception {
        Spinner<Integer> places = lookup("#decimalPlaces");
        CheckBox fix = lookup("#fix");
        fx(() -> {
            places.getValueFactory().setValue(2);
            return null;
        });
        // With 2 places, 1/3 rounds to 0.33, and grouping puts a comma every three integer digits.
        assertResults("1/3\n1234567.891", "0.33", "1,234,567.89");
        fire("_Options", "Number format", "1.234,5");
        // In the 1.234,5 format the comma is the decimal mark, so function arguments are separated
        // by ';' instead.
        assertResults("1/3\n1234567,891\nmax(1,5; 2)", "0,33", "1.234.567,89", "2");
        fire("_Options", "Digit grouping");
        assertResults("1234567,891", "1234567,89");
        fire("_Options", "Number format", "1,234.5");
        fire("_Options", "Digit grouping");
        fx(() -> {
            places.getValueFactory().setValue(4);
            fix.fire();
            return null;
        });
        // With fix on, 1/4 is padded to four places, giving 0.2500.
        assertResults("1/4", "0.2500");
        fire("_Options", "Scientific", "Always");
        // With Always, 1/3 at four places is written as 3.3333E-1.
        assertResults("1/3", "3.3333E-1");
        fire("_Options", "Output base", "16");
        assertResults("255", "FF");
        fire("_Options", "Output base", "10");
        fire("_Options", "Fraction");
        assertResults("1/3", "1/3");

        // what OK in Reset All Settings does
        fx(() -> {
            // Config is reset before the panel reads it back, so the controls then show the
            // defaults, such as 10 decimal places.
            Config.instance.resetToDefault();
            MainPanel.instance.resetAllSettings();
            return null;
        });
        assertEquals(10, places.getValue());
        fx(() -> {
            fix.fire();
            return null;
        });
        assertResults("1/3", "0.3333333333");
    }

    @Test
    void savesAndOpensFiles(@TempDir File dir) throws Exception {
        File file = new File(dir, "a.smc");
        assertResults("1+1\n2*3", "2", "6");
        fx(() -> {
            MainPanel.instance.saveFile(file);
            // Clearing the editor ensures that the text seen after reopening comes from the file.
            MainPanel.instance.newFile(true);
            return null;
        });
        assertResults("", "");
        fx(() -> {
            MainPanel.instance.openFile(file);
            return null;
        });
        assertEquals("1+1\n2*3", fx(() -> ((TextArea) lookup("#editor")).getText()));

        File broken = new File(dir, "broken.smc");
        Files.writeString(broken.toPath(), "not a calculator file");
        // openFile throws on content it cannot read as a calculator file.
        assertThrows(Exception.class, () -> MainPanel.instance.openFile(broken));
    }

    @Test
    void restoresTheSessionFromTheTempFile() throws Exception {
        assertResults("6*7", "42");
        fx(() -> {
            // The save thread is stopped first so it cannot overwrite the temp file with the empty
            // editor that newFile leaves, before openTempFile reads it.
            MainPanel.instance.stopSaveTempFileThread();
            MainPanel.instance.newFile(true);
            MainPanel.instance.openTempFile();
            return null;
        });
        assertEquals("6*7", fx(() -> ((TextArea) lookup("#editor")).getText()));
    }
}
