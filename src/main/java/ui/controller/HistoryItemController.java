/*
 * Fills one row of the history list from a HistoryItemData. It gives the check label a checked or
 * normal style and shows the file name and time in white; the list cell then uses the container as
 * its graphic.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

public class HistoryItemController implements Initializable {
    
    @FXML
    private Label fileNameLabel;
    @FXML
    private Label timeLabel;
    @FXML
    private VBox itemContainer;
    @FXML
    private Label checkBtn;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
    /**
     * Clearing the style classes before adding one leaves the check label with exactly one of the
     * two check styles.
     */
    public void setInfo(HistoryItemData data) {
        
        if(data.isIsChecked()) {
            checkBtn.getStyleClass().clear();
            checkBtn.getStyleClass().add("list-check-box-checked");
        } else {
            checkBtn.getStyleClass().clear();
            checkBtn.getStyleClass().add("list-check-box-normal");
        }
        
        fileNameLabel.setText(data.getFileName());
        fileNameLabel.setStyle("-fx-text-fill: white");
        timeLabel.setText(data.getTimeStr());
        timeLabel.setStyle("-fx-text-fill: white");
        
    }
    
    /**
     * The list cell sets this container as its graphic, not the loaded root.
     */
    public VBox getItemContainer() {
        return this.itemContainer;
    }
    
}
