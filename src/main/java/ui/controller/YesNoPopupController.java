/*
 * Controller for a two-button popup. Both buttons close the window that holds the message label.
 * Only Yes then runs the listener, which the caller registers with setOnYesClickListener after
 * loading, as the zip-receive dialog does.
 */
package ui.controller;

import callback.OnYesClickListener;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class YesNoPopupController implements Initializable {
    @FXML
    private Label message;
    
    private OnYesClickListener mListener;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

    }
    
    public void setMessage(String text) {
        message.setText(text);
    }
      
    public void setOnYesClickListener(OnYesClickListener listener) {
        mListener = listener;
    }
    
    /**
     * The stage is closed before the listener runs, so any navigation the listener starts happens
     * with the popup already gone. With no listener set, Yes only closes the popup.
     */
    @FXML
    private void yesBtnClicked(ActionEvent event) {
        Stage stage = (Stage) message.getScene().getWindow();
        stage.close();
        if (mListener != null) {
            mListener.onYesClicked();
        }
    }
    @FXML
    private void noBtnClicked(ActionEvent event) {
        Stage stage = (Stage) message.getScene().getWindow();
        stage.close();
    }
}
