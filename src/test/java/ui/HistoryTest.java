/*
 * Drives the history page through the running program. Each test fills the Zip folder with
 * archives whose result.txt holds a JSON array of Mode entries, then opens the list from the main
 * page's History button. The tests check row order, search, and which buttons the checked rows
 * enable. They also cover the delete question, the viewer and compare pages with their saved
 * images, and how the graph canvas merges entries. State lives in the files and in the one shared
 * stage, which FxApp.start resets before each test.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ui.controller.HistoryItemData;

class HistoryTest {

    /**
     * The folder the program lists; these tests own its contents and empty it before each run.
     */
    private static final File ZIP_FOLDER = new File(Folders.ZIP_DIRECTORY_PATH);

    @BeforeEach
    void emptyZipFolder() throws Exception {
        ZIP_FOLDER.mkdirs();
        // mkdirs runs first so the folder exists for listFiles; every file is then deleted so only
        // the archives a test writes appear as rows.
        for (File f : ZIP_FOLDER.listFiles()) {
            f.delete();
        }
        // Called after the files are gone, so each test begins on the main page with no dialog
        // open.
        FxApp.start();
    }

    /** Writes name.zip with result.txt, a PNG for each image name and a folder entry for a name ending in "/". */
    private static File zip(String name, long modified, String resultTxt, String... images) throws Exception {
        File file = new File(ZIP_FOLDER, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // result.txt comes first and holds the JSON text the test passes in.
            out.putNextEntry(new ZipEntry("result.txt"));
            out.write(resultTxt.getBytes(StandardCharsets.UTF_8));
            for (String image : images) {
                out.putNextEntry(new ZipEntry(image));
                // A name ending in "/" becomes a directory entry with no data.
                if (!image.endsWith("/")) {
                    // Each image is a 20 by 10 PNG written straight into the open zip entry.
                    ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", out);
                }
            }
        }
        // The factor turns 1, 2, 3 into distinct modification times a million ms apart (1 gives
        // 1000000 ms, about 17 minutes after the epoch), and the expected row order follows these
        // times.
        file.setLastModified(modified * 1000000);
        return file;
    }

    /** The file name in the save folder, deleted if an earlier run left it. */
    private static File unsaved(String name) {
        File file = new File(Folders.SAVE_IMAGE_PATH, name);
        // Deleting first lets a later isFile check prove the save happened in this test.
        file.delete();
        return file;
    }

    private static String modes(String... modes) {
        JSONArray array = new JSONArray();
        for (String mode : modes) {
            // All entries share the same Result and FileName, so only Mode differs between
            // archives.
            array.put(new JSONObject().put("Mode", mode).put("Result", 10).put("FileName", "p.png"));
        }
        return array.toString();
    }

    private static void openHistory() throws Exception {
        // Looks up and fires the History button on the JavaFX thread, then waits for the page to
        // appear.
        FxApp.fire(() -> FxApp.button("History"));
        awaitHistoryPage();
    }

    private static void awaitHistoryPage() throws Exception {
        // The listView id exists only on the history page, so finding it marks that page as shown.
        FxApp.waitUntil("history page", () -> FxApp.node("listView") != null);
    }

    private static void fire(String id) throws Exception {
        FxApp.fire(() -> FxApp.node(id));
    }

    /** Clicks row index, as the mouse on the list does. */
    private static void toggle(int index) throws Exception {
        FxApp.fx(() -> {
            ListView<?> list = FxApp.node("listView");
            // Selects the row first so the click handler acts on it; the tests expect each click
            // to flip that row's check.
            list.getSelectionModel().select(index);
            FxApp.click(list);
            return null;
        });
    }

    private static List<String> rows() throws Exception {
        return FxApp.fx(() -> ((ListView<?>) FxApp.node("listView")).getItems().stream()
                .map(item -> ((HistoryItemData) item).getFileName() + " " + ((HistoryItemData) item).getTimeStr())
                .collect(Collectors.toList()));
    }

    /** Which of view, compare and delete are enabled, e.g. "VD". */
    private static String enabled() throws Exception {
        // Each enabled button adds its letter, so "VD" means view and delete are enabled and
        // compare is not.
        return FxApp.fx(() -> (FxApp.node("viewBtn").isDisabled() ? "" : "V")
                + (FxApp.node("compareBtn").isDisabled() ? "" : "C")
                + (FxApp.node("deleteBtn").isDisabled() ? "" : "D"));
    }

    /** The entries the graph draws, as setData left them. */
    private static JSONArray graphData(ResultGraphCanvas canvas) throws Exception {
        // Reads the private mDatas field by reflection to see what setData stored.
        Field data = ResultGraphCanvas.class.getDeclaredField("mDatas");
        data.setAccessible(true);
        return (JSONArray) data.get(canvas);
    }

    private static String text(String id) throws Exception {
        return FxApp.fx(() -> ((Label) FxApp.node(id)).getText());
    }

    private static void awaitSaveComplete() throws Exception {
        // Waits for a dialog label with the bundle's SaveComplete text, then closes every dialog
        // so later dialog checks start from none.
        FxApp.waitUntil("SaveComplete", () -> FxApp.dialogTexts().contains(FxApp.text("SaveComplete")));
        FxApp.fx(() -> {
            FxApp.dialogs().forEach(javafx.stage.Stage::close);
            return null;
        });
    }

    @Test
    void listIsNewestFirstSearchFiltersAndCloseGoesHome() throws Exception {
        // Written out of order with times 1, 3, 2, so the expected list checks that rows go newest
        // modification first.
        zip("alice_20261201_1000", 1, modes("Pore"));
        zip("carol_20261203_1230", 3, modes("Pore"));
        zip("bob_20261202_1100", 2, modes("Pore"));
        openHistory();
        // Each row shows the name up to the first underscore, then its date and time digits with
        // slashes and a colon.
        assertEquals(List.of("carol 2026/12/03 12:30", "bob 2026/12/02 11:00", "alice 2026/12/01 10:00"), rows());

        FxApp.fx(() -> {
            TextField search = FxApp.node("searchView");
            // Upper-case text followed by a key release, since the filter reacts to typing;
            // matching a lower-case name shows the search ignores case.
            search.setText("AL");
            search.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.L, false, false, false, false));
            return null;
        });
        assertEquals(List.of("alice 2026/12/01 10:00"), rows());

        fire("closeBtn");
        // productLabel exists only on the main page, so finding it marks the return home.
        FxApp.waitUntil("main page", () -> FxApp.node("productLabel") != null);
    }

    @Test
    void checkedRowsDecideTheButtons() throws Exception {
        zip("alice_20261201_1000", 1, modes("Wrinkle"));
        zip("bob_20261202_1100", 2, modes("Sebum", "Pore"));
        zip("carol_20261203_1230", 3, modes("Pore", "Moisture"));
        openHistory();
        // With no row checked, all three buttons are disabled.
        assertEquals("", enabled());

        // One checked row allows view and delete.
        toggle(0);
        assertEquals("VD", enabled());
        toggle(1);
        // Two checked rows allow compare instead of view.
        assertEquals("CD", enabled(), "carol and bob share Pore");
        toggle(1);
        assertEquals("VD", enabled(), "a second click unchecks");
        toggle(2);
        // Rows 0 and 2 together leave only delete enabled.
        assertEquals("D", enabled(), "carol and alice share no Mode");

        // Select all checks all three rows, which still leaves only delete.
        fire("selectBtn");
        assertEquals("D", enabled());
        assertEquals(FxApp.text("DeselectAll"), FxApp.fx(() -> ((Button) FxApp.node("selectBtn")).getText()));
        assertTrue(FxApp.fx(() -> ((ListView<?>) FxApp.node("listView")).getItems().stream()
                .allMatch(item -> ((HistoryItemData) item).isIsChecked())));
        // A second press unchecks every row and the button text switches back.
        fire("selectBtn");
        assertEquals("", enabled());
        assertEquals(FxApp.text("SelectAll"), FxApp.fx(() -> ((Button) FxApp.node("selectBtn")).getText()));
    }

    @Test
    void deleteAsksAndOnlyYesDeletes() throws Exception {
        File alice = zip("alice_20261201_1000", 1, modes("Pore"));
        File bob = zip("bob_20261202_1100", 2, modes("Pore"));
        openHistory();
        // Checks row 0, the newer archive, so only that file may be deleted.
        toggle(0);

        fire("deleteBtn");
        FxApp.waitUntil("question", () -> FxApp.dialogTexts().contains(FxApp.text("DeleteConfirmMessage")));
        // No must close the question and leave the file in place.
        FxApp.fire(() -> FxApp.dialogButton("No"));
        FxApp.waitUntil("dialog closed", () -> FxApp.dialogs().isEmpty());
        assertTrue(bob.exists());

        fire("deleteBtn");
        FxApp.waitUntil("question", () -> FxApp.dialogTexts().contains(FxApp.text("DeleteConfirmMessage")));
        FxApp.fire(() -> FxApp.dialogButton("Yes"));
        FxApp.waitUntil("dialog closed", () -> FxApp.dialogs().isEmpty());
        assertFalse(bob.exists());
        assertTrue(alice.exists());
        // The deleted row is gone and nothing is checked, so every button is disabled.
        assertEquals(List.of("alice 2026/12/01 10:00"), rows());
        assertEquals("", enabled());
    }

    @Test
    void viewStepsThroughResultsToTheGraphAndSaves() throws Exception {
        // Three entries: one with a Title, one with a ConvertedFileName, and a Skin Sensor whose
        // Result is text holding two numbers.
        String result = new JSONArray()
                .put(new JSONObject().put("Mode", "Pore").put("Result", 42).put("Title", "Pores").put("FileName", "a/pore.png"))
                .put(new JSONObject().put("Mode", "Wrinkle").put("Result", 7).put("FileName", "w.png").put("ConvertedFileName", "w_c.png"))
                .put(new JSONObject().put("Mode", "Skin Sensor").put("Result", "Hyd 57, Ela 63").put("FileName", "skin.png"))
                .toString();
        // The archive has no entry at the path "a/pore.png": it holds pore.png at its root next to
        // an a/ folder with another image.
        zip("dave_20261204_1300", 4, result, "a/", "a/thumb.png", "pore.png", "w.png", "w_c.png", "skin.png");
        // Expected saved names join the archive name and the image's file name; for "a/pore.png"
        // only pore.png is used.
        File original = unsaved("dave_20261204_1300_pore.png");
        File converted = unsaved("dave_20261204_1300_w_c.png");
        File graph = unsaved("dave_20261204_1300_graph.png");
        openHistory();
        toggle(0);

        fire("viewBtn");
        // scoreLabel marks the viewer page, and the wait also needs every dialog closed.
        FxApp.waitUntil("viewer page", () -> FxApp.node("scoreLabel") != null && FxApp.dialogs().isEmpty());
        assertEquals("dave", text("titleLabel"));
        assertEquals("Pores", text("title"));
        assertEquals("Value : 42", text("scoreLabel"));
        // The first result has none before it, so left is disabled.
        assertTrue(FxApp.fx(() -> FxApp.node("leftBtn").isDisabled()));

        fire("saveBtn");
        awaitSaveComplete();
        assertTrue(original.isFile(), "an entry with only FileName shows its original at once");

        // The second entry has a ConvertedFileName; the image button switches to it, so the save
        // writes w_c.png.
        fire("rightBtn");
        fire("imageBtn");
        fire("saveBtn");
        awaitSaveComplete();
        assertTrue(converted.isFile(), "the image button turns the original into the converted result");

        fire("rightBtn");
        assertEquals("Skin Sensor", text("title"));
        assertEquals("Value : Hyd 57, Ela 63", text("scoreLabel"));

        // Past the last result comes the graph page, which puts a ResultGraphCanvas first in the
        // preview container.
        fire("rightBtn");
        ResultGraphCanvas canvas = FxApp.fx(() -> (ResultGraphCanvas) ((HBox) FxApp.node("previewContainer")).getChildren().get(0));
        assertEquals("", text("title"));
        assertTrue(FxApp.fx(() -> FxApp.node("rightBtn").isDisabled() && FxApp.node("legendContainer").isVisible()));
        JSONArray graphData = graphData(canvas);
        // After the two numeric results, the Skin Sensor text must appear as two entries,
        // Hydration 57 and Elasticity 63.
        assertEquals("Pore 42 Wrinkle 7 Hydration 57 Elasticity 63", graphData.toList().stream()
                .map(o -> ((java.util.Map<?, ?>) o).get("Mode") + " " + ((java.util.Map<?, ?>) o).get("Result"))
                .collect(Collectors.joining(" ")));
        fire("saveBtn");
        awaitSaveComplete();
        assertTrue(graph.isFile());

        // fileListBtn leads back to the history list.
        fire("fileListBtn");
        awaitHistoryPage();
    }

    @Test
    void compareShowsTheOlderArchiveFirstAndSavesBoth() throws Exception {
        // The older archive has only Pore and the newer has Wrinkle and Pore, so Pore is the one
        // Mode they share.
        String older = new JSONArray().put(new JSONObject().put("Mode", "Pore").put("Result", 30).put("FileName", "p.png")).toString();
        String newer = new JSONArray()
                .put(new JSONObject().put("Mode", "Wrinkle").put("Result", 5).put("FileName", "w.png"))
                .put(new JSONObject().put("Mode", "Pore").put("Result", 35).put("FileName", "p.png").put("ConvertedFileName", "p_c.png")).toString();
        zip("erin_20261205_0800", 5, older, "p.png");
        zip("frank_20261206_0900", 6, newer, "w.png", "p.png", "p_c.png");
        File erin = unsaved("erin_20261205_0800_p.png");
        File frank = unsaved("frank_20261206_0900_p.png");
        openHistory();
        // Row 0 is the newer archive and row 1 the older one, yet the older result is expected as
        // compareScore1.
        toggle(0);
        toggle(1);

        fire("compareBtn");
        FxApp.waitUntil("compare page", () -> FxApp.node("compareScore1") != null && FxApp.dialogs().isEmpty());
        assertEquals("Pore", text("titleLabel"));
        assertEquals("Value : 30", text("compareScore1"));
        assertEquals("Value : 35", text("compareScore2"));
        // One shared Mode gives one compare page, so right stays disabled.
        assertTrue(FxApp.fx(() -> FxApp.node("rightBtn").isDisabled()), "one shared Mode, one page");

        fire("saveBtn");
        awaitSaveComplete();
        // The newer side's p.png is expected, not its p_c.png.
        assertTrue(erin.isFile() && frank.isFile(), "a side without ConvertedFileName turns both to the originals");

        fire("fileListBtn");
        awaitHistoryPage();
    }

    @Test
    void graphMergesSebumAndHidesElasticityOnRequest() throws Exception {
        // Two sebum entries and a Skin Sensor with HideEla true; the canvas is built on its own,
        // with no page shown.
        JSONArray input = new JSONArray()
                .put(new JSONObject().put("Mode", "SebumT").put("Result", 20).put("GrpTitle", "Oil"))
                .put(new JSONObject().put("Mode", "Skin Sensor").put("Result", "Hyd 57").put("HideEla", true))
                .put(new JSONObject().put("Mode", "SebumU").put("Result", 30));
        JSONArray graphData = graphData(FxApp.fx(() -> {
            ResultGraphCanvas canvas = new ResultGraphCanvas();
            canvas.setData(input);
            return canvas;
        }));
        // Two entries remain: the sensor gives only Hydration, and the two sebum entries become
        // one.
        assertEquals(2, graphData.length());
        assertEquals("Hydration", graphData.getJSONObject(0).getString("Mode"));
        assertEquals(57, graphData.getJSONObject(0).getInt("Result"));
        // The merged entry's Title comes from the first sebum entry's GrpTitle.
        assertEquals("Oil", graphData.getJSONObject(1).getString("Title"));
    }
}
