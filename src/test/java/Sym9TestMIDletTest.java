/*
 * Tests Sym9TestMIDlet by launching it through MicroEmulator's Headless host and reading the
 * resulting Form and console output. Each test redirects System.out into a buffer first and
 * restores it afterwards. The start helper launches with a given class path and polls until a Form
 * is showing. The tests then check several things: the sorted property listing, that exit and
 * destroyApp return to the Launcher, that pause and resume leave the Form untouched, how a props
 * file is parsed, and the error shown when that file is absent.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.ui.CommandUI;

// Runs the MIDlet in MicroEmulator's headless host, as a phone would run it.
public class Sym9TestMIDletTest {
    /**
     * Resolved against the working directory; the compiled MIDlet must be here for every test.
     */
    private static final String CLASSES = new File("target/classes").getAbsolutePath();
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Saved per instance; JUnit builds a new instance for each test, so restoreConsole puts back
     * the stream in use before that test.
     */
    private final PrintStream out = System.out;

    @Before
    public void captureConsole() {
        // Autoflush makes console.size() reflect each println at once.
        System.setOut(new PrintStream(console, true));
    }

    @After
    public void restoreConsole() {
        System.setOut(out);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Starts the MIDlet with these class folders and waits for the Form that ends startApp.
    private static Form start(String dirs) throws Exception {
        Headless.main(new String[] {"--appclasspath", dirs, "Sym9TestMIDlet"});
        // At most 100 polls 50 ms apart, so about 5 seconds, stopping early once a Form is
        // current.
        for (int i = 0; i < 100 && !(display().getCurrent() instanceof Form); i++) {
            Thread.sleep(50);
        }
        return (Form) display().getCurrent();
    }

    private static String text(Form form, int i) {
        return ((StringItem) form.get(i)).getText();
    }

    @Test
    public void startListsTheSetPropertiesSorted() throws Exception {
        Form form = start(CLASSES);
        assertEquals("Properties Test", form.getTitle());
        assertEquals("System Properties:\n", text(form, 0));
        // Strict compareTo rejects duplicate labels as well as unsorted ones.
        String last = "";
        String labels = "";
        for (int i = 1; i < form.size(); i++) {
            String label = form.get(i).getLabel();
            assertTrue(label.compareTo(last) > 0);
            assertEquals(MIDletSystemProperties.getProperty(label), text(form, i));
            last = label;
            // The trailing space makes the contains check match the whole name, not a prefix.
            labels += label + " ";
        }
        assertTrue(labels.contains("microedition.platform "));
    }

    @Test
    public void exitAndDestroyReturnToTheLauncher() throws Exception {
        Form form = start(CLASSES);
        CommandUI exit = (CommandUI) display().getCurrentUI().getCommandsUI().get(0);
        display().commandAction(exit.getCommand(), form);
        // After the exit command, the bridge's current MIDlet is the Launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        start(CLASSES);
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void resumeKeepsTheForm() throws Exception {
        Form form = start(CLASSES);
        int items = form.size();
        // Recorded so the final check proves the resume printed nothing.
        int printed = console.size();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        access.pauseApp();
        access.startApp();
        // Gives any asynchronous restart time to run before asserting.
        Thread.sleep(500);
        assertSame(form, display().getCurrent());
        assertEquals(items, form.size());
        assertEquals(printed, console.size());
    }

    @Test
    public void listingSkipsCommentsSplitsLinesAndSortsByCodeUnit() throws Exception {
        Path dir = Files.createTempDirectory("props");
        // Covers a comment line, a CRLF ending, an inner '#', an uppercase name and no final
        // newline; by code unit "Zed" sorts before "a#b" because 'Z' (0x5A) precedes 'a' (0x61).
        Files.write(dir.resolve("props"), "# names\nzz.unset\r\na#b\nZed\nmicroedition.platform".getBytes("UTF-8"));
        // The temporary folder comes first, so its props is found ahead of any in CLASSES.
        Form form = start(dir + File.pathSeparator + CLASSES);
        // The host prints where each line came from on a line of its own, indented.
        String listing = console.toString().replaceAll("(?m)^\\s.*\\n", "");
        String platform = MIDletSystemProperties.getProperty("microedition.platform");
        assertTrue(listing.endsWith("\nZed=null\na#b=null\nmicroedition.platform=" + platform + "\nzz.unset=null\n"));
        assertFalse(listing.contains("# names"));
        // Only microedition.platform has a value, so the Form holds the header plus one item.
        assertEquals(2, form.size());
        assertEquals(platform, text(form, 1));
    }

    @Test
    public void missingPropsShowsTheError() throws Exception {
        Path dir = Files.createTempDirectory("classes");
        // Only the class is copied, with no props file, so loading fails and the Form holds the
        // exception name alone.
        Files.copy(Paths.get(CLASSES, "Sym9TestMIDlet.class"), dir.resolve("Sym9TestMIDlet.class"));
        Form form = start(dir.toString());
        assertEquals(1, form.size());
        assertEquals("java.lang.NullPointerException", text(form, 0));
    }
}
