/*
 * Checks start-up in two ways. Through FxApp, the stage must show with its title and an icon, and
 * its StackPane root must be the content pane. The main page's label and its Start and History
 * buttons must also be present. A second test runs main in a child JVM whose home holds a
 * directory at the log.txt path, so the file cannot be opened, and expects the start-up text on
 * the child's output.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class MainWindowTest {

    /** Runs the program's main in a child process; the class path needs a starter that is not the Application. */
    public static class Starter {
        public static void main(String[] args) {
            // Delegates, so the child JVM's main class is this plain class.
            AramViewerFx.main(args);
        }
    }

    @Test
    void startLoadsMainViewWithBundleAndContentPane() throws Exception {
        Stage stage = FxApp.start();
        FxApp.fx(() -> {
            assertTrue(stage.isShowing());
            assertEquals("Aram Viewer", stage.getTitle());
            assertFalse(stage.getIcons().isEmpty());
            assertTrue(stage.getScene().lookup("#contentPane") instanceof StackPane);
            assertEquals(stage.getScene().getRoot(), FxApp.contentPane());
            assertEquals("PROGRAMMED BY EXAMPLE CO.,LTD", ((Label) FxApp.node("productLabel")).getText());
            FxApp.button("Start");
            FxApp.button("History");
            return null;
        });
    }

    @Test
    void mainStartsAndPrintsWhenLogTxtCannotBeOpened() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // mkdirs makes log.txt itself a directory, so opening it as a file fails.
        new File(home, "Documents/AramViewer/log.txt").mkdirs();
        // Uses the running JVM and class path, with user.home set to the temp folder so the
        // Documents path lands inside it.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, Starter.class.getName())
                .directory(home).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Drains the child's output on its own thread so a full pipe cannot block the child.
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            } catch (Exception e) {
                // the process was stopped
            }
        });
        reader.start();
        try {
            long end = System.currentTimeMillis() + 30000;
            // Polls for up to 30 seconds, every 200 ms, until the tag appears in the output.
            while (!output.toString().contains("MainController") && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // The whole output is the failure message, so a mismatch shows what the child printed.
            assertTrue(output.toString().contains("falseTAG : MainController"), output.toString());
        } finally {
            // The child runs a window, so it is killed by force and waited for, whether or not the
            // assertion passed.
            process.destroyForcibly().waitFor();
        }
    }
}
