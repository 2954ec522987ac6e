/*
 * Starts the JavaFX calculator and owns its primary window. start first initializes configuration,
 * licensing, logging and functions, then loads the main FXML layout and applies saved settings and
 * sizes to the stage. Other classes reach the window and the application through the static
 * instance and stage fields. After the window is shown, a task queued on the FX thread opens a
 * file from a macOS open request or the command line. Failing that, it restores the temp file or
 * starts a new one, and then starts periodic temp-file saving.
 */
package soltevan.calculator;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import soltevan.calculator.gui.DecimalPanel;
import soltevan.calculator.gui.MainPanel;
import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.LicenseSMC;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

public class MainApplication extends Application {
    public static MainApplication instance;
    public static Stage stage;

    public MainApplication() {
        // JavaFX constructs the application itself, so the static field is filled here; static
        // code such as windowActivated uses it to call openURL.
        instance = this;
    }

    /**
     * Called when the application is started.
     *
     * @param stage primary stage
     */
    public void start(final Stage stage) {
        // Any failure during startup is reported in a blocking dialog, and then the process exits
        // with status 0.
        try {
            // These run before initApp, which reads Config.instance and logs through Log.
            Config.init();
            LicenseSMC.init();
            Log.init();
            FunctionManager.init();
            initApp();

            // Registers the bundled font before the layout loads; the returned Font object is not
            // kept.
            Font.loadFont(MainPanel.class.getResourceAsStream("/segmdl2.ttf"), 16);

            // load the scene layout
            final FXMLLoader loader = new FXMLLoader(MainPanel.class.getResource("/MainPanel.fxml"));
            final Parent root = loader.load();
            final Scene scene = new Scene(root);
            Util.applyJMetro(scene);
            // Closing the last window no longer ends the JavaFX runtime, so exiting goes through
            // MainPanel.exitFx in the close-request handler.
            Platform.setImplicitExit(false);

            // Must be assigned before resizeFx, which reads the static stage.
            MainApplication.stage = stage;
            stage.getIcons().add(new Image(Objects.requireNonNull(MainApplication.class.getResourceAsStream("/main.gif"))));
            stage.setTitle(License.productName());
            stage.setAlwaysOnTop(Config.instance.isAlwaysOnTop());
            stage.setScene(scene);

            // exit when the window is closed on macOS
            if (License.isMacOS()) {
                stage.setOnCloseRequest(event -> MainPanel.instance.exitFx());
            }

            // set min stage size and restore the saved size
            stage.setMinWidth(470);
            stage.setMinHeight(680);
            resizeFx();
            stage.setX(200);
            stage.setY(200);

            stage.setOnCloseRequest(e -> MainPanel.instance.exitFx());

            // The size is saved only while the window is not maximized, so the stored value stays
            // the restored size; maximizing does not overwrite a saved 470 width.
            stage.widthProperty().addListener((observable, oldValue, newValue) -> {
                if (!stage.isMaximized()) {
                    Config.instance.setWidth(newValue.doubleValue());
                }
            });
            stage.heightProperty().addListener((observable, oldValue, newValue) -> {
                if (!stage.isMaximized()) {
                    Config.instance.setHeight(newValue.doubleValue());
                }
            });

            stage.setOnHiding(ev -> {
                stage.setX(stage.getX());
                stage.setY(stage.getY());
            });

            stage.show();
            // Runs only after show, once the window is on screen.
            DecimalPanel.instance.fixSizeFx();

            // open temp file or file passed as arg
            openFileLater();

            windowActivated();
        } catch (Throwable error) {
            Util.reportErrorAndWaitFx(error);
            System.exit(0);
        }
    }

    protected void initApp() {
        if (License.isMacOS()) {
            //use native menu on mac osx
            System.setProperty("apple.laf.useScreenMenuBar", "true");
        }

        Locale.setDefault(Locale.ENGLISH);
        Util.updateDecimalFormatter();
        Config.instance.updateMathLibrary();

        Log.info("Initialization done.");
        // The hook can run before the FXML has created MainPanel, for example after a startup
        // failure, hence the null check.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (MainPanel.instance != null) {
                MainPanel.instance.stopSaveTempFileThread();
            }
            Log.info("Exit.");
        }));
    }

    /**
     * Resize window to the saved size.
     */
    public static void resizeFx() {
        stage.setWidth(Config.instance.getWidth());
        stage.setHeight(Config.instance.getHeight());
    }

    /**
     * With no arguments, null is returned. If the first argument starts with "-" and is not an
     * existing file, the second is returned only after an option starting with "-open":
     * ["-open","f"] gives "f", ["-x","f"] gives null. Otherwise the first argument is returned,
     * e.g. ["f"] gives "f".
     */
    private String getFileFromArgs(List<String> args) {
        Log.info("Arguments:");
        for (String arg : args) {
            Log.info(arg);
        }

        if (args.isEmpty()) {
            return null;
        }

        if (args.get(0).startsWith("-") && !(new File(args.get(0)).isFile())) {
            if (args.size() > 1) {
                if (args.get(0).startsWith("-open")) {
                    return args.get(1);
                }
            }
            return null;
        } else {
            return args.get(0);
        }
    }

    /**
     * Shows the stage, restores it if iconified and brings it to front.
     */
    public static void showAndBringToFrontFx() {
        if (!stage.isShowing()) {
            stage.show();
        }

        if (stage.isIconified()) {
            stage.setIconified(false);
        } else if (!License.isMacOS()) {
            Platform.runLater(() -> stage.toFront());
        }
    }

    /**
     * A path set before openFileLater's task runs takes precedence over the command line and is
     * cleared after one use.
     */
    public static File macOpeningFile = null;

    protected void openFileLater() {
        Platform.runLater(() -> {
            try {
                String file;
                if (macOpeningFile != null) {
                    file = macOpeningFile.getAbsolutePath();
                    macOpeningFile = null;
                } else {
                    file = getFileFromArgs(getParameters().getRaw());
                }

                // The success flag is cleared before the temp file opens, so the next start
                // restores it only if something sets it back to true; otherwise that start gets a
                // new file with computing enabled.
                if (file == null) {
                    if (Config.instance.isLastRunSuccessful()) {
                        Config.instance.setLastRunSuccessful(false);
                        MainPanel.instance.openTempFile();
                    } else {
                        MainPanel.instance.newFile(true);
                        ComputeThread.setEnabled(true);
                        MainPanel.instance.recompute();
                    }
                } else {
                    Config.instance.setLastRunSuccessful(false);
                    MainPanel.instance.openFile(new File(file));
                }
                // Reached only when opening succeeded; the fallback path below does not start
                // temp-file saving.
                MainPanel.instance.startSaveTempFileThread();
            } catch (Exception e) {
                Util.reportError(e);
                MainPanel.instance.newFile(true);
                MainPanel.instance.recompute();
            }
        });
    }

    /**
     * Shows the new feature notice after an upgrade and installs the default uncaught exception handler.
     */
    protected void windowActivated() {
        // A stored value of 0 skips the notice; for example, 10.5 shows it, while 10.7 does not.
        // Storing 10.7 afterward makes it appear once.
        if (Config.instance.getTrialVersion() != 0 && Config.instance.getTrialVersion() < 10.7f) {
            final ButtonType buttonType = Util.showAlertAndWaitFx(Alert.AlertType.CONFIRMATION,
                    "Congratulations! A new feature has been added!\nWould you like to read more about it?",
                    ButtonType.YES, ButtonType.NO);
            if (buttonType == ButtonType.YES) {
                instance.openURL(License.NEW_URL);
            }
        }
        Config.instance.setTrialVersion(10.7f);

        // Installed last; each uncaught throwable is wrapped in a RuntimeException before being
        // reported.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> Util.reportError(new RuntimeException(e)));
    }

    public void openURL(final String url) {
        Log.info("Opening URL: " + url);
        getHostServices().showDocument(url);
    }
}
