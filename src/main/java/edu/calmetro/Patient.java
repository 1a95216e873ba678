package edu.calmetro;

class Patient implements Comparable {

  public String lastname;
  public String firstname;
  public String MRN;
  public String room;
  public String attg;
  public String code;
  public String contact;
  public String signout;
  public int id;

  String oldLN;
  String oldFN;
  String oldMRN;
  String oldRoom;
  String oldSignout;
  String oldAttg;
  String oldCode;
  String oldContact;

  public static final String DELIMITER = "|";

  private boolean isChanged;
  private boolean deleted;
  private boolean created;

  /**
   * Could be called directly to instantiate an existing Patient object
   * or through create() to instantiate a new patient.
   */
  public Patient(String lastname, String firstname, String MRN, String room, String attg,
		 String signout, String code, String contact, int id) {
    this.lastname = lastname;
    this.firstname = firstname;
    this.MRN = MRN;
    this.room = room;
    this.signout = signout;
    this.attg = attg;
    this.code = code;
    this.contact = contact;
    this.id = id;

    // This is a snapshot of the values as read. isDifferent compares against it, and resetFlags
    // moves it forward after a write.
    oldLN = lastname;
    oldFN = firstname;
    oldMRN = MRN;
    oldRoom = room;
    oldSignout = signout;
    oldAttg = attg;
    oldCode = code;
    oldContact = contact;

    isChanged = false;
    deleted = false;
    created = false;
  }

  /**
   * Instantiate a Patient Object from a delimited text of the form:
   * ID|LASTNAME|FIRSTNAME|MRN|ROOM|ATTG|CODE|CONTACT|SIGNOUT|
   * @param line a line from a data file
   */
  public static Patient fromFile(String line) {
    // The -1 limit keeps trailing empty strings. Because every line ends with "|", nine fields
    // split into ten pieces: "3|Doe|Jane|123|4A|Smith|Full|x|note|" gives ten pieces, the last one
    // empty. Any other count returns null.
    String[] pieces = line.split("\\|", -1);
    if (pieces.length != 10) return null;
    // A non-numeric id throws NumberFormatException here instead of returning null.
    int id = Integer.parseInt(pieces[0]);

    String lastname = pieces[1];
    String firstname = pieces[2];
    String MRN = pieces[3];
    String room = pieces[4];
    String attg = pieces[5];
    String code = pieces[6];
    String contact = pieces[7];
    // This reverses the escaping in toFile, turning the two-character sequences \n and \r back
    // into line breaks.
    String signout = pieces[8].replaceAll("\\\\n", "\n");

    signout = signout.replaceAll("\\\\r", "\r");
    pieces = null;

    // The constructor takes signout before code and contact, unlike the file order.
    return new Patient(lastname, firstname, MRN, room, attg, signout, code, contact, id);
  }

  /**
   * Static method to create a new patient object.
   * @param id the ID for this new patient
   */
  public static Patient create(int id) {
    Patient p = new Patient("", "", "", "", "", "","","",id);
    p.created = true;
    return p;
  }

  /**
   * Mark an item as deleted.
   */
  public void delete() {
    deleted = true;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isCreated() {
    return created;
  }

  /**
   * Update the stored data values. Set is changed
   */
  public void update(String lastname, String firstname, String MRN, String room, String attg,
		     String signout, String code, String contact) {
    // Fields must be non-null because equals is called on them. Once set, isChanged stays true
    // until resetFlags.
    if (! this.lastname.equals(lastname)) {
      isChanged = true;
      this.lastname = lastname;
    }
    if (! this.firstname.equals(firstname)) {
      isChanged = true;
      this.firstname = firstname;
    }
    if (! this.MRN.equals(MRN)) {
      isChanged = true;
      this.MRN = MRN;
    }
    if (! this.room.equals(room)) {
      isChanged = true;
      this.room = room;
    }
    if (! this.attg.equals(attg)) {
      isChanged = true;
      this.attg = attg;
    }
    if (! this.signout.equals(signout)) {
      isChanged = true;
      this.signout = signout;
    }
    if (! this.code.equals(code)) {
      isChanged = true;
      this.code = code;
    }
    if (! this.contact.equals(contact)) {
      isChanged = true;
      this.contact = contact;
    }
  }

  /**
   * Update the values stored in this object from p. Reset flags.
   */
   public void updateFromFile(Patient p) {
    lastname = p.lastname;
    firstname = p.firstname;
    MRN = p.MRN;
    room = p.room;
    attg = p.attg;
    signout = p.signout;
    code = p.code;
    contact = p.contact;
    resetFlags();
  }

  public boolean isChanged() {
    return isChanged;
  }

  /**
   * Return a "|" delimited String.
   */
  public String toFile() {
    StringBuffer sb = new StringBuffer();
    // Field order must match the indexes read in fromFile.
    // A "|" in any field becomes ".", so that character does not survive a save and reload.
    sb.append(id + DELIMITER);
    sb.append(lastname.replaceAll("\\|", ".") + DELIMITER);
    sb.append(firstname.replaceAll("\\|", ".") + DELIMITER);
    sb.append(MRN.replaceAll("\\|", ".") + DELIMITER);
    sb.append(room.replaceAll("\\|", ".") + DELIMITER);
    sb.append(attg.replaceAll("\\|", ".") + DELIMITER);
    sb.append(code.replaceAll("\\|", ".") + DELIMITER);
    sb.append(contact.replaceAll("\\|", ".") + DELIMITER);
    // Only signout has line breaks to escape.
    sb.append(signout.
	      replaceAll("\n", "\\\\n").
	      replaceAll("\r", "\\\\r").
	      // reduce all | characters to avoid corrupting other fields
	      replaceAll("\\|", ".") +
	      DELIMITER);

    return sb.toString();
  }
    
  public String toString() { 
    return lastname + ", " + firstname + " (" + MRN+ ")";
  }
  

  /**
   * Force Patient objects to be sorted by id number, first occurrence first
   */
  public int compareTo(Object o) {
    Patient p2 = (Patient) o;
    // With equal ids, this returns 1 when this object came from create(), placing it after the
    // other one. Otherwise it returns 0.
    if (id < p2.id) return -1;
    else if (id == p2.id) {
      if (created) return 1;
      return 0;
    }
    else return 1;
  }

  /**
   * Compares the last stored values of this object with p2. If there is a
   * difference in any of the data fields, return true
   */
  public boolean isDifferent(Patient p2) {
    if (oldLN.equals(p2.lastname) &&
	oldFN.equals(p2.firstname) &&
	oldMRN.equals(p2.MRN) &&
	oldRoom.equals(p2.room) &&
	oldAttg.equals(p2.attg) &&
	oldSignout.equals(p2.signout) &&
	oldCode.equals(p2.code) &&
	oldContact.equals(p2.contact))
      return false;
    else return true;
  }

  /**
   * Set flags to the current values. This enables flags to remember the last
   * write to disk, not just initial read
   */
  public void resetFlags() {
    // Clearing created and deleted means the object then counts as an existing, stored record.
    deleted = false;
    created = false;
    isChanged = false;
    oldLN = lastname;
    oldFN = firstname;
    oldMRN = MRN;
    oldRoom = room;
    oldAttg = attg;
    oldSignout = signout;
    oldCode = code;
    oldContact = contact;
  }
}
