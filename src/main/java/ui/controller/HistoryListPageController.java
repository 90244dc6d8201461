/*
 * Lists saved result zip archives from a build-specific folder and lets the user check rows. One
 * checked archive can be viewed, two can be compared, and any number can be deleted.
 * getZipFileList fills mFiles, setListView turns it into HistoryItemData rows in the same order,
 * and refreshBtns enables buttons from the size of mCheckedPositions, whose entries are indexes
 * shared by mFiles and observableList. Viewing and comparing unzip in an UnzipTask on a background
 * thread behind a modal progress popup, then swap the main stage's #contentPane for the next page.
 */
package ui.controller;

import callback.OnYesClickListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.AramViewerFx;
import ui.BuildOptions;
import ui.Folders;
import ui.SharedData;

import util.Log;
import util.Utils;

public class HistoryListPageController implements Initializable {
    
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Zip files found by the last search, in sorted order; row i of the list describes
     * mFiles.get(i).
     */
    private ArrayList<File> mFiles = new ArrayList<>();
    /**
     * Indexes of checked rows in click order, with no duplicates. Its size drives which buttons
     * are enabled, and its first one or two entries pick the files to view or compare.
     */
    private ArrayList<Integer> mCheckedPositions = new ArrayList<>();
    /**
     * HistoryItemData rows built from mFiles; each row's checked flag is kept in step with
     * mCheckedPositions by hand.
     */
    private ObservableList observableList = FXCollections.observableArrayList();
    /**
     * Holds whichever popup was opened last, progress or delete confirmation; closePopup closes
     * this one.
     */
    private Stage mPopupStage;

    @FXML
    private ListView listView;
    @FXML
    private Button viewBtn;
    @FXML
    private TextField searchView;
    @FXML
    private Button compareBtn;
    @FXML
    private Button deleteBtn;
    @FXML
    private Button closeBtn;
    @FXML
    private Button selectBtn;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
        // An empty filter matches every zip, so the page opens with the full history.
        getZipFileList("");
        setListView();
        refreshBtns();
        
        // Every key release reruns the search from the field text. Checks are cleared first
        // because the new list's indexes refer to different files.
        searchView.addEventFilter(KeyEvent.KEY_RELEASED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                
                Log.e(TAG, "search:" + searchView.getText());
                
                mCheckedPositions.clear();
                getZipFileList(searchView.getText());
                setListView();
                refreshBtns();
            
            }
        });
        
        
    }
    
    /**
     * Rebuilds mFiles from scratch. The folder depends on BuildOptions.BUILD_READM, it is searched
     * recursively, and the result is ordered by Utils.FileDateComparator.
     */
    private void getZipFileList(String filter) {
        
        mFiles.clear();
        
        if(BuildOptions.BUILD_READM) {
            getFileList(new File(Folders.DERMAREADER_ZIP_DIRECTORY_PATH), filter);
        } else {
            getFileList(new File(Folders.ZIP_DIRECTORY_PATH), filter);
        }
        
        Collections.sort(mFiles, new Utils.FileDateComparator());        
        
    }
    
    private void selectAllBtnClicked(ActionEvent event) {
        
        checkAll();
        refreshBtns();
        
    }
    
    private void deselectAllBtnClicked(ActionEvent event) {
        
        clearAll();
        refreshBtns();
        
    }
    
    /**
     * Toggles between all and none: with every row checked it clears them, otherwise it checks
     * every row; refreshSelectBtn then sets the button text to match.
     */
    @FXML
    private void selectBtnClicked(ActionEvent event) {
        
        if (mCheckedPositions.size() == observableList.size()) {
            clearAll();
        } else {
            checkAll();
        }

        refreshBtns();
        
    }
    
    /**
     * Walks parent and its subfolders, adding each .zip file whose name before the first
     * underscore contains filter, ignoring case. For example, filter "Ab" matches
     * "cab_12345678_1234.zip" because "cab" contains "ab".
     */
    private void getFileList(File parent, String filter) {
    
        if (filter != null) {
            filter = filter.toLowerCase();
        }

        // listFiles returns null when parent is missing or not a folder, so a missing zip folder
        // leaves mFiles empty.
        File[] lists = parent.listFiles();

        if (lists != null) {

            for (File file : lists) {
                
                if (file.isDirectory()) {
                    getFileList(file, filter);
                } else {

                    Log.e(TAG, "file:" + file.getName());

                    String[] split = file.getName().split("_");

                    if(file.toString().endsWith(".zip") && split[0].toLowerCase().contains(filter)) {
                        mFiles.add(file);
                    }

                }
                
            }
            
        }
        
    }
    
    /**
     * Only enabled when exactly one row is checked, so the first checked index is the file to
     * open.
     */
    @FXML
    private void viewBtnClicked(ActionEvent event) {
        
        File f = mFiles.get(mCheckedPositions.get(0));
        
        Log.e(TAG, "Selected File:" + f.getAbsolutePath());
        
        final String zipFileName = f.getName();
        
        // The popup opens through runLater, queued before the task starts, so it exists before the
        // success handler's closePopup runs.
        showProgressDialog(SharedData.getInstance().getResourceBundle().getString("UnzipMessage"));
        
        UnzipTask unzipTask = new UnzipTask(f.getAbsolutePath());
        
        // A JavaFX Task reports state changes on the application thread; only SUCCEEDED moves on
        // to the viewer page.
        unzipTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                System.out.println("state:" + newState.toString());
                if (newState == Worker.State.SUCCEEDED) {
                    closePopup();
                    showViewPage(zipFileName);
                }
            }
        });
        new Thread(unzipTask).start();
        
    }
    
    /**
     * Loads the image viewer page and puts it in place of whatever #contentPane on the main stage
     * holds. The title and the zip name are both the archive's file name, looked up again through
     * the first checked index.
     */
    private void showViewPage(final String zipFileName) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                try {

                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/image_viewer_page2.fxml"),
                            SharedData.getInstance().getResourceBundle());

                    Region root = loader.load();

                    ImageViewerPageController controller = loader.getController();

                    File f = mFiles.get(mCheckedPositions.get(0));
                    controller.setTitle(f.getName());
                    controller.setZipFileName(zipFileName);

                    Stage stage = SharedData.getInstance().getStage();

                    // If the scene has no #contentPane node, the new page is loaded but not shown.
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
     * Performs the same page swap as showViewPage for the compare page; zipFile1 is the older
     * archive and zipFile2 the newer, as chosen in compareBtnClicked.
     */
    private void showComparePage(final String zipFile1, final String zipFile2) {
        
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                try {

                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/compare_page.fxml"),
                            SharedData.getInstance().getResourceBundle());

                    Region root = loader.load();

                    ComparePageController controller = loader.getController();
                    controller.setZipFileName(zipFile1, zipFile2);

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
    
    /**
     * Enabled only when exactly two rows are checked and isEnableCompareBtn found a shared Mode.
     */
    @FXML
    private void compareBtnClicked(ActionEvent event) {

        showProgressDialog(SharedData.getInstance().getResourceBundle().getString("UnzipMessage"));
        
        File f1 = mFiles.get(mCheckedPositions.get(0));
        File f2 = mFiles.get(mCheckedPositions.get(1));
        
        File topFile = null;
        File bottomFile = null;
        
        // The older file goes on top
        if(f1.lastModified() < f2.lastModified()) {
            topFile = f1;
            bottomFile = f2;
        } else {
            // Equal modification times also land here, putting the second checked file on top.
            topFile = f2;
            bottomFile = f1;
        }
        
        final String zipFile1 = topFile.getName();
        final String zipFile2 = bottomFile.getName();
        
        // The two-path constructor makes call extract the top file into the first compare folder
        // and the bottom file into the second.
        UnzipTask unzipTask = new UnzipTask(topFile.getAbsolutePath(), bottomFile.getAbsolutePath());
        
        unzipTask.stateProperty().addListener(new ChangeListener<Worker.State>() {
            @Override
            public void changed(ObservableValue<? extends Worker.State> observableValue, Worker.State oldState, Worker.State newState) {
                System.out.println("state:" + newState.toString());
                if (newState == Worker.State.SUCCEEDED) {
                    closePopup();
                    showComparePage(zipFile1, zipFile2);
                }
            }
        });
        new Thread(unzipTask).start();
        
    }
    
    /**
     * Opens the confirmation popup later on the application thread through runLater.
     */
    @FXML
    private void deleteBtnClicked(ActionEvent event) {
        
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                showDeletePopup();
            }
        });

    }
    
    /**
     * Opens a modal yes/no popup; only the Yes callback deletes files.
     */
    private void showDeletePopup() {

        try {

            FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/yes_no_popup.fxml"),
                    SharedData.getInstance().getResourceBundle());

            Parent root = loader.load();

            YesNoPopupController controller = loader.getController();

            String message = SharedData.getInstance().getResourceBundle().getString("DeleteConfirmMessage");
            controller.setMessage(message);
            controller.setOnYesClickListener(new OnYesClickListener() {
                @Override
                public void onYesClicked() {
                    
                    // Deletes the file behind each checked index before any index changes.
                    int size = mCheckedPositions.size();
                    
                    for(int i = 0; i < size; i++) {
                        File f = mFiles.get(mCheckedPositions.get(i));
                        f.delete();
                    }

                    // Checks are cleared before reloading because the remaining files move to new
                    // indexes. The reload uses an empty filter, so every zip is listed again.
                    mCheckedPositions.clear();
                    
                    getZipFileList("");
                    setListView();
                    refreshBtns();
                }
            });

            mPopupStage = new Stage();
            
            if(BuildOptions.BUILD_READM) {
                mPopupStage.setTitle("DermaReader Viewer");
                mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
            } else {
                mPopupStage.setTitle("Aram Viewer");
                mPopupStage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
            }

            mPopupStage.setScene(new Scene(root));
            mPopupStage.setResizable(false);
            // APPLICATION_MODAL blocks input to the main window until the popup closes.
            mPopupStage.initModality(Modality.APPLICATION_MODAL);
            mPopupStage.initStyle(StageStyle.DECORATED);

            // The popup's width and height are only known once it is shown, and the centring below
            // needs them.
            mPopupStage.show();
            
            // Centres the popup on the main stage: for a stage at x 100 that is 800 wide and a
            // popup 300 wide, x is 100 + 400 - 150 = 350.
            double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - mPopupStage.getWidth() / 2;
            double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - mPopupStage.getHeight() / 2;

            mPopupStage.setX(xPos);
            mPopupStage.setY(yPos);

        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }
    
    @FXML
    private void closeBtnClicked(ActionEvent event) {
        
        launchHomeLayout();
        
    }
    
    /**
     * Returns to the home page by replacing the #contentPane children with the main2.fxml layout.
     */
    private void launchHomeLayout() {

        try {

            FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/main2.fxml"),
                    SharedData.getInstance().getResourceBundle());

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
    
    /**
     * Turns each file in mFiles, in order, into an unchecked HistoryItemData with a readable date
     * and time, so row and file indexes match.
     */
    private void makeListItems() {
        
        ArrayList<HistoryItemData> itemSet = new ArrayList<>();
        
        for(File f : mFiles) {
            
            // File names are <name>_<yyyyMMdd>_<HHmm...>.zip
            String fileName = f.getName();
            fileName = fileName.replace(".zip", "");
            
            String[] splits = fileName.split("_");
            
            String name = splits[0];
            String date = splits[1];
            
            // A date segment "12345678" reads "1234/56/78"; the segment needs at least eight
            // characters.
            date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
            
            String time = splits[2];
            
            // A time segment "1432" or "143205" becomes "14:32"; only the first four characters
            // are used.
            time = time.substring(0, 2) + ":" + time.substring(2, 4);
            
            HistoryItemData item = new HistoryItemData(name, (date + " " + time), false);
            itemSet.add(item);
            
        }

        // setAll replaces the rows inside the same ObservableList instance that the other methods
        // index into.
        observableList.setAll(itemSet);
        listView.setItems(observableList);

    }
    
    private void setListView() {
        
        makeListItems();
        
        // The click handler clears the selection after each click, so the checked rows are tracked
        // in mCheckedPositions instead.
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Every row gets a ListViewCell, which draws the row from history_list_item.fxml.
        listView.setCellFactory(new Callback<ListView<HistoryItemData>, ListCell<HistoryItemData>>() {
            
            @Override
            public ListCell<HistoryItemData> call(ListView<HistoryItemData> param) {
                return new ListViewCell();
            }
            
        });
        
        listView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {

                Log.e(TAG, "clicked on:" + listView.getSelectionModel().getSelectedIndex());
                
                // The index is -1 when nothing is selected, for example after a click on empty
                // space below the last row.
                int index = listView.getSelectionModel().getSelectedIndex();
                
                if(index < 0) {
                    return;
                }
                
                // Toggle the checked state of the clicked row
                if (mCheckedPositions.contains(index)) {
                    // Integer.valueOf makes remove drop the element equal to index rather than the
                    // element at position index.
                    mCheckedPositions.remove(Integer.valueOf(index));
                } else {
                    mCheckedPositions.add(Integer.valueOf(index));
                }
                
                HistoryItemData data = (HistoryItemData) observableList.get(index);
                
                boolean isChecked = data.isIsChecked();
                
                // Flipping the row's own flag keeps the drawn check style in line with
                // mCheckedPositions.
                data.isCheckedProperty().setValue(!isChecked);

                updateList();
                // Clearing the selection lets the next click on the same row select it again and
                // so toggle it back.
                listView.getSelectionModel().clearSelection();
                refreshBtns();

            }
        });
        
    }
    
    /**
     * Checks every row: mCheckedPositions becomes 0..n-1 in order and each HistoryItemData is
     * flagged, then the list is redrawn. It relies on mFiles and observableList having the same
     * size.
     */
    private void checkAll() {
        
        mCheckedPositions.clear();
        int size = mFiles.size();
        
        for(int i = 0; i < size; i++) {

            mCheckedPositions.add(i);
            
            HistoryItemData data = (HistoryItemData) observableList.get(i);
            data.setIsChecked(true);
        }
        
        updateList();
        
    }
    
    /**
     * Unchecks every row and empties mCheckedPositions, then redraws.
     */
    private void clearAll() {
        
        mCheckedPositions.clear();
        int size = mFiles.size();
        
        for(int i = 0; i < size; i++) {
            HistoryItemData data = (HistoryItemData) observableList.get(i);
            data.setIsChecked(false);
        }
        
        updateList();
        
    }
    
    /**
     * Setting the items to null and back makes the ListView rebuild its cells, so each cell reruns
     * updateItem and shows the current checked flag.
     */
    private void updateList() {
        
        listView.setItems(null);
        listView.setItems(observableList);
        
    }

    /**
     * Loads a fresh history_list_item.fxml row as its graphic each time its item changes;
     * updateSelected and updateIndex only defer to ListCell.
     */
    private class ListViewCell extends ListCell<HistoryItemData> {

        @Override
        public void updateSelected(boolean selected) {
            super.updateSelected(selected);
        }

        @Override
        public void updateIndex(int i) {
            super.updateIndex(i);
        }

        @Override
        protected void updateItem(HistoryItemData item, boolean empty) {
            super.updateItem(item, empty);
            
            // Empty cells get no graphic, so a reused cell does not keep an old row's content.
            if(item != null) {
                
                FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/history_list_item.fxml"));
                try {
                    Parent root = loader.load();

                    HistoryItemController controller = loader.getController();
                    controller.setInfo(item);

                    setGraphic(controller.getItemContainer());

                } catch (IOException ex) {
                    Logger.getLogger(HistoryListPageController.class.getName()).log(Level.SEVERE, null, ex);
                }
                
            } else {
                setGraphic(null);
            }
            
        }
        
    }
    
    /**
     * Disabled on an empty list. The label reads DeselectAll only when every row is checked, which
     * matches what selectBtnClicked will do.
     */
    private void refreshSelectBtn() {
        
        if(observableList.size() > 0) {
            selectBtn.disableProperty().setValue(false);
        } else {
            selectBtn.disableProperty().setValue(true);
        }
        
        int checkedSize = mCheckedPositions.size();
        
        if(observableList.size() == checkedSize) {
            selectBtn.setText(SharedData.getInstance().getResourceBundle().getString("DeselectAll"));
        } else {
            selectBtn.setText(SharedData.getInstance().getResourceBundle().getString("SelectAll"));
        }
        
    }
    
    /**
     * Delete needs at least one checked row, view exactly one, and compare exactly two that share
     * a Mode; this runs after every change to the checks.
     */
    private void refreshBtns() {
        
        refreshSelectBtn();
        
        int checkedSize = mCheckedPositions.size();
        
        if(checkedSize == 0) {
            deleteBtn.disableProperty().setValue(true);
        } else {
            deleteBtn.disableProperty().setValue(false);
        }
        
        if(checkedSize == 1) {
            viewBtn.disableProperty().setValue(false);
        } else {
            viewBtn.disableProperty().setValue(true);
        }
        
        if(checkedSize == 2) {
            
            // isEnableCompareBtn opens both archives, so each refresh with two rows checked reads
            // two zip files.
            if(isEnableCompareBtn()) {
                compareBtn.disableProperty().setValue(false);
            } else {
                compareBtn.disableProperty().setValue(true);
            }
            
        } else {
            compareBtn.disableProperty().setValue(true);
        }
        
    }
    
    // Two results can be compared only if they share at least one "Mode"
    private boolean isEnableCompareBtn() {
        
        // Reads result.txt from each checked zip as a JSON array of objects and looks for any
        // pair, one from each array, with equal "Mode" strings. Both loops stop at the first
        // match.
        boolean hasEqualData = false;

        JSONArray[] arrays = new JSONArray[2];
        // count only advances on a successful read, so if either archive fails to load, one array
        // slot stays null, the matching loop throws, and the method returns false.
        int count = 0;
        
        for (int i = 0; i < 2; i++) {

            try {

                File f = mFiles.get(mCheckedPositions.get(i));

                ZipFile zip = new ZipFile(f);

                ZipEntry entry = new ZipEntry("result.txt");

                InputStream is = zip.getInputStream(entry);

                arrays[count] = new JSONArray(new String(Utils.getBytesFromInputStream(is), "utf-8"));
                count++;

                is.close();
                zip.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
        // For arrays with Modes [A, B] and [C, B], A matches nothing, then B meets B on the second
        // inner pass and the result is true.
        try {
        
            for(int loop = 0; loop < arrays[0].length(); loop++) {
                
                JSONObject obj = arrays[0].getJSONObject(loop);

                for (int loop2 = 0; loop2 < arrays[1].length(); loop2++) {

                    JSONObject obj2 = arrays[1].getJSONObject(loop2);
                    
                    if(obj.getString("Mode").equals(obj2.getString("Mode"))) {
                        hasEqualData = true;
                        break;
                    }
                }
                
                if(hasEqualData) {
                    break;
                }
                
            }
        
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hasEqualData;
        
    }
    
    
    /**
     * Builds the modal progress popup on the application thread and stores it in mPopupStage,
     * where closePopup finds it.
     */
    private void showProgressDialog(final String message) {
        
        Platform.runLater(new Runnable() {
            @Override
            public void run() {

                try {

                    FXMLLoader loader = new FXMLLoader(AramViewerFx.class.getResource("fxml/progress_popup.fxml"),
                            SharedData.getInstance().getResourceBundle());

                    Parent root = loader.load();
                    ProgressController controller = loader.getController();
                    controller.setMessage(message);

                    mPopupStage = new Stage();
                    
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

                    mPopupStage.show();

                    double xPos = SharedData.getInstance().getStage().getX() + SharedData.getInstance().getStage().getWidth() / 2 - mPopupStage.getWidth() / 2;
                    double yPos = SharedData.getInstance().getStage().getY() + SharedData.getInstance().getStage().getHeight() / 2 - mPopupStage.getHeight() / 2;

                    mPopupStage.setX(xPos);
                    mPopupStage.setY(yPos);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }

            }
        });
    }
    
    /**
     * Extracts one archive for viewing or two for comparing; a null mFilePath2 selects the
     * single-file mode.
     */
    private class UnzipTask extends Task<Object> {
        
        private String mFilePath1;
        private String mFilePath2;
        
        public UnzipTask(String filePath) {
            this.mFilePath1 = filePath;
        }
        
        public UnzipTask(String filePath1, String filePath2) {
            this.mFilePath1 = filePath1;
            this.mFilePath2 = filePath2;
        }
        
        @Override
        protected Object call() throws Exception {
            
            // Each target folder is created if needed and its top-level files are deleted before
            // extracting, so old files do not mix with the new archive's contents.
            if (mFilePath2 != null) {
                
                File outputFolder = null;
                
                if(BuildOptions.BUILD_READM) {
                    outputFolder = new File(Folders.DERMAREADER_COMPARE1_DIRECTORY_PATH);
                } else {
                    outputFolder = new File(Folders.COMPARE1_DIRECTORY_PATH);
                }
                
                outputFolder.mkdirs();
                
                for (File file : outputFolder.listFiles()) {
                    file.delete();
                }

                try {
                    // Extraction errors are printed and swallowed, so call still returns normally
                    // and the task reaches SUCCEEDED.
                    Utils.unzip(new File(mFilePath1), outputFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                if(BuildOptions.BUILD_READM) {
                    outputFolder = new File(Folders.DERMAREADER_COMPARE2_DIRECTORY_PATH);
                } else {
                    outputFolder = new File(Folders.COMPARE2_DIRECTORY_PATH);
                }
                
                outputFolder.mkdirs();
                
                for (File file : outputFolder.listFiles()) {
                    file.delete();
                }
                
                try {
                    Utils.unzip(new File(mFilePath2), outputFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            } else {
                
                File outputFolder = null;
                
                if(BuildOptions.BUILD_READM) {
                    outputFolder = new File(Folders.DERMAREADER_UNZIP_DIRECTORY_PATH);
                } else {
                    outputFolder = new File(Folders.UNZIP_DIRECTORY_PATH);
                }
                
                outputFolder.mkdirs();
                
                for (File file : outputFolder.listFiles()) {
                    file.delete();
                }
                
                try {
                    Utils.unzip(new File(mFilePath1), outputFolder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            
            // The result is unused; only the state change matters to the listeners.
            return null;
            
        }
    }
    
    /**
     * Closes the most recent popup on the application thread and does nothing if no popup was ever
     * opened.
     */
    private void closePopup() {
        
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if(mPopupStage != null) {
                    mPopupStage.close();
                }
            }
        });
        
    }
    
}
