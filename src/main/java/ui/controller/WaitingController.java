/*
 * Controller for the waiting popup that MirroringPageController loads from waiting_popup.fxml; it
 * shows the text passed to setMessage in its label.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class WaitingController implements Initializable {
   
    @FXML
    private Label progressMessage;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }
    
    public void setMessage(String message) {
        progressMessage.setText(message);
    }
}
