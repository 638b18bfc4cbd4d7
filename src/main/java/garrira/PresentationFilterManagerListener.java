package garrira;

import java.util.EventListener;

/** An interface that should be implemented to receive changes to the <code>PresentationFilterManager</code>
	system. */

public interface PresentationFilterManagerListener extends EventListener
{
//******************************************************************************************************************
/** Called when the rule set objects inside the <code>PresentationFilterManager</code> have changed. */

	void changedFilters();
}
