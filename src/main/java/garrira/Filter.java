/*
 * Builds a filter from its saved preferences and applies it to an email. Each sub-preference
 * becomes a Ruleset holding a logic mode, rules from its Rules node and actions from its Actions
 * node. Rules and actions are created through FilterManager from their TheType value and
 * initialised with their own preferences. process walks the rulesets in stored order, and when a
 * ruleset matches, its actions run in order, each receiving the EmailID that the previous action
 * returned.
 */
package garrira;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Filter {
    static final int LOGIC_AND = 0;
    static final int LOGIC_OR = 1;
    Vector Rulesets; // Vector<Ruleset>
    String Name;
    public Filter(Preferences Config) {
        Name = Config.getValue("Name", "<No Name>");
        Rulesets = new Vector();
        
        Enumeration Enum = Config.getSubPrefs().elements(), Enum2;
        Preferences TempConfig, TempConfig2;
        Ruleset TempRuleset;
        FilterRule TempRule;
        FilterAction TempAction;
        while(Enum.hasMoreElements()) {
            // Only the exact string "AND" selects AND; any other Logic value, such as "and", gives
            // OR.
            Rulesets.addElement(TempRuleset = new Ruleset((TempConfig = (Preferences)Enum.nextElement()).getValue("Logic", "AND").equals("AND") ? LOGIC_AND : LOGIC_OR));
            Enum2 = TempConfig.getSubPref("Rules").getSubPrefs().elements();
            while(Enum2.hasMoreElements()) {
                // A type for which the factory returns null is skipped, so the ruleset keeps only
                // the rules it could create.
                if ((TempRule = FilterManager.newFilterRule((TempConfig2 = (Preferences)Enum2.nextElement()).getValue("TheType", ""))) != null) {
                	TempRule.init(TempConfig2);                
                    TempRuleset.Rules.addElement(TempRule);
                }
            }
            Enum2 = TempConfig.getSubPref("Actions").getSubPrefs().elements();
            while(Enum2.hasMoreElements()) {
                if ((TempAction = FilterManager.newFilterAction((TempConfig2 = (Preferences)Enum2.nextElement()).getValue("TheType", ""))) != null) {
                	TempAction.init(TempConfig2);                
                	TempRuleset.Actions.addElement(TempAction);
                }
            }
        }
    }
    public String getName() {
        return Name;
    }
    public EmailID process(EmailID ID) throws IOException, FolderException {
        boolean b;
        for(int i = 0; i < Rulesets.size(); i++) {
            Ruleset TempRuleset = (Ruleset)Rulesets.elementAt(i);
            b = true;
            int j;
            // AND stops at the first false rule and OR at the first true one. For OR with results
            // false, true, false, the third rule is never evaluated and b ends true. Because b
            // starts true, a ruleset with no rules always runs its actions, even under OR.
            if (TempRuleset.Logic == LOGIC_AND) for(j = 0; j < TempRuleset.Rules.size(); j++) { if ((b = ((FilterRule)TempRuleset.Rules.elementAt(j)).eval(ID)) == false) break; }
            else for(j = 0; j < TempRuleset.Rules.size(); j++) { if ((b = ((FilterRule)TempRuleset.Rules.elementAt(j)).eval(ID)) == true) break; }
            if (b)
                for(j = 0; j < TempRuleset.Actions.size(); j++)
                    ID = ((FilterAction)TempRuleset.Actions.elementAt(j)).performAction(ID);
        }
        return ID;
    }
    public static class Ruleset {
        public int Logic;
        public Vector Rules, Actions;
        public Ruleset(int Logic) {
            Rules = new Vector();
            Actions = new Vector();
            this.Logic = Logic;
        }
    }
}
