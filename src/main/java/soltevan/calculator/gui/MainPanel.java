/*
 * Drives the calculator window. Every edit splits the editor text into lines and hands them to a
 * ComputeThread, whose results come back through computed() and fill the results column line for
 * line; both areas share one scroll position. The text is also mirrored into a volatile field,
 * which a daemon thread saves to a temp file every three seconds and exitFx saves once more. Menu
 * actions write Config and call settingsChangedFx, which refreshes the formatter and the math
 * library before recomputing.
 */
package soltevan.calculator.gui;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.stage.FileChooser;

import soltevan.calculator.MainApplication;
import soltevan.calculator.gui.event.ComputeListener;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Controller of MainPanel.fxml: the menus, the expression editor and the results column beside it.
 */
public class MainPanel implements ComputeListener {
    public static MainPanel instance;

    @FXML
    private TextArea editor;
    @FXML
    private TextArea results;
    @FXML
    private ToggleGroup scientificGroup;
    @FXML
    private ToggleGroup numberFormatGroup;
    @FXML
    private ToggleGroup outputBaseGroup;
    @FXML
    private ToggleGroup angleUnitGroup;
    @FXML
    private ToggleGroup themeGroup;
    @FXML
    private CheckMenuItem groupingItem;
    @FXML
    private CheckMenuItem fractionItem;
    @FXML
    private CheckMenuItem alwaysOnTopItem;

    /**
     * The thread is created with this panel as its listener and started in initialize. It drops
     * requests until openFile or openTempFile calls ComputeThread.setEnabled(true).
     */
    private final ComputeThread computeThread = new ComputeThread(this);
    // the editor text, readable off the FX thread
    private volatile String text = "";
    // the text last saved to the temp file
    private String savedText = "";
    private Thread saveTempFileThread;

    @FXML
    private void initialize() {
        instance = this;
        // The bidirectional binding keeps the results column scrolled to the same line as the
        // editor.
        results.scrollTopProperty().bindBidirectional(editor.scrollTopProperty());
        editor.textProperty().addListener((observable, oldValue, newValue) -> {
            text = newValue;
            recompute();
        });
        updateControlsFx();
        computeThread.start();
    }

    public void recompute() {
        // The -1 limit keeps trailing empty lines, so "1+1\n" gives ["1+1", ""] and the results
        // column has as many lines as the editor.
        computeThread.compute(List.of(editor.getText().split("\n", -1)));
    }

    @Override
    public void computed(List<String> lines) {
        Platform.runLater(() -> {
            // Replacing the results text moves its scroll position, and the binding would copy
            // that to the editor. Restoring the saved value keeps the editor where the user left
            // it.
            double scrollTop = editor.getScrollTop();
            results.setText(String.join("\n", lines));
            editor.setScrollTop(scrollTop);
        });
    }

    public void newFile(boolean requestFocus) {
        editor.clear();
        if (requestFocus) {
            editor.requestFocus();
        }
    }

    public void openFile(File file) throws IOException, ClassNotFoundException {
        // setText fires the editor listener, and disabling the compute thread first makes that
        // recompute do nothing. The finally block re-enables it even when loading fails, so later
        // edits are computed again.
        ComputeThread.setEnabled(false);
        try {
            // Only a serialized String is accepted; anything else is reported as not a file of
            // this product.
            if (!(Util.loadObject(file) instanceof String loaded)) {
                throw new IOException("Not a " + License.productName() + " file: " + file);
            }
            editor.setText(loaded);
        } finally {
            ComputeThread.setEnabled(true);
        }
        recompute();
    }

    public void saveFile(File file) {
        Util.saveObject(editor.getText(), file);
    }

    private static File getTempFile() {
        return new File(Util.getAppDataDir(), "temp.smc");
    }

    public void openTempFile() throws IOException, ClassNotFoundException {
        if (getTempFile().exists()) {
            openFile(getTempFile());
        } else {
            // Without a temp file there is no openFile call to enable the compute thread, so it is
            // enabled here before the first recompute.
            ComputeThread.setEnabled(true);
            recompute();
        }
    }

    public void startSaveTempFileThread() {
        savedText = text;
        saveTempFileThread = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(3000);
                    saveTempFile();
                }
            } catch (InterruptedException e) {
                // stopped
            }
        }, "SaveTempFileThread");
        // As a daemon, the save loop does not keep the JVM alive; exitFx still saves once more
        // through stopSaveTempFileThread.
        saveTempFileThread.setDaemon(true);
        saveTempFileThread.start();
    }

    public void stopSaveTempFileThread() {
        if (saveTempFileThread != null) {
            saveTempFileThread.interrupt();
        }
        // The method also saves directly, because the interrupted loop may have skipped changes
        // made in its last three seconds.
        saveTempFile();
    }

    /**
     * Synchronized because it runs both on the save thread and on the caller of
     * stopSaveTempFileThread. It reads the volatile copy rather than the editor, which belongs to
     * the FX thread, and writes only when the text differs from the last save.
     */
    private synchronized void saveTempFile() {
        String current = text;
        if (!current.equals(savedText)) {
            Util.saveObject(current, getTempFile());
            savedText = current;
        }
    }

    public void exitFx() {
        stopSaveTempFileThread();
        Config.instance.setLastRunSuccessful(true);
        System.exit(0);
    }

    @FXML
    private void newAction() {
        newFile(true);
    }

    @FXML
    private void openAction() {
        File file = createFileChooser().showOpenDialog(MainApplication.stage);
        if (file != null) {
            try {
                openFile(file);
            } catch (Exception e) {
                Util.reportErrorAndWaitFx(e);
            }
        }
    }

    @FXML
    private void saveAsAction() {
        File file = createFileChooser().showSaveDialog(MainApplication.stage);
        if (file != null) {
            // A chosen name without the extension gets it added, so "notes" is saved as
            // "notes.smc".
            saveFile(file.getName().endsWith(".smc") ? file : new File(file.getPath() + ".smc"));
        }
    }

    private static FileChooser createFileChooser() {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(License.productName() + " (*.smc)", "*.smc"));
        return chooser;
    }

    // OPTIONS

    private static int selected(ActionEvent event) {
        // Each option menu item carries its numeric setting as a String in its user data; for
        // example, "1" becomes 1.
        return Integer.parseInt((String) ((MenuItem) event.getSource()).getUserData());
    }

    /**
     * Selects the toggle whose user data parses to value; if none matches, the group's selection
     * is left unchanged.
     */
    private static void select(ToggleGroup group, int value) {
        for (Toggle toggle : group.getToggles()) {
            if (Integer.parseInt((String) toggle.getUserData()) == value) {
                group.selectToggle(toggle);
            }
        }
    }

    private void updateControlsFx() {
        Config config = Config.instance;
        select(scientificGroup, config.getShowScientific());
        select(numberFormatGroup, config.getNumberFormat());
        select(outputBaseGroup, config.getOutputBase());
        select(angleUnitGroup, config.getAngleUnit());
        select(themeGroup, config.getTheme());
        groupingItem.setSelected(config.isComma());
        fractionItem.setSelected(config.isFraction());
        alwaysOnTopItem.setSelected(config.isAlwaysOnTop());
    }

    /**
     * Applies the stored number settings and recomputes the results.
     */
    public void settingsChangedFx() {
        // The formatter is updated first so that recompute formats with the new settings, and the
        // library is rebuilt so that a new precision takes effect.
        Util.updateDecimalFormatter();
        Config.instance.updateMathLibrary();
        recompute();
    }

    public void resetAllSettings() {
        updateControlsFx();
        DecimalPanel.instance.updateFx();
        settingsChangedFx();
    }

    @FXML
    private void scientificAction(ActionEvent event) {
        Config.instance.setShowScientific(selected(event));
        settingsChangedFx();
    }

    @FXML
    private void numberFormatAction(ActionEvent event) {
        Config.instance.setNumberFormat(selected(event));
        settingsChangedFx();
    }

    @FXML
    private void outputBaseAction(ActionEvent event) {
        Config.instance.setOutputBase(selected(event));
        settingsChangedFx();
    }

    @FXML
    private void angleUnitAction(ActionEvent event) {
        Config.instance.setAngleUnit(selected(event));
        settingsChangedFx();
    }

    @FXML
    private void groupingAction() {
        Config.instance.setComma(groupingItem.isSelected());
        settingsChangedFx();
    }

    @FXML
    private void fractionAction() {
        Config.instance.setFraction(fractionItem.isSelected());
        settingsChangedFx();
    }

    @FXML
    private void precisionAction() {
        String value = Util.showInputAndWaitFx("Precision (significant digits):", String.valueOf(Config.instance.getPrecision()));
        if (value == null) {
            return;
        }
        try {
            int precision = Integer.parseInt(value.trim());
            // Values below 4 reuse the parse-failure path, so "3" and "abc" both end in the same
            // warning and leave the setting unchanged.
            if (precision < 4) {
                throw new NumberFormatException();
            }
            Config.instance.setPrecision(precision);
            settingsChangedFx();
        } catch (NumberFormatException e) {
            Util.reportWarningAndWaitFx("'" + value.trim() + "' is not a valid precision: enter a whole number of at least 4.");
        }
    }

    @FXML
    private void themeAction(ActionEvent event) {
        Config.instance.setTheme(selected(event));
        Util.applyJMetro(MainApplication.stage.getScene());
    }

    @FXML
    private void alwaysOnTopAction() {
        Config.instance.setAlwaysOnTop(alwaysOnTopItem.isSelected());
        MainApplication.stage.setAlwaysOnTop(Config.instance.isAlwaysOnTop());
    }

    @FXML
    private void resetAllSettingsAction() {
        Util.resetAllSettingsFx();
    }
}
