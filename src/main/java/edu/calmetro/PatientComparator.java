package edu.calmetro;

import java.util.Comparator;

/**
 * Class implements the Comparator interface to sort patient objects by last name, MRN or room.
 */
class PatientComparator implements Comparator {

  public static final int FIELD_LASTNAME = 1;
  public static final int FIELD_MRN = 2;
  public static final int FIELD_ROOM = 3;
  
  int field;

  /**
   * Values other than the three constants are accepted here, but they make compare throw
   * ClassCastException.
   */
  public PatientComparator(int field) {
    this.field = field;
  }

  public int compare(Object o1, Object o2) {
    Patient p1 = (Patient) o1;
    Patient p2 = (Patient) o2;

    // This uses plain String.compareTo, which is case-sensitive and character by character, so
    // room "10" sorts before "9".
    if (field == FIELD_LASTNAME) { return p1.lastname.compareTo(p2.lastname); }
    else if (field == FIELD_MRN) { return p1.MRN.compareTo(p2.MRN); }
    else if (field == FIELD_ROOM) { return p1.room.compareTo(p2.room); }
    else throw new ClassCastException("Invalid Comparator Field");
  }

  /**
   * Return true if the type of Comparator and the field being compared are the same
   * @param o Object to compare
   */
  public boolean equals(Object o) {
    if (o instanceof PatientComparator &&
	((PatientComparator)o).field == field) {
      return true;
    } else { return false; }
  }
}
