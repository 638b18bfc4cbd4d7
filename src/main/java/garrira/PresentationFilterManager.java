/*
 * Turns the "PFilters" subtree of the user preferences into rule sets, then gives each mail a
 * colour and font by running it through every rule set in order. A matching rule set overrides the
 * running colours and style, so later sets win. All state is static and shared: the rule sets, a
 * scratch image reset on each call, and a cache of Presentation objects keyed by which rule sets
 * matched. fireFiltersChanged rebuilds the rule sets, empties the cache and then tells the
 * listeners.
 */
package garrira;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.EventListenerList;

/** This class is design to take an <code>EmailID</code> and return a <code>Presentation</code>. It
	will do this by filtering the mail through the presentation filters. */

public class PresentationFilterManager 
{
	/**
	 * Values for RuleSet.Logic; any "Logic" text other than "AND" is read as OR.
	 */
	static final int LOGIC_AND = 0;
	static final int LOGIC_OR = 1;
	
	/**
	 * Values for ItalicAction and BoldAction: SKIP leaves the style as earlier rule sets set it,
	 * YES turns it on, and NO turns it off.
	 */
	static final int STYLE_SKIP = 0;
	static final int STYLE_YES = 1;
	static final int STYLE_NO = 2;
	
	static int FontSize;
	static String UseFont;
	
	/**
	 * Static fields start up in textual order, so this constructor runs first and sets UseFont,
	 * FontSize, PCache and RuleSets. They have no initializers of their own, so those values
	 * survive, and Default below is built from the loaded font.
	 */
	static PresentationFilterManager Instance = new PresentationFilterManager();
	static PresentationImage Working = new PresentationImage();
	static Presentation Default = new Presentation(Color.black, Color.white, new Font(UseFont, Font.PLAIN, 
		FontSize));
	
	static Hashtable PCache;
	static Vector RuleSets;
	
	static EventListenerList ListenerList = new EventListenerList();
	
//******************************************************************************************************************
/** Initializes the singleton instance of this class. Initialization includes loading of the relevant
	Presentation Filter rule sets. */

	private PresentationFilterManager()
	{
		initRuleSets();
		UseFont = Garrira.getUserPrefs().getValue("PFilters.Font", "SansSerif");
		
		try	{ FontSize = Integer.parseInt(Garrira.getUserPrefs().getValue("PFilters.FontSize", "12")); }
		catch(Exception e) { FontSize = 12; }
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Initializes the rule sets based on the "PFilters" user preferences. */
 
 	static void initRuleSets()
 	{
 		// getSubPref creates an empty "PFilters" node if there is none, which yields no rule sets
 		// rather than an error.
 		Vector prefRuleSets = Garrira.getUserPrefs().getSubPref("PFilters").getSubPrefs();
 		PCache = new Hashtable();
 		RuleSets = new Vector();
 		Preferences pref;
 		
 		for(int i = 0; i < prefRuleSets.size(); i++)
 		{
 			pref = (Preferences) prefRuleSets.elementAt(i);
 			RuleSet ruleSet;
 			RuleSets.addElement(ruleSet = new RuleSet());
 			ruleSet.Logic = pref.getValue("Logic", "AND").equals("AND") ? LOGIC_AND : LOGIC_OR;
 			// A non-numeric action value makes parseInt throw NumberFormatException, and the rule
 			// set loading stops there.
 			ruleSet.ItalicAction = Integer.parseInt(pref.getValue("ItalicAction", "0"));
 			ruleSet.BoldAction = Integer.parseInt(pref.getValue("BoldAction", "0"));
 			
 			if(pref.getValue("UseForeColor", "false").equals("true"))
 				ruleSet.ForeColor = convertToColor(pref.getValue("ForeColor", "000000"));
 			else
 				ruleSet.ForeColor = null;
 			
 			if(pref.getValue("UseBackColor", "false").equals("true"))
 				ruleSet.BackColor = convertToColor(pref.getValue("BackColor", "FFFFFF"));
 			else
 				ruleSet.BackColor = null;

			ruleSet.FilterRules = new Vector();
			
			for(Enumeration e = pref.getSubPrefs().elements(); e.hasMoreElements();)
			{
				RegularFilterRule filterRule = new RegularFilterRule();
				filterRule.init((Preferences) e.nextElement());
				ruleSet.FilterRules.addElement(filterRule);
			}
		}
 	}

//-------------------------------------------------------------------------------------------------------------
/** Converts an "RRGGBB" hex string into a <code>Color</code>. */

	static Color convertToColor(String s)
	{
		// Each pair of hex digits gives one channel, e.g. "FF8000" becomes red 255, green 128,
		// blue 0; a string shorter than six characters throws.
		return new Color(Integer.parseInt(s.substring(0, 2), 16),
			Integer.parseInt(s.substring(2, 4), 16),
			Integer.parseInt(s.substring(4, 6), 16));
	}

//-------------------------------------------------------------------------------------------------------------
/** Adds a <code>PresentationFilterManagerListener</code> object to the system. */

	public static void addPresentationFilterManagerListener(PresentationFilterManagerListener l)
	{ ListenerList.add(PresentationFilterManagerListener.class, l); }
	
//-------------------------------------------------------------------------------------------------------------
/** Removes a <code>PresentationFilterManagerListener</code> so that it no longer receives events. */

	public static void removePresentationFilterManagerListener(PresentationFilterManagerListener l)
	{ ListenerList.remove(PresentationFilterManagerListener.class, l); }

//-------------------------------------------------------------------------------------------------------------
/** Reloads the rule sets and notifies all the registered <code>PresentationFilterManagerListener</code>s. */

	public static void fireFiltersChanged()
	{
		initRuleSets();
		
		Object[] listeners = ListenerList.getListenerList();
		// The listener list holds class/listener pairs, so the loop steps back two slots at a time
		// from the last pair.
		for(int i = listeners.length - 2; i >= 0; i -= 2)
			if(listeners[i] == PresentationFilterManagerListener.class)
				((PresentationFilterManagerListener) listeners[i + 1]).changedFilters();
	}
	
//-------------------------------------------------------------------------------------------------------------
/** Returns the default presentation object. */

	public static Presentation getDefaultPresentation() { return Default; }
	
//-------------------------------------------------------------------------------------------------------------
/** Takes an <code>EmailID</code> and applies the rule sets to that object. Based on the matching rules, a 
	resultant <code>Presentation</code> is created. */

	public static Presentation getPresentationForEmail(EmailID emailID) throws IOException, FolderException
	{
		// The scratch image is shared by every call, so it is reset here to the default black on
		// white, plain font.
		long flag = 0;
		Working.ForeColor = Color.black; 
		Working.BackColor = Color.white;
		Working.Italic = false;
		Working.Bold = false;
		boolean match;

		for(int i = 0; i < RuleSets.size(); i++)
		{
			RuleSet ruleSet = (RuleSet) RuleSets.elementAt(i);
			
			// A rule set with no filter rules always matches.
			if(ruleSet.FilterRules.size() == 0)
				match = true;
			else
			{
				match = ((FilterRule) ruleSet.FilterRules.elementAt(0)).eval(emailID);

				// AND stops at the first false result and OR at the first true one, so later rules
				// are not evaluated once the outcome is fixed.
				for(int j = 1; j < ruleSet.FilterRules.size(); j++)
					if(ruleSet.Logic == LOGIC_AND)
					{
						if(match == false)
							break;
						match = match && ((FilterRule) ruleSet.FilterRules.elementAt(j)).eval(emailID);
					}
					else
					{
						if(match == true)
							break;
						match = match || ((FilterRule) ruleSet.FilterRules.elementAt(j)).eval(emailID);
					}
			}
			
			if(match)
			{
				if(ruleSet.ForeColor != null)
					Working.ForeColor = ruleSet.ForeColor;
				if(ruleSet.BackColor != null)
					Working.BackColor = ruleSet.BackColor;
				if(ruleSet.ItalicAction != STYLE_SKIP)
					Working.Italic = (ruleSet.ItalicAction == STYLE_YES);
				if(ruleSet.BoldAction != STYLE_SKIP)
					Working.Bold = (ruleSet.BoldAction == STYLE_YES);
				// One bit per rule set, first set highest: if the first and third of three sets
				// match, flag goes 1, 10, 101, giving 5. Beyond 64 rule sets the earliest bits
				// shift out of the long.
				flag = (flag << 1) | 1;
			}
			else
				flag <<= 1;
		}

		Long l;
		Object presentation;

		// Within one load of the rule sets, the same match pattern always gives the same colours
		// and style, so the flag alone is enough as the cache key.
		if((presentation = PCache.get(l = new Long(flag))) == null)
		{
			// Bold and italic are OR'ed together into the style, and neither gives PLAIN; the size
			// and family come from the preferences read at start-up.
			presentation = new Presentation(Working.ForeColor, Working.BackColor, new Font(UseFont, ((Working.Italic
				|| Working.Bold) ? (((Working.Bold) ? Font.BOLD : 0) | ((Working.Italic) ? Font.ITALIC : 0) )
				: Font.PLAIN), FontSize));
			PCache.put(l, presentation);
		}
		
		return (Presentation) presentation;
	}
	
	/**
	 * One configured rule set: its filter rules, how they combine, and the overrides it applies
	 * when it matches; a null colour leaves the running colour alone.
	 */
	static class RuleSet
	{
		public Vector FilterRules;
		public int Logic;
		public int ItalicAction;
		public int BoldAction;
		public Color ForeColor;
		public Color BackColor;
	}
	
	/**
	 * Running colours and styles while the rule sets are applied, before they are turned into a
	 * cached Presentation.
	 */
	static class PresentationImage
	{
		public Color ForeColor;
		public Color BackColor;
		public boolean Italic = false;
		public boolean Bold = false;
	}
}
