/*
 * Test helper: starts the program once per test run through AramViewerFx.start, runs code on the
 * JavaFX thread, waits for the screen to reach a state and finds the program's nodes and dialogs.
 */
package ui;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class FxApp {
    private static Stage sStage;

    private FxApp() {
    }

    /**
     * Starts the program on first use; every call leaves the main page shown and no dialog open.
     */
    public static synchronized Stage start() throws Exception {
        if (sStage == null) {
            CountDownLatch latch = new CountDownLatch(1);
            Platform.startup(latch::countDown);
            latch.await();
            Platform.setImplicitExit(false);
            sStage = fx(() -> {
                Stage stage = new Stage();
                new AramViewerFx().start(stage);
                return stage;
            });
        }
        fx(() -> {
            dialogs().forEach(Stage::close);
            Parent home = new FXMLLoader(AramViewerFx.class.getResource("fxml/main2.fxml"), SharedData.getInstance().getResourceBundle()).load();
            contentPane().getChildren().setAll(home);
            return null;
        });
        return sStage;
    }

    public static <T> T fx(Callable<T> callable) throws Exception {
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Finds a button and fires it, both on the JavaFX thread. */
    public static void fire(Callable<? extends Button> button) throws Exception {
        fx(() -> {
            button.call().fire();
            return null;
        });
    }

    /** Polls condition on the JavaFX thread until it holds, for up to 20 seconds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!fx(condition)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public static StackPane contentPane() {
        return (StackPane) sStage.getScene().lookup("#contentPane");
    }

    public static <T extends Node> T node(String id) {
        @SuppressWarnings("unchecked")
        T node = (T) sStage.getScene().lookup("#" + id);
        return node;
    }

    /** The shown button whose text is the bundle's text for key. */
    public static Button button(String key) {
        String text = text(key);
        return (Button) sStage.getScene().getRoot().lookupAll(".button").stream()
                .filter(node -> text.equals(((Button) node).getText())).findFirst().orElseThrow();
    }

    /** Every shown window other than the main stage. */
    public static List<Stage> dialogs() {
        return Window.getWindows().stream().filter(w -> w != sStage && w.isShowing() && w instanceof Stage)
                .map(w -> (Stage) w).collect(Collectors.toList());
    }

    /** The texts of the labels in the open dialogs. */
    public static String dialogTexts() {
        return dialogs().stream().flatMap(d -> d.getScene().getRoot().lookupAll(".label").stream())
                .map(node -> ((Labeled) node).getText()).collect(Collectors.joining("|"));
    }

    /** The button with the bundle's text for key in the open dialogs. */
    public static Button dialogButton(String key) {
        String text = text(key);
        return dialogs().stream().flatMap(d -> d.getScene().getRoot().lookupAll(".button").stream())
                .map(node -> (Button) node).filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    public static String text(String key) {
        return SharedData.getInstance().getResourceBundle().getString(key);
    }

    /** A plain left click, as the mouse gives it. */
    public static void click(Node node) {
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, true, null));
    }
}
