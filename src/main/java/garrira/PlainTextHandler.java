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
// Byte content is decoded with the platform default charset. Any other content is cast to String,
// and the cast throws if the content is some other type.
JTextComponent view=new JTextArea(Content instanceof byte[]?new String((byte[]) Content):(String) Content);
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
// Falls back to "Untitled.txt" when the superclass gives no file name.
return (retval=super.getFileName())==null?"Untitled.txt":retval;
}

}

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||
