/*
 * Shows plain-text content as a read-only text area inside a scroll pane, and reports its type,
 * description, icon and claimed file extensions; the icon is loaded once into a static field that
 * every instance shares.
 */
package garrira;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

public class PlainTextHandler extends ContentHandler
{
//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

static Icon ContentIcon=Garrira.getResourceImageIcon("PText.gif");
static String[] Extensions={"txt","asc","diz","java","c","bat","me","cfg","ini","asc"};

public String getType()
{
return "text/plain";
}

public String getDescription()
{
return "Plain Text";
}

public String[] getExtensions()
{
return Extensions;
}


public Component getView()
{
// The content is decoded as ContentHandler.getText tells
JTextComponent view=new JTextArea(getText());
view.setEditable(false); //uneditable
return new JScrollPane(view); //scrolling
}

public Icon getIcon()
{
return ContentIcon;
}


public String getFileName()
{
String retval;
// A null name from the superclass becomes "Untitled.txt"; any other name, even an empty one, is
// returned unchanged.
return (retval=super.getFileName())==null?"Untitled.txt":retval;
}

}

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
