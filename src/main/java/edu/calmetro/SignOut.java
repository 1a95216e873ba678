/*
 * Keeps a patient sign-out list in a shared text file named by FILENAME, and runs either as an
 * applet or in its own window. Both main and init choose the file location and then call loadFile
 * before createGUI, because createGUI builds the JList over the lmPatients model that loadFile
 * creates. Edits move from the text fields into the selected Patient when a field loses focus.
 * Save and Refresh reread the file under a FileLock, merge it with the in-memory patients and ask
 * the user about each conflict. Print builds HTML face and sign-out sheets ordered by room.
 */
package edu.calmetro;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A single instance is the listener for every button, the list selection and all eight edit
 * fields; actionPerformed tells the buttons apart by their action command strings.
 */
public class SignOut extends JApplet implements ActionListener, ListSelectionListener, FocusListener {
	
	/**
	 * Set by main or init before loadFile runs; every later save and refresh reads and rewrites
	 * this same file.
	 */
	File file;
	public static final String FILENAME = "signout.txt";
	
	JFileChooser fc;
	JPanel p;
	JList lPatients;
	/**
	 * Shows only the patients still listed; a deleted patient leaves this model at once but stays
	 * in patients until a save drops it or a refresh finds it gone from the file.
	 */
	DefaultListModel lmPatients;
	JScrollPane spLP;
	JTextField tfLN;
	JTextField tfFN;
	JTextField tfMRN;
	JTextField tfRoom;
	JTextField tfAttg;
	JTextField tfContact;
	JTextField tfCode;
	JTextArea taSO;
	
	/**
	 * Save and refresh sort this vector and then binary search it, so it must stay in natural
	 * order while they run; that is why patients new in the file are inserted at -idx-1 rather
	 * than appended.
	 */
	Vector patients;
	/**
	 * Text of the file's line that starts with >>, without the marker; a save writes it back as
	 * the first line of both the file and the backup.
	 */
	String header;
	/**
	 * Patient captured when an edit field gains focus and written to when it loses focus; null
	 * means there is no pending edit.
	 */
	Patient selectedPt;
	
	/**
	 * Bound used by getNextID: below it new IDs count up from the largest ID, and at it they fall
	 * back to the lowest free ID.
	 */
	public static final int MAX_PT_ID = 10000;
	
	 public static void main(String[] args) {
	    SignOut so = new SignOut();
	    File file;
	    try {
	    	// The first argument is taken as a directory, and the file FILENAME is placed in it.
	    	if(args.length>0) {
	    		//Path was passed as an arg, use that
	    		file = new File(args[0],FILENAME);
	    	} else {
	    		//No path provided, use the directory containing the program
	    		File path = new File(URLDecoder.decode(so.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(),"UTF-8"));
	    		// The code-source location is URL-encoded, so it is decoded before File uses it,
	    		// for example turning %20 back into a space; its parent directory then holds the
	    		// file.
	    		file = new File(path.getParent(), FILENAME);
	    	}
	    } catch(UnsupportedEncodingException uee) {
			// Java always supports UTF-8, so this branch is not expected to run; if it does, main
			// returns before any window is made.
			JOptionPane.showMessageDialog(null,"I/O Error: "+uee.toString());
			return;
	    }
		so.file = file;
		
		System.out.println(file);
		
		JFrame window = new JFrame("SignOut");
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		window.setSize(new Dimension(700,500)); 
		
		so.loadFile(file);
		so.createGUI(window.getContentPane());
		
		window.pack();
		window.setVisible(true);
	 }
	 
	 @Override
	 public void init() {
		    try {
		    	//Get file location from path parameter if given, otherwise from the code base
		    	if(this.getParameter("path")!=null) {
		    		file = new File(this.getParameter("path"), FILENAME);
		    	} else {
		    		// getCodeBase gives the applet's URL directory; its path part is decoded so
		    		// that escaped characters become real ones before File uses it.
		    		file = new File(URLDecoder.decode(getCodeBase().getFile(),"UTF-8"), FILENAME);
		    	}
		    } catch(UnsupportedEncodingException uee) {
				// createGUI has not run yet, so p is still null here and the dialog has no parent
				// component.
				JOptionPane.showMessageDialog(p,"I/O Error: "+uee.toString());
	    		return;
		    }
		    
		    loadFile(file);
		    createGUI(this.getContentPane());
	  }
	 
	 /**
	  * Rebuilds patients, header and lmPatients from scratch, so a missing file gives an empty
	  * list and a blank header; createGUI then adds one blank patient.
	  */
	 private void loadFile(File file) {
		 //read data from file;
		 patients = new Vector();
		 header="";
		 lmPatients = new DefaultListModel();
		 if(file.exists()) {
			 FileLock fl = null;
			 BufferedReader in = null;
			 try {
				 FileLock lock = new FileLock(file);
				 // A lock that cannot be taken is turned into an IOException, so that the single
				 // catch block does all the closing and releasing.
				 if(!lock.getLock(10, 50))
					 throw new IOException("Unable to obtain lock on file " + file);
				 fl = lock;
				 in = new BufferedReader(new FileReader(file));
				 String line;
				 while((line = in.readLine()) != null) {
					 // Only the last header line read is kept when the file has more than one.
					 if(line.startsWith(">>")) {
						 header = line.substring(2);
					 } else {
						 // Lines that fromFile rejects with null are skipped, so they are lost the
						 // next time the file is saved.
						 Patient p = Patient.fromFile(line);
						 if(p != null) {
							 patients.add(p);
							 lmPatients.addElement(p);
						 }
					 }
				 }
				 in.close();
				 fl.releaseLock();
			 } catch(IOException ioe) {
				 try {
					 if(in != null) in.close();
				 } catch(IOException ioe2) {
				 }
				 if(fl != null) fl.releaseLock();
				JOptionPane.showMessageDialog(this.p,"I/O Error: "+ioe.toString());
		 		return;
			 }
		 }
	 }
	 
	 /**
	  * Lays out the list and its buttons on the left and the edit fields on the right; every field
	  * registers this object as focus listener, so edits are committed in focusLost.
	  */
	 private void createGUI(Container container) {
		 //Create GUI
		 this.setBackground(Color.white);
		 
		 p = new JPanel();
		 p.setBackground(Color.white);
		 //Box Layout - 2 columns, 1st: patient list + buttons, 2nd: patient information
		 p.setLayout(new BoxLayout(p,BoxLayout.X_AXIS));
		 
		 //Patient List + Add button + Delete button
		 JPanel pLeft = new JPanel();
		 pLeft.setLayout(new BoxLayout(pLeft,BoxLayout.Y_AXIS));//Patient List + Buttons
		 lPatients = new JList(lmPatients);
		 lPatients.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		 lPatients.setVisibleRowCount(30);
		 lPatients.addListSelectionListener(this);
		 spLP = new JScrollPane(lPatients);
		 spLP.setPreferredSize(new Dimension(150,300));
		 // The border title shows the patient count, so every path that changes the model size
		 // resets this border.
		 spLP.setBorder(BorderFactory.createTitledBorder("Patients ("+lmPatients.size()+")"));
		 pLeft.add(spLP);
		 JPanel pLBut = new JPanel();//Add + Delete button
		 JButton bAdd = new JButton("Add");
		 bAdd.addActionListener(this);
		 bAdd.setActionCommand("add");
		 pLBut.add(bAdd);
		 JButton bDel = new JButton("Delete");
		 bDel.addActionListener(this);
		 bDel.setActionCommand("delete");
		 pLBut.add(bDel);
		 pLeft.add(pLBut);
		 p.add(pLeft);
		 
		 //Patient Information
		 JPanel pRight = new JPanel();
		 pRight.setLayout(new BoxLayout(pRight,BoxLayout.Y_AXIS));
		 JPanel pR1 = new JPanel();
		 pR1.add(new JLabel("Last name:"));
		 tfLN = new JTextField(30);
		 tfLN.addFocusListener(this);
		 pR1.add(tfLN);
		 pRight.add(pR1);
		 JPanel pR2 = new JPanel();
		 pR2.add(new JLabel("First name:"));
		 tfFN = new JTextField(30);
		 tfFN.addFocusListener(this);
		 pR2.add(tfFN);
		 pRight.add(pR2);
		 JPanel pR3 = new JPanel();
		 pR3.add(new JLabel("MRN:"));
		 tfMRN = new JTextField(30);
		 tfMRN.addFocusListener(this);
		 pR3.add(tfMRN);
		 pRight.add(pR3);
		 JPanel pR4 = new JPanel();
		 pR4.add(new JLabel("Room:"));
		 tfRoom = new JTextField(30);
		 tfRoom.addFocusListener(this);
		 pR4.add(tfRoom);
		 pRight.add(pR4);
		 JPanel pR5 = new JPanel();
		 pR5.add(new JLabel("Attending:"));
		 tfAttg = new JTextField(30);
		 tfAttg.addFocusListener(this);
		 pR5.add(tfAttg);
		 pRight.add(pR5);
		 taSO = new JTextArea(80, 50);
		 taSO.setLineWrap(true);
		 taSO.setWrapStyleWord(true);
		 taSO.addFocusListener(this);
		 JScrollPane spTA = new JScrollPane(taSO,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		 spTA.setPreferredSize(new Dimension(150,200));
		 spTA.setBorder(BorderFactory.createTitledBorder("Sign-Out"));
		 pRight.add(spTA);
		 JPanel pRBot = new JPanel();
		 JPanel pR6 = new JPanel();
		 pR6.add(new JLabel("Code Status:"));
		 tfCode = new JTextField(5);
		 tfCode.addFocusListener(this);
		 pR6.add(tfCode);
		 pRBot.add(pR6);
		 JPanel pR7 = new JPanel();
		 pR7.add(new JLabel("Contact:"));
		 tfContact = new JTextField(20);
		 tfContact.addFocusListener(this);
		 pR7.add(tfContact);
		 pRBot.add(pR7);
		 pRight.add(pRBot);
		 JPanel pRBut = new JPanel();
		 JButton bSave = new JButton("Save");
		 bSave.addActionListener(this);
		 bSave.setActionCommand("save");
		 pRBut.add(bSave);
		 JButton bRefresh = new JButton("Refresh");
		 bRefresh.addActionListener(this);
		 bRefresh.setActionCommand("refresh");
		 pRBut.add(bRefresh);
		 JButton bHeader = new JButton("Header...");
		 bHeader.addActionListener(this);
		 bHeader.setActionCommand("header");
		 pRBut.add(bHeader);
		 JButton bPrint = new JButton("Print");
		 bPrint.addActionListener(this);
		 bPrint.setActionCommand("print");
		 pRBut.add(bPrint);
		 pRight.add(pRBut);
		 p.add(pRight);
		 
		 container.add(p);
		 
		 // An empty or missing file still gets one blank patient, so the edit fields always have a
		 // target. With patients empty, getNextID returns 0+1, giving ID 1.
		 if(lmPatients.size() == 0) {
			 Patient p = Patient.create(getNextID());//Create New Patient
			 patients.add(p);
			 lmPatients.addElement(p);
			 spLP.setBorder(BorderFactory.createTitledBorder("Patients ("+lmPatients.size()+")"));
		 }
		 // Selecting row 0 fires valueChanged, which fills the text fields from that patient.
		 lPatients.setSelectedIndex(0);
	 }
	
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("add")) {
			
			Patient p = Patient.create(getNextID());//Create New Patient
			patients.add(p);
			lmPatients.addElement(p);
			// Selecting the new last row fills the fields with the blank patient through
			// valueChanged.
			lPatients.setSelectedIndex(lmPatients.size()-1);
			spLP.setBorder(BorderFactory.createTitledBorder("Patients ("+lmPatients.size()+")"));
			
		} else if(e.getActionCommand().equals("header")) {
			// The new header is held only in memory until the next save writes it.
			HeaderInput hi = new HeaderInput(header);
			header = hi.getInput();
			
		} else if(e.getActionCommand().equals("delete")) {
			
			// Delete only marks the patient and removes it from the list model. It stays in
			// patients until the next save drops it, or a refresh finds it gone from the file.
			Patient p = (Patient)lPatients.getSelectedValue();
			if(p == null) return;//Nothing selected
			int i = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete "+p.firstname+" "+p.lastname + "?", "Confirm Delete", JOptionPane.YES_NO_OPTION);
			if(i==JOptionPane.YES_OPTION) {
				// The index is read before removal so that the selection moves to the row that
				// takes the deleted one's place. Example: deleting index 4 of 5 leaves size 4, so
				// i drops to 3.
				i = lPatients.getSelectedIndex();
				p.delete();
				// Clearing selectedPt keeps a later focusLost from writing the fields into the
				// deleted patient.
				selectedPt = null;
				lmPatients.removeElement(p);
				if(i>=lmPatients.size()) i--;
				lPatients.setSelectedIndex(i);
				spLP.setBorder(BorderFactory.createTitledBorder("Patients ("+lmPatients.size()+")"));
			}
			
		} else if(e.getActionCommand().equals("save")) {
			// Sorting first lets the binarySearch calls in the read loop find file patients in
			// memory.
			Collections.sort(patients);
			// Set once held or opened, so that a failed save releases and closes them.
			FileLock fl = null;
			FileLock flBk = null;
			BufferedReader br = null;
			FileOutputStream fos = null;
			FileOutputStream fosBk = null;
			//Save info to file [sync in case of multiusers]
			try {
				if(!file.exists())
					file.createNewFile();
				
				//Make dated file backup
				SimpleDateFormat datef = new SimpleDateFormat("yyMMdd");
				// The backup name is the file name with a yyMMdd prefix, so every save on the same
				// day overwrites one backup.
				File backup = new File(file.getParent(), datef.format(new Date())+file.getName());
				
				//check read in data temporarily for pt. changes
				FileLock lock = new FileLock(file);
				if(!lock.getLock(10, 50))
					throw new IOException("Unable to obtain lock on file " + file);
				fl = lock;
				br = new BufferedReader(new FileReader(file));
				Vector filePts = new Vector();
				String line;
				while((line = br.readLine()) != null) {
					if(!line.startsWith(">>")) {
						Patient p = Patient.fromFile(line);
						if(p != null) {
							filePts.add(p);
							int idx = Collections.binarySearch(patients, p);
							if(idx >= 0) {
								Patient corr = (Patient)patients.elementAt(idx);
								// The user is asked only when the local copy was edited or deleted
								// since it was loaded and its values differ from the file's;
								// answering No takes the file's values.
								if(corr.isChanged() || corr.isDeleted()) {//Check if changes were made since load
									if(corr.isDifferent(p)) {
										//Ensure user knows of a "Discrepancy"
										if(JOptionPane.showConfirmDialog(this,"Note: Patient "+p.firstname+" "+p.lastname+" has been changed. Do you want to overwrite changes [or deletion]?","Note - Overwrite?",JOptionPane.YES_NO_OPTION)==JOptionPane.NO_OPTION)
											corr.updateFromFile(p);//Do not overwite changes
									}
								} else
									corr.updateFromFile(p);//Update in memory
							} else {
								// A negative binarySearch result encodes the insertion point: -3
								// means insert at 2, which keeps patients sorted for the next
								// search.
								patients.add(-idx-1, p);//Keep patients sorted for later searches
								// The list model gets the patient at its end, so the list order
								// can differ from the order in patients.
								lmPatients.addElement(p);
							}
						}
					}
				}
				// Only the reader is closed here; the lock on the main file stays held through the
				// rewrite below.
				br.close();
				
				//Open Files
				// The backup is replaced only once both locks are held, so a lock that cannot be taken
				// leaves both files as they were. It is opened before the main file is erased.
				lock = new FileLock(backup);
				if(!lock.getLock(10, 50))
					throw new IOException("Unable to obtain lock on file " + backup);
				flBk = lock;
				if(backup.exists()) {
					backup.delete();
				}
				backup.createNewFile();
				fosBk = new FileOutputStream(backup);
				PrintWriter outBk = new PrintWriter(new BufferedOutputStream(fosBk));
				// The old file is removed and FileOutputStream creates it again empty, so
				// everything in it must come from the loop below.
				file.delete();//Erase Previous File
				fos = new FileOutputStream(file);
				PrintWriter out = new PrintWriter(new BufferedOutputStream(fos));
				
				//Save Data Back to File
				out.println(">>"+header);
				outBk.println(">>"+header);
				// filePts is sorted so that the binarySearch in the write loop can tell which
				// unsaved-created patients are still in the file.
				Collections.sort(filePts);
				for(int i=0; i < patients.size(); i++) {
					Patient p = (Patient)patients.elementAt(i);
					if(p.isCreated() && !p.isDeleted()) {//Created -> Save
						// isIDUnique counts matches across all of patients; a duplicate gets
						// getNextID, which is higher than every existing ID while that stays below
						// MAX_PT_ID.
						if(!isIDUnique(patients, p.id))//Check for an existing ID
				    		p.id = getNextID();
						out.println(p.toFile());
						outBk.println(p.toFile());
						p.resetFlags();
					} else if(!p.isDeleted()) {//Discrepancy checks... See if file has been updated/deleted under noses
						int idx = Collections.binarySearch(filePts, p);
						if(idx >= 0) {//Still in file -> save
							out.println(p.toFile());
							outBk.println(p.toFile());
							p.resetFlags();
						} else if(p.isChanged()) {//Patient has been deleted; do they want to keep a "changed" patient?
							if(JOptionPane.showConfirmDialog(this,"Note: Patient "+p.firstname+" "+p.lastname+" has been deleted. Do you want to overwrite it?","Note - Overwrite?",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
								out.println(p.toFile());
								outBk.println(p.toFile());
								p.resetFlags();
							} else {
								lmPatients.removeElement(p);
								patients.remove(p);
								// Stepping i back makes the loop visit the element that removal
								// shifted into position i.
								i--;
							}
						} else {//Deleted in file and unchanged here -> remove from memory and GUI
							lmPatients.removeElement(p);
							patients.remove(p);
							i--;
						}
					} else {
						// A patient deleted here is not written and leaves patients; it already
						// left lmPatients when Delete was pressed.
						patients.remove(p);
						i--;
					}
				}
				// The PrintWriter buffers its output, and closing only the underlying
				// FileOutputStream would not flush it, so both writers are flushed first.
				out.flush();
				outBk.flush();
				
				fos.close();
				fosBk.close();
				// The locks are released only after both streams are closed, so no other user
				// reads a half-written file.
				fl.releaseLock();
				flBk.releaseLock();
			} catch(IOException ioe) {
				try {
					if(br != null) br.close();
					if(fos != null) fos.close();
					if(fosBk != null) fosBk.close();
				} catch(IOException ioe2) {
				}
				if(fl != null) fl.releaseLock();
				if(flBk != null) flBk.releaseLock();
				JOptionPane.showMessageDialog(this.p,"I/O Error: "+ioe.toString());
				ioe.printStackTrace();
		 		return;
			}
			lPatients.setSelectedIndex(0);
			// setSelectedIndex fires no event when row 0 was already selected, so the fields are
			// refreshed explicitly.
			updateTextBoxes((Patient)lPatients.getSelectedValue());
			spLP.setBorder(BorderFactory.createTitledBorder("Patients ("+lmPatients.size()+")"));
			
			
		} else if(e.getActionCommand().equals("refresh")) {
			// Works like the save merge but writes nothing, and the header is taken from the file
			// instead of kept from memory.
			Collections.sort(patients);
			FileLock fl = null;
			BufferedReader in = null;
			//Read file and sync with memory
			try {
				if(!file.exists())
					file.createNewFile();
				
				FileLock lock = new FileLock(file);
				if(!lock.getLock(10, 50))
					throw new IOException("Unable to obtain lock on file " + file);
				fl = lock;
				in = new BufferedReader(new FileReader(file));
				Vector filePts = new Vector();
				String line;
				while((line = in.readLine()) != null) {
					if(line.startsWith(">>")) {
						header = line.substring(2);//Take header from file
					} else {
						Patient p = Patient.fromFile(line);
						if(p != null) {
							filePts.add(p);
							int idx = Collections.binarySearch(patients, p);
							if(idx >= 0) {
								Patient corr = (Patient)patients.elementAt(idx);
								if(corr.isChanged() || corr.isDeleted()) {//Check if changes were made since load
									//Ensure user knows of a "Discrepancy"
									int j = JOptionPane.showConfirmDialog(this,"Note: Patient "+p.firstname+" "+p.lastname+" has been changed. Do you want to lose your changes?","Note - Discrepancy",JOptionPane.YES_NO_OPTION);
									if(j==JOptionPane.YES_OPTION) {
										// A patient deleted here was removed from the list model,
										// so it is added back before it takes the file's values.
										if(corr.isDeleted())
											lmPatients.addElement(corr);
										corr.updateFromFile(p);//Overwite changes
									}
								} else
									corr.updateFromFile(p);//Update in memory
							} else {//New patient in file
								patients.add(-idx-1, p);//Keep patients sorted for later searches
								lmPatients.addElement(p);
							}
						}
					}
				}
				//Check for deleted pts. in file
				Collections.sort(filePts);
				for(int i = 0; i < patients.size(); i++) {
					Patient p = (Patient)patients.elementAt(i);
					// A patient created here and never saved is not in the file yet, so the user
					// decides whether it stays; No drops it from memory and the list.
					if(p.isCreated()) {
						int j = JOptionPane.showConfirmDialog(this,"Note: Patient "+p.firstname+" "+p.lastname+" has been created. Do you want to keep it?","Note - Discrepancy",JOptionPane.YES_NO_OPTION);
						if(j==JOptionPane.NO_OPTION) {
							lmPatients.removeElement(p);
							patients.remove(p);
							i--;
						}
					} else {
						if(!p.isDeleted()) {
							int idx = Collections.binarySearch(filePts, p);
							if(idx < 0) {
								if(p.isChanged()) {//Patient has been deleted; do they want to keep a "changed" patient?
									int j = JOptionPane.showConfirmDialog(this,"Note: Patient "+p.firstname+" "+p.lastname+" has been deleted. Do you want to keep it?","Note - Discrepancy",JOptionPane.YES_NO_OPTION);
									if(j==JOptionPane.NO_OPTION) {
										lmPatients.removeElement(p);
										patients.remove(p);
										i--;
									}
								} else {
									lmPatients.removeElement(p);
									patients.remove(p);
									i--;
								}
							}
						} else if(Collections.binarySearch(filePts, p) < 0) {//Deleted here and gone from file
							patients.remove(p);
							i--;
						}
					}
				}
				fl.releaseLock();
				in.close();
			} catch(IOException ioe) {
				try {
					if(in != null) in.close();
				} catch(IOException ioe2) {
				}
				if(fl != null) fl.releaseLock();
				JOptionPane.showMessageDialog(this.p,"I/O Error: "+ioe.toString());
				ioe.printStackTrace();
		 		return;
			}
			lPatients.setSelectedIndex(0);
			updateTextBoxes((Patient)lPatients.getSelectedValue());
			spLP.setBorder(BorderFactory.createTitledBorder("Patients ("+lmPatients.size()+")"));
			
			
		} else if(e.getActionCommand().equals("print")) {
			// This sorts by room, so patients leaves its natural order; save and refresh both sort
			// it again before they search.
			Collections.sort(patients, new PatientComparator(PatientComparator.FIELD_ROOM));
			//Create tables based on patients vector
			StringBuffer previewSB = new StringBuffer();
			previewSB.append("<HTML><body>");
			previewSB.append("<h1 align='center'>Face Sheet</h1>");
			previewSB.append("<p><font size=1>"+header+"</font></p><p>&nbsp;</p>");
			previewSB.append("<table border=1 cellspacing=0 cellpadding=0><tr><td>#</td><td>Last Name</td><td>First Name</td><td>Room #</td><td>MRN</td><td>Attending</td><td>Code Status</td></tr>");
			for(int i=0; i < patients.size(); i++) {
				Patient p = (Patient)patients.elementAt(i);
				if(!p.isDeleted()) {
					// The # column is the position in the room-sorted vector, so deleted patients
					// leave gaps in the numbering.
					previewSB.append("<tr><td><font size=2>"+(i+1)+"</font></td>");
					previewSB.append("<td><font size=2>"+p.lastname+"</font></td>");
					previewSB.append("<td><font size=2>"+p.firstname+"</font></td>");
					previewSB.append("<td><font size=2>"+p.room+"</font></td>");
					previewSB.append("<td><font size=2>"+p.MRN+"</font></td>");
					previewSB.append("<td><font size=2>"+p.attg+"</font></td>");
					previewSB.append("<td><font size=2>"+p.code+"</font></td></tr>");
				}
			}
			previewSB.append("</table>");
			previewSB.append("</HTML></body>");
			JEditorPane preview1 = new JEditorPane("text/html",previewSB.toString());
			
			StringBuffer previewSB2 = new StringBuffer();
			previewSB2.append("<html><body>");
			previewSB2.append("<h1 align='center'>Sign Out</h1>");
			previewSB2.append("<table width=\"100%\">");
			for(int i=0; i < patients.size(); i++) {
				Patient p = (Patient)patients.elementAt(i);
				if(!p.isDeleted()) {
					previewSB2.append("<tr><td valign=\"top\"><b>"+p.lastname+"</b>, "+p.firstname+"<br>"+p.MRN+"</td>");
					previewSB2.append("<td valign=\"top\">"+p.room+"</td>");
					// Line breaks in the sign-out text would collapse in HTML, so each one gets a
					// paragraph tag.
					previewSB2.append("<td><b>Signout:</b><br><font size=1>"+p.signout.replaceAll("\n", "\n<p>"));
					previewSB2.append("<br><b>Code Status:</b> "+p.code+"<br><b>Contact:</b> "+p.contact+"</font></td></tr>");
					previewSB2.append("<tr><td colspan=3><hr></td></tr>");
				}
			}
			previewSB2.append("</table>");
			previewSB2.append("</HTML></body>");
			JEditorPane preview2 = new JEditorPane("text/html",previewSB2.toString());
			
			JFrame previewWindow = new JFrame();
			previewWindow.add(preview1);
			previewWindow.add(preview2);
			previewWindow.setVisible(true);
			
			try {
				// Passing null for both formats prints the pane with no header or footer.
				Printable pFace = preview1.getPrintable(null,null);
				Printable pSO = preview2.getPrintable(null,null);
				PageFormat pf = new PageFormat();
				Paper paper = new Paper();
				// Paper units are 1/72 inch, and new Paper() is Letter size, 612 by 792; after the
				// margins the imageable area is 540 by 720.
				double margin = 36; // half inch
				paper.setImageableArea(margin, margin, paper.getWidth() - margin*2, paper.getHeight() - margin*2);
				pf.setPaper(paper);
				PrinterJob job = PrinterJob.getPrinterJob();
				job.setPrintable(pFace, pf);
			    // After the dialog is confirmed, both sheets go out through the same job and page
			    // format as two separate print calls.
			    boolean doPrint = job.printDialog();
			    if (doPrint) {
			    	job.print();
			    	job.setPrintable(pSO, pf);
			    	job.print();
			    }
			} catch (PrinterException pe) {
				JOptionPane.showMessageDialog(this.p,"Print Error: "+pe.toString());
	        }
			//Close window after printing
			previewWindow.setVisible(false);
		}
	}
	
	public void valueChanged(ListSelectionEvent lse) {
		// Events arrive while the selection is still changing; only the final one updates the
		// fields.
		if (lse.getValueIsAdjusting()) return; //If not done...
		Patient selected = (Patient)lPatients.getSelectedValue();
		updateTextBoxes(selected);
	}
	
	/**
	 * A null patient leaves the fields unchanged, so they keep the previous contents when nothing
	 * is selected.
	 */
	public void updateTextBoxes(Patient p) {
		if(p != null) {
			//Set Data
			tfLN.setText(p.lastname);
			tfFN.setText(p.firstname);
			tfMRN.setText(p.MRN);
			tfRoom.setText(p.room);
			tfAttg.setText(p.attg);
			tfCode.setText(p.code);
			tfContact.setText(p.contact);
			taSO.setText(p.signout);
			taSO.setCaretPosition(0);//Scroll to top
		}
	}
	
	public void focusGained(FocusEvent e) {
		// The selected patient is recorded at focus gain, so focusLost writes to the patient the
		// user was editing even if the selection changes afterwards.
		selectedPt = (Patient)lPatients.getSelectedValue();
    }
	
    public void focusLost(FocusEvent e) {
    	if(selectedPt != null) {
    		// All eight fields are written back, even when only one was edited.
    		selectedPt.update(tfLN.getText(), tfFN.getText(), tfMRN.getText(), tfRoom.getText(), tfAttg.getText(), taSO.getText(), tfCode.getText(), tfContact.getText());
    		int s = lPatients.getSelectedIndex();
    		// Setting the same element fires a contents-changed event, so the JList repaints the
    		// row with the patient's updated text.
    		lmPatients.setElementAt(lmPatients.get(s),s);//This forces a redraw
    	}
    	selectedPt = null;
    }
    
    
    /**
     * Returns one more than the largest ID while that is below MAX_PT_ID. For example, IDs 1, 2, 5
     * give 6. Otherwise it returns minFreeID, the lowest ID that no patient holds, in any order:
     * 1, 2, 5 gives 3.
     */
    public int getNextID() {
    	int maxID = 0;
    	int minFreeID = 1;
    	for (int i=0; i < patients.size(); i++) {
    		Patient p = (Patient)patients.elementAt(i);
    		if(maxID < p.id)
    			maxID = p.id;
    		// Example with IDs in the order 2, 1: at i=1, ID 1 makes minFreeID 2 and restarts the
    		// scan; ID 2 then makes it 3 and restarts again; the final result is 3.
    		if(minFreeID == p.id) {
    			minFreeID = p.id+1;
    			i = -1;//Scan again, as a patient already passed may hold the new value
    		}
    	}
    	// With MAX_PT_ID at 10000, a largest ID of 9998 gives 9999, while 9999 gives 10000, which
    	// is not below the bound, so minFreeID is returned.
    	if((maxID+1)<MAX_PT_ID) {
    		return maxID+1;//Ensures unique (and systematic) based on max
    	} else
    		return minFreeID;//Max value approached - ensure unique (without systematic)
    }
    
    /**
     * Counts the patients in the given vector that hold id; the result is true when at most one
     * does, so an ID held by no patient also counts as unique.
     */
    public boolean isIDUnique(Vector patients, int id) {
    	int count = 0;
    	for (int i=0; i < patients.size(); i++) {
    		Patient p = (Patient)patients.elementAt(i);
    		if(p.id==id)
    			count++;
    	}
    	if(count>1)
    		return false;//Number of finds is greater than one
    	return true;
    }
}
