/*
 * Swing panel that shows the ActiveX user list as the text of a label. The list comes from a
 * SOF_GetUserList call on the panel's own host, which runs once while the window is built, again
 * on every combo-box action and on each device-change event once the panel is registered with
 * ActivexEventProxy. createAndShowGUI loads the native library before it constructs the panel,
 * whose field initializer already obtains the host.
 */
package org.fenvavia.xtxapp.test;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.fenvavia.xtxapp.ActivexEventListener;
import org.fenvavia.xtxapp.ActivexEventProxy;
import org.fenvavia.xtxapp.ActivexHost;
import org.fenvavia.xtxapp.ActivexVariant;

public class TestView extends JPanel implements ActionListener, ActivexEventListener {
	private static final long serialVersionUID = 4009459088114049248L;
	
	JLabel picture;
	/**
	 * A single host per panel is obtained at construction and reused for every user-list call.
	 */
	ActivexHost axh_ = ActivexHost.getInstance("{3F367B74-92D9-4C5E-AB93-234F8A91D5E6}");
	
	/**
	 * Takes the same path as a combo-box action: fetch the list, then replace the label text.
	 */
	public void OnDeviceChange() {
		String cl = testActiveX();
		updateLabel(cl);
    }
	
	String testActiveX() {
		ActivexVariant result = new ActivexVariant();
		
		int rc = axh_.invoke("SOF_GetUserList", result);
				
		// Success needs a return code of 0 and a non-null string; otherwise the label shows
		// "empty".
		if ( rc==0 && result.getString() != null ) {
			return result.getString();
		} else {
			return "empty";
		}
	}
	
	/**
	 * Calls EchoMessage on a different host with one string argument, using the same success rule
	 * and "empty" fallback.
	 */
	static String testEventParam() {
		ActivexHost axh = ActivexHost.getInstance("{15A323C8-C306-480B-8403-6FA6FBCDB754}");
		ActivexVariant result = new ActivexVariant();
		ActivexVariant para1 = new ActivexVariant("An echo message");
		
		int rc = axh.invoke("EchoMessage", para1, result);
				
		if ( rc==0 && result.getString() != null ) {
			return result.getString();
		} else {
			return "empty";
		}		
	}
	
	public TestView() {
		super(new BorderLayout());
		
		JComboBox containerList = new JComboBox();
		containerList.addItem(new ComboxItem("item-1", "cont-1"));
		containerList.addItem(new ComboxItem("item-2", "cont-2"));
		// Any selection just reloads the user list; the selected item's container is not read.
		containerList.addActionListener(this);
		
		picture = new JLabel();
		picture.setFont(picture.getFont().deriveFont(Font.ITALIC));
		picture.setHorizontalAlignment(JLabel.CENTER);
		picture.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));
		picture.setPreferredSize(new Dimension(177,132));
		
		add(containerList, BorderLayout.PAGE_START);
		add(picture, BorderLayout.PAGE_END);
		setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
	}
	
	public void actionPerformed(ActionEvent e) {
		
		String certlist = testActiveX();
		updateLabel(certlist);

	}
	
	protected void updateLabel(String name) {
		picture.setText(name);
	}
	
	private static void createAndShowGUI() {
		ActivexHost.loadLibrary();
		 
		JFrame frame = new JFrame("ComboBoxDemo");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		 
		TestView newContentPane = new TestView();
		newContentPane.setOpaque(true);
		
		frame.setContentPane(newContentPane);
		
		// Registration happens after the panel exists, so device-change events reach its
		// OnDeviceChange.
		ActivexEventProxy.registerEvent(newContentPane);
		
		// Fills the label once before the frame is shown, so it is not blank while waiting for an
		// event.
		String certlist = newContentPane.testActiveX();
		newContentPane.updateLabel(certlist);
		
		frame.pack();
		frame.setVisible(true);
	}
	
	public static void main(String[] args) {
		// Defers building the GUI to the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
	
}
