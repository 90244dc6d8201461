/*
 * Shows the analysis results unpacked from an archive, one entry at a time. Arrow buttons page
 * through the entries, and buttons or a click on the canvas switch between the processed image,
 * the converted image and the original image. On initialize, result.txt and graph.txt in the unzip
 * folder (chosen by BuildOptions.BUILD_READM) are parsed into a list of ResultInfo entries.
 * drawResult then renders the entry at mCurrentIndex, either as an image on a fresh
 * ResizableCanvas or, for the "Result" entry with no original path, as a ResultGraphCanvas fed
 * from result.txt. Saving and the print button both act on the entry and mode that drawResult last
 * set: saving copies the shown file, or a snapshot of the graph, into the save folder, and
 * printing opens the same content in the operating system's viewer.
 */
package ui.controller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import ui.ResultGraphCanvas;
import ui.SharedData;

import util.Log;
import util.Utils;

public class ImageViewerPageController implements Initializable {
    /**
     * Tag passed to Log.e so log lines from this controller can be told apart.
     */
    private final String TAG = getClass().getSimpleName();

    @FXML
    private HBox previewContainer;
    @FXML
    private VBox imageContainer;
    @FXML
    private AnchorPane rootPane;
    @FXML
    private VBox mainPane;
    @FXML
    private HBox contentPane;
    @FXML
    private Button fileListBtn;
    @FXML
    private Button saveBtn;
    @FXML
    private Button leftBtn;
    @FXML
    private Button rightBtn;
    @FXML
    private Button resultBtn;
    @FXML
    private Button imageBtn;
    @FXML
    private Label modeLabel;
    @FXML
    private Label scoreLabel;
    /**
     * Set through setZipFileName. Saving and launching split it on underscores and index its first
     * three parts, so it must be set, and hold at least two underscores, before either runs;
     * otherwise splits[1] or splits[2] throws ArrayIndexOutOfBoundsException.
     */
    private String mZipFileName;
    /**
     * Holds the most recent message popup; each showMessageDialog call replaces it with a new
     * stage.
     */
    private Stage mPopupStage;
    @FXML
    private HBox legendContainer;
    @FXML
    private Label title;
    @FXML
    private Button printBtn;
    @FXML
    private Label titleLabel;

    /**
     * Redraws only when decreaseIndex actually moved the index; at index 0 nothing changes on
     * screen.
     */
    @FXML
    private void leftBtnClicked(ActionEvent event) {
        if (decreaseIndex()) {
            drawResult();
        }
    }

    /**
     * rightBtnClicked redraws only when increaseIndex returns true.
     */
    @FXML
    private void rightBtnClicked(ActionEvent event) {
        if (increaseIndex()) {
            drawResult();
        }
    }

    /**
     * Replaces this page with the history list inside the main stage.
     */
    @FXML
    private void backBtnClicked(ActionEvent event) {
        showHistoryList();
    }

    /**
     * Opens the current image, or a saved snapshot of the graph, in the operating system's default
     * viewer through launchImage.
     */
    @FXML
    private void printBtnClicked(ActionEvent event) {
        launchImage();
    }

    /**
     * Display modes for one entry. A click on the canvas steps through them by ordinal and wraps
     * to the first, so reordering the constants changes the click order.
     */
    private enum ViewMode {
        WV_RESULT,
        ORG_RESULT,
        ORG_IMAGE
    }

    /**
     * Kept across page changes, so a new entry starts in the previous entry's mode. drawResult
     * then moves it on when the entry lacks the file that mode needs.
     */
    private ViewMode mCurrentMode = ViewMode.WV_RESULT;
    /**
     * Entries from result.txt in file order, followed by either the graph.txt entries or a single
     * placeholder "Result" entry.
     */
    private ArrayList<ResultInfo> mResultInfoArray = new ArrayList<>();
    private int mCurrentIndex = 0;

    /**
     * Only one of preview and graphView is a child of previewContainer at a time; each draw builds
     * a new canvas and clears the container first.
     */
    private ResizableCanvas preview;
    private ResultGraphCanvas graphView;
    private boolean mIsLayoutListenerAdded = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        initResizableComponent();
        // result.txt is read first, so its entries always come before any graph entries.
        readResultText();

        boolean graphExist = readGraphText();
        // With no graph.txt, a placeholder entry with no file paths is appended, so the last page
        // shows the graph built from result.txt.
        if (!graphExist) {
            mResultInfoArray.add(new ResultInfo(null, "Result", "", null, null, null));
        }

        // Draws the entry at index 0 and sets the arrow and bottom buttons for it.
        drawResult();
    }

    public void setZipFileName(String fileName) {
        mZipFileName = fileName;
    }

    private void addGraphView() {
        graphView = new ResultGraphCanvas();
        graphView.minWidth(0);
        graphView.minHeight(0);
        // Sized to the container's current size. Later resizes reach it only through the layout
        // listener that addPreview registers, and only while it is still a child of the container.
        graphView.widthProperty().setValue(previewContainer.getWidth());
        graphView.heightProperty().setValue(previewContainer.getHeight());
        StackPane.setAlignment(graphView, Pos.CENTER);
        previewContainer.getChildren().clear();
        previewContainer.getChildren().add(0, graphView);

        try {
            // getResultTxtJSON returns null when result.txt cannot be read or parsed, and that
            // null is handed to the graph as is.
            graphView.setData(getResultTxtJSON());
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void drawResult() {
        // Buttons are refreshed first, from the same entry that is drawn below.
        refreshArrowBtn();
        refreshBottomBtns();

        ResultInfo info = mResultInfoArray.get(mCurrentIndex);
        // The placeholder entry (mode "Result", no original path) shows the graph and the legend
        // and skips all of the image and mode logic.
        if (info.getModeName() == "Result" && info.getOriginalFilePath() == null) {
            addGraphView();
            resetLabel();
            legendContainer.visibleProperty().setValue(true);
            return;
        }

        addPreview();
        legendContainer.visibleProperty().setValue(false);

        String filePath = null;
        String wvFilePath = info.getWvFilePath();
        //check mode
        if (mCurrentMode == ViewMode.WV_RESULT && wvFilePath == null) {
            mCurrentMode = ViewMode.ORG_RESULT;
        }
        if (mCurrentMode == ViewMode.ORG_RESULT && info.getConvertFilePath() == null) {
            mCurrentMode = ViewMode.ORG_IMAGE;
        } else if (mCurrentMode == ViewMode.ORG_RESULT && info.getConvertFilePath() != null && info.getConvertFilePath().equals(info.getOriginalFilePath())) {
            mCurrentMode = ViewMode.ORG_IMAGE;
        }

        // pick the file for the current mode
        if (mCurrentMode == ViewMode.ORG_IMAGE) {
            filePath = info.getOriginalFilePath();
        } else if (mCurrentMode == ViewMode.ORG_RESULT) {
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getWvFilePath();
        }

        try {
            // Labels are updated before the image is loaded, so they change even if the image read
            // fails.
            drawLabel();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }

        showImage(filePath);
    }

    /**
     * Prefers a non-empty title over the mode name, while "Result" entries clear all three labels.
     * The value line appends the entry's result text, giving for example "Value : 42".
     */
    private void drawLabel() throws UnsupportedEncodingException {
        ResultInfo info = mResultInfoArray.get(mCurrentIndex);
        if (info.getModeName().equals("Result")) {
            resetLabel();
            return;
        }
        if (info.getTitle() != null && !info.getTitle().isEmpty()) {
            modeLabel.setText("Mode : ");
            title.setText(info.getTitle());
        } else {
            modeLabel.setText("Mode : ");
            title.setText(info.getModeName());
        }
        scoreLabel.setText("Value : " + info.getResult());
    }

    private void resetLabel() {
        modeLabel.setText("");
        title.setText("");
        scoreLabel.setText("");
    }

    /**
     * "Result" entries disable both buttons. For "Skin Sensor" entries the image button is enabled
     * only when a wv file exists, and for every other mode it is always enabled. The result button
     * is enabled exactly when a wv file exists.
     */
    private void refreshBottomBtns() {
        ResultInfo info = mResultInfoArray.get(mCurrentIndex);
        String wvFile = info.getWvFilePath();
        if (info.getModeName().equals("Result")) {
            resultBtn.disableProperty().setValue(true);
            imageBtn.disableProperty().setValue(true);
            return;
        }
        if (info.getModeName().equals("Skin Sensor")) {
            if (wvFile == null) {
                imageBtn.disableProperty().setValue(true);
            } else {
                imageBtn.disableProperty().setValue(false);
            }
        } else {
            imageBtn.disableProperty().setValue(false);
        }

        if (wvFile == null) {
            resultBtn.disableProperty().setValue(true);
        } else {
            resultBtn.disableProperty().setValue(false);
        }
    }

    /**
     * With 3 entries, index 2 enables left and disables right, and index 0 disables left and
     * enables right. With a single entry, index 0 is both first and last, so both buttons are
     * disabled.
     */
    private void refreshArrowBtn() {
        if (mCurrentIndex == mResultInfoArray.size() - 1) { //when last page
            if (mCurrentIndex != 0) {
                leftBtn.disableProperty().setValue(false);
            } else {
                leftBtn.disableProperty().setValue(true);
            }
            rightBtn.disableProperty().setValue(true);
        } else {
            rightBtn.disableProperty().setValue(false);
            if (mCurrentIndex == 0) {
                leftBtn.disableProperty().setValue(true);
            } else {
                leftBtn.disableProperty().setValue(false);
            }
        }
    }

    /**
     * Moves one entry forward and reports whether the caller should redraw.
     */
    private boolean increaseIndex() {
        mCurrentIndex++;
        if (mCurrentIndex >= mResultInfoArray.size() + 1) {
            mCurrentIndex = mResultInfoArray.size();
            return false;
        }
        return true;
    }

    /**
     * Steps back one entry; from index 0 the index stays at 0 and false tells the caller not to
     * redraw.
     */
    private boolean decreaseIndex() {
        mCurrentIndex--;
        if (mCurrentIndex < 0) {
            mCurrentIndex = 0;
            return false;
        }
        return true;
    }

    private void showImage(String filePath) {
        BufferedImage img = null;
        try {
            // filePath is relative to the unzip folder selected by BuildOptions.BUILD_READM.
            if (BuildOptions.BUILD_READM) {
                img = ImageIO.read(new File(Folders.DERMAREADER_UNZIP_DIRECTORY_PATH + File.separator + filePath));
            } else {
                img = ImageIO.read(new File(Folders.UNZIP_DIRECTORY_PATH + File.separator + filePath));
            }

            WritableImage writeImage = SwingFXUtils.toFXImage(img, null);
            GraphicsContext graphic2D = preview.getGraphicsContext2D();
            // Bounds are requested for the canvas size and the image's height-to-width ratio, for
            // example 0.75 for a 400 by 300 image.
            Rectangle rect = Utils.getRecommendBoundsByRatio(preview.getWidth(), preview.getHeight(), img.getHeight() / (double) img.getWidth());
            graphic2D.setFill(Color.BLACK);
            Log.e(TAG, "showImage preview width:" + preview.getWidth() + " ,preview height:" + preview.getHeight());
            // The black fill wipes the previous image and leaves black bars wherever the fitted
            // image does not cover the canvas.
            graphic2D.fillRect(0, 0, preview.getWidth(), preview.getHeight());
            // The image is centred. For example, bounds of 800 by 400 in an 800 by 600 canvas are
            // drawn at (0, 100).
            graphic2D.drawImage(writeImage, (preview.getWidth() - rect.getWidth()) / 2, (preview.getHeight() - rect.getHeight()) / 2,
                    rect.getWidth(), rect.getHeight());
            // Releases resources held by the BufferedImage once it has been converted to a JavaFX
            // image.
            img.flush();

            preview.setImage(writeImage, true);
        } catch (IOException ex) {
            // An unreadable file only prints a stack trace and leaves the canvas as it was after
            // clearing.
            ex.printStackTrace();
        }
    }

    private void initResizableComponent() {
    }

    private void addPreview() {
        // A new canvas is built on every draw rather than reused, and the clear below removes
        // whichever canvas was shown before.
        preview = new ResizableCanvas();
        preview.minWidth(0);
        preview.minHeight(0);
        preview.widthProperty().setValue(previewContainer.getWidth());
        preview.heightProperty().setValue(previewContainer.getHeight());
        StackPane.setAlignment(preview, Pos.CENTER);
        previewContainer.getChildren().clear();
        previewContainer.getChildren().add(0, preview);

        preview.setOnMouseClicked(new EventHandler<MouseEvent>() {

            @Override
            public void handle(MouseEvent event) {
                // Steps to the next mode: WV_RESULT (0) goes to ORG_RESULT (1), then to ORG_IMAGE
                // (2), and index 3 wraps back to WV_RESULT. drawResult may then skip a mode whose
                // file is missing.
                int index = mCurrentMode.ordinal() + 1;
                if (index >= ViewMode.values().length) {
                    index = 0;
                }
                mCurrentMode = ViewMode.values()[index];
                drawResult();
            }
        });
        // Keeps the current preview, and the graph while it is shown, at the container's size
        // whenever the container is laid out again. The listener reads the preview field, so it
        // is added on the first call only.
        if (mIsLayoutListenerAdded) {
            return;
        }
        mIsLayoutListenerAdded = true;
        previewContainer.layoutBoundsProperty().addListener(new ChangeListener<Bounds>() {

            @Override
            public void changed(ObservableValue<? extends Bounds> observable, Bounds oldValue, Bounds newValue) {
                preview.widthProperty().setValue(newValue.getWidth());
                preview.heightProperty().setValue(newValue.getHeight());
                // graphView is resized only while it is a child, since it may be null or detached
                // when an image is shown.
                if (previewContainer.getChildren().contains(graphView)) {
                    graphView.widthProperty().setValue(newValue.getWidth());
                    graphView.heightProperty().setValue(newValue.getHeight());
                }
            }
        });
    }

    /**
     * Shows the part of the archive name before the first underscore, for example "sample_A_B.zip"
     * gives "sample". A name with no underscore is shown whole, minus ".zip".
     */
    public void setTitle(String fileName) {
        String name = fileName.replace(".zip", "");
        String[] split = name.split("_");
        if (split != null && split.length > 0) {
            titleLabel.setText(split[0]);
        }
    }

    @FXML
    private void saveBtnClicked(ActionEvent event) {
        saveFile();
    }

    @FXML
    private void resultBtnClicked(ActionEvent event) {
        // Forces the processed view; drawResult falls back to the converted or original image when
        // the entry has no wv file.
        mCurrentMode = ViewMode.WV_RESULT;
        drawResult();
    }

    @FXML
    private void imageBtnClicked(ActionEvent event) {
        // Toggles between the original image and the converted result. From WV_RESULT it goes to
        // ORG_IMAGE.
        if (mCurrentMode == ViewMode.ORG_IMAGE) {
            mCurrentMode = ViewMode.ORG_RESULT;
        } else {
            mCurrentMode = ViewMode.ORG_IMAGE;
        }
        drawResult();
    }

    /**
     * Returns the whole result.txt array for the graph, or null when the file is missing or is not
     * a JSON array.
     */
    private JSONArray getResultTxtJSON() {
        File f = null;
        if (BuildOptions.BUILD_READM) {
            f = new File(Folders.DERMAREADER_UNZIP_DIRECTORY_PATH + File.separator + "result.txt");
        } else {
            f = new File(Folders.UNZIP_DIRECTORY_PATH + File.separator + "result.txt");
        }

        JSONArray jsonArray = null;
        try {
            FileInputStream fis = new FileInputStream(f);
            // The file bytes are decoded as UTF-8 before parsing.
            String str = new String(Utils.getBytesFromInputStream(fis), "utf-8");
            fis.close();
            jsonArray = new JSONArray(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * Builds one entry per object in result.txt, keeping only the last "/" segment of each path,
     * so "a/b/c.png" becomes "c.png".
     */
    private void readResultText() {

        File f = null;
        if (BuildOptions.BUILD_READM) {
            f = new File(Folders.DERMAREADER_UNZIP_DIRECTORY_PATH + File.separator + "result.txt");
        } else {
            f = new File(Folders.UNZIP_DIRECTORY_PATH + File.separator + "result.txt");
        }
        try {
            FileInputStream fis = new FileInputStream(f);
            String str = new String(Utils.getBytesFromInputStream(fis), "utf-8");
            fis.close();
            Log.e(TAG, "str:" + str);

            JSONArray jsonArray = new JSONArray(str);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String wvFileName = null;
                try {
                    // WithViewName is optional: a missing key throws JSONException here, which is
                    // caught, so the wv path stays null.
                    wvFileName = object.getString("WithViewName");
                    String[] split = wvFileName.split("/");
                    wvFileName = split[split.length - 1];
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // Result is read as a plain value and converted with String.valueOf, so numbers
                // and strings both become label text.
                Object result = object.get("Result");
                // FileName and Mode are required; if either is missing, the outer catch ends
                // reading.
                String fileName = object.getString("FileName");

                String[] split = fileName.split("/");
                fileName = split[split.length - 1];

                String convertFileName = null;
                try {
                    // ConvertedFileName and Title are optional in the same way as WithViewName and
                    // stay null when absent.
                    convertFileName = object.getString("ConvertedFileName");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (convertFileName != null) {
                    split = convertFileName.split("/");
                    convertFileName = split[split.length - 1];
                }
                String title = null;

                try {
                    title = object.getString("Title");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mResultInfoArray.add(new ResultInfo(title, object.getString("Mode"), String.valueOf(result), fileName, convertFileName, wvFileName));

            }
        } catch (Exception e) {
            // Any failure, such as a missing file, bad JSON or a missing required key, stops
            // reading. Entries already added stay in the list.
            e.printStackTrace();
        }
    }

    /**
     * Each string in graph.txt becomes a "Result" entry that uses the same file name for all three
     * paths. Such an entry has an original path, so drawResult shows it as an image, not as the
     * graph.
     */
    private boolean readGraphText() {
        File f = null;
        if (BuildOptions.BUILD_READM) {
            f = new File(Folders.DERMAREADER_UNZIP_DIRECTORY_PATH + File.separator + "graph.txt");
        } else {
            f = new File(Folders.UNZIP_DIRECTORY_PATH + File.separator + "graph.txt");
        }
        // Returning false here is the only way initialize adds the placeholder graph entry.
        if (!f.exists()) {
            return false;
        }

        try {
            FileInputStream fis = new FileInputStream(f);
            String str = new String(Utils.getBytesFromInputStream(fis), "utf-8");
            fis.close();

            JSONArray jsonArray = new JSONArray(str);
            System.out.println("json string:" + jsonArray.toString());
            for (int i = 0; i < jsonArray.length(); i++) {
                String fileName = jsonArray.getString(i);
                System.out.println("i:" + i);
                System.out.println("fileName:" + fileName);
                mResultInfoArray.add(new ResultInfo(null, "Result", "", fileName, fileName, fileName));
            }
        } catch (Exception e) {
            System.out.println("error:" + e.getMessage());
            e.printStackTrace();
        }
        // Returns true once the file exists, even when parsing failed, so no placeholder is added
        // in that case.
        return true;
    }

    private void showHistoryList() {

        // Runs later on the JavaFX thread and swaps the loaded history page into the main scene.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                FXMLLoader loader;
                try {
                    loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/history_list_page.fxml"), SharedData.getInstance().getResourceBundle());

                    Region root = loader.load();
                    Stage stage = SharedData.getInstance().getStage();
                    // Looks up the node with id contentPane in the main stage's scene; if it is
                    // absent, the page is loaded but not shown.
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

    /**
     * Saves what is on screen into the save folder and returns the saved path, or null on failure.
     * A confirmation or failure popup is shown in both cases.
     */
    private String saveFile() {
        File dir = null;
        if (BuildOptions.BUILD_READM) {
            dir = new File(Folders.DERMAREADER_SAVE_IMAGE_PATH);
        } else {
            dir = new File(Folders.SAVE_IMAGE_PATH);
        }
        // Missing save folders, including parents, are created first.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        ResultInfo info = mResultInfoArray.get(mCurrentIndex);

        // The graph entry is saved as a PNG snapshot of imageContainer at its current pixel size.
        if (info.getModeName() == "Result" && info.getOriginalFilePath() == null) {
            // the zip file name has the form name_date_time
            WritableImage wim = new WritableImage((int) imageContainer.getWidth(), (int) imageContainer.getHeight());
            imageContainer.snapshot(null, wim);

            String zipName = mZipFileName.replace(".zip", "");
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

            File file = null;
            if (BuildOptions.BUILD_READM) {
                // The snapshot file is named after the archive, for example
                // "sample_A_B_graph.png".
                file = new File(Folders.DERMAREADER_SAVE_IMAGE_PATH + File.separator + zipName + "_graph.png");
            } else {
                file = new File(Folders.SAVE_IMAGE_PATH + File.separator + zipName + "_graph.png");
            }

            try {
                ImageIO.write(SwingFXUtils.fromFXImage(wim, null), "png", file);
            } catch (Exception s) {
                // A write failure shows the failure message and returns null without a stack
                // trace.
                showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveFail"));
                return null;
            }
            showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveComplete"));
            return file.getAbsolutePath();
        }

        // For image entries, the file behind the current mode is copied under a name prefixed with
        // the archive's first three parts.
        boolean result = false;
        String launchFile = null;
        if (BuildOptions.BUILD_READM) {
            // Utils.fileCopy's boolean result decides which message is shown and whether a path is
            // returned.
            result = Utils.fileCopy(getCurrentVisibleImagePath(),
                    Folders.DERMAREADER_SAVE_IMAGE_PATH + File.separator + getCurrentVisibleImageName());
            launchFile = Folders.DERMAREADER_SAVE_IMAGE_PATH + File.separator + getCurrentVisibleImageName();
        } else {
            result = Utils.fileCopy(getCurrentVisibleImagePath(),
                    Folders.SAVE_IMAGE_PATH + File.separator + getCurrentVisibleImageName());
            launchFile = Folders.SAVE_IMAGE_PATH + File.separator + getCurrentVisibleImageName();
        }

        if (result) {
            showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveComplete"));
            return launchFile;
        } else {
            showMessageDialog(SharedData.getInstance().getResourceBundle().getString("SaveFail"));
            return null;
        }
    }

    /**
     * Shows str in a modal popup built from message_popup.fxml, on the JavaFX thread.
     */
    private void showMessageDialog(String str) {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                FXMLLoader loader;
                MessageController controller;

                try {
                    loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/message_popup.fxml"), SharedData.getInstance().getResourceBundle());

                    Parent root = loader.load();
                    controller = loader.getController();
                    controller.setMessage(str);

                    mPopupStage = new Stage();
                    // The window title and icon follow the same build flag that picks the folders.
                    if (BuildOptions.BUILD_READM) {
                        mPopupStage.setTitle("DermaReader Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
                    } else {
                        mPopupStage.setTitle("Aram Viewer");
                        mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
                    }

                    mPopupStage.setScene(new Scene(root));
                    mPopupStage.setResizable(false);
                    // APPLICATION_MODAL blocks input to the other windows until the popup is
                    // closed.
                    mPopupStage.initModality(Modality.APPLICATION_MODAL);
                    mPopupStage.initStyle(StageStyle.DECORATED);
                    mPopupStage.show();

                    // The position is computed after show, when the popup has its laid-out size.
                    // For example, a main stage at x 100 with width 1000 and a popup 300 wide
                    // gives x = 100 + 500 - 150 = 450.
                    double xPos = SharedData.getInstance().getStage().getX() + ((SharedData.getInstance().getStage().getWidth() / 2)) - (mPopupStage.getWidth() / 2);
                    double yPos = SharedData.getInstance().getStage().getY() + ((SharedData.getInstance().getStage().getHeight() / 2)) - (mPopupStage.getHeight() / 2);

                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        });

    }

    /**
     * Maps the current mode to a path without any fallback, relying on drawResult having already
     * adjusted mCurrentMode. It then joins the last path segment to the unzip folder.
     */
    private String getCurrentVisibleImagePath() {
        ResultInfo info = mResultInfoArray.get(mCurrentIndex);
        String filePath = null;
        if (mCurrentMode == ViewMode.WV_RESULT) {
            filePath = info.getWvFilePath();
        } else if (mCurrentMode == ViewMode.ORG_RESULT) {
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getOriginalFilePath();
        }
        String[] split = filePath.split("/");
        String fileName = split[split.length - 1];
        if (BuildOptions.BUILD_READM) {
            return Folders.DERMAREADER_UNZIP_DIRECTORY_PATH + File.separator + fileName;
        } else {
            return Folders.UNZIP_DIRECTORY_PATH + File.separator + fileName;
        }
    }

    /**
     * For example, archive "sample_A_B.zip" with path "x/photo.png" gives "sample_A_B_photo.png".
     * Archive name parts beyond the third are dropped.
     */
    private String getCurrentVisibleImageName() {
        ResultInfo info = mResultInfoArray.get(mCurrentIndex);
        String filePath = null;
        if (mCurrentMode == ViewMode.WV_RESULT) {
            filePath = info.getWvFilePath();
        } else if (mCurrentMode == ViewMode.ORG_RESULT) {
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getOriginalFilePath();
        }

        String[] split = filePath.split("/");
        String fileName = split[split.length - 1];
        String zipName = mZipFileName.replace(".zip", "");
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

        return prefix + fileName;
    }

    private void print() throws IOException {
    }

    /**
     * Opens the current content in the system viewer. The graph entry is first written as a PNG
     * into the unzip folder, not the save folder, and is then opened from there.
     */
    private void launchImage() {
        ResultInfo info = mResultInfoArray.get(mCurrentIndex);

        if (info.getModeName() == "Result" && info.getOriginalFilePath() == null) {
            // the zip file name has the form name_date_time
            WritableImage wim = new WritableImage((int) imageContainer.getWidth(), (int) imageContainer.getHeight());
            imageContainer.snapshot(null, wim);

            String zipName = mZipFileName.replace(".zip", "");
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

            File file = null;
            if (BuildOptions.BUILD_READM) {
                file = new File(Folders.DERMAREADER_UNZIP_DIRECTORY_PATH + File.separator + zipName + "_graph.png");
            } else {
                file = new File(Folders.UNZIP_DIRECTORY_PATH + File.separator + zipName + "_graph.png");
            }

            try {
                ImageIO.write(SwingFXUtils.fromFXImage(wim, null), "png", file);
            } catch (Exception s) {
                // A failed write only prints a stack trace, and the viewer is still asked to open
                // the path.
                s.printStackTrace();
            }
            launchImageViewer(file.getAbsolutePath());
            return;
        }

        String filePath = null;
        String wvFilePath = info.getWvFilePath();
        //check mode
        if (mCurrentMode == ViewMode.WV_RESULT && wvFilePath == null) {
            mCurrentMode = ViewMode.ORG_RESULT;
        }
        if (mCurrentMode == ViewMode.ORG_RESULT && info.getConvertFilePath() == null) {
            mCurrentMode = ViewMode.ORG_IMAGE;
        } else if (mCurrentMode == ViewMode.ORG_RESULT && info.getConvertFilePath() != null && info.getConvertFilePath().equals(info.getOriginalFilePath())) {
            mCurrentMode = ViewMode.ORG_IMAGE;
        }

        // pick the file for the current mode
        if (mCurrentMode == ViewMode.ORG_IMAGE) {
            filePath = info.getOriginalFilePath();
        } else if (mCurrentMode == ViewMode.ORG_RESULT) {
            filePath = info.getConvertFilePath();
        } else {
            filePath = info.getWvFilePath();
        }

        // The chosen relative path is joined to the unzip folder selected by the build flag.
        if (BuildOptions.BUILD_READM) {
            filePath = Folders.DERMAREADER_UNZIP_DIRECTORY_PATH + File.separator + filePath;
        } else {
            filePath = Folders.UNZIP_DIRECTORY_PATH + File.separator + filePath;
        }

        launchImageViewer(filePath);
    }

    /**
     * Hands filePath, when it lies inside the unzip folder, to the platform's file opener. On
     * other systems nothing is run, and a launch failure is logged at SEVERE.
     */
    private void launchImageViewer(String filePath) {
        try {
            // Only a file inside the unzip folder is handed to the opener.
            String folder = new File(BuildOptions.BUILD_READM ? Folders.DERMAREADER_UNZIP_DIRECTORY_PATH : Folders.UNZIP_DIRECTORY_PATH).getCanonicalPath();
            if (!new File(filePath).getCanonicalPath().startsWith(folder + File.separator)) {
                return;
            }
            String osName = System.getProperty("os.name");
            if (osName.toLowerCase().contains("window")) {
                // Windows opens the file with its associated program through rundll32 and
                // url.dll's FileProtocolHandler.
                Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", filePath});
            } else if (osName.toLowerCase().contains("mac")) {
                // The open command on macOS opens the file with its default application.
                Runtime.getRuntime().exec(new String[] {"open", filePath});
            }
        } catch (IOException ex) {
            Logger.getLogger(ImageViewerPageController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
