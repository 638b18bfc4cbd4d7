package garrira;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ViewPrefsTreeWindow$1 extends WindowAdapter
{
    private final ViewPrefsTreeWindow this$0;
    
    /**
     * Closing the window hides and disposes it, the same as Done.
     */
    public void windowClosing(WindowEvent WinObj)
    {
        this$0.setVisible(false);
        this$0.dispose();
    }

    ViewPrefsTreeWindow$1(ViewPrefsTreeWindow x0)
    {
        this$0 = x0;
    }
}
