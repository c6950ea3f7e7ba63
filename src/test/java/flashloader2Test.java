/*
 * Tests flashloader2 end to end: FLDevice is started once on a daemon thread, and each test gets a
 * fresh dialog that is disposed along with its owner Frame afterwards. Helpers walk the component
 * tree to find fields, the notes area and buttons by label, and they fire button actions on the
 * AWT event thread. Each upload deletes the image first, so flashed() sees only what the next
 * reboot writes. All tests share one device and one image path.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives the dialog as a user does, against the device stand-in FLDevice on 127.0.0.1. */
class flashloader2Test
{
    /**
     * JUnit creates one static directory before startDevice and shares it across all tests,
     * holding both the image and the made files.
     */
    @TempDir
    static Path dir;
    static Path image;

    flashloader2 dialog;

    @BeforeAll
    static void startDevice() throws Exception
    {
        image = dir.resolve("flashed.bin");
        Thread device = new Thread(() -> {
            try { FLDevice.main(new String[] { image.toString() }); }
            catch (IOException e) { e.printStackTrace(); }
        });
        // FLDevice.main accepts connections forever, so a daemon thread is needed to let the JVM
        // exit.
        device.setDaemon(true);
        device.start();
        // A successful connect proves the device is listening. The probe socket closes at once,
        // and serve treats that as a closed connection. After 10 s the last connect failure is
        // rethrown.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50))
        {
            try (Socket s = new Socket("127.0.0.1", 4243)) { return; }
            catch (IOException e) { if (System.currentTimeMillis() > end) throw e; }
        }
    }

    @BeforeEach
    void open() throws Exception
    {
        // The components are built on the event thread, and each test gets a new owner Frame.
        EventQueue.invokeAndWait(() -> dialog = new flashloader2(new Frame(), true));
    }

    @AfterEach
    void close()
    {
        dialog.dispose();
        dialog.getOwner().dispose();
    }

    <T extends Component> List<T> find(Container c, Class<T> type, List<T> found)
    {
        // The search is depth-first with parents before children, so the fields come back in tree
        // order. Index 0 is the IP address and index 1 is the filename.
        for (Component child : c.getComponents())
        {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                find((Container) child, type, found);
        }
        return found;
    }

    String notes()
    {
        return find(dialog, TextArea.class, new ArrayList<>()).get(0).getText();
    }

    void press(String label) throws Exception
    {
        // Every button whose label matches gets an action. invokeAndWait returns only after the
        // listener has run, not after any thread that the listener starts.
        for (Button b : find(dialog, Button.class, new ArrayList<>()))
            if (b.getLabel().equals(label))
                EventQueue.invokeAndWait(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label)));
    }

    /** Fills in IP Address and Filename, presses Upload and waits for the upload thread to end. */
    void upload(Path file) throws Exception
    {
        // Removing the old image stops flashed() from reading a previous test's result.
        Files.deleteIfExists(image);
        List<TextField> fields = find(dialog, TextField.class, new ArrayList<>());
        fields.get(0).setText("127.0.0.1");
        fields.get(1).setText(file.toString());
        press("Upload");
        for (long end = System.currentTimeMillis() + 20000; dialog.state != 0; Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "upload still running; notes: " + notes());
    }

    /** Waits for the image the stand-in writes on reboot, at least length bytes, and reads it. */
    byte[] flashed(int length) throws Exception
    {
        // If the file never reaches length, the loop just times out. readAllBytes then returns a
        // short array, which fails the assertion, or throws if the file does not exist.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50))
            if (Files.exists(image) && Files.size(image) >= length)
                break;
        return Files.readAllBytes(image);
    }

    Path makeFile(String name, int length) throws IOException
    {
        byte[] bytes = new byte[length];
        // The generator is seeded with the length, so the same length always gives the same bytes.
        new Random(length).nextBytes(bytes);
        return Files.write(dir.resolve(name), bytes);
    }

    @Test
    void uploadFlashesTheFile() throws Exception
    {
        Path file = makeFile("image.bin", 70000);
        upload(file);
        assertTrue(notes().endsWith("Rebooting (finished)\n"), notes());
        // flashed waits for at least 70000 bytes. assertArrayEquals then also rejects any extra
        // bytes.
        assertArrayEquals(Files.readAllBytes(file), flashed(70000));

        file = makeFile("exact.bin", 1024);
        upload(file);
        assertTrue(notes().endsWith("Rebooting (finished)\n"), notes());
        assertArrayEquals(Files.readAllBytes(file), flashed(1024));
    }

    @Test
    void uploadOfAMissingFileShowsTheErrorAndAnotherUploadCanStart() throws Exception
    {
        upload(dir.resolve("missing.bin"));
        assertTrue(notes().contains("missing.bin"), notes());
        assertFalse(notes().contains("Rebooting"), notes());

        upload(makeFile("small.bin", 100));
        assertTrue(notes().endsWith("Rebooting (finished)\n"), notes());
    }

    @Test
    void rebootReachesTheDevice() throws Exception
    {
        List<TextField> fields = find(dialog, TextField.class, new ArrayList<>());
        fields.get(0).setText("127.0.0.1");
        Files.deleteIfExists(image);
        press("Reboot");
        // Length 0 waits only for the file to exist, because the device may still hold bytes from
        // earlier tests.
        flashed(0);
        assertTrue(Files.exists(image));
    }

    @Test
    void closingTheWindowDisposesTheDialog() throws Exception
    {
        // show() runs on its own thread so this thread can keep polling. The join checks that
        // show() returned after the close.
        Thread shown = new Thread(() -> dialog.show());
        shown.start();
        for (long end = System.currentTimeMillis() + 10000; !dialog.isShowing(); Thread.sleep(50))
            assertTrue(System.currentTimeMillis() < end, "dialog not shown");
        EventQueue.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
        shown.join(10000);
        assertFalse(dialog.isDisplayable());
        assertFalse(shown.isAlive());
    }
}
