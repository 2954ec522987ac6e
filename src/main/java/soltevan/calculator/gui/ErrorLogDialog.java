/*
 * Shows the log file, read-only, in a dialog owned by the main stage, and on Send mails its text
 * from a background thread while the dialog stays open. sendLog builds a plain-text message whose
 * sender and recipient are both License.SUPPORT_EMAIL and delivers it with Jakarta Mail. The
 * outcome is reported in a message dialog.
 */
package soltevan.calculator.gui;

import java.io.IOException;
import java.nio.file.Files;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;

import soltevan.calculator.MainApplication;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Log;
import soltevan.calculator.util.Util;

/**
 * Shows the log file and sends it by e-mail to the support address.
 */
public class ErrorLogDialog {
    /**
     * @param errorReported an error was just reported
     */
    public static void showFx(boolean errorReported) {
        String log;
        try {
            log = Files.readString(Log.getLogFile().toPath());
        } catch (IOException e) {
            // If the log cannot be read, the dialog shows the error text instead, so Send would
            // mail that text.
            log = Util.getMessage(e);
        }
        TextArea area = new TextArea(log);
        area.setEditable(false);

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(MainApplication.stage);
        dialog.setTitle(License.productName() + " - Error Log");
        dialog.setHeaderText(errorReported ? "An error was reported. Send this log to help us fix it." : "Error log");
        dialog.setResizable(true);
        DialogPane pane = dialog.getDialogPane();
        pane.setContent(area);
        ButtonType sendType = new ButtonType("Send", ButtonBar.ButtonData.OK_DONE);
        pane.getButtonTypes().addAll(sendType, ButtonType.CLOSE);

        Button send = (Button) pane.lookupButton(sendType);
        send.addEventFilter(ActionEvent.ACTION, event -> {
            // keep the dialog open while sending
            event.consume();
            // Send stays disabled until the attempt finishes, so repeated clicks cannot start
            // parallel sends.
            send.setDisable(true);
            // Mail delivery can block on the network, so it runs on its own thread and only the
            // dialog and button updates go back to the FX thread.
            new Thread(() -> {
                Alert.AlertType type = Alert.AlertType.INFORMATION;
                String message = "The error log was sent. Thank you!";
                try {
                    sendLog(area.getText());
                } catch (MessagingException e) {
                    Log.exception(e);
                    type = Alert.AlertType.WARNING;
                    message = "Sending the error log failed: " + e.getMessage();
                }
                Util.showMessageDialogLater(type, message);
                // The button belongs to the FX scene, so it is re-enabled through
                // Platform.runLater rather than from this thread.
                Platform.runLater(() -> send.setDisable(false));
            }, "SendErrorLog").start();
        });
        Util.applyJMetro(pane.getScene());
        dialog.showAndWait();
    }

    // sends through the SMTP server named by the mail.smtp.host and mail.smtp.port system properties
    static void sendLog(String log) throws MessagingException {
        // The session is configured from all system properties, so any mail.* properties set there
        // control the connection.
        MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
        message.setFrom(new InternetAddress(License.SUPPORT_EMAIL));
        message.setRecipients(Message.RecipientType.TO, License.SUPPORT_EMAIL);
        message.setSubject(License.productName() + " error log");
        message.setText(log);
        Transport.send(message);
    }
}
