package edu.calmetro;

import java.io.File;

class FileLock {

  private File file;
  private File lockfile;

  public FileLock(File file) {
    this.file = file;
    this.lockfile = new File(file.getPath() + ".LOCK");
  }

  /**
   * Checks for, and sets the lock if not currently set. 
   * non-blocking
   */ 
  public boolean getLock() {
    // The lock is held while the .LOCK file exists. If another process creates that file between
    // the check and createNewFile, setLock returns false.
    if (!isLocked()) return setLock();
    return false;
  }

  /**
   * Blocking. Tries to get the lock until it obtains the lock or "tries" runs out
   * @param tries Maximum number of times to try to get the lock
   * @param ms Timeout between tries
   * @return true if lock obtained. false if max number reached
   */  
  public boolean getLock(int tries, int ms) {
    boolean locked = false;
    // With tries of zero or less, no attempt is made and false is returned.
    for (int i=0; i<tries; i++) {
      locked = getLock();
      if (locked) return true;

      try {
	Thread.sleep(ms);
      }
      catch (InterruptedException ie) {
	// On interrupt, make one last non-blocking attempt and return its result instead of sleeping
	// again.
	return getLock();
      }
    }
    return false;
  }


  public void releaseLock() {
    lockfile.delete();
  }

  public boolean isLocked() {
    return lockfile.exists();
  }

  private boolean setLock() {
    try {
      return lockfile.createNewFile();
    }
    catch (Exception e) { return false; }
  }
}
