/*
 * tests the converter end to end by running Main.main on its own thread while the test thread
 * drives its real Swing windows. start waits for the file chooser, checks its title and filter,
 * then approves a given .obj or cancels. When a save happens, closeSavedDialog must dismiss the
 * result dialog before the program thread can finish and be joined. The thread's uncaught
 * exception lands in thrown, and the written header beside the .obj is compared afterwards.
 */
package com.mivonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//drives the program through its real windows, so it needs a display (xvfb-run on a machine without one)
class MainTest {
    @TempDir
    Path dir;
    /**
     * written by the program thread's uncaught handler and read only after join, so a failure
     * inside Main shows up here instead of on the console
     */
    Throwable thrown;//what the program's thread threw, if anything

    @Test
    void triangleMeshInDottedFolderIsWrittenBesideIt() throws Exception {
        Path obj = Files.createDirectories(dir.resolve("a.b")).resolve("cube.obj");
        // the comment and vt lines leave no trace in the header; each face's normal index comes
        // from its first entry, so "1//2" gives 2 and "3/1/1" gives 1, and integer coordinates
        // come back as 0.0
        Files.writeString(obj, "# comment\nv 1.0 0.0 -2.5\nv 0 1 0\nv 0 0 1\nvt 0 0\nvn 0 0 1\nvn 1 0 0\n"
                + "f 1//2 2//2 3//2\nf 3/1/1 2/1/1 1/1/1\n");
        Path header = dir.resolve("a.b").resolve("cube.h");

        Thread program = start(obj, true);
        assertEquals("Saved to " + header, closeSavedDialog());
        program.join(5000);

        assertEquals("const double vertex[3][3] PROGMEM = {{1.0,0.0,-2.5},{0.0,1.0,0.0},{0.0,0.0,1.0}}; \n"
                + "const double normals[2][3] PROGMEM = {{0.0,0.0,1.0},{1.0,0.0,0.0}}; \n"
                + "const uint16_t faces[2][3] PROGMEM = {{1,2,3},{3,2,1}};\n"
                + "const uint16_t normalIndexes[2] PROGMEM = {2,1};", Files.readString(header));
        assertNull(thrown);
    }

    @Test
    void quadInMeshPadsTrianglesWithZero() throws Exception {
        Path obj = dir.resolve("quad.obj");
        // one quad makes the faces array four wide, so the triangle after it gets a trailing 0
        Files.writeString(obj, "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvn 0 0 1\n"
                + "f 1//1 2//1 3//1 4//1\nf 4//1 3//1 1//1\n");

        Thread program = start(obj, true);
        closeSavedDialog();
        program.join(5000);

        String header = Files.readString(dir.resolve("quad.h"));
        assertTrue(header.contains("const uint16_t faces[2][4] PROGMEM = {{1,2,3,4},{4,3,1,0}};\n"), header);
        assertTrue(header.endsWith("const uint16_t normalIndexes[2] PROGMEM = {1,1};"), header);
    }

    @Test
    void faceWithoutNormalPartGetsNormalIndexZero() throws Exception {
        Path obj = dir.resolve("plain.obj");
        // a bare "1" and a "1/1" carry no normal part, so only the third face, "1//1", yields 1
        Files.writeString(obj, "v 0 0 0\nvt 0 0\nvn 0 0 1\nf 1 1 1\nf 1/1 1/1 1/1\nf 1//1 1//1 1//1\n");

        Thread program = start(obj, true);
        closeSavedDialog();
        program.join(5000);

        String header = Files.readString(dir.resolve("plain.h"));
        assertTrue(header.endsWith("const uint16_t normalIndexes[3] PROGMEM = {0,0,1};"), header);
        assertNull(thrown);
    }

    @Test
    void faceWithFiveEntriesThrows() throws Exception {
        Path obj = dir.resolve("five.obj");
        // five entries raise the exception before any dialog opens, so no closeSavedDialog call is
        // made here
        Files.writeString(obj, "v 0 0 0\nvn 0 0 1\nf 1//1 1//1 1//1 1//1 1//1\n");

        Thread program = start(obj, true);
        program.join(5000);

        assertInstanceOf(IllegalArgumentException.class, thrown);
        assertEquals("There are edges with more than 4 sides!", thrown.getMessage());
    }

    @Test
    void cancellingWritesNothing() throws Exception {
        Path obj = dir.resolve("cube.obj");
        Files.writeString(obj, "v 0 0 0\n");

        Thread program = start(obj, false);
        // cancelling must let main return by itself within the five-second join
        program.join(5000);

        assertFalse(program.isAlive());
        assertFalse(Files.exists(dir.resolve("cube.h")));
        assertNull(thrown);
    }

    //starts the program as main does, checks its chooser, then picks obj in it or cancels
    private Thread start(Path obj, boolean approve) throws Exception {
        // main blocks in the modal chooser, so it needs a thread of its own while this thread
        // finds and clicks the windows
        Thread program = new Thread(() -> Main.main(new String[0]));
        program.setUncaughtExceptionHandler((t, e) -> thrown = e);
        program.start();

        JFileChooser chooser = find(JFileChooser.class);
        assertEquals("Select a .obj file", chooser.getDialogTitle());
        assertFalse(chooser.getFileFilter().accept(new File("cube.txt")));
        assertTrue(chooser.getFileFilter().accept(obj.toFile()));
        // Swing components are changed on the event dispatch thread, and invokeAndWait makes the
        // choice land before start returns
        SwingUtilities.invokeAndWait(() -> {
            if (approve) {
                chooser.setSelectedFile(obj.toFile());
                chooser.approveSelection();
            }
            else {
                chooser.cancelSelection();
            }
        });
        return program;
    }

    //reads the message of the "Done!" dialog and closes it with OK
    private String closeSavedDialog() throws Exception {
        JOptionPane pane = find(JOptionPane.class);
        // setting the value closes the dialog, which lets the program's message call return and
        // its thread end
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(pane.getMessage());
    }

    //waits for a showing window that holds a component of this type
    private static <T extends Component> T find(Class<T> type) throws InterruptedException {
        // 200 tries with 50 ms sleeps give each window about ten seconds to appear
        for (int tries = 0; tries < 200; tries++) {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? search(w, type) : null;
                if (found != null) {return found;}
            }
            Thread.sleep(50);
        }
        // fail always throws, so nothing is really returned
        return fail("no window shows a " + type.getSimpleName());
    }

    private static <T extends Component> T search(Container c, Class<T> type) {
        // depth-first, the container itself is matched before its children, and the first hit wins
        if (type.isInstance(c)) {return type.cast(c);}
        for (Component child : c.getComponents()) {
            T found = child instanceof Container ? search((Container) child, type) : null;
            if (found != null) {return found;}
        }
        return null;
    }
}
