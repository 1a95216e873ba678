/*
 * Unit tests for the rules the program rests on: Patient's pipe-separated file line, its change
 * flags and read-time snapshot, its id ordering, PatientComparator's three sort fields, FileLock's
 * lock file and SignOut's id allocation. Each test builds its own objects; only the lock test
 * touches the disk, inside a folder the rule creates for that test.
 */
package edu.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on: the file format, change tracking, ordering, the lock and IDs. */
public class RulesTest {

  /**
   * A fresh folder for each test, so a lock file left by one test cannot make another fail.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Only last name, MRN, room and id vary; every other field gets the same fixed value, so two
   * patients built here with equal arguments hold equal values.
   */
  static Patient patient(String lastname, String MRN, String room, int id) {
    return new Patient(lastname, "F", MRN, room, "A", "S", "C", "X", id);
  }

  @Test public void fileLineRoundTripsKeepsLineBreaksAndRejectsOtherFieldCounts() {
    // Nine fields, then a trailing pipe; the signout field holds backslash-n and backslash-r as
    // two-character escapes, which fromFile turns into real line breaks and toFile turns back, so
    // the line comes out exactly as it went in.
    String line = "3|Doe|Jane|123|4A|Smith|Full|x|a\\nb\\rc|";
    Patient p = Patient.fromFile(line);
    assertEquals(3, p.id);
    assertEquals("Doe", p.lastname);
    assertEquals("Smith", p.attg);
    assertEquals("Full", p.code);
    assertEquals("x", p.contact);
    assertEquals("a\nb\rc", p.signout);
    assertEquals(line, p.toFile());

    p.signout = "a|b";
    // A pipe inside a field would split the line, so toFile writes it as a dot.
    assertEquals("3|Doe|Jane|123|4A|Smith|Full|x|a.b|", p.toFile());

    // Eight fields and ten fields both give null; fromFile accepts exactly nine.
    assertNull(Patient.fromFile("3|Doe|Jane|123|4A|Smith|Full|x|"));
    assertNull(Patient.fromFile("3|Doe|Jane|123|4A|Smith|Full|x|note|extra|"));
  }

  @Test public void updateMarksChangeAndResetFlagsMovesSnapshot() {
    Patient p = patient("Doe", "1", "4A", 1);
    Patient same = patient("Doe", "1", "4A", 1);
    // The same values as the constructor gave, so no change is flagged.
    p.update("Doe", "F", "1", "4A", "A", "S", "C", "X");
    assertFalse(p.isChanged());

    p.update("Doe", "F", "1", "4A", "A", "S", "C", "Y");
    assertTrue(p.isChanged());
    assertEquals("Y", p.contact);
    // isDifferent compares the snapshot taken at read time, not the edited values.
    assertFalse(p.isDifferent(same));
    assertTrue(p.isDifferent(patient("Doe", "2", "4A", 1)));

    // resetFlags clears both the changed and deleted flags and moves the snapshot to the current
    // values, so after it the contact Y differs from same's X.
    p.delete();
    p.resetFlags();
    assertFalse(p.isChanged());
    assertFalse(p.isDeleted());
    assertTrue(p.isDifferent(same));

    Patient other = patient("Roe", "9", "1B", 1);
    // updateFromFile copies other's values and snapshot, so p matches other afterwards.
    p.updateFromFile(other);
    assertEquals("Roe", p.lastname);
    assertFalse(p.isDifferent(other));
  }

  @Test public void compareToOrdersByIdAndPutsCreatedAfterOnTies() {
    Patient one = patient("B", "1", "1", 1);
    Patient two = patient("A", "2", "2", 2);
    Patient created = Patient.create(1);
    assertEquals(-1, one.compareTo(two));
    assertEquals(1, two.compareTo(one));
    assertEquals(0, one.compareTo(patient("C", "3", "3", 1)));
    // On equal ids only the created patient's compareTo puts it after; the read patient reports 0
    // against it.
    assertEquals(1, created.compareTo(one));
    assertEquals(0, one.compareTo(created));
  }

  @Test public void comparatorSortsByLastNameMrnOrRoomAndRejectsOtherFields() {
    Patient a = patient("Ash", "300", "2C", 1);
    Patient b = patient("Bay", "100", "3B", 2);
    Patient c = patient("Cole", "200", "1A", 3);
    Vector v = new Vector(Arrays.asList(c, a, b));
    v.sort(new PatientComparator(PatientComparator.FIELD_LASTNAME));
    assertEquals(Arrays.asList(a, b, c), v);
    v.sort(new PatientComparator(PatientComparator.FIELD_MRN));
    // MRNs compare as strings: 100, 200, 300 gives b, c, a.
    assertEquals(Arrays.asList(b, c, a), v);
    v.sort(new PatientComparator(PatientComparator.FIELD_ROOM));
    assertEquals(Arrays.asList(c, a, b), v);
    try {
      // A field number outside the three constants makes compare throw ClassCastException with
      // this message.
      new PatientComparator(4).compare(a, b);
      throw new AssertionError("field 4 compared");
    } catch (ClassCastException expected) {
      assertEquals("Invalid Comparator Field", expected.getMessage());
    }
  }

  @Test public void lockIsHeldUntilReleasedAndTimedTriesGiveUp() throws Exception {
    // The lock is a second file beside the data file, named as it with .LOCK added.
    File file = new File(tmp.getRoot(), SignOut.FILENAME);
    FileLock mine = new FileLock(file);
    FileLock theirs = new FileLock(file);
    assertTrue(mine.getLock());
    assertTrue(new File(file.getPath() + ".LOCK").exists());
    assertFalse(theirs.getLock());

    long start = System.currentTimeMillis();
    // Three tries 100 ms apart take at least 300 ms before giving up.
    assertFalse(theirs.getLock(3, 100));
    assertTrue(System.currentTimeMillis() - start >= 300);

    mine.releaseLock();
    // Releasing deletes the lock file, so another FileLock on the same path sees it free.
    assertFalse(theirs.isLocked());
    assertTrue(theirs.getLock(3, 100));
    theirs.releaseLock();
  }

  @Test public void nextIdIsMaxPlusOneThenLowestFreeAndDuplicatesAreNotUnique() {
    SignOut so = new SignOut();
    so.patients = new Vector(Arrays.asList(patient("A", "", "", 1), patient("B", "", "", 2),
        patient("C", "", "", 5)));
    // Ids 1, 2 and 5 give the highest plus one: 6.
    assertEquals(6, so.getNextID());
    assertTrue(so.isIDUnique(so.patients, 5));

    // With the highest id at MAX_PT_ID - 1, getNextID returns the lowest unused id instead: 1 and
    // 2 are taken, so 3.
    so.patients.add(patient("D", "", "", SignOut.MAX_PT_ID - 1));
    assertEquals(3, so.getNextID());

    so.patients.add(patient("E", "", "", 2));
    // A second patient with id 2 makes that id no longer unique.
    assertFalse(so.isIDUnique(so.patients, 2));
  }
}
