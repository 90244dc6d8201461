/*
 * Controller for the message popup, whose injected label is filled by setMessage after
 * MainController loads the FXML.
 */
package ui.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;

public class MessageController implements Initializable {
    
	@FXML
    private Label message; 

    public void initialize(URL location, ResourceBundle resources) {
    	
    }
    
    public void setMessage(String msg) {
    	message.setText(msg);
    }

}
