/*
 * Controller for a popup with one label; setMessage only replaces its text, and that call needs
 * the label already injected by FXML loading.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class ProgressController implements Initializable {
   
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
