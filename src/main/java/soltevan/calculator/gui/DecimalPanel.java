/*
 * Binds the decimal-places spinner and the Fix and Limit check boxes to Config. The constructor
 * shows the stored values, and any change writes all three back and asks MainPanel to recompute.
 * The static instance lets MainPanel refresh the bar after a settings reset.
 */
package soltevan.calculator.gui;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Spinner;
import javafx.scene.layout.HBox;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.Util;

/**
 * The bar below the editor: number of decimal places, Fix and Limit.
 */
public class DecimalPanel extends HBox {
    public static DecimalPanel instance;

    @FXML
    private Spinner<Integer> decimalPlaces;
    @FXML
    private CheckBox fix;
    @FXML
    private CheckBox limit;

    public DecimalPanel() {
        instance = this;
        Util.loadFXML(this, "/DecimalPanel.fxml");
        // The controls are filled before the spinner listener is added, so this first setValue
        // does not write back to Config or trigger a recompute.
        updateFx();
        decimalPlaces.valueProperty().addListener((observable, oldValue, newValue) -> changedFx());
    }

    // show the stored settings
    public void updateFx() {
        fix.setSelected(Config.instance.isFixDecimalPlaces());
        limit.setSelected(Config.instance.isLimitDecimalPlaces());
        decimalPlaces.getValueFactory().setValue(Config.instance.getDecimalPlaces());
    }

    @FXML
    private void changedFx() {
        Config.instance.setDecimalPlaces(decimalPlaces.getValue());
        Config.instance.setFixDecimalPlaces(fix.isSelected());
        Config.instance.setLimitDecimalPlaces(limit.isSelected());
        MainPanel.instance.settingsChangedFx();
    }

    // keep the bar at the height it was shown at when the window shrinks
    public void fixSizeFx() {
        setMinHeight(getHeight());
    }
}
