/*
 * End-to-end tests that start SignOut through main on a temporary folder holding a four-line file,
 * find the new SignOut frame, and get the SignOut object back from its Save button's listener. The
 * helpers run each click, selection and typed edit on the event thread through invokeAndWait, so
 * the step has finished before the test reads list rows, field text, the border title or the file.
 * Buttons that open a modal dialog go through Dialogs.press, which clicks the answer from another
 * thread. Two instances started on one folder stand in for two users sharing the file; setUp
 * rewrites the file and closeWindows disposes every window a test opened.
 */
package edu.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** One test a job, through SignOut started as a user starts it and driven through its listeners. */
public class SignOutTest {

  /**
   * The file's first line is the header, marked by the leading >>; the program holds it without
   * that mark, and each <p> is a line break in the header dialog.
   */
  static final String HEADER = ">>Team A<p>Call 555";
  /**
   * The signout field holds an escaped line break that the program shows as a real one.
   */
  static final String DOE = "1|Doe|Jane|123|4A|Smith|Full|x1|line1\\nline2|";
  static final String ROE = "2|Roe|Rick|456|3B|Jones|DNR|x2|note|";
  static final String ASH = "3|Ash|Amy|789|2C|Lee|Full|x3|ok|";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File dir;
  File file;
  /**
   * Windows open before the test, so closeWindows disposes only the ones this test opened.
   */
  Set<Window> before;

  @Before public void setUp() throws Exception {
    dir = tmp.getRoot();
    file = new File(dir, SignOut.FILENAME);
    // Ids 1, 2 and 3 in that order, so Add gives id 4.
    Files.write(file.toPath(), Arrays.asList(HEADER, DOE, ROE, ASH));
    before = new HashSet<>(Arrays.asList(Window.getWindows()));
  }

  @After public void closeWindows() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) if (!before.contains(w)) w.dispose();
    });
  }

  /** Starts the program in its own window on dir, as main does. */
  SignOut start() {
    // Windows known before this call, so that when a second instance is started its new frame is
    // picked and not the first one.
    Set<Window> known = new HashSet<>(Arrays.asList(Window.getWindows()));
    SignOut.main(new String[] { dir.getPath() });
    for (Window w : Window.getWindows()) {
      if (!known.contains(w) && w instanceof Frame && "SignOut".equals(((Frame) w).getTitle())) {
        // The program's buttons report to the SignOut that main made.
        return (SignOut) Dialogs.button((Frame) w, "Save").getActionListeners()[0];
      }
    }
    // main opened no new frame titled SignOut.
    throw new AssertionError("no window opened");
  }

  static void onEdt(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

  static void press(SignOut so, String text) throws Exception {
    // Finds the button by its text anywhere inside the program's panel.
    onEdt(() -> Dialogs.button(so.p, text).doClick());
  }

  /** Presses button, then answer in the dialog that it shows; returns that dialog's message. */
  static String answer(SignOut so, String button, String answer) throws Exception {
    return Dialogs.press(answer, () -> Dialogs.button(so.p, button).doClick());
  }

  /** Types text into field as a user does: the field gains focus, is edited, then loses focus. */
  static void type(SignOut so, JTextComponent field, String text) throws Exception {
    // The program stores an edit when the field loses focus, as
    // editedFieldIsStoredOnFocusLostAndSaved checks, so setText alone would leave the patient
    // unchanged; gaining focus first follows the order a real focus change gives.
    onEdt(() -> {
      so.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
      field.setText(text);
      so.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    });
  }

  static void select(SignOut so, int row) throws Exception {
    // The selection change fills the fields with that patient, as selectingRowFillsFields checks.
    onEdt(() -> so.lPatients.setSelectedIndex(row));
  }

  static List<String> rows(SignOut so) {
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < so.lPatients.getModel().getSize(); i++)
      rows.add(String.valueOf(so.lPatients.getModel().getElementAt(i)));
    return rows;
  }

  static String border(SignOut so) {
    // The list's titled border counts the listed patients, as in Patients (3).
    return ((TitledBorder) so.spLP.getBorder()).getTitle();
  }

  List<String> lines() throws Exception {
    return Files.readAllLines(file.toPath());
  }

  @Test public void mainOpensWindowListingPatientsInFileOrder() throws Exception {
    // Roe, id 2, comes before Doe, id 1, to show that the list keeps file order.
    Files.write(file.toPath(), Arrays.asList(HEADER, ROE, DOE));
    SignOut so = start();
    Frame frame = (Frame) SwingUtilities.getWindowAncestor(so.p);
    assertEquals("SignOut", frame.getTitle());
    assertTrue(frame.isShowing());
    assertEquals(Arrays.asList("Roe, Rick (456)", "Doe, Jane (123)"), rows(so));
    assertEquals("Patients (2)", border(so));
    // The first row is selected on start and its fields are filled.
    assertEquals(0, so.lPatients.getSelectedIndex());
    assertEquals("Roe", so.tfLN.getText());
    assertEquals("note", so.taSO.getText());

    // With no file the program lists one blank patient, which shows as a comma and empty brackets.
    file.delete();
    SignOut empty = start();
    assertEquals(Arrays.asList(",  ()"), rows(empty));
    assertEquals("Patients (1)", border(empty));
    assertEquals("", empty.tfLN.getText());
  }

  /**
   * Builds SignOut as an applet, without main: the stub answers only the path parameter, returns
   * the given URL as code base and document base, and has no applet context; init then reads the
   * file.
   */
  SignOut applet(String path, URL codeBase) {
    SignOut so = new SignOut();
    so.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return codeBase; }
      public URL getCodeBase() { return codeBase; }
      public String getParameter(String name) { return "path".equals(name) ? path : null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    so.init();
    return so;
  }

  @Test public void initTakesFolderFromPathParameterOrElseCodeBase() throws Exception {
    File other = tmp.newFolder("other");
    Files.write(new File(other, SignOut.FILENAME).toPath(), Arrays.asList(">>", ASH));

    // With the path parameter set, the file comes from that folder and not from the code base.
    SignOut byPath = applet(other.getPath(), dir.toURI().toURL());
    assertEquals(Arrays.asList("Ash, Amy (789)"), rows(byPath));
    assertEquals("Ash", byPath.tfLN.getText());

    // With no path parameter, the folder comes from the code base URL.
    SignOut byCodeBase = applet(null, dir.toURI().toURL());
    assertEquals(Arrays.asList("Doe, Jane (123)", "Roe, Rick (456)", "Ash, Amy (789)"), rows(byCodeBase));
    assertEquals("Patients (3)", border(byCodeBase));
  }

  @Test public void selectingRowFillsFields() throws Exception {
    SignOut so = start();
    select(so, 1);
    assertEquals("Roe", so.tfLN.getText());
    assertEquals("3B", so.tfRoom.getText());
    select(so, 0);
    assertEquals("Jane", so.tfFN.getText());
    assertEquals("Smith", so.tfAttg.getText());
    assertEquals("Full", so.tfCode.getText());
    assertEquals("x1", so.tfContact.getText());
    // The escaped line break read from the file shows as a real one.
    assertEquals("line1\nline2", so.taSO.getText());
  }

  @Test public void editedFieldIsStoredOnFocusLostAndSaved() throws Exception {
    SignOut so = start();
    select(so, 1);
    type(so, so.tfLN, "Rowe");
    type(so, so.taSO, "new\nplan");
    type(so, so.tfRoom, "3|B");
    // The row text follows the edited last name as soon as focus leaves the field.
    assertEquals("Rowe, Rick (456)", rows(so).get(1));
    press(so, "Save");
    // Only Roe's line changes: the pipe in the room is written as a dot and the line break as an
    // escape.
    assertEquals(Arrays.asList(HEADER, DOE, "2|Rowe|Rick|456|3.B|Jones|DNR|x2|new\\nplan|", ASH), lines());
  }

  @Test public void addAppendsBlankPatientWithNextIdAndSaveWritesIt() throws Exception {
    SignOut so = start();
    press(so, "Add");
    // Add appends a blank patient at the end and selects it.
    assertEquals(3, so.lPatients.getSelectedIndex());
    assertEquals("Patients (4)", border(so));
    assertEquals("", so.tfLN.getText());
    type(so, so.tfLN, "New");
    type(so, so.tfMRN, "999");
    assertEquals("New,  (999)", rows(so).get(3));
    press(so, "Save");
    // The new patient gets id 4, the highest plus one, and its empty fields come out as empty
    // pipes.
    assertEquals("4|New||999||||||", lines().get(4));
  }

  @Test public void deleteAsksAndYesRemovesPatientFromListAndFile() throws Exception {
    SignOut so = start();
    select(so, 1);
    String no = answer(so, "Delete", "No");
    // The question names the first name, then the last name; answering No leaves all three rows.
    assertEquals("Are you sure you want to delete Rick Roe?", no);
    assertEquals(3, rows(so).size());

    answer(so, "Delete", "Yes");
    assertEquals(Arrays.asList("Doe, Jane (123)", "Ash, Amy (789)"), rows(so));
    assertEquals("Patients (2)", border(so));
    // The selection stays at index 1, which now holds Ash.
    assertEquals("Ash", so.tfLN.getText());
    press(so, "Save");
    assertEquals(Arrays.asList(HEADER, DOE, ASH), lines());
  }

  @Test public void saveWritesFileAndBackupAndMergesAnotherUsersSave() throws Exception {
    SignOut mine = start();
    // A second instance on the same folder plays another user who read the same file.
    SignOut theirs = start();
    // theirs starts with row 0, Doe, selected.
    type(theirs, theirs.tfLN, "Dow");           // Doe: changed there only
    select(theirs, 1);
    type(theirs, theirs.taSO, "their note");    // Roe: changed in both
    press(theirs, "Add");
    type(theirs, theirs.tfLN, "Bay");
    press(theirs, "Save");

    select(mine, 1);
    type(mine, mine.taSO, "my note");
    // theirs changed Roe after mine read it, so mine's save asks before overwriting; Yes keeps
    // mine's note.
    String asked = answer(mine, "Save", "Yes");
    assertTrue(asked.contains("Rick Roe has been changed. Do you want to overwrite"));
    // The merge keeps Dow and the new Bay from theirs, since mine did not touch those rows, and
    // mine's note for Roe.
    List<String> saved = Arrays.asList(HEADER, "1|Dow|Jane|123|4A|Smith|Full|x1|line1\\nline2|",
        "2|Roe|Rick|456|3B|Jones|DNR|x2|my note|", ASH, "4|Bay||||||||");
    assertEquals(saved, lines());
    // The backup's name is today's date as yyMMdd followed by the file name, and it holds the same
    // lines.
    File backup = new File(dir, new SimpleDateFormat("yyMMdd").format(new Date()) + SignOut.FILENAME);
    assertEquals(saved, Files.readAllLines(backup.toPath()));
    assertEquals("Patients (4)", border(mine));

    // Reloads the file so that theirs starts from what mine saved.
    press(theirs, "Refresh");
    select(theirs, 1);
    type(theirs, theirs.taSO, "their second note");
    press(theirs, "Save");
    select(mine, 1);
    type(mine, mine.taSO, "my second note");
    answer(mine, "Save", "No");
    // Answering No keeps the other user's saved note in the file, and after reselecting, mine
    // shows it too.
    assertEquals("2|Roe|Rick|456|3B|Jones|DNR|x2|their second note|", lines().get(2));
    select(mine, 1);
    assertEquals("their second note", mine.taSO.getText());
  }

  @Test public void refreshShowsAnotherUsersSavedChangesAndHeader() throws Exception {
    SignOut mine = start();
    SignOut theirs = start();
    type(theirs, theirs.tfLN, "Dow");
    select(theirs, 1);
    answer(theirs, "Delete", "Yes");
    press(theirs, "Add");
    type(theirs, theirs.tfLN, "Bay");
    // Sets the header directly, without the header dialog.
    theirs.header = "Night team";
    press(theirs, "Save");

    press(mine, "Refresh");
    // Refresh replaces mine's rows with the saved ones: Doe renamed, Roe gone and Bay added, with
    // the first row's fields and the header reloaded.
    assertEquals(Arrays.asList("Dow, Jane (123)", "Ash, Amy (789)", "Bay,  ()"), rows(mine));
    assertEquals("Patients (3)", border(mine));
    assertEquals("Dow", mine.tfLN.getText());
    assertEquals("Night team", mine.header);
  }

  @Test public void headerDialogShowsLineBreaksAndOkStoresTextCancelKeepsIt() throws Exception {
    SignOut so = start();
    String[] shown = new String[1];
    Dialogs.press("Cancel", d -> {
      JTextArea area = ((HeaderInput) d).taHeader;
      shown[0] = area.getText();
      area.setText("changed");
    }, () -> Dialogs.button(so.p, "Header...").doClick());
    // The dialog shows each <p> as a line break; Cancel leaves the stored header as it was,
    // whatever was typed.
    assertEquals("Team A\nCall 555", shown[0]);
    assertEquals("Team A<p>Call 555", so.header);

    Dialogs.press("OK", d -> ((HeaderInput) d).taHeader.setText("Day team\nPager 7"),
        () -> Dialogs.button(so.p, "Header...").doClick());
    // OK turns the typed line breaks back into <p>.
    assertEquals("Day team<p>Pager 7", so.header);
    press(so, "Save");
    assertEquals(">>Day team<p>Pager 7", lines().get(0));
  }

  @Test public void printSendsFaceSheetAndSignOutPagesToPrinter() throws Exception {
    // PDFs are looked for in the PDF folder under the home directory; files already there are
    // ignored.
    File pdfs = new File(System.getProperty("user.home"), "PDF");
    Set<String> old = new HashSet<>(Arrays.asList(pdfs.list() == null ? new String[0] : pdfs.list()));
    SignOut so = start();
    // The print dialog is answered with its Print button.
    answer(so, "Print", "Print");

    List<String> texts = new ArrayList<>();
    long end = System.currentTimeMillis() + 60000;
    // A PDF that cups-pdf is still writing reads as empty, so the wait goes on until both have text.
    while ((texts.size() < 2 || texts.contains("")) && System.currentTimeMillis() < end) {
      Thread.sleep(500);
      texts.clear();
      for (String name : pdfs.list() == null ? new String[0] : pdfs.list())
        if (!old.contains(name) && name.endsWith(".pdf")) texts.add(pdfText(new File(pdfs, name)));
    }
    // Exactly two new PDFs: the face sheet and the signout pages, told apart by those words in
    // their text.
    assertEquals(2, texts.size());
    String face = texts.stream().filter(t -> t.contains("FaceSheet")).findFirst().orElse("");
    String signout = texts.stream().filter(t -> t.contains("SignOut")).findFirst().orElse("");
    // The face sheet lists patients by room: 2C, 3B, 4A.
    assertTrue(face, face.matches("(?s).*Ash.*Roe.*Doe.*"));
    assertTrue(signout, signout.contains("Jane") && signout.contains("Rick") && signout.contains("Amy"));
    // Both lines of Doe's signout appear on the printed pages.
    assertTrue(signout, signout.contains("line1") && signout.contains("line2"));
  }

  /** The PDF's text with blanks removed, since bold letters may come out spaced. */
  static String pdfText(File pdf) throws Exception {
    // The dash makes pdftotext write the text to standard output.
    Process p = new ProcessBuilder("pdftotext", pdf.getPath(), "-").start();
    String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // The output is read to the end before waiting, so the process cannot stall on a full pipe.
    p.waitFor(30, TimeUnit.SECONDS);
    // Splitting on runs of whitespace and joining with nothing removes every blank.
    return Arrays.stream(text.split("\\s+")).collect(Collectors.joining());
  }

  @Test public void saveWhileFileOrBackupLockedReportsAndLeavesFile() throws Exception {
    SignOut so = start();
    type(so, so.tfLN, "Changed");
    File lock = new File(dir, SignOut.FILENAME + ".LOCK");
    File backup = new File(dir, new SimpleDateFormat("yyMMdd").format(new Date()) + SignOut.FILENAME);
    // A lock file made by hand stands for another user holding the lock; createNewFile returns
    // true only if none was there.
    assertTrue(lock.createNewFile());
    List<String> was = lines();
    String error = answer(so, "Save", "OK");
    assertTrue(error.contains("Unable to obtain lock"));
    assertEquals(was, lines());
    // The other user's lock stays in place, no backup is written and the edit does not reach the
    // file.
    assertTrue(lock.exists());
    assertFalse(backup.exists());
    assertFalse(lines().get(1).contains("Changed"));

    lock.delete();
    // Now the data file is free but the backup's own lock file, its path plus .LOCK, is held.
    assertTrue(new File(backup.getPath() + ".LOCK").createNewFile());
    assertTrue(answer(so, "Save", "OK").contains("Unable to obtain lock"));
    assertEquals(was, lines());
    // The failed save does not leave the data file's lock behind.
    assertFalse(lock.exists());
  }
}
