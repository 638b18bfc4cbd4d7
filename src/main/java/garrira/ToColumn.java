package garrira;

import java.io.IOException;

/**
Folder Table Custom Column Class
Contains elements of folder tables To column.
*/

public class ToColumn extends Column
{
	public ToColumn(String Header)
	{
		super(Header);
	}

	//Base Overrides
	public String getViewable(EmailID EmailObj) throws IOException, FolderException
	{
		// Shows the first recipient's name: "Ann B" <a@x> gives Ann B. Any failure, such as no
		// angle brackets, falls back to the raw header cut at the first comma.
		String To = null;
		int Comma=-1;
		
		//Fall back to the raw 'to' field if it cannot be parsed
		try
		{
			int Cap = (To = EmailObj.getHeader("To")).length();
		
			//Return first 'to' in list
			if ((Comma = To.indexOf(',')) != -1)
					Cap = To.indexOf(',');
				
			//Return TO Substring
			Cap = To.lastIndexOf('<', To.lastIndexOf('>', Cap)-1)-1;
			int Begin = 0;
				
			//Eliminate quotes from full name
			if (To.indexOf('"') != -1)
					Begin += To.indexOf('"')+1;
					
			if (To.lastIndexOf('"', Cap) != -1 && To.lastIndexOf('"', Cap) != Begin-1)
					Cap = To.lastIndexOf('"', Cap)-1;
		
			return To.substring(Begin, Cap+1);
		}
		catch (Throwable E)
		{
			if (To != null && Comma != -1)
					To = To.substring(0, Comma).trim();
				
			return To != null ? To : "";
		}
	}
}
