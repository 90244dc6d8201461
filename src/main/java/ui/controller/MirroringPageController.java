/*
 * Shows a live mirrored screen. startMirroringThread runs an ImageDrawingWorker on its own thread,
 * and that worker calls back into this controller for frames, received files, waiting states,
 * errors and connection close. Each frame's bytes are decoded on the JavaFX thread, drawn scaled
 * onto a ResizableCanvas, and the canvas is rotated and resized depending on whether the frame is
 * wider than tall. Worker callbacks reach the UI only through Platform.runLater. The yes/no and
 * message dialogs share one popup Stage slot, the waiting dialog has its own, and leaving the page
 * swaps the main content pane and cancels the worker.
 */
package ui.controller;

import callback.OnConnectionListener;
import callback.OnFileReceiveListener;
import callback.OnNetworkingStatusListener;
import callback.OnPreviewListener;
import callback.OnYesClickListener;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import mirroring.ImageDrawingWorker;

import ui.AramViewerFx;
import ui.BuildOptions;
import ui.ResizableCanvas;
import ui.SharedData;

import util.Log;
import util.Utils;

public class MirroringPageController implements Initializable, OnNetworkingStatusListener, OnPreviewListener, OnFileReceiveListener, OnConnectionListener {

    private final String TAG = getClass().getSimpleName();

    @FXML
    private Button homeBtn;

    /**
     * Created in initialize rather than injected from FXML; every frame is drawn on it, and its
     * size comes from the Utils bound helpers.
     */
    private ResizableCanvas preview;
    /**
     * Set only by startMirroringThread. launchHomeLayout and the Yes handler of the zip dialog
     * both call cancel on it, so mirroring must have started before either runs.
     */
    private ImageDrawingWorker drawingWorker;
    /**
     * Recomputed from each decoded frame's size and passed to both bounds helpers, so the canvas
     * size can change with the frame format.
     */
    private boolean isApm = false;

    @FXML
    private HBox previewContainer;
    @FXML
    private StackPane rootContainer;

    /**
     * Single slot shared by the zip-receive and message dialogs; opening either one closes
     * whatever is in the slot first.
     */
    private Stage mPopupStage = null;

    /**
     * Kept apart from mPopupStage so that opening another popup does not close a waiting dialog.
     * onWaitingFinish closes this stage but does not clear the field.
     */
    private Stage mWaitingStage;
    /**
     * True while the latest frame is wider than tall. It starts false, and any change runs
     * refreshLayout.
     */
    private final BooleanProperty previewProperty = new SimpleBooleanProperty();
    /**
     * Forces one refreshLayout after the first decoded frame. A first frame that is not wider than
     * tall leaves previewProperty at false, so it fires no change event.
     */
    private boolean isNeededLayoutUpdate = true;
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // Only a real change of value fires this listener, so a run of frames with the same
        // orientation does not resize the canvas.
        previewProperty.addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                refreshLayout(newValue);
            }
        });
        // The container follows the root pane minus 100 pixels in each direction; for example, a
        // 1000 by 700 root gives a 900 by 600 container.
        previewContainer.prefWidthProperty().bind(rootContainer.widthProperty().subtract(100));
        previewContainer.prefHeightProperty().bind(rootContainer.heightProperty().subtract(100));
        
        preview = new ResizableCanvas();
        preview.minWidth(0);
        preview.minHeight(0);
        StackPane.setAlignment(preview, Pos.CENTER);
        previewContainer.getChildren().add(0, preview);
        // Does the same work as refreshLayout, but uses the new bounds passed to the listener
        // rather than the container's current width and height.
        previewContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                if (previewProperty.getValue() == false) {
                    Rectangle rect = Utils.getRecommendBounds(newValue.getWidth(), newValue.getHeight(), isApm);
                    preview.widthProperty().setValue(rect.getWidth());
                    preview.heightProperty().setValue(rect.getHeight());                        
                } else {
                    Rectangle rect = Utils.getRecommendBoundsOnPreview(newValue.getWidth(), newValue.getHeight(), isApm);
                    Log.e(TAG, "rect:" + rect);
                    preview.widthProperty().setValue(rect.getWidth());
                    preview.heightProperty().setValue(rect.getHeight());
                }
            }
        }); 

    }

    /**
     * Sizes the canvas from the container's current size, always with the current isApm. The true
     * branch, used for frames wider than tall, asks getRecommendBoundsOnPreview; the false branch
     * asks getRecommendBounds.
     */
    private void refreshLayout(boolean isPreview) {
        Log.e(TAG, "refreshLayout:" + isPreview);
        if (isPreview == true) {
            Rectangle rect = Utils.getRecommendBoundsOnPreview(previewContainer.getWidth(), previewContainer.getHeight(), isApm);
            preview.widthProperty().setValue(rect.getWidth());
            preview.heightProperty().setValue(rect.getHeight());
        } else {
            Rectangle rect = Utils.getRecommendBounds(previewContainer.getWidth(), previewContainer.getHeight(), isApm);
            Log.e(TAG, "rect:" + rect);
            preview.widthProperty().setValue(rect.getWidth());
            preview.heightProperty().setValue(rect.getHeight());
        }        
    }
   
    /**
     * The same controller is passed as all four listeners, so the worker's thread calls the
     * callback methods here directly. Each callback that touches the UI posts its work with
     * Platform.runLater. The thread is not kept, so mirroring is stopped only through
     * drawingWorker.cancel.
     */
    public void startMirroringThread(int port) {
        drawingWorker = new ImageDrawingWorker(port, this, this, this, this, true);
        Thread thread = new Thread(drawingWorker);
        thread.start();
    }
    
    /**
     * Replaces the children of the main stage's #contentPane with the home page from main2.fxml,
     * then cancels the worker. An IOException from loading skips both the swap and the cancel; a
     * missing #contentPane skips only the swap.
     */
    private void launchHomeLayout() {
        try {
            FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/main2.fxml"), SharedData.getInstance().getResourceBundle());
            Region root = loader.load();
            
            Stage stage = SharedData.getInstance().getStage();
            StackPane contentNode = (StackPane) stage.getScene().lookup("#contentPane");
            if (contentNode != null) {
                contentNode.getChildren().clear();
                contentNode.getChildren().add(root);               
            }
            drawingWorker.cancel(true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    } 
    
    @FXML
    private void homeBtnAction(ActionEvent event) {
        launchHomeLayout();
    }
    /**
     * Latest frame bytes. onPreview writes them on the worker thread, and drawingThread reads them
     * on the JavaFX thread.
     */
    private byte[] mPreviewData;
    
    /**
     * Runs on the JavaFX thread once per onPreview post, and decodes whatever mPreviewData holds
     * at the moment it runs.
     */
    Runnable drawingThread = new Runnable() {
        @Override
        public void run() {  //It isn't thread safe?
            ByteArrayInputStream bais = new ByteArrayInputStream(mPreviewData);
            try {
                // ImageIO.read returns null when no installed reader understands the bytes; such a
                // frame is skipped without drawing.
                BufferedImage image = ImageIO.read(bais);
                if (image != null) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    // isApm is false for a 640 by 480 image or for any image 320 or 640 high, and
                    // true otherwise. For example, a frame 480 wide and 800 high has a height
                    // other than 320 or 640 and a width other than 640, so isApm becomes true.
                    if (height != 320 && height != 640 && (width != 640 || height != 480)) {
                        isApm = true;
                    } else {
                        isApm = false;
                    }

                    WritableImage writeImage = SwingFXUtils.toFXImage(image, null);
                    GraphicsContext graphic2D = preview.getGraphicsContext2D();

                    // A frame wider than tall rotates the canvas by 90 degrees and sets
                    // previewProperty to true. If that is a change, the listener resizes the
                    // canvas synchronously, before drawImage reads the canvas width and height.
                    if (width > height) {
                        preview.rotateProperty().setValue(90);
                        previewProperty.setValue(true);
                        // The whole source image is scaled into the canvas's full current area, so
                        // the frame's aspect ratio is kept only as far as the bounds helpers keep
                        // it.
                        graphic2D.drawImage(writeImage, 0, 0, width, height, 
                        0, 0, preview.getWidth(), preview.getHeight());
                    } else {
                        preview.rotateProperty().setValue(0);
                        previewProperty.setValue(false);
                        graphic2D.drawImage(writeImage, 0, 0, width, height, 
                        0, 0, preview.getWidth(), preview.getHeight());
                    }
                    image.flush();
                    
                    // Runs after drawing, so the first frame is drawn at the old canvas size and
                    // later frames at the refreshed size.
                    if (isNeededLayoutUpdate) {
                        refreshLayout(width > height);
                        isNeededLayoutUpdate = false;
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (bais != null) {
                    try {
                        bais.close();
                    } catch (IOException ex) {
                        Logger.getLogger(MirroringPageController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
    };
    

    /**
     * Called on the worker thread. It only stores the bytes and posts drawingThread, so decoding
     * and drawing happen on the JavaFX thread.
     */
    @Override
    public void onPreview(byte[] data) {
        mPreviewData = data;
        Platform.runLater(drawingThread);
    }
    
    /**
     * Closes any dialog in mPopupStage, then loads the yes/no popup with a two-line message built
     * from ReceiveZipFileMessage_1 and ReceiveZipFileMessage_2. Pressing Yes cancels mirroring and
     * opens the history list.
     */
    private void showZipReceiveDialog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mPopupStage != null) {
                    mPopupStage.close();
                    // If the old stage still shows after close, this returns without building a
                    // new dialog.
                    if (mPopupStage.isShowing()) {
                        return;
                    } else {                    
                        mPopupStage = null;
                    }
                }
    
                try {
                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/yes_no_popup.fxml"), SharedData.getInstance().getResourceBundle());
                    
                    Parent root = loader.load();

                    YesNoPopupController controller = loader.getController();
                    controller.setOnYesClickListener(new OnYesClickListener() {
                        @Override
                        public void onYesClicked() {
                            drawingWorker.cancel(true);
                            showHistoryList();
                        }                        
                    });
                    String message = SharedData.getInstance().getResourceBundle().getString("ReceiveZipFileMessage_1");
                    message += "\n" + SharedData.getInstance().getResourceBundle().getString("ReceiveZipFileMessage_2");
                    controller.setMessage(message);
                    
                    mPopupStage = new Stage();
                    // The title and icon depend on BUILD_READM; every dialog this class opens
                    // repeats the same choice.
                    if (BuildOptions.BUILD_READM) {
                        mPopupStage.setTitle("DermaReader Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
                    } else {
                        mPopupStage.setTitle("Aram Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
                    }                              
                    mPopupStage.setScene(new Scene(root)); 
                    mPopupStage.setResizable(false);
                    mPopupStage.initModality(Modality.APPLICATION_MODAL);
                    mPopupStage.initStyle(StageStyle.DECORATED);
                    
                    // The popup is positioned after show so that its width and height are known.
                    // With the main stage at x 100 and 800 wide, and a popup 300 wide, x is 100 +
                    // 400 - 150 = 350, which centers it.
                    mPopupStage.show();

                    double xPos =  SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - mPopupStage.getWidth() / 2;                       
                    double yPos =  SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - mPopupStage.getHeight() / 2;
                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);                   
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Any received file, whatever its name, opens the zip dialog.
     */
    @Override
    public void onReceiveFile(String fileName) {
        Log.e(TAG, "Receive File:" + fileName);
        showZipReceiveDialog();
        
    }
    
    @Override
    public void onConnectionClose(boolean errorOccured) {
        Log.e(TAG, "onConnectionClose");
        
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Only a close with an error leaves the page; a normal close does nothing here.
                if (errorOccured) {
                    // showMessageDialog posts another runnable, so the home layout is swapped in
                    // first and the dialog appears afterwards.
                    showMessageDialog("ConnectionClosed");
                    launchHomeLayout();
                }
            }
        });

    }

    /**
     * Accessors in JavaFX property style. Setting the value through them runs refreshLayout, as a
     * frame would.
     */
    public boolean isPreviewProperty() {
        return previewProperty.get();
    }

    public void setPreviewProperty(boolean value) {
        previewProperty.set(value);
    }

    public BooleanProperty previewPropertyProperty() {
        return previewProperty;
    }

    @Override
    public void onSuccess(int port) {
        
    }

    @Override
    public void onError() {
        // A connection failure shows the ConnectionFail message and returns home, with both steps
        // run on the JavaFX thread.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showMessageDialog("ConnectionFail");
                launchHomeLayout();
            }
        });        
    }
    
    /**
     * Follows the same replacement rule as showZipReceiveDialog. The text is the resource string
     * for resourceKey, and getString throws MissingResourceException for an unknown key.
     */
    private void showMessageDialog(String resourceKey) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mPopupStage != null) {
                    mPopupStage.close();
                    if (mPopupStage.isShowing()) {
                        return;
                    } else {                    
                        mPopupStage = null;
                    }
                }
    
                try {
                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/message_popup.fxml"), SharedData.getInstance().getResourceBundle());
                    
                    Parent root = loader.load();

                    MessageController controller = loader.getController();
                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString(resourceKey));
                    
                    mPopupStage = new Stage();
                    if (BuildOptions.BUILD_READM) {
                        mPopupStage.setTitle("DermaReader Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
                    } else {
                        mPopupStage.setTitle("Aram Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
                    }                              
                    mPopupStage.setScene(new Scene(root)); 
                    mPopupStage.setResizable(false);
                    mPopupStage.initModality(Modality.APPLICATION_MODAL);
                    mPopupStage.initStyle(StageStyle.DECORATED);
                    
                    mPopupStage.show();

                    double xPos =  SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - mPopupStage.getWidth() / 2;                       
                    double yPos =  SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - mPopupStage.getHeight() / 2;
                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);                   
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
       
    }

    /**
     * Swaps the #contentPane content for the history list page. Unlike launchHomeLayout, it does
     * not cancel the worker, because the Yes handler has already done that.
     */
    private void showHistoryList() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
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

    @Override
    public void onImageReceiveFile(String fileName) {
        
    }
    
    /**
     * Called on the worker thread; the dialog itself is built on the JavaFX thread.
     */
    @Override
    public void onWaitingStart() {
        showWaitingDialog();        
    }
    
    @Override
    public void onWaitingFinish() {
        Log.e(TAG, "call onWaiting finish");
        // The stage is closed but kept, so the next showWaitingDialog finds it not showing and
        // builds a fresh one.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mWaitingStage != null) {
                    mWaitingStage.close();                    
                }  
            }
        });         
    }    
    
    /**
     * Allows one waiting dialog at a time: if the current one is still showing, this returns. The
     * message comes from the Waiting resource key, and the dialog is centered on the main stage
     * like the other popups.
     */
    private void showWaitingDialog() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (mWaitingStage != null) {                   
                    if (mWaitingStage.isShowing()) {
                        return;
                    } 
                }
    
                try {
                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/waiting_popup.fxml"), SharedData.getInstance().getResourceBundle());
                    
                    Parent root = loader.load();

                    WaitingController controller = loader.getController();
                    controller.setMessage(SharedData.getInstance().getResourceBundle().getString("Waiting"));
                    
                    mWaitingStage = new Stage();
                    if (BuildOptions.BUILD_READM) {
                        mWaitingStage.setTitle("DermaReader Viewer");
                        mWaitingStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
                    } else {
                        mWaitingStage.setTitle("Aram Viewer");
                        mWaitingStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
                    }                              
                    mWaitingStage.setScene(new Scene(root)); 
                    mWaitingStage.setResizable(false);
                    mWaitingStage.initModality(Modality.APPLICATION_MODAL);
                    mWaitingStage.initStyle(StageStyle.DECORATED);
                    
                    mWaitingStage.show();

                    double xPos =  SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - mWaitingStage.getWidth() / 2;                       
                    double yPos =  SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - mWaitingStage.getHeight() / 2;
                    mWaitingStage.setX(xPos);
                    mWaitingStage.setY(yPos);                   
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }     
}
