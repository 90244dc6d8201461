/*
 * Shows two measurement result sets side by side and lets the user step through matched pairs,
 * switch which kind of image is shown, save the shown pair, or go back to the history list.
 * initialize reads two result.txt JSON arrays into parallel lists paired by mode, attaches one
 * canvas to each image container and draws the first pair. Every navigation or mode change goes
 * through drawImages, which refreshes the buttons, corrects the mode against the files that exist,
 * then paints both canvases. mCurrentIndex indexes both lists at once, and mCurrentMode applies to
 * both sides. BuildOptions.BUILD_READM picks the directories used for reading, drawing and saving.
 */
package ui.controller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.AramViewerFx;
import ui.BuildOptions;
import ui.Folders;
import ui.ResizableCanvas;
import ui.SharedData;

import util.Log;
import util.Utils;

/**
 * FXML Controller class
 */
public class ComparePageController implements Initializable {
    
    /**
     * Log tag used by the draw methods when they report the canvas size.
     */
    private final String TAG = getClass().getSimpleName();
    
    @FXML
    private AnchorPane rootPane;
    @FXML
    private VBox mainPane;
    @FXML
    private Button fileListBtn;
    @FXML
    private Label titleLabel;
    @FXML
    private Button saveBtn;
    @FXML
    private HBox contentPane;
    @FXML
    private Button leftBtn;
    @FXML
    private VBox imageContainer;
    @FXML
    private Label modeLabel;
    @FXML
    private Label scoreLabel;
    @FXML
    private Button rightBtn;
    @FXML
    private Button resultBtn;
    @FXML
    private Button imageBtn;
    @FXML
    private StackPane imageContainer1;
    @FXML
    private StackPane imageContainer2;
    @FXML
    private Label compareScore1;
    @FXML
    private Label compareScore2;
    
    /**
     * Holds the most recent message popup; each showMessageDialog call replaces it with a new
     * Stage.
     */
    private Stage mPopupStage;
    /**
     * Created in addPreview, not injected from FXML; preview1 shows the first result set and
     * preview2 the second.
     */
    private ResizableCanvas preview1;
    private ResizableCanvas preview2;
    
    /**
     * Declaration order is the click cycle order in addPreview, which steps by ordinal and wraps
     * from ORG_IMAGE back to WV_RESULT.
     */
    private enum ViewMode {WV_RESULT, ORG_RESULT, ORG_IMAGE};
    /**
     * Applies to both sides at once; checkMode may lower it when a side lacks the file the chosen
     * mode needs.
     */
    private ViewMode mCurrentMode = ViewMode.WV_RESULT;
    /**
     * Parallel lists filled pairwise by readResultText, so the same index holds entries of the
     * same mode from each result file.
     */
    private ArrayList<ResultInfo> mResultInfoArray1 = new ArrayList<>();
    private ArrayList<ResultInfo> mResultInfoArray2 = new ArrayList<>();
    
    private String mZipFileName1; //zip 파일명1 (히스토리파일)
    private String mZipFileName2; //zip 파일명2 (히스토리파일)
    
    /**
     * Shared position in both lists; drawing and saving always use the two entries at this index.
     */
    private int mCurrentIndex = 0;
    /**
     * Order matters: the lists must be filled and the canvases attached before drawImages reads
     * index 0 and paints. drawImages reads element 0 of both lists, so at least one mode must
     * match between the two result files.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        readResultText();
        addPreview();
        drawImages();
    }
    
    /**
     * Only saveFile reads these names, expecting the form name_date_time.zip. FXMLLoader runs
     * initialize while loading, so this setter takes effect after the first draw, which is enough
     * because drawing never reads the names.
     */
    public void setZipFileName(String file1, String file2) {
        mZipFileName1 = file1;
        mZipFileName2 = file2;
    }
    
    /**
     * Steps forward, pulls the index back and returns false when the step passes the bound;
     * rightBtnClicked redraws only on true, and refreshArrowBtn disables the right arrow at the
     * last pair.
     */
    private boolean increaseIndex() {
        mCurrentIndex++;
        if(mCurrentIndex >= mResultInfoArray1.size()+1) {
            mCurrentIndex = mResultInfoArray1.size();
            return false;
        }
        return true;
    }
    /**
     * Steps back; at 0 it keeps the index at 0 and returns false, so leftBtnClicked skips the
     * redraw.
     */
    private boolean decreaseIndex() {
        mCurrentIndex--;
        if(mCurrentIndex < 0) {
            mCurrentIndex = 0;
            return false;
        }
        return true;
    } 
    
    /**
     * Pairs the two files by mode: for each entry of the first array it scans the whole second
     * array, and on every equal "Mode" appends one ResultInfo to each list, so both lists grow
     * together. Example: first [A, B] and second [B, A] give lists [A, B] and [A, B]; a mode
     * absent from either file is dropped, and a mode listed twice in the second file yields two
     * pairs. An exception outside the inner try blocks ends the whole read and keeps the pairs
     * already added.
     */
    private void readResultText() {
        File f1 = null, f2= null;
        // BUILD_READM selects which pair of compare directories holds the two result files.
        if(BuildOptions.BUILD_READM) {
            f1 = new File(Folders.DERMAREADER_COMPARE1_DIRECTORY_PATH+File.separator+"result.txt");
            f2 = new File(Folders.DERMAREADER_COMPARE2_DIRECTORY_PATH+File.separator+"result.txt");
        } else {
            f1 = new File(Folders.COMPARE1_DIRECTORY_PATH+File.separator+"result.txt");
            f2 = new File(Folders.COMPARE2_DIRECTORY_PATH+File.separator+"result.txt");
        }

        try{
            FileInputStream fis = new FileInputStream(f1);
            // Bytes are decoded as UTF-8 before JSON parsing.
            String str = new String(Utils.getBytesFromInputStream(fis),"utf-8");
            fis.close();
            JSONArray jsonArray1 = new JSONArray(str);
            
            fis = new FileInputStream(f2);
            str = new String(Utils.getBytesFromInputStream(fis),"utf-8");
            fis.close();
            JSONArray jsonArray2 = new JSONArray(str);
            
            for (int i = 0; i < jsonArray1.length(); i++) {
                JSONObject object1 = jsonArray1.getJSONObject(i);
                for (int j = 0; j < jsonArray2.length(); j++) {
                    JSONObject object2 = jsonArray2.getJSONObject(j);
                    // Modes must be equal strings exactly, so the match is case-sensitive.
                    if(object1.getString("Mode").equals(object2.getString("Mode"))) {
                        String wvFileName = null;
                        // WithViewName is optional: when absent the JSONException is caught and
                        // wvFileName stays null, which checkMode and refreshBottomBtns treat as no
                        // result image.
                        try {
                            wvFileName = object1.getString("WithViewName");
                            // Only the part after the last slash is kept, e.g. a/b/c.png becomes
                            // c.png, because images are later read from a compare directory by
                            // bare name.
                            String[] split = wvFileName.split("/");
                            wvFileName = split[split.length-1];
                        } catch (JSONException ex) {
                            System.out.println("error:"+ex.getMessage());
                            ex.printStackTrace();
                        }
                        // Result may be any JSON type; String.valueOf turns a number such as 72
                        // into "72" for the score label.
                        Object result = object1.get("Result");
                        String fileName = object1.getString("FileName");
                        String[] split = fileName.split("/");
                        fileName = split[split.length-1];
                        String convertFileName = null;
                        // ConvertedFileName is optional too; a missing one stays null, and only a
                        // non-null name is trimmed to its last segment.
                        try {
                            convertFileName = object1.getString("ConvertedFileName");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        if(convertFileName != null) {
                            split = convertFileName.split("/");
                            convertFileName = split[split.length-1];
                        }

                        String title = null;
                        try {
                            title = object1.getString("Title");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        // Only the first side's entry carries a title; drawTopImage uses it for
                        // the shared title label.
                        mResultInfoArray1.add(new ResultInfo(title,
                                                                object1.getString("Mode"),
                                                                String.valueOf(result),
                                                                fileName,
                                                                convertFileName,
                                                                wvFileName));
                        // Same extraction for the matching entry of the second file; the variables
                        // are reset first so a field missing on this side is not filled with the
                        // first side's value.
                        wvFileName = null;
                        try {
                            wvFileName = object2.getString("WithViewName");
                            split = wvFileName.split("/");
                            wvFileName = split[split.length-1];
                        } catch (JSONException ex) {
                            System.out.println("error:"+ex.getMessage());
                            ex.printStackTrace();
                        }
                        result = object2.get("Result");
                        fileName = object2.getString("FileName");
                        split = fileName.split("/");
                        fileName = split[split.length-1];
                        convertFileName = null;
                        try {
                            convertFileName = object2.getString("ConvertedFileName");
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        if(convertFileName != null) {
                            split = convertFileName.split("/");
                            convertFileName = split[split.length-1];
                        }
                        // Title is null here because the second side never sets the title label.
                        mResultInfoArray2.add(new ResultInfo(null,
                                                                object2.getString("Mode"),
                                                                String.valueOf(result),
                                                                fileName,
                                                                convertFileName,
                                                                wvFileName));
                    }
                }
            }
        } catch(Exception e) {
            System.out.println("error:"+e.getMessage());
            e.printStackTrace();
        }
    }
    
    @FXML
    private void saveBtnClicked(ActionEvent event) {
        saveFile();
    }
    
    @FXML
    private void leftBtnClicked(ActionEvent event) {
        // Redraws only when the index actually moved.
        if(decreaseIndex())
            drawImages();
    }
    
    @FXML
    private void rightBtnClicked(ActionEvent event) {
        if(increaseIndex())
            drawImages();
    }
    
    /**
     * Builds a canvas for each container, inserts it at child index 0 so it sits behind the
     * container's other children, makes a click on either canvas advance the shared mode, and
     * keeps each canvas sized to its container's layout bounds.
     */
    private void addPreview() {
        preview1 = new ResizableCanvas();
        preview1.minWidth(0);
        preview1.minHeight(0);
        // Starts at the container's current size; the listener below keeps the canvas in step
        // afterwards.
        preview1.widthProperty().setValue(imageContainer1.getWidth());
        preview1.heightProperty().setValue(imageContainer1.getHeight());
        StackPane.setAlignment(preview1, Pos.CENTER);
        imageContainer1.getChildren().add(0, preview1);
        
        preview1.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                // Moves to the next mode by ordinal and wraps: WV_RESULT to ORG_RESULT, ORG_RESULT
                // to ORG_IMAGE, and ORG_IMAGE (ordinal 2, next 3 equals the count 3) back to
                // WV_RESULT. drawImages then lets checkMode step down if the new mode lacks files.
                int index = mCurrentMode.ordinal()+1;
                if(index >= ViewMode.values().length)
                    index = 0;
                mCurrentMode = ViewMode.values()[index];
                drawImages();
            }
        });
        
        imageContainer1.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds t, Bounds t1) {
                // Copies the new layout width and height so the canvas fills its container.
                preview1.widthProperty().setValue(t1.getWidth());
                preview1.heightProperty().setValue(t1.getHeight());
            }
        });
        
        preview2 = new ResizableCanvas();
        preview2.minWidth(0);
        preview2.minHeight(0);
        preview2.widthProperty().setValue(imageContainer2.getWidth());
        preview2.heightProperty().setValue(imageContainer2.getHeight());
        StackPane.setAlignment(preview2, Pos.CENTER);
        imageContainer2.getChildren().add(0, preview2);
        
        // Same cycle as the first canvas, so clicking either side changes the mode for both.
        preview2.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                int index = mCurrentMode.ordinal()+1;
                if(index >= ViewMode.values().length)
                    index = 0;
                mCurrentMode = ViewMode.values()[index];
                drawImages();
            }
        });
        
        imageContainer2.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {
            @Override
            public void changed(ObservableValue<? extends Bounds> ov, Bounds t, Bounds t1) {
                preview2.widthProperty().setValue(t1.getWidth());
                preview2.heightProperty().setValue(t1.getHeight());
            }
        });
    }
    
    /**
     * checkMode runs before the two draw calls so both pick file paths for the corrected mode; the
     * button refreshes depend only on the index and the files, not on the mode.
     */
    private void drawImages() {
        refreshArrowBtn();
        refreshBottomBtns();
        checkMode();
        drawTopImage();
        drawBottomImage();
    }
    
    //왼쪽이미지
    private void drawTopImage() {
        // Maps the mode to a file: ORG_IMAGE uses the original, ORG_RESULT the converted file, and
        // WV_RESULT the WithViewName file.
        ResultInfo info = mResultInfoArray1.get(mCurrentIndex);
        String filePath = null;
        if(mCurrentMode == ViewMode.ORG_IMAGE) {
            filePath = info.getOriginalFilePath();
        } else if (mCurrentMode == ViewMode.ORG_RESULT){
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getWvFilePath();
        }
        // The title label is shared by both sides and comes from the first entry, falling back to
        // the mode name when the title is null or empty.
        if(info.getTitle() == null || info.getTitle().isEmpty()) {
            titleLabel.setText(info.getModeName());
        } else {
            titleLabel.setText(info.getTitle());
        }
        
        compareScore1.setText("Value : "+info.getResult());
        
        BufferedImage img = null;
        try {
            // Reads from the first compare directory by bare file name.
            if(BuildOptions.BUILD_READM) {
                img = ImageIO.read(new File(Folders.DERMAREADER_COMPARE1_DIRECTORY_PATH+File.separator+filePath));
            } else {
                img = ImageIO.read(new File(Folders.COMPARE1_DIRECTORY_PATH+File.separator+filePath));
            }
            
            WritableImage writeImage = SwingFXUtils.toFXImage(img, null);
            GraphicsContext graphic2D = preview1.getGraphicsContext2D();
            // The ratio passed is the source image's height over width, so a 1000x500 image gives
            // 0.5; the returned rectangle is the drawing size inside the canvas.
            Rectangle rect = Utils.getRecommendBoundsByRatio(preview1.getWidth(), preview1.getHeight(), (double)img.getHeight()/(double)img.getWidth());
            graphic2D.setFill(Color.BLACK);
            Log.e(TAG,"showImage preview width:"+preview1.getWidth()+" ,preview height:"+preview1.getHeight());
            // The black fill clears the previous image and leaves bars around a fitted image.
            graphic2D.fillRect(0, 0, preview1.getWidth(), preview1.getHeight());
            // Centres the fitted image: a canvas of 800x600 with an 800x400 rectangle gives
            // offsets 0 and 100.
            graphic2D.drawImage(writeImage, (preview1.getWidth()-rect.getWidth())/2, (preview1.getHeight()-rect.getHeight())/2, rect.getWidth(),rect.getHeight());
            img.flush();
            preview1.setImage(writeImage, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    //오른쪽이미지
    private void drawBottomImage() {
        // Mirrors drawTopImage for the second list and directory, but leaves the title label
        // alone.
        ResultInfo info = mResultInfoArray2.get(mCurrentIndex);
        String filePath = null;
        if(mCurrentMode == ViewMode.ORG_IMAGE) {
            filePath = info.getOriginalFilePath();
        } else if (mCurrentMode == ViewMode.ORG_RESULT){
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getWvFilePath();
        }
        
        compareScore2.setText("Value : "+info.getResult());
        
        BufferedImage img = null;
        try {
            if(BuildOptions.BUILD_READM) {
                img = ImageIO.read(new File(Folders.DERMAREADER_COMPARE2_DIRECTORY_PATH+File.separator+filePath));
            } else {
                img = ImageIO.read(new File(Folders.COMPARE2_DIRECTORY_PATH+File.separator+filePath));
            }
            
            WritableImage writeImage = SwingFXUtils.toFXImage(img, null);
            GraphicsContext graphic2D = preview2.getGraphicsContext2D();
            Rectangle rect = Utils.getRecommendBoundsByRatio(preview2.getWidth(), preview2.getHeight(), (double)img.getHeight()/(double)img.getWidth());
            graphic2D.setFill(Color.BLACK);
            Log.e(TAG,"showImage preview width:"+preview2.getWidth()+" ,preview height:"+preview2.getHeight());
            graphic2D.fillRect(0, 0, preview2.getWidth(), preview2.getHeight());
            graphic2D.drawImage(writeImage, (preview2.getWidth()-rect.getWidth())/2, (preview2.getHeight()-rect.getHeight())/2, rect.getWidth(),rect.getHeight());
            img.flush();
            preview2.setImage(writeImage, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Lowers the mode when either side lacks the file it needs: WV_RESULT drops to ORG_RESULT
     * when a WithViewName file is missing, and ORG_RESULT (also one just reached that way) drops
     * to ORG_IMAGE when a converted file is missing or is the same file as the original.
     * ORG_IMAGE is never changed.
     */
    private void checkMode() {
        ResultInfo info1 = mResultInfoArray1.get(mCurrentIndex);
        ResultInfo info2 = mResultInfoArray2.get(mCurrentIndex);
        if(mCurrentMode == ViewMode.WV_RESULT) {
            if(info1.getWvFilePath() == null || info2.getWvFilePath() == null) {
                mCurrentMode = ViewMode.ORG_RESULT;
            }
        }
        if(mCurrentMode == ViewMode.ORG_RESULT) {
            if(info1.getConvertFilePath() == null || info2.getConvertFilePath() == null
                    || info1.getConvertFilePath().equals(info1.getOriginalFilePath())
                    || info2.getConvertFilePath().equals(info2.getOriginalFilePath())) {
                mCurrentMode = ViewMode.ORG_IMAGE;
            }
        }
    }
    
    /**
     * Sets the arrows from the index alone. Example with three pairs: index 0 disables left and
     * enables right, index 1 enables both, index 2 enables left and disables right; with one pair
     * both are disabled.
     */
    private void refreshArrowBtn() {
        if(mCurrentIndex == mResultInfoArray1.size()-1) {//맨마지막
            if(mCurrentIndex != 0) {
                leftBtn.disableProperty().setValue(Boolean.FALSE);
            } else {
                leftBtn.disableProperty().setValue(Boolean.TRUE);
            }
            rightBtn.disableProperty().setValue(Boolean.TRUE);
        } else {//중간
            rightBtn.disableProperty().setValue(Boolean.FALSE);
            if(mCurrentIndex == 0) {
                leftBtn.disableProperty().setValue(Boolean.TRUE);
            } else {
                leftBtn.disableProperty().setValue(Boolean.FALSE);
            }
        }
    }

    /**
     * Always asks for the result view; if a side lacks that file, checkMode drops to ORG_RESULT,
     * or on to ORG_IMAGE, during drawImages.
     */
    @FXML
    private void resultBtnClicked(ActionEvent event) {
        mCurrentMode = ViewMode.WV_RESULT;
        drawImages();
    }
    /**
     * The image button is disabled for the mode "Skin Sensor" on the first side, but the else
     * branch below re-enables it whenever both sides have a WithViewName file, so that disable
     * holds only when a result image is missing. The result button needs the WithViewName file on
     * both sides.
     */
    private void refreshBottomBtns() {
        ResultInfo info1 = mResultInfoArray1.get(mCurrentIndex);
        ResultInfo info2 = mResultInfoArray2.get(mCurrentIndex);
        if(info1.getModeName().equals("Skin Sensor")) {
            imageBtn.disableProperty().setValue(Boolean.TRUE);
        } else {
            imageBtn.disableProperty().setValue(Boolean.FALSE);
        }
        if(info1.getWvFilePath() == null || info2.getWvFilePath() == null) {
            resultBtn.disableProperty().setValue(Boolean.TRUE);
        } else {
            resultBtn.disableProperty().setValue(Boolean.FALSE);
            imageBtn.disableProperty().setValue(Boolean.FALSE);
        }
    }

    /**
     * Toggles between ORG_IMAGE and ORG_RESULT, and goes from WV_RESULT to ORG_IMAGE; checkMode
     * may still turn ORG_RESULT into ORG_IMAGE.
     */
    @FXML
    private void imageBtnClicked(ActionEvent event) {
        if(mCurrentMode == ViewMode.ORG_IMAGE) {
            mCurrentMode = ViewMode.ORG_RESULT;
        } else {
            mCurrentMode = ViewMode.ORG_IMAGE;
        }
        drawImages();
    }
    /**
     * Swaps the main window's content for the history list page. It is posted with
     * Platform.runLater and looks up the node with id contentPane in the main stage's scene rather
     * than using this controller's HBox field; if no such node is found, the loaded page is
     * dropped.
     */
    private void showHistoryList() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/history_list_page.fxml"),SharedData.getInstance().getResourceBundle());
                    Region root = loader.load();
                    Stage stage = SharedData.getInstance().getStage();
                    StackPane contentNode = (StackPane) stage.getScene().lookup("#contentPane");
                    if(contentNode != null) {
                        contentNode.getChildren().clear();
                        contentNode.getChildren().add(root);
                    }
                } catch (IOException  ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
    @FXML
    private void backBtnClicked(ActionEvent event) {
        showHistoryList();
    }
    
    /**
     * Copies the image each side currently shows into the save directory, prefixing each copy with
     * name_date_time_ from that side's zip name. Example: s_x_y.zip and bare name img.png give
     * s_x_y_img.png. If the first copy fails, the fail message shows and the second copy is not
     * tried; otherwise one message reports the second copy's outcome.
     */
    private void saveFile() {
        File dir = null;
        if(BuildOptions.BUILD_READM) {
            dir = new File(Folders.DERMAREADER_SAVE_IMAGE_PATH);
        } else {
            dir = new File(Folders.SAVE_IMAGE_PATH);
        }
        // Creates the save directory and any missing parents before copying.
        if(!dir.exists()) {
            dir.mkdirs();
        }
        // Removes every ".zip" occurrence, then splits on underscores; the name needs at least
        // three parts, and parts beyond the third are dropped, so a_b_c_d.zip gives a_b_c_.
        String zipName = mZipFileName1.replace(".zip", "");
        String[] splits = zipName.split("_");
        String name = splits[0];
        String date = splits[1];
        String time = splits[2];
        StringBuilder prefix = new StringBuilder();
        prefix.append(name);
        prefix.append("_");
        prefix.append(date);
        prefix.append("_");
        prefix.append(time);
        prefix.append("_");
        
        boolean result = false;
        if(BuildOptions.BUILD_READM) {
            result = Utils.fileCopy(getCurrentVisibleImagePath(true), Folders.DERMAREADER_SAVE_IMAGE_PATH+File.separator+prefix.toString()+getCurrentVisibleImageName(true));
        } else {
            result = Utils.fileCopy(getCurrentVisibleImagePath(true), Folders.SAVE_IMAGE_PATH+File.separator+prefix.toString()+getCurrentVisibleImageName(true));
        }

        
        if(!result) {
            showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveFail"));
            return;
        }
        
        
        zipName = mZipFileName2.replace(".zip", "");
        splits = zipName.split("_");
        name = splits[0];
        date = splits[1];
        time = splits[2];
        prefix = new StringBuilder();
        prefix.append(name);
        prefix.append("_");
        prefix.append(date);
        prefix.append("_");
        prefix.append(time);
        prefix.append("_");

        if(BuildOptions.BUILD_READM) {
            result = Utils.fileCopy(getCurrentVisibleImagePath(false), Folders.DERMAREADER_SAVE_IMAGE_PATH+File.separator+prefix.toString()+getCurrentVisibleImageName(false));
        } else {
            result = Utils.fileCopy(getCurrentVisibleImagePath(false), Folders.SAVE_IMAGE_PATH+File.separator+prefix.toString()+getCurrentVisibleImageName(false));
        }
        
        if(result) {
            showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveComplete"));
        } else {
            showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveFail"));
        }
    }
    
    /**
     * Same mode-to-file choice as the draw methods, keeping only the last slash-separated segment
     * and joining it to the first or second compare directory; saveFile uses it as the copy
     * source. It reads the mode as checkMode left it, so it matches what is on screen.
     */
    private String getCurrentVisibleImagePath(boolean isTopImage) {
        ResultInfo info = null;
        if(isTopImage) {
            info = mResultInfoArray1.get(mCurrentIndex);
        } else {
            info = mResultInfoArray2.get(mCurrentIndex);
        }
        String filePath = null;
        if(mCurrentMode == ViewMode.WV_RESULT) {
            filePath = info.getWvFilePath();
        } else if(mCurrentMode == ViewMode.ORG_RESULT) {
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getOriginalFilePath();
        }
        String[] split = filePath.split("/");
        String fileName = split[split.length-1];
        if(isTopImage) {
            if(BuildOptions.BUILD_READM) {
                return Folders.DERMAREADER_COMPARE1_DIRECTORY_PATH+File.separator+fileName;
            } else {
                return Folders.COMPARE1_DIRECTORY_PATH+File.separator+fileName;
            }
        } else {
            if(BuildOptions.BUILD_READM) {
                return Folders.DERMAREADER_COMPARE2_DIRECTORY_PATH+File.separator+fileName;
            } else {
                return Folders.COMPARE2_DIRECTORY_PATH+File.separator+fileName;
            }
        }
    }
    
    /**
     * Bare file name of the shown image, used as the suffix of the saved copy's name.
     */
    private String getCurrentVisibleImageName(boolean isTopImage) {
        ResultInfo info = null;
        if(isTopImage) {
            info = mResultInfoArray1.get(mCurrentIndex);
        } else {
            info = mResultInfoArray2.get(mCurrentIndex);
        }
        String filePath = null;
        if(mCurrentMode == ViewMode.WV_RESULT) {
            filePath = info.getWvFilePath();
        } else if(mCurrentMode == ViewMode.ORG_RESULT) {
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getOriginalFilePath();
        }
        String[] split = filePath.split("/");
        String fileName = split[split.length-1];
        return fileName;
    }
    
    /**
     * Builds and shows a modal popup with the given text. It runs through Platform.runLater so the
     * window is created on the JavaFX thread, and each call creates a new Stage in mPopupStage.
     */
    private void showMessageDialog(String str) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/message_popup.fxml"),SharedData.getInstance().getResourceBundle());
                    Parent root = loader.load();
                    MessageController controller = loader.getController();
                    
                    controller.setMessage(str);
                    mPopupStage = new Stage();
                    // The build flag picks the window title and icon.
                    if(BuildOptions.BUILD_READM) {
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
                    // Shown before positioning because the popup's width and height are known only
                    // once it is shown; centring then puts its middle on the main window's middle.
                    // Example: main x 100 and width 1000 with popup width 300 gives x = 100 + 500
                    // - 150 = 450.
                    mPopupStage.show();
                    double xPos = SharedData.getInstance().getStage().getX()+SharedData.getInstance().getStage().getWidth()/2
                            -mPopupStage.getWidth()/2;
                    double yPos = SharedData.getInstance().getStage().getY()+SharedData.getInstance().getStage().getHeight()/2
                            -mPopupStage.getHeight()/2;
                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);
                    
                } catch (IOException  ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
