/*
 * Shows the current I/O operation as text beside a progress bar, driven by CommStatusListener
 * calls. beginIO records the stream, caption and length, resets the bar on the AWT thread and
 * starts a Swing timer that polls the stream's byte count. done or abort stops the timer and posts
 * the final message. Current and Total are written by the caller and read by the Runnables and the
 * timer on the AWT thread.
 */
package garrira;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class StatusPanel extends JSplitPane implements CommStatusListener, ActionListener
{
	//Constructors
	public StatusPanel()
	{
		//Initialize Bars
		setOrientation(HORIZONTAL_SPLIT);
		setLeftComponent(StatusText = new JLabel(" "));
		setRightComponent(ProgressBar = new JProgressBar());
		
		//Style Bars
		setOneTouchExpandable(false);
		setDividerSize(1);
		StatusText.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(0, 3, 0, 3)));
		// The label width comes from the Interface.CommStatus.StatusTextWidth preference, 250 by
		// default; a non-numeric value makes parseInt throw and the panel is not built.
		StatusText.setPreferredSize(new Dimension(Integer.parseInt(Garrira.getUserPrefs().getValue("Interface.CommStatus.StatusTextWidth", "250")), StatusText.getPreferredSize().height-2));
		StatusText.setFont(new Font("Arial", Font.PLAIN, StatusText.getFont().getSize()-2));
		ProgressBar.setPreferredSize(new Dimension(0, ProgressBar.getPreferredSize().height-2));
		ProgressBar.setMinimumSize(new Dimension(0, ProgressBar.getMinimumSize().height-2));
		setBorder(new EmptyBorder(2, 1, 0, 1));
		
		//Initialize Inner Members
		SetStatus = new RunSetStatus();
		UpdateTotal = new RunUpdateTotal();
		// Polls every Interface.CommStatus.PollInterval milliseconds, 200 by default; coalescing
		// merges ticks that pile up while the AWT thread is busy.
		UpdateProgress = new Timer(Integer.parseInt(Garrira.getUserPrefs().getValue("Interface.CommStatus.PollInterval", "200")), this);
		UpdateProgress.setCoalesce(true);
		UpdateProgress.setRepeats(true);
		UpdateProgress.addActionListener(this);
	}

	//CommStatusListener
	public void beginIO(MonitoredStream Target, int Length, String Operation)
	{
		//Setup Function State
		IOCaption = Operation;
		// A Length of -1 marks an unknown size: the text then shows only the bytes done, and the
		// bar's maximum is held at 1.
		Total = Length;
		Current = 0;
		TargetStream = Target;
		
		//Setup Progress Bar
		try
		{
			Garrira.runInAWTThread(UpdateTotal, false);
		}
		catch (Throwable E)
		{
			Garrira.getActivityLog().append(E);
		}

		//Start Timer
		UpdateProgress.start();
	}

	public void updateStatus(String NewStatus)
	{
		SetStatus.Target = NewStatus;

		try
		{
			Garrira.runInAWTThread(SetStatus, false);
		}
		catch (Throwable E)
		{
			Garrira.getActivityLog().append(E);
		}
	}

	public void abort(String Reason)
	{
		done(Reason);
	}

	public void done(String Reason)
	{
		UpdateProgress.stop();

		TargetStream = null;
		Current = 0;
		// Current 0 over Total 1 leaves the bar empty with a non-zero maximum; the stream is
		// cleared only after the timer stops, so no tick reads a null stream.
		Total = 1;
		SetStatus.Target = Reason;

		try
		{
			Garrira.runInAWTThread(SetStatus, false);
		}
		catch (Throwable E)
		{
			Garrira.getActivityLog().append(E);
		}

		try
		{
			Garrira.runInAWTThread(UpdateTotal, false);
		}
		catch (Throwable E)
		{
			Garrira.getActivityLog().append(E);
		}
	}

	//ActionListener
	public void actionPerformed(ActionEvent ActionObj)
	{
		Current = TargetStream.getBytesDone();
		// With caption C, 512 bytes done and Total 2048 the text is C followed by "512 of 2048
		// bytes"; with Total -1 it is C followed by "512".
		StatusText.setText(IOCaption+Integer.toString(Current)+(Total==-1 ? "" : (" of "+Integer.toString(Total)+" bytes")));
		if (Total != -1)
				ProgressBar.setValue(Current);
	}

	//Inner Members
	JLabel StatusText;
	JProgressBar ProgressBar;

	MonitoredStream TargetStream;
	RunSetStatus SetStatus;
	RunUpdateTotal UpdateTotal;

	Timer UpdateProgress;
	int Current, Total;
	String IOCaption;

	//Internal Classes
	class RunSetStatus implements Runnable
	{
		public void run()
		{
			StatusText.setText(Target);
		}

		public String Target;
	}

	class RunUpdateTotal implements Runnable
	{
		public void run()
		{
			ProgressBar.setValue(Current);
			ProgressBar.setMaximum(Total == -1 ? 1 : Total);
		}
	}
}
