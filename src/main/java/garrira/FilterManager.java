/*
 * Keeps one shared index of the user's saved filters, built when the class loads. Filter names map
 * to their preference nodes, and a separate name array is sorted ignoring case. filtersChanged
 * rebuilds the index after the preferences change. getFilter builds a new Filter, with new rule
 * and action instances, on every call.
 */
package garrira;

import java.util.Hashtable;
import java.util.Vector;

public class FilterManager {
    static FilterManager Instance = new FilterManager();
    Hashtable Filters; // Hashtable<String, Preferences>
    String FilterNames[];
    public FilterManager() {
        init();
    }
    void init() {
        Vector Prefs = Garrira.getUserPrefs().getSubPref("Filters").getSubPrefs();
        Filters = new Hashtable();
        FilterNames = new String[Prefs.size()];
        for(int i = 0; i < Prefs.size(); i++) {
            // A missing name becomes "_NoName_". When two filters share a name, the later node
            // replaces the earlier one in the table, while both names stay in the array.
            Filters.put(FilterNames[i] = ((Preferences)Prefs.elementAt(i)).getValue("Name", "_NoName_"), Prefs.elementAt(i));
        }
        for(int i = 0; i < FilterNames.length - 1; i++) {
            for(int j = i + 1; j < FilterNames.length; j++) {
                // Exchange sort on upper-cased names. With "beta" before "Alpha", comparing BETA
                // to ALPHA gives a positive result, so the two swap.
                if (FilterNames[i].toUpperCase().compareTo(FilterNames[j].toUpperCase()) > 0) {
                    String sTemp = FilterNames[i];
                    FilterNames[i] = FilterNames[j];
                    FilterNames[j] = sTemp;
                }
            }
        }
    }
    public static void filtersChanged() {
        Instance.init();
    }
    public static Filter getFilter(String Name) {
        Preferences Prefs = (Preferences)Instance.Filters.get(Name);
        if (Prefs == null) return null;
        return new Filter(Prefs);
    }
    public static String[] getFilters() {
        return Instance.FilterNames;
    }
    public static Vector getFilterRules() {
        return ComponentManager.getAllTypeNames("FilterRules");
    }
    public static Vector getFilterActions() {
        return ComponentManager.getAllTypeNames("FilterActions");
    }
    public static FilterRule newFilterRule(String Type) {
    	return (FilterRule) ComponentManager.newInstance("FilterRules", Type);
    }
    public static FilterAction newFilterAction(String Type) {
    	return (FilterAction) ComponentManager.newInstance("FilterActions", Type);
    }
}
