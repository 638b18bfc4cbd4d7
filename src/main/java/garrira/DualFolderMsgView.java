/*
 * Split pane with a FolderView above and a MsgView below. It registers as the folder view's
 * selection listener, so each selected message is shown in the lower pane.
 */
package garrira;

import javax.swing.JSplitPane;

public class DualFolderMsgView extends JSplitPane implements MsgSelectedListener {
    public DualFolderMsgView(Folder target, CommStatusListener c) {
        super(JSplitPane.VERTICAL_SPLIT, true);

        setBottomComponent(Bottom = new MsgView());
        setTopComponent(Top = new FolderView(c));
        setOneTouchExpandable(true);

        Top.addMsgSelectedListener(this);
        setFolder(target);
    }

    public void setFolder(Folder target) { Top.setFolder(target); }

    public void selectedMsg(EmailID msg) {
        Bottom.show(msg);
    }

    public MsgView Bottom;
    public FolderView Top;
}
