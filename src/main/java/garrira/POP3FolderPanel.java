package garrira;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

public class POP3FolderPanel extends InterfaceJPanel implements ActionListener
{
//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

public static class PreferencesWindow extends JFrame implements ActionListener
{
private POP3FolderPanel owner; //owner

JTextField POP3Server;
JTextField UserName;
JTextField Password;
JComboBox IncomingMailFilter;
CheckMailPeriod CheckMail;
JButton Save,Cancel;
JCheckBox DeleteFromServer;
JCheckBox AllowDup;
JCheckBox UseFilter;

static class CheckMailPeriod extends JPanel implements ChangeListener,ActionListener
{
private PreferencesWindow owner; //owner
public JTextField Period;
public JSlider Slider;

public CheckMailPeriod(PreferencesWindow owner,int CheckPeriod)
{
//setup layout
super(new BorderLayout());
//setup owner link
this.owner=owner;
JPanel NorthPanel=new JPanel(new FlowLayout());
//setup components
Slider=new JSlider(JSlider.HORIZONTAL,0,360,CheckPeriod);
NorthPanel.add(new JLabel("Check for new mail every "));
NorthPanel.add(Period=new JTextField(3));
NorthPanel.add(new JLabel(" minutes"));
add(NorthPanel,BorderLayout.NORTH);
add(Slider,BorderLayout.CENTER);
//set border
setBorder(new EtchedBorder(EtchedBorder.LOWERED));
//set alignment
Period.setHorizontalAlignment(JTextField.RIGHT);
//set period
Period.setText(Integer.toString(Slider.getValue()));
//listen to text
Period.addActionListener(this);
//listen to slider
Slider.addChangeListener(this);
//setup ticks
Slider.setMajorTickSpacing(60);
Slider.setMinorTickSpacing(30);
Slider.setPaintTicks(true);
}

//slider changed
public void stateChanged(ChangeEvent e)
{
Period.setText(Integer.toString(Slider.getValue()));
}

//period changed
public void actionPerformed(ActionEvent e)
{
// Typed text reaches the slider only on Enter. The slider keeps its value within 0-360, so typing
// 500 gives 360, and stateChanged writes 360 back into the field. Text that is not a number is
// replaced by the slider's value.
try { Slider.setValue(Integer.parseInt(Period.getText())); }
catch (NumberFormatException ex) { Period.setText(Integer.toString(Slider.getValue())); }
}
}


public PreferencesWindow(POP3FolderPanel owner)
{
//setup owner link
this.owner=owner;
//setup gridbaglayout
JPanel ContentPanel=new JPanel(new GridBagLayout());
JPanel ButtonPanel=new JPanel(new FlowLayout());
JPanel InnerWrapper=new JPanel(new BorderLayout());
//setup title
setTitle("Preferences for POP3 Folder: "+owner.Target.getFolderName());
//load icon
setIconImage(Garrira.getResourceImageIcon("PrefIcon.gif").getImage());
//setup components
Garrira.addComponent(new JLabel("POP3 Server:",JLabel.RIGHT),ContentPanel,0,0,1,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,0,0);
Garrira.addComponent(POP3Server=new JTextField(owner.TargetPrefs.getValue("Server","")),ContentPanel,1,0,1,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,1,0);
Garrira.addComponent(new JLabel("Username:",JLabel.RIGHT),ContentPanel,0,1,1,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,0,0);
Garrira.addComponent(UserName=new JTextField(owner.TargetPrefs.getValue("Username","")),ContentPanel,1,1,1,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,1,0);
Garrira.addComponent(new JLabel("Password:",JLabel.RIGHT),ContentPanel,0,2,1,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,0,0);
Garrira.addComponent(Password=new JPasswordField(Garrira.decodePassword(owner.TargetPrefs.getValue("Password",""))),ContentPanel,1,2,1,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,1,0);
Garrira.addComponent(UseFilter=new JCheckBox("Filter new Mail:",owner.TargetPrefs.getValue("UseFilter","false").equals("true")),ContentPanel,0,3,1,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.EAST,0,0);
UseFilter.setHorizontalAlignment(JCheckBox.RIGHT);
// The checkbox takes the label colour so it reads like the labels in the column beside it.
UseFilter.setForeground(new JLabel().getForeground());
UseFilter.setFocusPainted(false);
Garrira.addComponent(IncomingMailFilter=new JComboBox(FilterManager.getFilters()),ContentPanel,1,3,1,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,1,0);
IncomingMailFilter.setSelectedItem(owner.TargetPrefs.getValue("IncomingMailFilter",""));
// DeleteFromServer is stored as "Yes"/"No", unlike the "true"/"false" flags. Reads and writes must
// use the same pair.
Garrira.addComponent(DeleteFromServer=new JCheckBox("Delete Emails from Server",owner.TargetPrefs.getValue("DeleteFromServer","No").equals("Yes")),ContentPanel,0,4,2,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.CENTER,1,0);
DeleteFromServer.setHorizontalTextPosition(JCheckBox.RIGHT);
DeleteFromServer.setFocusPainted(false);
Garrira.addComponent(AllowDup=new JCheckBox("Allow Duplicate Messages",owner.TargetPrefs.getValue("AllowDuplicate","true").equals("true")),ContentPanel,0,5,2,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.CENTER,1,0);
AllowDup.setHorizontalTextPosition(JCheckBox.RIGHT);
AllowDup.setFocusPainted(false);

Garrira.addComponent(CheckMail=new CheckMailPeriod(this,Integer.parseInt(owner.TargetPrefs.getValue("CheckMailInterval","5"))),ContentPanel,0,6,2,1,GridBagConstraints.BOTH,2,2,2,2,GridBagConstraints.CENTER,1,0);
ButtonPanel.add(Save=new JButton("Save"));
ButtonPanel.add(Cancel=new JButton("Cancel"));
//listen to buttons
Save.addActionListener(this);
Cancel.addActionListener(this);
//listen to window close
addWindowListener(new WindowAdapter(){public void windowClosing(WindowEvent e)
																				{
																				//dispose
																				setVisible(false); //hide
																				dispose(); //free
																				}});
//setup border
InnerWrapper.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.RAISED),new EmptyBorder(1,1,1,1)));
InnerWrapper.add(ContentPanel,BorderLayout.CENTER);
InnerWrapper.add(ButtonPanel,BorderLayout.SOUTH);
Box LegendPanel=new Box(BoxLayout.X_AXIS);
// This 300 px strut sets the minimum width of the window, which cannot be resized.
LegendPanel.add(Box.createHorizontalStrut(300));
InnerWrapper.add(LegendPanel,BorderLayout.NORTH);
getContentPane().add(InnerWrapper,BorderLayout.CENTER);
//pack/center/show
pack();
setResizable(false); //prevent resize
Garrira.centerWindow(this); //center window
// Focus is requested only after the window is showing, because a component cannot take focus
// before then.
setVisible(true);
//left straight to server config
POP3Server.requestFocus(); //focus on Server
}


/**
 * Only Save writes prefs, and every source closes the window. The interval is read from the
 * slider, so text typed without pressing Enter is not saved.
 */
public void actionPerformed(ActionEvent e)
{
//cancel?
if(e.getSource()!=Cancel)
	{
	//save?
	if(e.getSource()==Save)
		{
		//store out to owners tree
		owner.TargetPrefs.setValue("Server",POP3Server.getText());
		owner.TargetPrefs.setValue("Username",UserName.getText());
		// The password is trimmed before encoding here, while PromptDialog stores it as typed.
		owner.TargetPrefs.setValue("Password",Garrira.encodePassword(Password.getText().trim()));
		//update timer
		owner.TargetPrefs.setValue("CheckMailInterval",Integer.toString(CheckMail.Slider.getValue()));
		//update storage options
		owner.TargetPrefs.setValue("DeleteFromServer",DeleteFromServer.getModel().isSelected()?"Yes":"No");
		owner.TargetPrefs.setValue("AllowDuplicate",AllowDup.getModel().isSelected()?"true":"false");
		owner.TargetPrefs.setValue("UseFilter",UseFilter.getModel().isSelected()?"true":"false");
		owner.TargetPrefs.setValue("IncomingMailFilter",(String) IncomingMailFilter.getSelectedItem());
		//update timer
		owner.CheckMailTimer.setDelay(Integer.parseInt(owner.TargetPrefs.getValue("CheckMailInterval","5"))*60000); //5 minutes default
		// This mirrors the constructor's start and stop rule. The slider caps the interval at 360,
		// giving 21600000 ms, which is within int range.
		if(owner.TargetPrefs.getValue("CheckMailInterval",null)!=null && !"0".equals(owner.TargetPrefs.getValue("CheckMailInterval",null)))
			owner.CheckMailTimer.start();
		else
			owner.CheckMailTimer.stop();
		}
	}
//hide/free
setVisible(false); //hide
dispose(); //free
}


}

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

static class CheckMailThread extends Thread
{
private POP3FolderPanel owner; //owner
public volatile boolean InProgress;

/**
 * Runs forever and does one check per wakeup. When SavePassword is "false", the stored password is
 * cleared after every check, failed or not, so the next check prompts again.
 */
public void run()
{
for(;;)
	{
	//wait until a check is requested
	synchronized(this)
		{
		// InProgress is cleared while holding the monitor, just before waiting. A notifyAll sent
		// while a check is running finds no waiter and is lost, so requests made during a check
		// are dropped rather than queued.
		InProgress=false;
		try{wait();} catch(Exception e){Garrira.getActivityLog().append(e);}
		}
	InProgress=true;
	// An empty decoded password opens the modal PromptDialog, which blocks this thread until it
	// closes. The check runs only when its Result is 0 (OK).
	try
		{
		//no stored password? prompt for one, and only check if confirmed
		if(!Garrira.decodePassword(owner.TargetPrefs.getValue("Password","")).equals("")
				|| (new PromptDialog(owner).Result==0))
			//check email
			owner.Target.checkEmail();
		}
	catch(Exception exception)
		{
		//alert of problem
		new MessageDialog("POP3 Folder","Error occured while checking for Messages.\nPlease ensure you are online/your POP3 configuration is correct.",
																Garrira.getResourceImageIcon("Exclaim.gif"),exception);
		}
	finally
		{
		//no save password? clear saved one
		if(owner.TargetPrefs.getValue("SavePassword","true").equals("false"))
			owner.TargetPrefs.setValue("Password","");
		}
	}
}

CheckMailThread(POP3FolderPanel owner)
{
this.owner=owner; //owner
InProgress=false; //not in progress yet
}

}

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

static class PromptDialog extends JDialog implements ActionListener
{
private POP3FolderPanel owner; //owner

JTextField Password;
JCheckBox Save;
JButton Ok,Cancel;
public int Result=1; //result (only available when dialog is not visible); closing the window cancels

/**
 * The dialog is modal, so setVisible blocks this constructor until OK, Cancel or the window's
 * close button hides it. That is why Result can be read right after construction.
 */
public PromptDialog(POP3FolderPanel owner)
{
//setup owner link
this.owner=owner;
//setup title
setTitle(owner.TargetPrefs.getValue("Server",""));
//setup as modal dialog
setModal(true);
//setup components
getContentPane().setLayout(new GridBagLayout());
Garrira.addComponent(new JLabel("Enter Password for \""+owner.TargetPrefs.getValue("Username","")+"\":"),
						getContentPane(),0,0,2,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.CENTER,0,0);
Garrira.addComponent(Password=new JPasswordField(owner.TargetPrefs.getValue("Password","")),
						getContentPane(),0,1,2,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,0,0);
Password.addActionListener(this);
Garrira.addComponent(Save=new JCheckBox("Save Password",owner.TargetPrefs.getValue("SavePassword","true").equals("true")),
						getContentPane(),0,2,2,1,GridBagConstraints.NONE,2,2,2,2,GridBagConstraints.CENTER,1,0);
Garrira.addComponent(Ok=new JButton("OK"),
						getContentPane(),0,3,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
Ok.addActionListener(this);
Garrira.addComponent(Cancel=new JButton("Cancel"),
						getContentPane(),1,3,1,1,GridBagConstraints.HORIZONTAL,2,2,2,2,GridBagConstraints.CENTER,1,0);
Cancel.addActionListener(this);
//pack/center/show
pack();
Garrira.centerWindow(this); //center window
setVisible(true);
}


/**
 * Pressing Enter in the password field counts as OK.
 */
public void actionPerformed(ActionEvent e)
{
//is this OK or enter?
if(e.getSource()==Ok || e.getSource()==Password)
	{
	//save password
	owner.TargetPrefs.setValue("Password",Garrira.encodePassword(Password.getText()));
	//save 'save password'
	owner.TargetPrefs.setValue("SavePassword",Save.getModel().isSelected()?"true":"false");
	//setup as OK
	Result=0;
	//hide
	setVisible(false); //hide dialog
	dispose(); //free window resources
	}
else if(e.getSource()==Cancel)
	{
	//setup as canceled
	Result=1;
	//hide
	setVisible(false); //hide dialog
	dispose(); //free window resources
	}
}

}

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

CheckMailThread CheckMail;
POP3Folder Target;
Preferences TargetPrefs;
Timer CheckMailTimer;

public POP3FolderPanel(Folder folder,Preferences prefs)
{
//call super
super();
//setup layout
setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
AbstractButton CheckMailButton,ConfigButton;
//setup components
add(CheckMailButton=new RollOverButton(Garrira.getResourceImageIcon("Check-0.JPG"),Garrira.getResourceImageIcon("Check-1.JPG"),"CheckEmail","Check Email"));
CheckMailButton.addActionListener(this);
add(ConfigButton=new RollOverButton(Garrira.getResourceImageIcon("Config-0.JPG"),Garrira.getResourceImageIcon("Config-1.JPG"),"Config","Configure"));
ConfigButton.addActionListener(this);
//setup threads
CheckMail=new CheckMailThread(this);
// The thread waits as soon as it starts and reads Target and TargetPrefs only when notified. The
// timer and buttons that notify it are set up after those fields are assigned.
CheckMail.start();
//setup target
Target=(POP3Folder) folder;
//setup prefs
TargetPrefs=prefs;
//setup timer
CheckMailTimer=new Timer(Integer.parseInt(TargetPrefs.getValue("CheckMailInterval","5"))*60000,this); //5 minutes default
CheckMailTimer.addActionListener(this);
// The interval is in minutes at 60000 ms each, so the default "5" gives a 300000 ms delay. An
// interval of "0" leaves the timer stopped, so only the button starts a check.
if(TargetPrefs.getValue("CheckMailInterval",null)!=null && !"0".equals(TargetPrefs.getValue("CheckMailInterval",null)))
	CheckMailTimer.start();
}


public void flush()
{
//stop resources
CheckMailTimer.stop();
// Stops both the timer and the waiting worker, so no further checks are started.
CheckMail.stop();
}


/**
 * The timer is matched by source first, because a Timer's action command is null unless one is
 * set.
 */
public void actionPerformed(ActionEvent e)
{
//is this the timer?
if(e.getSource() == CheckMailTimer)
	{
	//not checking already?
	if(CheckMail.InProgress==false)
		synchronized(CheckMail) //check email now
			{
			CheckMail.notifyAll(); //unfreeze thread
			}
	}
else if(e.getActionCommand().equals("CheckEmail"))
	{
	//not checking already?
	if(CheckMail.InProgress==false)
		synchronized(CheckMail) //check email now
			{
			CheckMail.notifyAll(); //unfreeze thread
			}
	}
else if(e.getActionCommand().equals("Config"))
	new PreferencesWindow(this);
}


}

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
