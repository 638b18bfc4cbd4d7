package garrira;

//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

public class ParsePreferencesException extends Exception
{
//|||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||

public ParsePreferencesException(String Message)
{
//call super
super(Message);
}


}
