/*
 * Builds the MIDlet's shared state and moves it between screens and the device record stores. The
 * constructor fills a static English string table, creates the shared commands and the Viewer,
 * reads the language code and last-used site name from the "Setting" store, and picks the current
 * site from the "SiteList" store; it closes both stores afterwards. startApp shows the Info
 * screen, and commandAction switches among Info, Viewer and SiteList. Site records are written in
 * a fixed field order and decoded into the shared scratch object xTempSite, so callers must copy
 * it out before the next parse. Site-list methods need rsSiteList already open, because the
 * constructor leaves it null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Main
	extends MIDlet
		implements CommandListener
{
	//
	public final static int LANG_CN	= 0;
	/**
	 * Only the English strings are loaded below, whatever iLanguage holds; the value is just
	 * persisted as the first int of the Setting record.
	 */
	public final static int LANG_HK	= 1;
	public final static int LANG_TW	= 2;
	public final static int LANG_US	= 3;
	//
	public final static int VERSION_BASIC	= 1;
	/**
	 * Compared against iVersion; BASIC and PREMIUM force every site's image size to QCIF in
	 * ParseSite, the constructor and the Select handler.
	 */
	public final static int VERSION_STANDARD= 2;
	public final static int VERSION_PRO		= 3;
	public final static int VERSION_PREMIUM	= 4;
	//
	public final static int IMAGE_SIZE_QCIF	= 0;		// QCIF
	public final static int IMAGE_SIZE_CIF	= 1;		// CIF
	public final static int IMAGE_SIZE_VGA	= 2;		// VGA
	public final static int IMAGE_SIZE_D1	= 3;		// D1
	//
	public class SiteData
	{
		/**
		 * The field order here matches the serialized order used by WriteSite and ParseSite; new
		 * sites default to port 80 and channel 1.
		 */
		public String	sSiteName		= "";
		public String	sHost			= "";
		public int		iPort			= 80;
		public String	sAccount		= "";
		public String	sPassword		= "";
		public int		iImageSize		= IMAGE_SIZE_QCIF;
		public int		iChannel		= 1;
		public boolean	bFitToScreen	= false;
		//
		public void SetData(String _sSiteName, String _sHost, int _iPort, String _sAccount, String _sPassword, int _iImageSize, int _iChannel, boolean _bFitToScreen)
		{
			// Overwrites all eight fields at once; the constructor uses it so it can substitute
			// the version-dependent image size for one argument.
			sSiteName = _sSiteName;
			sHost = _sHost;
			iPort = _iPort;
			sAccount = _sAccount;
			sPassword = _sPassword;
			iImageSize = _iImageSize;
			iChannel = _iChannel;
			bFitToScreen = _bFitToScreen;
		}
		public void Copy(SiteData _xSiteData)
		{
			// Strings are immutable, so after this copy the two objects share no state that can
			// change under the other.
			sSiteName = _xSiteData.sSiteName;
			sHost = _xSiteData.sHost;
			iPort = _xSiteData.iPort;
			sAccount = _xSiteData.sAccount;
			sPassword = _xSiteData.sPassword;
			iImageSize = _xSiteData.iImageSize;
			iChannel = _xSiteData.iChannel;
			bFitToScreen = _xSiteData.bFitToScreen;
		}
	}
	//
	private static Hashtable		htLanguage		= null;
	//
	public Display					dispMain		= null;
	/**
	 * Screen restored by the Back command; set by the Info and Site List commands.
	 */
	private Displayable				dispPrevious	= null;
	//
	private Info					viewInfo		= null;
	public Viewer					viewViewer		= null;
	private SiteList				viewSiteList	= null;
	//
	public Command					cmdMainExit		= null;
	public Command					cmdMainBack		= null;
	public Command					cmdMainOK		= null;
	public Command					cmdMainCancel	= null;
	public Command					cmdMainSelect	= null;
	public Command					cmdMainNo		= null;
	public Command					cmdMainYes		= null;
	public Command					cmdMainInfo		= null;
	public Command					cmdMainSiteList	= null;
	//
	public RecordStore				rsSetting		= null;
	/**
	 * Defaults to LANG_US until the Setting record supplies a stored value.
	 */
	public int						iLanguage		= LANG_US;
	/**
	 * Matched exactly against stored site names at startup to choose the current site.
	 */
	public String					sSiteName		= "";			// Last_Saved_Site
	/**
	 * -1 means no Setting record is known yet, so the next WriteSetting adds one instead of
	 * overwriting.
	 */
	private int						iSettingID		= -1;
	//
	boolean							bInit			= false;
	/**
	 * Fixed at PRO here, so image sizes from site records are kept; BASIC or PREMIUM would clamp
	 * them to QCIF.
	 */
	public int						iVersion		= VERSION_PRO;
	public RecordStore				rsSiteList		= null;
	/**
	 * xCurrentSite is the site in use; xTempSite is overwritten by every ParseSite call.
	 */
	public SiteData					xCurrentSite	= null;			// Current_Selected_Site
	public SiteData					xTempSite		= null;
	/**
	 * Display names, each prefixed with one space; an empty store yields a one-element array
	 * holding "".
	 */
	public String[]					saSiteName		= null;
	//
	public boolean					bSiteChanged	= false;
	//
	public Main()
	{
		// Display.getDisplay returns the one Display tied to this MIDlet instance.
		dispMain		= Display.getDisplay(this);
		// The table is static, and GetResString reads it, so it must be filled before the commands
		// below take their labels.
		htLanguage = new Hashtable();
	//
		htLanguage.put("BtnExit", "Exit");										// 0
		htLanguage.put("BtnBack", "Back");
		htLanguage.put("BtnOK", "OK");
		htLanguage.put("BtnCancel", "Cancel");
		htLanguage.put("BtnSelect", "Select");
		htLanguage.put("BtnNo", "No");
		htLanguage.put("BtnYes", "Yes");
		htLanguage.put("AlertError", "Error");
		htLanguage.put("AlertConfirmation", "Confirmation");
		htLanguage.put("MsgConfirmDelete", " Delete ?");
		htLanguage.put("MenuInfo", "Info");										// 10
		htLanguage.put("MenuViewer", "Live Viewer");
		htLanguage.put("MenuSiteList", "Site List");
		htLanguage.put("InfoVersionBasic", " Basic");
		htLanguage.put("InfoVersionStd", " Std");
		htLanguage.put("InfoVersionPro", " Pro");
		htLanguage.put("InfoVersionPremium", " Premium");
		htLanguage.put("InfoTotalMemory", "Total Memory");
		htLanguage.put("InfoFreeMemory", "Free Memory");
		htLanguage.put("InfoCurrentSite", "Current Site");
		htLanguage.put("InfoChannelSize", "Channel / Size");
		htLanguage.put("ViewerMenuConnect", "Connect");
		htLanguage.put("ViewerMenuDisconnect", "Disconnect");
		htLanguage.put("ViewerMenuChannel", "Channel");
		htLanguage.put("ViewerMenuPTZ", "PTZ");
		htLanguage.put("ViewerMenuSnapshot", "Snapshot");
		htLanguage.put("ViewerMenuImage", "Image");
		htLanguage.put("ViewerMenuFullScreen", "Full Screen");
		htLanguage.put("ViewerMenuTitleChannel", "Select Channel");
		htLanguage.put("ViewerMenuTitlePTZ", "PTZ Command");
		htLanguage.put("ViewerMenuPTZHome", "Home");
		htLanguage.put("ViewerMenuPTZLeft", "Left");
		htLanguage.put("ViewerMenuPTZRight", "Right");
		htLanguage.put("ViewerMenuPTZUp", "Up");
		htLanguage.put("ViewerMenuPTZDown", "Down");
		htLanguage.put("ViewerMenuPTZZoomIn", "Zoom In");
		htLanguage.put("ViewerMenuPTZZoomOut", "Zoom Out");
		htLanguage.put("ViewerMsgNoSelectedSite", "No Selected Site !");
		htLanguage.put("ViewerMsgNoInputData", "No Input Data !");
		htLanguage.put("ViewerMsgNotJpegImage", "Not JPEG Image !");
		htLanguage.put("ViewerMsgBoundaryNotMatch", "Boundary Mark not matched !");
		htLanguage.put("ViewerMsgInvalidImageSize", "Invalid Image Size !");
		htLanguage.put("ViewerMsgInvalidImageLength", "Invalid Image Length !");
		htLanguage.put("ViewerMsgBufferOverflow", "Buffer Overflow !");
		htLanguage.put("ViewerMsgConnectionNotFound", "Connection Not Found Error !");
		htLanguage.put("ViewerMsgSecurityError", "Security Error !");
		htLanguage.put("ViewerMsgIOError", "IO Error !");
		htLanguage.put("ViewerMsgConnecting", "Connecting: ");
		htLanguage.put("ViewerMsgReconnecting", "Re-onnecting...");
		htLanguage.put("ViewerMsgConnected", "Connected.");
		htLanguage.put("ViewerMsgDisconnected", "Disconnected.");
		htLanguage.put("ViewerMsgCurrentSite", "Current Site: ");
		htLanguage.put("ViewerMsgNoImage", " (No Image)");
		htLanguage.put("ViewerMsgNoSnapshot", "Snapshot Recall Error !");
		htLanguage.put("SiteListMenuAdd", "Add");
		htLanguage.put("SiteListMenuEdit", "Edit");
		htLanguage.put("SiteListMenuDelete", "Delete");
		htLanguage.put("SiteListMenuCopy", "Copy");
		htLanguage.put("SiteListFldName", "Name");
		htLanguage.put("SiteListFldHost", "Host");
		htLanguage.put("SiteListFldPort", "Port");
		htLanguage.put("SiteListFldUser", "User");
		htLanguage.put("SiteListFldPassword", "Password");
		htLanguage.put("SiteListFldImageSize", "Image Size");
		htLanguage.put("SiteListFldChannel", "Channel");
		htLanguage.put("SiteListFldFitToScreen", "Fit to Screen");
		htLanguage.put("SiteListMsgDuplicatedSite", " Duplicated Site Name !");
		htLanguage.put("SiteListTitleAddSiteData", "Add Site Data");
		htLanguage.put("SiteListTitleEditSiteData", "Edit Site Data");
		htLanguage.put("SiteListTitleCopySiteData", "Copy Site Data");
	//
		cmdMainExit		= new Command(GetResString("BtnExit"), Command.EXIT, 1);
		cmdMainBack		= new Command(GetResString("BtnBack"), Command.BACK, 1);
		cmdMainOK		= new Command(GetResString("BtnOK"), Command.OK, 1);
		// Cancel shares the BACK type with Back, and Yes shares OK with OK; the handler tells them
		// apart by object identity, not by type.
		cmdMainCancel	= new Command(GetResString("BtnCancel"), Command.BACK, 1);
		cmdMainSelect	= new Command(GetResString("BtnSelect"), Command.SCREEN, 1);
		cmdMainNo		= new Command(GetResString("BtnNo"), Command.CANCEL, 1);
		cmdMainYes		= new Command(GetResString("BtnYes"), Command.OK, 1);
		cmdMainInfo		= new Command(GetResString("MenuInfo"), Command.SCREEN, 1);
		cmdMainSiteList	= new Command(GetResString("MenuSiteList"), Command.SCREEN, 1);
	//
		viewViewer = new Viewer(this);
	//
		xCurrentSite = new SiteData();
		xTempSite = new SiteData();
	//
		if ((rsSetting = OpenRecordStore("Setting")) != null)
		{
			// While the store is open here, WriteSetting sees rsSetting non-null and writes
			// without reopening or closing it.
			try
			{
				if (rsSetting.getNumRecords() > 0)
				{
					// With no comparator, RMS enumeration order is unspecified; only the first
					// record returned is read, so the store is expected to hold exactly one
					// Setting record.
					RecordEnumeration re = rsSetting.enumerateRecords(null, null, false);
					iSettingID = re.nextRecordId();
					ByteArrayInputStream isBA = new ByteArrayInputStream(rsSetting.getRecord(iSettingID));
					DataInputStream isData = new DataInputStream(isBA);
					try
					{
						// Record layout is an int language code followed by a UTF site name, the
						// same order WriteSetting writes.
						iLanguage = isData.readInt();
						sSiteName = isData.readUTF();
					//
						isData.close(); isBA.close();
				// DEBUG
						System.out.println("\n------------\nReadSetting()\n------------");
						System.out.println("Language...:" + iLanguage);
						System.out.println("SiteName...:" + sSiteName);
						System.out.println("------------");
				// DEBUG
					}
					catch (IOException e) { e.printStackTrace(); }
					isData = null; isBA = null;
					re.destroy();
					re = null;
				}
				else
				{
					// An empty store gets a record built from the defaults, which also sets
					// iSettingID for later updates.
					WriteSetting();
				}
			}
			catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
			catch (InvalidRecordIDException e) { e.printStackTrace(); }
			catch (RecordStoreException e) { e.printStackTrace(); }
		//
			CloseRecordStore(rsSetting, false);
			// Nulling the field makes each later WriteSetting open and close the store itself.
			rsSetting = null;
		}
	//
		if ((rsSiteList = OpenRecordStore("SiteList")) != null)
		{
			try
			{
				int i = rsSiteList.getNumRecords();
				//
				if (i > 0)
				{
					saSiteName = new String[i];
					RecordEnumeration re = rsSiteList.enumerateRecords(null, null, false);
					int iRecordID = -1;
					// iRecordID starts as the first enumerated id and is replaced by any record
					// whose name exactly equals the saved name; with duplicate names the last
					// match wins. Example: records 1 "A" and 2 "B" with saved "B" pick 2; a saved
					// "" or unknown name picks 1.
					for (i = 0; re.hasNextElement(); )
					{
						int j = re.nextRecordId();
						if (iRecordID == -1)
							iRecordID = j;
						ParseSite(rsSiteList.getRecord(j));
						// The leading space is part of each list entry; FindSite trims it off when
						// an entry is passed back.
						saSiteName[i++] = " " + xTempSite.sSiteName;
						if (xTempSite.sSiteName.compareTo(sSiteName) == 0)
							iRecordID = j;
					}
					re.destroy();
					re = null;
					// After the loop xTempSite holds the last enumerated record, so the chosen
					// record must be parsed again.
					ParseSite(rsSiteList.getRecord(iRecordID));
					xCurrentSite.SetData(xTempSite.sSiteName, xTempSite.sHost, xTempSite.iPort, xTempSite.sAccount, xTempSite.sPassword, (iVersion == VERSION_BASIC || iVersion == VERSION_PREMIUM) ? IMAGE_SIZE_QCIF : xTempSite.iImageSize, xTempSite.iChannel, xTempSite.bFitToScreen);
				}
				else
				{
					// A store with no records still yields a non-null array, so list consumers
					// never see a zero-length array from this path.
					saSiteName = new String[1];
					saSiteName[0] = "";
				}
			}
			catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
			catch (InvalidRecordIDException e) { e.printStackTrace(); }
			catch (RecordStoreException e) { e.printStackTrace(); }
		//
			CloseRecordStore(rsSiteList, false);
			// From here on rsSiteList is null; ReadSite, DeleteSite and LoadSiteName then do
			// nothing, while FindSite and WriteSite use the field without checking it.
			rsSiteList = null;
		}
	}
//
// Application Override Methods
//
	protected void startApp() throws MIDletStateChangeException
	{
		// A fresh Info screen with only OK; the Info command later builds another one with Back
		// instead.
		viewInfo = new Info(this);
		viewInfo.setTitle(getAppProperty("MIDlet-Name"));
		viewInfo.addCommand(cmdMainOK);
		viewInfo.setCommandListener(this);
		dispMain.setCurrent(viewInfo);
		// Runs on the timer thread after 3000 ms and fakes an OK press with a null screen; the OK
		// branch acts only while Info is still current.
		TimerTask task = new TimerTask() {
			public void run()
			{
				if (!bInit)
				{
					System.out.println("\nInfo Timeout: Redirect to Viewer...");
				//
					commandAction(cmdMainOK, null);
				}
			}
		};
		Timer tmr = new Timer();
		tmr.schedule(task, 3000);
		tmr = null;
		task = null;
	}

	protected void pauseApp() {}
	/**
	 * Releases references only; the Viewer is always destroyed, while Info and SiteList are
	 * destroyed only if they still exist.
	 */
	protected void destroyApp(boolean _bUnconditional) throws MIDletStateChangeException
	{
		dispMain = null;
		dispPrevious = null;
	//
		viewViewer.Destroy();
		viewViewer = null;
		if (viewInfo != null)
		{
			viewInfo.Destroy();
			viewInfo = null;
		}
		if (viewSiteList != null)
		{
			viewSiteList.Destroy();
			viewSiteList = null;
		}
	//
		cmdMainExit = null;
		cmdMainBack = null;
		cmdMainOK = null;
		cmdMainCancel = null;
		cmdMainSelect = null;
		cmdMainNo = null;
		cmdMainYes = null;
		cmdMainInfo = null;
		cmdMainSiteList = null;
	//
		rsSetting = null;
		rsSiteList = null;
	//
		xCurrentSite = null;
		xTempSite = null;
		saSiteName = null;
	//
		htLanguage.clear();
		htLanguage = null;
	}
//
// Command Handler
//
	public void commandAction(Command _cmd, Displayable _disp)
	{
		// MIDP needs notifyDestroyed after cleanup when the application exits on its own rather
		// than through the platform.
		if (_cmd == cmdMainExit)
		{
			try { this.destroyApp(false); } catch (MIDletStateChangeException e) { e.printStackTrace(); }
			this.notifyDestroyed();
		}
		else if (_cmd == cmdMainBack)
		{
			// Returning to the previous screen disposes Info if that is where Back led, and always
			// disposes an open SiteList.
			dispMain.setCurrent(dispPrevious);
			if (dispMain.getCurrent().equals(viewInfo))
			{
				viewInfo.Destroy();
				viewInfo = null;
			}
			if (viewSiteList != null)
			{
				viewSiteList.Destroy();
				viewSiteList = null;
			}
		}
		else if (_cmd == cmdMainOK)
		{
			// Acts only while Info is showing; setting bInit first keeps the pending timer task
			// from repeating this switch.
			if (dispMain.getCurrent().equals(viewInfo))
			{
				bInit = true;
				dispMain.setCurrent(viewViewer);
			//
				viewViewer.ChangeSite();
			//
				viewInfo.Destroy();
				viewInfo = null;
			}
		}
		else if (_cmd == cmdMainSelect)
		{
			// Relies on the SiteList having parsed the chosen site into xTempSite; the version
			// rule is applied again after copying.
			if (_disp.equals(viewSiteList))
			{
				xCurrentSite.Copy(xTempSite);
				if (iVersion == VERSION_BASIC || iVersion == VERSION_PREMIUM)
					xCurrentSite.iImageSize = IMAGE_SIZE_QCIF;
				sSiteName = xCurrentSite.sSiteName;
				// Persists the new name so the next launch selects the same site.
				WriteSetting();
			//
				viewViewer.ChangeSite();
				// Reuses the Back branch to restore the previous screen and dispose the site list.
				commandAction(cmdMainBack, _disp);
			}
		}
		else if (_cmd == cmdMainInfo)
		{
			dispPrevious = _disp;					// the screen the command came from: the host may still show its menu
			viewInfo = new Info(this);
			viewInfo.addCommand(cmdMainBack);
			viewInfo.setCommandListener(this);
			dispMain.setCurrent(viewInfo);
		}
		else if (_cmd == cmdMainSiteList)
		{
			// Back returns to whatever screen was showing when the site list was requested.
			dispPrevious = dispMain.getCurrent();
			viewSiteList = new SiteList(this);
		}
	}
//
// Public Methods
//
	public static String GetResString(String _sKey)
	{
		// A missing key returns an empty string rather than null.
		Object o = htLanguage.get(_sKey);
		if (o == null)
			return "";
		else
			return o.toString();
	}
//
//
	public RecordStore OpenRecordStore(String _sName)
	{
		// The true flag creates the store if it does not exist; any RMS error is printed and null
		// is returned.
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore(_sName, true);
			System.out.println("\nRecordStore[" + _sName + "]: OPEN/CREATE");
		}
		catch (RecordStoreNotFoundException e) { e.printStackTrace(); }
		catch (RecordStoreFullException e) { e.printStackTrace(); }
		catch (RecordStoreException e) { e.printStackTrace(); }
		//
		return rs;
	}
//
	public void CloseRecordStore(RecordStore _rs, boolean _bDelete)
	{
		// The name is read before closing, because getName on a closed store throws
		// RecordStoreNotOpenException, and the delete needs it.
		if (_rs != null)
		{
			try
			{
				String s = _rs.getName();
				_rs.closeRecordStore();
				System.out.println("\nRecordStore[" + s + "]: CLOSE");
				if (_bDelete)
				{
					RecordStore.deleteRecordStore(s);
					System.out.println("RecordStore[" + s + "]: DELETE");
				}
			}
			catch (RecordStoreNotFoundException e) { e.printStackTrace(); }
			catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
			catch (RecordStoreException e) { e.printStackTrace(); }
		}
	}
//
	public int WriteRecord(RecordStore _rs, int _iRecordID, byte[] _byaData, int _iLen)
	{
		// Null or empty data writes nothing and returns the given id unchanged; a length of 0
		// means the whole array.
		if (_byaData != null && _byaData.length > 0)
		{
			try
			{
				if (_iLen == 0)
					_iLen = _byaData.length;
				// -1 adds a record and returns its new id, such as 1 in an empty store; any other
				// id overwrites that record and returns -1. If the call throws, the id passed in
				// comes back unchanged.
				if (_iRecordID == -1)
				{
					_iRecordID = _rs.addRecord(_byaData, 0, _iLen);
					System.out.println("RecordStore[" + _rs.getName() + "]: Record(" + _iRecordID + ") ADD");
				}
				else
				{
					_rs.setRecord(_iRecordID, _byaData, 0, _iLen);
					System.out.println("RecordStore[" + _rs.getName() + "]: Record(" + _iRecordID + ") SET");
					_iRecordID = -1;
				}
			}
			catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
			catch (InvalidRecordIDException e) { e.printStackTrace(); }
			catch (RecordStoreFullException e) { e.printStackTrace(); }
			catch (RecordStoreException e) { e.printStackTrace(); }
		}
		//
		return _iRecordID;
	}
// Setting
//
	public void WriteSetting()
	{
		// Opens and closes the store only if no caller already has it open.
		boolean bOpen = (rsSetting == null);
		if (bOpen)
			rsSetting = OpenRecordStore("Setting");
		if (rsSetting != null)
		{
			ByteArrayOutputStream osBA = new ByteArrayOutputStream();
			DataOutputStream osData = new DataOutputStream(osBA);
			try
			{
				// Must stay in the same order as the constructor's reader: int language, then UTF
				// site name.
				osData.writeInt(iLanguage);
				osData.writeUTF(sSiteName);
			//
				osData.flush();
				osData.close();
				osBA.close();
				// WriteRecord returns -1 after updating an existing record; keep the known id then
				int iID = WriteRecord(rsSetting, iSettingID, osBA.toByteArray(), 0);
				if (iID != -1)
					iSettingID = iID;
			// DEBUG
				System.out.println("\n------------\nWriteSetting(" + iSettingID + ")\n------------");
				System.out.println("Language...:" + iLanguage);
				System.out.println("SiteName...:" + sSiteName);
				System.out.println("------------");
			// DEBUG
			}
			catch (IOException e) { e.printStackTrace(); }
			osData = null;
			osBA = null;
		//
			if (bOpen)
			{
				CloseRecordStore(rsSetting, false);
				rsSetting = null;
			}
		}
	}
// Site
//
	private void ParseSite(byte[] _byaData)
	{
		// Null or empty input leaves xTempSite untouched; a truncated record stops at the first
		// missing field and leaves the earlier fields updated.
		if (_byaData != null && _byaData.length > 0)
		{
			ByteArrayInputStream isBA = new ByteArrayInputStream(_byaData);
			DataInputStream isData = new DataInputStream(isBA);
			try
			{
				xTempSite.sSiteName = isData.readUTF();
				xTempSite.sHost = isData.readUTF();
				xTempSite.iPort = isData.readInt();
				xTempSite.sAccount = isData.readUTF();
				xTempSite.sPassword = isData.readUTF();
				xTempSite.iImageSize = isData.readInt();
				xTempSite.iChannel = isData.readInt();
				xTempSite.bFitToScreen = isData.readBoolean();
			//
				isData.close(); isBA.close();
				// Applied on every parse, so no caller sees a non-QCIF size for BASIC or PREMIUM
				// builds.
				if (iVersion == VERSION_BASIC || iVersion == VERSION_PREMIUM)
					xTempSite.iImageSize = IMAGE_SIZE_QCIF;
			}
			catch (IOException e) { e.printStackTrace(); }
			isData = null; isBA = null;
		}
	}
//
	public boolean ReadSite(int _iRecordID)
	{
		// Result lands in xTempSite; false when the store is not open or the record cannot be
		// read.
		boolean bOK = false;
		if (rsSiteList != null)
		{
			try
			{
				ParseSite(rsSiteList.getRecord(_iRecordID));
				bOK = true;
			}
			catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
			catch (InvalidRecordIDException e) { e.printStackTrace(); }
			catch (RecordStoreException e) { e.printStackTrace(); }
		}
		return bOK;
	}
//
	public int WriteSite(SiteData _xSiteData, int _iRecordID)
	{
		// A null argument serializes the scratch site, so callers can edit xTempSite and pass
		// null.
		if (_xSiteData == null)
			_xSiteData = xTempSite;
	//
		ByteArrayOutputStream osBA = new ByteArrayOutputStream();
		DataOutputStream osData = new DataOutputStream(osBA);
		try
		{
			// Field order must match ParseSite exactly, or every later field decodes wrongly.
			osData.writeUTF(_xSiteData.sSiteName);
			osData.writeUTF(_xSiteData.sHost);
			osData.writeInt(_xSiteData.iPort);
			osData.writeUTF(_xSiteData.sAccount);
			osData.writeUTF(_xSiteData.sPassword);
			osData.writeInt(_xSiteData.iImageSize);
			osData.writeInt(_xSiteData.iChannel);
			osData.writeBoolean(_xSiteData.bFitToScreen);
		//
			osData.flush();
			osData.close();
			osBA.close();
			// Passes on WriteRecord's rule: the new id after an add from -1, or -1 after an
			// update.
			_iRecordID = WriteRecord(rsSiteList, _iRecordID, osBA.toByteArray(), 0);
		}
		catch (IOException e) { e.printStackTrace(); }
		osData = null;
		osBA = null;
	//
		return _iRecordID;
	}
//
	public int FindSite(String _sSiteName)
	{
		// Scans records in enumeration order and stops at the first match; xTempSite is left
		// holding the matched record, or the last one scanned if none matches.
		int iRecordID = -1;
		try
		{
			if (rsSiteList.getNumRecords() > 0)
			{
				// Trimming lets a display entry such as " Cam1" match the stored name "Cam1"; an
				// empty name after trimming matches the first record enumerated.
				_sSiteName = _sSiteName.trim();
				RecordEnumeration re = rsSiteList.enumerateRecords(null, null, false);
				while (iRecordID == -1 && re.hasNextElement())
				{
					int i = re.nextRecordId();
					ParseSite(rsSiteList.getRecord(i));
					System.out.println("FindSite(" + i + ") " + _sSiteName + ":" + xTempSite.sSiteName);
					if (_sSiteName.length() == 0 || xTempSite.sSiteName.compareTo(_sSiteName) == 0)
						iRecordID = i;
				}
				re.destroy();
				re = null;
			}
		}
		catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
		catch (InvalidRecordIDException e) { e.printStackTrace(); }
		catch (RecordStoreException e) { e.printStackTrace(); }
		return iRecordID;
	}
//
	public boolean DeleteSite(String _sSiteName)
	{
		boolean bOK = false;
		if (rsSiteList != null)
		{
			// Because FindSite matches an empty name to the first record, a blank name deletes the
			// first enumerated record.
			int iRecordID = FindSite(_sSiteName);
			if (iRecordID >= 0)
			{
				try
				{
					rsSiteList.deleteRecord(iRecordID);
					bOK = true;
				}
				catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
				catch (InvalidRecordIDException e) { e.printStackTrace(); }
				catch (RecordStoreException e) { e.printStackTrace(); }
			}
		}
		return bOK;
	}
//
	public void LoadSiteName()
	{
		if (rsSiteList != null)
		{
			try
			{
				int i = rsSiteList.getNumRecords();
				// Set before the count check so an empty store leaves a one-element array holding
				// "", as in the constructor.
				saSiteName = new String[] {""};
				if (i > 0)
				{
					saSiteName = new String[i];
					RecordEnumeration re = rsSiteList.enumerateRecords(null, null, false);
					for (i = 0; re.hasNextElement(); )
					{
						// Reads the record bytes straight from the enumeration and parses them
						// into xTempSite, so the names come out in enumeration order, not by id.
						ParseSite(re.nextRecord());
						saSiteName[i++] = " " + xTempSite.sSiteName;
					}
					re.destroy();
					re = null;
				}
			}
			catch (RecordStoreNotOpenException e) { e.printStackTrace(); }
			catch (InvalidRecordIDException e) { e.printStackTrace(); }
			catch (RecordStoreException e) { e.printStackTrace(); }
		}
	}
}
