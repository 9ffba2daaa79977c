/*
 * Lets the user browse the device file system and unlock a file by removing a 3-byte marker from
 * its start. startWorker runs listDirectory on a background thread, which builds a fresh list for
 * currentPath; changeDirectory updates that path when a folder or ".." is picked and lists again.
 * Picking a file shows a wait form, then unlockFile runs on its own thread, advancing the shared
 * progressGauge and ending with an alert that returns to locker.menuList. createWaitScreen must
 * run before unlockFile, because unlockFile uses the waitForm and gauge it creates.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;

public final class UnlockFileBrowser extends List implements CommandListener, Runnable
{
	private Locker locker;
	
	private Image folderIcon;
	private Image fileIcon;
    
    private Form waitForm;
	private Gauge progressGauge;
    
	private Command backCommand = new Command("Back", Command.BACK, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 3);
	private Command unlockCommand = new Command("Unlock", Command.ITEM, 1);
	
	/**
	 * "/" stands for the list of file system roots; otherwise it is a root plus folders, each
	 * ending in '/', such as "E:/photos/".
	 */
	private String currentPath;
		
	private Thread worker;
		
	public UnlockFileBrowser(Locker locker)
	{
		super("File", List.IMPLICIT);
		this.locker = locker;
		
		currentPath = "/";
		
		folderIcon = null;
		fileIcon = null;
	}
	
	public void startWorker()
	{
		worker = new Thread(this);
		worker.start();
	}
    
	public void run()
	{
		// A SecurityException means file access was refused, so an alert is shown, followed by a
		// form whose only way out is the exit command.
		try {
			listDirectory();
		}
		catch (SecurityException se) {
			// display warnings if we are unable to open FileConnection
			Alert alert = new Alert("Error",
									"You are not authorized to access the restricted API",
									null,
									AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			
			Form form = new Form("Cannot access FileConnection");
			StringItem si = new StringItem(null,
					"You cannot run this MIDlet with the current permissions. " +
					"Sign the MIDlet suite, or run it in a different security " +
					"domain");
			form.append(si);
			form.addCommand(exitCommand);
			form.setCommandListener(this);
			
			locker.display.setCurrent(alert,form);
			
			return;
			
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void listDirectory()
	{
		Enumeration files = null;
		FileConnection fc = null;
		List list = null;
		
		try
		{
			// At the top level only the roots are listed, with no ".." entry, since there is
			// nothing above them.
			if ("/".equals(currentPath))
			{
				files = FileSystemRegistry.listRoots();
				list = new List(currentPath, List.IMPLICIT);
			}
			else
			{
				fc = (FileConnection)Connector.open("file://localhost/" + currentPath);
				files = fc.list();
				list = new List(currentPath, List.IMPLICIT);
				list.append("..", folderIcon);
			}
			
			while(files.hasMoreElements())
			{
				String path = (String)files.nextElement();
				// Directory names end in '/', which is how each entry is given a folder or file
				// icon here and how commandAction later tells folders from files.
				if(path.charAt(path.length() - 1) == '/')
				{
					list.append(path, folderIcon);
				}
				else
				{
					list.append(path, fileIcon);
				}
			}	
			list.setSelectCommand(unlockCommand);
			list.addCommand(backCommand);
			list.setCommandListener(this);
			
			// fc is only opened below the root level, so it is null when the roots were listed.
			if(fc != null)
			{
				fc.close();
			}
			
			locker.display.setCurrent(list);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}		
	}
	
	public void commandAction(Command c, Displayable d)
	{
		if(c == unlockCommand)
		{
			List list = (List)d;
			// Folders and ".." are navigated into; any other entry is treated as a file to unlock.
			final String fileName = list.getString(list.getSelectedIndex());
			
			if (fileName.endsWith("/") || fileName.equals(".."))
			{
				changeDirectory(fileName);
			}
			else
			{
					locker.display.setCurrent(createWaitScreen("Unlocking file.."));
					
					final Thread unlockThread = new Thread(new Runnable()
					{
						public void run()
						{
							unlockFile(fileName);
						}
					});
					// started once the wait screen is shown, so that the alert it ends with comes after it
					locker.display.callSerially(new Runnable()
					{
						public void run()
						{
							unlockThread.start();
						}
					});
			}
		}
		else if(c == backCommand)
		{
			locker.display.setCurrent(locker.menuList); // go back to menu
		}
		else if(c == exitCommand)
		{
			locker.display.setCurrent(locker.menuList);
		}
	}
	
	public void changeDirectory(String fileName)
	{
		if(currentPath.equals("/"))
		{
			if(fileName.equals(".."))
			{
				return; // wrong place!
			}
			currentPath = fileName;
		}
		else
		{
			if(fileName.equals(".."))
			{
				// The search starts before the trailing '/'. Example: "E:/photos/" (length 10)
				// searches back from index 8, finds '/' at 2 and becomes "E:/". From "E:/" the
				// search from index 1 finds nothing, so the path returns to "/".
				int index = currentPath.lastIndexOf('/', currentPath.length() - 2);
				if(index != -1)
				{
					currentPath = currentPath.substring(0, index + 1);
				}
				else
				{
					currentPath = "/";
				}
			}
			else
			{
				currentPath = currentPath + fileName;
			}
		}
		listDirectory();
	}
	
	public Screen createWaitScreen(String msg)
	{
		waitForm = new Form(msg);
		// A non-interactive gauge from 0 to 100 that unlockFile advances as it works.
		progressGauge = new Gauge("Please wait...\n" + msg, false, 100, 0);
		waitForm.append(progressGauge);
		return waitForm;
	}
	
	public void unlockFile(String filepath)
	{
		Alert confirm= new Alert("Unlock/Decry");
	    FileConnection fc = null;
	    OutputStream outputStream = null;
	    DataInputStream is = null;
	    String fullPath = "file:///" + currentPath + filepath;
	    try
		{
		    	  fc = (FileConnection)Connector.open(fullPath);
				
				if (filepath.endsWith("/"))
				{
				  confirm = new Alert("Unlock/Decrypt");
				  confirm.setString("Please select a file.");
                  confirm.setTimeout(Alert.FOREVER);
                  locker.display.setCurrent(confirm,locker.menuList);
				}
				else
				{
					progressGauge.setValue(20);
					
					
					is = fc.openDataInputStream();
					
					// The whole file is read into memory at once, with its size cast to int.
					byte [] bs = new byte[(int) fc.fileSize()];
					is.readFully(bs,0,bs.length);
					
					is.close();
		            progressGauge.setValue(40);
		            
					// locked files start with a 3-character marker
					String magicStr = new String(bs,0,3,"ISO-8859-1");
					
					// Each byte maps to one character in ISO-8859-1, so this compares the first
					// three bytes with the marker. A file shorter than three bytes throws here and
					// ends in the error alert below.
					if(!magicStr.equals("\u00aeap"))
					{
						confirm = new Alert("Unlock/Decrypt");
						confirm.setString("file is not Locked/Encrypt.");
	                    confirm.setTimeout(Alert.FOREVER);
	                    locker.display.setCurrent(confirm,locker.menuList);
						
						fc.close();
						return;
					}
					
					FileConnection original = fc;
				    
				    progressGauge.setValue(60);
				    progressGauge.setValue(80);
						
					// Example: a 103-byte locked file gives a 100-byte payload.
					byte [] b = new byte[bs.length - 3];
					
					for (int i = 3; i < bs.length; i++)
					{
						b[i - 3] = bs[i];
					}
					
					// The unlocked data goes to the upper-cased name in the same folder.
					fc = (FileConnection)Connector.open("file:///" + currentPath + filepath.toUpperCase());
					
					if (fc.exists())
					{
						// that name is this file, or another one: this file is unlocked where it is
						fc.close();
						fc = original;
					}
					else
					{
						fc.create();
					}
					outputStream = fc.openOutputStream();
					outputStream.write(b);
					outputStream.close();					
					// When the original file is overwritten in place, the write leaves its old
					// last bytes behind. Truncating cuts them off: 100 bytes are written over 103,
					// and the 3 leftover bytes are removed.
					fc.truncate(b.length);
					fc.close();
					// the original goes only once its unlocked copy is written
					if (fc != original)
					{
						original.delete();
						original.close();
					}
					progressGauge.setValue(90);
										
					if (locker.demoMode)
			        {
						// In demo mode the locked-file count is lowered and saved through
						// counterStore.
						locker.lockedCount--;
						locker.counterStore.saveCount(locker.lockedCount);
			        }
					progressGauge.setValue(100);
					confirm = new Alert("Unlock/Decrypt");
						
					confirm.setTimeout(Alert.FOREVER);
					confirm.setString("File Unlocked/Decrypted Completed");
						
					locker.display.setCurrent(confirm,locker.menuList);
				}	
		}
		catch (Exception e)
		{
			// The alert has no next screen, so the wait form stays behind it. The back command is
			// added to that form so the user can leave it.
			String errorMessage = "Can not decrypt file '" + filepath + "' " + e;
			Alert failAlert = new Alert("Error!", errorMessage, null, AlertType.ERROR);
			failAlert.setTimeout(Alert.FOREVER);
			locker.display.setCurrent(failAlert);
			waitForm.addCommand(backCommand); // re-enable back command
			waitForm.setCommandListener(this);
		}
	}
	
	
}
