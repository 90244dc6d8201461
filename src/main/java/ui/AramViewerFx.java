/*
 * Starts the JavaFX viewer: it takes an exclusive lock on a flag file, loads the main FXML layout
 * with the shared resource bundle, wraps it in an undecorated frame or a plain decorated stage
 * according to BuildOptions, then applies the brand's theme, title, icon and sizes before showing
 * it. main can first route stdout and stderr into a log.txt file, then blocks in launch until the
 * application exits. After launch returns it closes the log, releases the lock and its file, and
 * closes the multipart JPEG stream connection. The lock fields are static so that start can set
 * them and main can release them.
 */
package ui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import mirroring.MultipartJpegInputStream;

import ui.undecorator.Undecorator;

/**
 * JavaFX App
 */
public class AramViewerFx extends Application {

    private final String TAG = this.getClass().getSimpleName();

    @Override
    public void start(Stage stage) throws Exception {
        // The lock is tried before any window is built or the stage is stored; without it start
        // builds nothing.
        runSingleProcess(stage);
        if (fileLock == null) {
            return;
        }

        SharedData.getInstance().setStage(stage);
        Region root = null;
        try {
            // The default locale is forced to English before the layout is loaded with the shared
            // resource bundle.
            Locale.setDefault(new Locale("en"));
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("fxml/main2.fxml"), SharedData.getInstance().getResourceBundle());
            root = fxmlLoader.load();
        } catch (Exception ex) {
            // On a load failure root stays null, and the trace goes to stderr, which main may have
            // redirected into log.txt.
            ex.printStackTrace();
        }
        Undecorator undecorator = null;
        if (BuildOptions.USE_UNDECO) {
            undecorator = new Undecorator(stage, root);
            undecorator.getStylesheets().add(Define.TITLE_BAR_URL);

            // The node with id mainBox becomes the handle for dragging the undecorated stage.
            Node node = root.lookup("#mainBox");

            // Set Draggable Node
            undecorator.setAsStageDraggable(stage, node);
        }
        Scene scene = null;
        if (BuildOptions.USE_UNDECO) {
            scene = new Scene(undecorator);
            // initStyle must run before show; a transparent style plus the transparent scene fill
            // lets the undecorator draw its own frame.
            stage.initStyle(StageStyle.TRANSPARENT);
        } else {
            scene = new Scene(root);
            stage.initStyle(StageStyle.DECORATED);
        }
        scene.setFill(Color.TRANSPARENT);

        if (BuildOptions.BUILD_READM) {
            scene.getStylesheets().add(Define.READM_THEME_URL);
        } else {
            scene.getStylesheets().add(Define.ARAM_THEME_URL);
        }

        setPreferSize(stage);
        setMinimumSize(stage);
        if (BuildOptions.BUILD_READM) {
            stage.setTitle("DermaReader Viewer");
            stage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/readm/title_icon.png")));
        } else {
            stage.setTitle("Aram Viewer");
            stage.getIcons().add(new Image(AramViewerFx.class.getResourceAsStream("fxml/css/image/AramViewerFx.png")));
        }

        stage.setScene(scene);
        stage.show();
    }

    private void setPreferSize(Stage stage) {
        stage.setWidth(Define.PREFER_STAGE_WIDTH);
        stage.setHeight(Define.PREFER_STAGE_HEIGHT);
    }

    /**
     * The minimum height is 490 in both modes; the minimum width is 650 when undecorated and 680
     * when decorated.
     */
    private void setMinimumSize(Stage stage) {
        if (BuildOptions.USE_UNDECO) {
            // Setting minimum width and height of the stage
            stage.setMinHeight(490);
            stage.setMinWidth(650);
        } else {
            stage.setMinHeight(490);
            stage.setMinWidth(680);
        }
    }

    public static void main(String[] args) {
        PrintStream printStream = null;
        if (BuildOptions.SAVE_LOG_FILE) {
            File file = null;
            if (BuildOptions.BUILD_READM) {
                File dir = new File(Folders.DERMAREADER_SAVE_IMAGE_PATH);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // With BUILD_READM set, the log is written to DermaReaderViewer/log.txt under
                // Documents, otherwise to AramViewer/log.txt.
                file = new File(Folders.DERMAREADER_SAVE_IMAGE_PATH + File.separator + "log.txt");
            } else {
                File dir = new File(Folders.SAVE_IMAGE_PATH);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                file = new File(Folders.SAVE_IMAGE_PATH + File.separator + "log.txt");
            }

            try {
                // FileOutputStream truncates any existing log, so each run starts a fresh file.
                printStream = new PrintStream(new FileOutputStream(file));
                System.setOut(printStream);
                System.setErr(printStream);
            } catch (FileNotFoundException ex) {
                Logger.getLogger(AramViewerFx.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // launch returns only after the JavaFX application has exited, so the cleanup below runs
        // at shutdown.
        launch(args);
        if (BuildOptions.SAVE_LOG_FILE && printStream != null) {
            printStream.close();
        }
        try {
            // Releasing the lock and closing its file let the next instance acquire the flag; a
            // failure here is only printed.
            if (fileLock != null) {
                fileLock.release();
            }
            randomAccessFile.close();
            System.err.println("Closing");

        } catch (Exception ex) {
            System.out.print(ex.getMessage());
        }
        MultipartJpegInputStream.closeConnection();
    }

    /**
     * Set by runSingleProcess during start and released by main after launch returns.
     */
    private static RandomAccessFile randomAccessFile;
    private static FileLock fileLock;

    // Locks a "flag" file so that only one instance of the application keeps running
    private void runSingleProcess(Stage stage) throws Exception {
        // The flag file is resolved against the working directory.
        File file = new File("flag");
        randomAccessFile = new RandomAccessFile(file, "rw");
        // tryLock returns null when another process already holds a lock on the file; the printed
        // true or false records the outcome.
        fileLock = randomAccessFile.getChannel().tryLock();
        System.out.print(fileLock == null);
        if (fileLock == null) {
            Platform.exit();
        }
    }

}
