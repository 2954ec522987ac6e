/**
 * Declares the calculator module: the JavaFX, preference, logging, desktop, styling,
 * arbitrary-precision and mail modules it reads, the packages it exports, and the FXML opening of
 * its GUI package.
 */
module SmartMathCalculator {
    requires javafx.fxml;
    requires transitive java.prefs;
    requires javafx.controls;
    requires java.logging;
    requires java.desktop;
    requires org.jfxtras.styles.jmetro;
    requires org.apfloat;
    requires jakarta.mail;

    exports soltevan.calculator;
    exports soltevan.calculator.util;
    exports soltevan.calculator.gui;
    exports soltevan.calculator.math;
    opens soltevan.calculator.gui to javafx.fxml;
    exports soltevan.calculator.gui.event;
}
