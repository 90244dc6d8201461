/*
 * Runs the main screen: the start button asks a server-info worker for a port while a modal
 * progress dialog is shown, and the worker reports back through the networking-status callbacks.
 * On success the progress dialog closes and the primary stage's contentPane is swapped for a
 * mirroring page streaming on the next port; on error a modal message popup replaces the progress
 * dialog. The history button swaps contentPane for a history list page. Both dialog stages are
 * kept in fields so a dialog that is already showing is not opened twice.
 */
package ui.controller;

import callback.OnNetworkingStatusListener;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import mirroring.GetServerInfoWorker;
import mirroring.MultipartJpegInputStream;

import ui.AramViewerFx;
import ui.BuildOptions;
import ui.SharedData;

import util.Log;

public class MainController implements Initializable, OnNetworkingStatusListener {

	/**
	 * Simple class name, used as the log tag in onSuccess.
	 */
	private final String TAG = this.getClass().getSimpleName();
	@FXML
    private Label margineView; 
    @FXML
    private StackPane mainPanel; 
    
    /**
     * Last message popup created; showMessageDialog checks whether it is still showing before
     * building another.
     */
    private Stage mPopupStage;
    /**
     * Last progress dialog created; closePopup closes it and showProgressDialog skips rebuilding
     * while it shows.
     */
    private Stage mProgressStage;
    
    @FXML
    private Label productLabel;
    
    /**
     * Initializes the controller class.
     */
	public void initialize(URL location, ResourceBundle resources) {
		Log.e("TAG", "MainController");
		// Keeps the margin label's minimum height at a fifth of the panel height above 480, e.g. a
		// 680-high panel gives (680-480)*0.2 = 40.
		mainPanel.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
		    public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
		    	margineView.minHeightProperty().setValue((newValue.getHeight() - 480) * 0.2);
		    }
		});
		
		// The same build flag also chooses the title and icon of both dialogs.
		if(BuildOptions.BUILD_READM) {
			productLabel.setText("Programmed by Sample Corp.,");
		}
		else {
			productLabel.setText("PROGRAMMED BY EXAMPLE CO.,LTD");
		}
	}

	@FXML
	private void startBtnClicked(ActionEvent event) {
		// This controller is passed in as the listener, so the worker's outcome comes back through
		// onSuccess or onError.
		GetServerInfoWorker getSrvInfoWorker = new GetServerInfoWorker(this);
		getSrvInfoWorker.execute();
		
		// Deferred to the FX application thread because showProgressDialog builds a Stage directly
		// without its own runLater.
		Platform.runLater(new Runnable() {
			@Override public void run() {
				showProgressDialog();
			}
		});
	}

	/**
	 * Shows the bundle's ConnectionFail text in a modal popup; all work is posted with runLater,
	 * so it can be called from a non-FX thread.
	 */
	private void showMessageDialog() {
		 javafx.application.Platform.runLater(new Runnable() {
    		@Override public void run() {
                if ((mPopupStage != null) && mPopupStage.isShowing()) {
                    return;
                }
                
                try {
                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/message_popup.fxml"), SharedData.getInstance().getResourceBundle());
                    Parent root = loader.load();
                    MessageController controller = loader.getController();
                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString("ConnectionFail"));
                    
                    mPopupStage = new Stage();
                    if(BuildOptions.BUILD_READM) {
                    	mPopupStage.setTitle("DermaReader Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
                    }
                    else {
                    	mPopupStage.setTitle("Aram Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
                    }
                    
                    mPopupStage.setScene(new Scene(root));
                    mPopupStage.setResizable(false);
                    // initModality must run before show(), which would otherwise make it throw
                    // IllegalStateException.
                    mPopupStage.initModality(Modality.APPLICATION_MODAL);
                    mPopupStage.initStyle(StageStyle.DECORATED);
                    mPopupStage.show();

                    // Center the popup over the primary stage.
                    final double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()  /2 - mPopupStage.getWidth() / 2;
                    final double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2- mPopupStage.getHeight() / 2;

                    // Set after show() so the popup's own size is known; e.g. primary x 100, width
                    // 800 and popup width 300 give x = 100 + 400 - 150 = 350.
                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);
                } catch (IOException ex) {
                    ex.printStackTrace();						
                }
    		}
		 });
        
		 
    }
	
    /**
     * Builds the progress dialog on the calling thread, so callers must already be on the FX
     * thread.
     */
    private void showProgressDialog() {
        if ((mProgressStage != null) && (mProgressStage.isShowing())) {
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/progress_popup.fxml"), SharedData.getInstance().getResourceBundle());
            Parent root = loader.load();
            
            mProgressStage = new Stage();
            if(BuildOptions.BUILD_READM) {
            	mProgressStage.setTitle("DermaReader Viewer");
                mProgressStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
            }
            else {
            	mProgressStage.setTitle("Aram Viewer");
                mProgressStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
            }
            
            mProgressStage.setScene(new Scene(root));
            mProgressStage.setResizable(false);
            mProgressStage.initModality(Modality.APPLICATION_MODAL);
            mProgressStage.initStyle(StageStyle.DECORATED);
            mProgressStage.show();

            // Center the popup over the primary stage.
            final double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth()  /2 - mProgressStage.getWidth() / 2;
            final double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2- mProgressStage.getHeight() / 2;

            mProgressStage.setX(xPos);
            mProgressStage.setY(yPos);
        } catch (IOException ex) {
            ex.printStackTrace();						
        }

    }

    /**
     * Closes only the progress dialog, posted to the FX thread; the message popup is left open.
     */
    private void closePopup() {
    	Platform.runLater(new Runnable() {
			@Override
			public void run() {
		        if (mProgressStage != null) {
		            mProgressStage.close();
		        }
			}
    	});
    }
    
	@Override
	public void onSuccess(int port) {
		// Both the close and the page load go through runLater, whose tasks run in posting order,
		// so the progress dialog closes before the page is swapped.
		closePopup();
		
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				try {
					FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/mirroring_page.fxml"), SharedData.getInstance().getResourceBundle());
					Region root = loader.load();
					MirroringPageController controller = loader.getController();
					// Mirroring uses the port after the reported one, e.g. 5000 becomes 5001; it
					// is started before the page is placed into contentPane.
					controller.startMirroringThread(port + 1);
					
					Stage stage = SharedData.getInstance().getStage();
					// The page is only shown if the primary scene has a StackPane with id
					// contentPane.
					StackPane contentNode = (StackPane) stage.getScene().lookup("#contentPane");
					
					if (contentNode != null) {
						contentNode.getChildren().clear();
						contentNode.getChildren().add(root);
					}
					
				} catch (IOException ex) {
					ex.printStackTrace();						
				}
			}
	       
		});
		Log.e(TAG, "onSuccess:" + port);
	}

	@Override
	public void onError() {
		closePopup();
		// Posted after closePopup's task, so the progress dialog is closed before the message
		// popup opens.
		showMessageDialog();
		
		// Runs right away on the calling thread, while the dialog work is still queued on the FX
		// thread.
		MultipartJpegInputStream.closeConnection();
	}

	
	@FXML
	private void historyBtnClicked(ActionEvent event) {
		showHistoryList();
	}
	
	/**
	 * Replaces everything in contentPane with the history list page, using the same lookup as
	 * onSuccess.
	 */
	private void showHistoryList() {
		Platform.runLater(new Runnable() {
			@Override public void run() {
				try {
					FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/history_list_page.fxml"), SharedData.getInstance().getResourceBundle());
					Region root = loader.load();
					
					Stage stage = SharedData.getInstance().getStage();
					StackPane contentNode = (StackPane) stage.getScene().lookup("#contentPane");
					
					if (contentNode != null) {
						contentNode.getChildren().clear();
						contentNode.getChildren().add(root);
					}

				} catch (IOException ex) {
					ex.printStackTrace();						
				}
			}
		});
	}
	
}
