/*
 * Shows a modal text editor for a header string and returns the edited text. Stored "<p>" markers
 * become line breaks while editing and turn back into "<p>" when the text is returned. OK keeps
 * the typed text and Cancel keeps the starting text.
 */
package edu.calmetro;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Simple GUI to get text input from the user. Designed to input list header.
 *
 */
class HeaderInput extends JDialog implements ActionListener {

  String header;
  JTextArea taHeader;

  public HeaderInput(String header) {
    // A null owner and a modal dialog make setVisible(true) in getInput block until a button hides
    // the dialog.
    super((Frame)null, "Edit Header Text...", true);
    // "a<p>b" becomes "a\nb" here, so the text area shows two lines.
    header = header.replaceAll("<p>", "\n");
    this.header = header;
    createGUI();
  }

  private void createGUI() {
    JPanel p = new JPanel();
    p.setBackground(Color.white);
    p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
    
    taHeader = new JTextArea(80, 80);
    taHeader.setLineWrap(true);
    taHeader.setWrapStyleWord(true);
    taHeader.setText(header);
    JScrollPane spTA = new JScrollPane(taHeader, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
				   JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    
    spTA.setPreferredSize(new Dimension(550, 300));
    p.add(spTA);
    
    JPanel pBut = new JPanel();
    
    JButton bOK = new JButton("OK");
    bOK.setActionCommand("OK");
    bOK.addActionListener(this);
    pBut.add(bOK);
    
    JButton bCancel = new JButton("Cancel");
    bCancel.setActionCommand("cancel");
    bCancel.addActionListener(this);
    pBut.add(bCancel);
    
    p.add(pBut);

    getContentPane().add(p);
    validate();
    pack();
    setLocationRelativeTo(null);
  }

  public String getInput() {
    // This call returns only after OK or Cancel hides the dialog. After Cancel, header still holds
    // the converted starting text, so "a<p>b" comes back unchanged.
    setVisible(true);
    return header.replaceAll("\n", "<p>");
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getActionCommand().equals("OK")) {
      // Only OK copies the text area into header.
      header = taHeader.getText();
      setVisible(false);
    }
    else if (e.getActionCommand().equals("cancel")) {
      setVisible(false);
    }
  }
}
