/*
 * Tests that ErrorLogDialog.sendLog delivers a log over SMTP by running a one-connection fake
 * server on a free local port and pointing mail.smtp.port at it. The peer thread appends each
 * command and body line to a shared StringBuilder, which the test checks after joining that
 * thread. Once the socket is closed, a second send must throw MessagingException.
 */
package soltevan.calculator.gui;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import jakarta.mail.MessagingException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import soltevan.calculator.util.LicenseSMC;

/**
 * Sending the error log through the SMTP server of the mail.smtp properties.
 */
class ErrorLogDialogTest {
    @AfterEach
    void clearPort() {
        // Cleared after each test so a port that is now closed does not carry over into other
        // tests reading this property.
        System.clearProperty("mail.smtp.port");
    }

    @Test
    void sendsTheLogAndReportsAFailedServer() throws Exception {
        LicenseSMC.init();
        StringBuilder received = new StringBuilder();
        // Port 0 lets the system pick any free port, which getLocalPort then reports.
        try (ServerSocket server = new ServerSocket(0)) {
            // a minimal SMTP peer on this machine that records what it is sent
            Thread peer = new Thread(() -> {
                try (Socket socket = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                     PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                    out.printf("220 test\r\n");
                    for (String line; (line = in.readLine()) != null; ) {
                        received.append(line).append('\n');
                        if (line.startsWith("DATA")) {
                            out.printf("354 go\r\n");
                            // Reads body lines up to the lone dot that ends SMTP DATA; a null line
                            // here throws, and the catch records it.
                            for (String body; !(body = in.readLine()).equals("."); ) {
                                received.append(body).append('\n');
                            }
                        }
                        // Every command but QUIT gets 250; after DATA this reply accepts the
                        // message.
                        out.printf(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                    }
                } catch (Exception e) {
                    // Failures land in the recorded text, so they show up in the assertion
                    // messages.
                    received.append(e);
                }
            });
            peer.start();
            System.setProperty("mail.smtp.port", String.valueOf(server.getLocalPort()));
            ErrorLogDialog.sendLog("the log text");
            // Waits at most five seconds; closing the server afterwards leaves nothing listening
            // for the final send.
            peer.join(5000);
        }
        assertTrue(received.toString().contains("RCPT TO:<support@soltevan.com>"), received.toString());
        assertTrue(received.toString().contains("the log text"), received.toString());

        // the server is gone now
        assertThrows(MessagingException.class, () -> ErrorLogDialog.sendLog("the log text"));
    }
}
