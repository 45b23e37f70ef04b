/*
 * Runs the MIDlet class Main in the MicroEmulator headless host inside this JVM and drives it much
 * as a user would, by calling commandAction directly and by reading and setting private fields
 * through reflection. One camera process (stubs/Camera.java) is started for the whole class, and a
 * reader thread copies its printed lines into sbCamera, where tests look for the requests the
 * viewer made. Before each test the emulator's stored records are wiped, and after each test the
 * MIDlet is exited if it still runs. The helpers build on each other (Start, StartViewer,
 * SelectSite, Connected), and each one waits with Await for the screen it expects before going on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ui.CommandManager;

// The MIDlet as the host runs it, headless, against the camera stand-in in stubs/.
public class LiveViewerTest
{
	private static Process procCamera;
	private static int iCameraPort;
	/**
	 * Collects every line the camera prints after its first. The reader thread appends to it while
	 * tests call indexOf on it, and StringBuffer's synchronized methods keep those calls from
	 * overlapping.
	 */
	private static final StringBuffer sbCamera = new StringBuffer();
	private Main main;

	@BeforeClass
	public static void StartCamera() throws Exception
	{
		// Uses the java launcher's single-file source mode. Port 0 lets the system pick a free
		// port. The two further arguments are the Basic account the camera checks, and they match
		// what Fill and the tests enter. The error stream is merged so that one reader drains all
		// of the output.
		procCamera = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Camera.java", "0", "admin", "1234")
			.redirectErrorStream(true).start();
		BufferedReader br = new BufferedReader(new InputStreamReader(procCamera.getInputStream()));
		// Blocks until the camera has bound its socket and printed "...:port". For example, a
		// first line ending ":51234" gives 51234, so no test connects before the server is up.
		String s = br.readLine();
		iCameraPort = Integer.parseInt(s.substring(s.lastIndexOf(':') + 1));
		// Keeps draining the child's output so its println calls can't stall on a full pipe. It is
		// a daemon thread so it never holds the test JVM open.
		Thread thrd = new Thread(() -> {
			try { for (String sLine; (sLine = br.readLine()) != null; ) sbCamera.append(sLine).append('\n'); }
			catch (IOException e) { }
		});
		thrd.setDaemon(true);
		thrd.start();
	}

	@AfterClass
	public static void StopCamera()
	{
		procCamera.destroy();
	}

	@Before
	public void ClearStores()
	{
		// Start uses "--rms file", so sites and snapshots persist in this folder between runs.
		// Deleting it gives each test an empty site list and no snapshots.
		Delete(new File(System.getProperty("user.home"), ".microemulator"));
	}

	@After
	public void Exit()
	{
		// Exits only if this test's Main is still the running MIDlet. A test that already exited,
		// such as ExitWhileConnectedEndsTheMIDlet, is left alone.
		if (main != null && org.microemu.MIDletBridge.getCurrentMIDlet() == main)
			main.commandAction(main.cmdMainExit, null);
	}

	//------------------------------------------------------------------------
	// helpers
	//------------------------------------------------------------------------
	private static void Delete(File _f)
	{
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children are deleted first because File.delete can't remove a folder that still has
		// entries.
		File[] fa = _f.listFiles();
		if (fa != null)
			for (File f : fa)
				Delete(f);
		_f.delete();
	}

	private static void Await(Callable<Boolean> _c) throws Exception
	{
		long lEnd = System.currentTimeMillis() + 30000;
		while (true)
		{
			// Only NullPointerException is swallowed. Any other exception from the condition
			// propagates and fails the test at once, with no retry.
			try { if (_c.call()) return; }
			catch (NullPointerException e) { } // a frame being replaced by the viewer thread
			if (System.currentTimeMillis() > lEnd)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	private static Object Get(Object _o, String _sField) throws Exception
	{
		// getDeclaredField searches only the object's own runtime class, not its superclasses, so
		// the named field must be declared on that class itself (Main, Viewer, SiteList and so
		// on).
		Field f = _o.getClass().getDeclaredField(_sField);
		f.setAccessible(true);
		return f.get(_o);
	}

	private static void Press(CommandListener _cl, String _sCommand, Displayable _disp) throws Exception
	{
		// The command is fetched by field name, for example "cmdConnect" on a Viewer, and passed
		// with the given displayable as its source.
		_cl.commandAction((Command) Get(_cl, _sCommand), _disp);
	}

	private Displayable Current()
	{
		return main.dispMain.getCurrent();
	}

	private String AlertText() throws Exception
	{
		// The alert may be set from another thread after the action returns, so the text is read
		// only once an Alert is current.
		Await(() -> Current() instanceof Alert);
		return ((Alert) Current()).getString();
	}

	private void Start() throws Exception
	{
		// "--usesystemclassloader" loads Main through the test's own class loader, which the cast
		// to Main on the next line needs. The manifest supplies the application properties.
		org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
			"--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "Main"});
		main = (Main) org.microemu.MIDletBridge.getCurrentMIDlet();
		Await(() -> Current() instanceof Info);
	}

	private Viewer StartViewer() throws Exception
	{
		Start();
		// OK on the Info screen moves to the viewer without waiting for Info to leave on its own.
		main.commandAction(main.cmdMainOK, Current());
		Await(() -> Current() == main.viewViewer);
		return main.viewViewer;
	}

	// a command chosen as the user does: the host's menu key, then the item
	private void FromMenu(String _sLabel) throws Exception
	{
		CommandManager cm = CommandManager.getInstance();
		// Opens the host's command menu, which shows as a List of command labels.
		cm.commandAction(CommandManager.CMD_MENU);
		Await(() -> Current() instanceof List);
		List list = (List) Current();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(_sLabel))
				list.setSelectedIndex(i, true);
		// CMD_SELECT is a private static field, which is why f.get(null) is used to read it.
		Field f = CommandManager.class.getDeclaredField("CMD_SELECT");
		f.setAccessible(true);
		((CommandListener) Get(cm, "menuCommandListener")).commandAction((Command) f.get(null), list);
	}

	private SiteList OpenSiteList() throws Exception
	{
		main.viewViewer.commandAction(main.cmdMainSiteList, main.viewViewer);
		return (SiteList) Get(main, "viewSiteList");
	}

	private List SiteNames(SiteList _sl) throws Exception
	{
		return (List) Get(_sl, "listSite");
	}

	private void Fill(SiteList _sl, String _sName, int _iPort, String _sPassword, int _iSize, String _sChannel, boolean _bFit) throws Exception
	{
		((TextField) Get(_sl, "tfldSiteName")).setString(_sName);
		((TextField) Get(_sl, "tfldHost")).setString("127.0.0.1");
		((TextField) Get(_sl, "tfldPort")).setString(String.valueOf(_iPort));
		((TextField) Get(_sl, "tfldAccount")).setString("admin");
		((TextField) Get(_sl, "tfldPassword")).setString(_sPassword);
		((ChoiceGroup) Get(_sl, "chgpImageSize")).setSelectedIndex(_iSize, true);
		((TextField) Get(_sl, "tfldChannel")).setString(_sChannel);
		((ChoiceGroup) Get(_sl, "chgpFitToScreen")).setSelectedIndex(_bFit ? 1 : 0, true);
		// OK is sent with the form as the current screen; this saves the new or edited site.
		_sl.commandAction(main.cmdMainOK, Current());
	}

	private void AddSite(SiteList _sl, String _sName, int _iPort, String _sPassword, int _iSize, String _sChannel, boolean _bFit) throws Exception
	{
		Press(_sl, "cmdAdd", SiteNames(_sl));
		Fill(_sl, _sName, _iPort, _sPassword, _iSize, _sChannel, _bFit);
	}

	private void Choose(SiteList _sl, String _sName) throws Exception
	{
		List list = SiteNames(_sl);
		// Entries are shown with a leading space (see "[ cam]" in the tests), so they are trimmed
		// before comparing.
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).trim().equals(_sName))
				list.setSelectedIndex(i, true);
	}

	// the site is added, selected and the viewer is back on screen
	private Viewer SelectSite(String _sName, int _iPort, String _sPassword, int _iSize, boolean _bFit) throws Exception
	{
		Viewer viewer = StartViewer();
		SiteList sl = OpenSiteList();
		AddSite(sl, _sName, _iPort, _sPassword, _iSize, "1", _bFit);
		Choose(sl, _sName);
		sl.commandAction(main.cmdMainSelect, SiteNames(sl));
		Await(() -> Current() == viewer);
		return viewer;
	}

	private Viewer Connected(int _iSize, boolean _bFit) throws Exception
	{
		Viewer viewer = SelectSite("cam", iCameraPort, "1234", _iSize, _bFit);
		Press(viewer, "cmdConnect", viewer);
		// Both conditions are needed: "Connected." alone can appear before the first frame has
		// been decoded and sized.
		Await(() -> viewer.ConnectionStatus().equals("Connected.") && !viewer.ChannelAndSize().endsWith("(No Image)"));
		return viewer;
	}

	// the list's items in name order (the host enumerates records newest first)
	private String Names(List _list)
	{
		// A TreeSet sorts the entries and drops duplicates. For example, " low" and " high" give
		// "[ high][ low]", and an empty list gives "".
		java.util.TreeSet<String> set = new java.util.TreeSet<>();
		for (int i = 0; i < _list.size(); i++)
			set.add("[" + _list.getString(i) + "]");
		return String.join("", set);
	}

	// whether the viewer's screen shows the camera's frame (a blue background) at x, y
	private static boolean ShowsFrame(Viewer _v, int _x, int _y) throws Exception
	{
		// Reads one pixel of GameCanvas's private back buffer. The camera paints 0x204060, where
		// blue 0x60 exceeds red 0x20 by 0x40, so that passes the test against a 0x20 margin. A
		// grey, black or white background fails it.
		Field f = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("offscreenBuffer");
		f.setAccessible(true);
		int[] ia = new int[1];
		((javax.microedition.lcdui.Image) f.get(_v)).getRGB(ia, 0, 1, _x, _y, 1, 1);
		return (ia[0] & 0xFF) > ((ia[0] >> 16) & 0xFF) + 0x20;
	}

	private int Snapshots() throws Exception
	{
		// Passing false makes this throw if "Viewer" has never been created, and Await lets that
		// exception through, failing the test.
		RecordStore rs = RecordStore.openRecordStore("Viewer", false);
		int i = rs.getNumRecords();
		rs.closeRecordStore();
		return i;
	}

	//------------------------------------------------------------------------
	// the jobs
	//------------------------------------------------------------------------
	@Test
	public void StartShowsInfoThenTheViewer() throws Exception
	{
		Start();
		Info info = (Info) Current();
		assertNotNull(((ImageItem) info.get(0)).getImage());
		assertEquals("Live Viewer", ((StringItem) info.get(1)).getLabel());
		assertEquals("1.0 Pro", ((StringItem) info.get(1)).getText());
		Await(() -> Current() == main.viewViewer);
		assertEquals("No Selected Site !", Get(main.viewViewer, "sMsg"));
	}

	@Test
	public void InfoFromTheMenuAndBack() throws Exception
	{
		Viewer viewer = StartViewer();
		FromMenu("Info");
		Await(() -> Current() instanceof Info);
		main.commandAction(main.cmdMainBack, Current());
		Await(() -> Current() == viewer);
	}

	@Test
	public void SiteListShowsTheStoredSitesAndBack() throws Exception
	{
		Viewer viewer = StartViewer();
		AddSite(OpenSiteList(), "cam", iCameraPort, "1234", 0, "1", false);
		main.commandAction(main.cmdMainBack, Current());
		Await(() -> Current() == viewer);
		SiteList sl = OpenSiteList();
		assertEquals("[ cam]", Names(SiteNames(sl)));
		Await(() -> Current() == SiteNames(sl));
	}

	@Test
	public void AddKeepsTheChannelInRangeAndRefusesADuplicateName() throws Exception
	{
		StartViewer();
		SiteList sl = OpenSiteList();
		// A channel of "0" is stored as 1 and "99" as 16, as the assertions below check. The size
		// index and the fit choice are stored as entered.
		AddSite(sl, "low", iCameraPort, "1234", 1, "0", true);
		AddSite(sl, "high", iCameraPort, "1234", 0, "99", false);
		assertEquals("[ high][ low]", Names(SiteNames(sl)));
		main.FindSite("low");
		assertEquals(1, main.xTempSite.iChannel);
		assertEquals(1, main.xTempSite.iImageSize);
		assertTrue(main.xTempSite.bFitToScreen);
		assertEquals(iCameraPort, main.xTempSite.iPort);
		main.FindSite("high");
		assertEquals(16, main.xTempSite.iChannel);
		// Reusing "low" with other settings is refused with an alert, and the list keeps both
		// original entries.
		AddSite(sl, "low", 81, "", 0, "2", false);
		assertEquals(" Duplicated Site Name !", AlertText());
		assertEquals("[ high][ low]", Names(SiteNames(sl)));
		// a cleared port or channel is stored as the form's defaults, 80 and 1
		Press(sl, "cmdAdd", SiteNames(sl));
		((TextField) Get(sl, "tfldSiteName")).setString("blank");
		((TextField) Get(sl, "tfldPort")).setString("");
		((TextField) Get(sl, "tfldChannel")).setString("");
		sl.commandAction(main.cmdMainOK, Current());
		assertTrue(main.FindSite("blank") >= 0);
		assertEquals(80, main.xTempSite.iPort);
		assertEquals(1, main.xTempSite.iChannel);
	}

	@Test
	public void EditChangesTheStoredSite() throws Exception
	{
		StartViewer();
		SiteList sl = OpenSiteList();
		AddSite(sl, "cam", iCameraPort, "1234", 0, "1", false);
		Choose(sl, "cam");
		Press(sl, "cmdEdit", SiteNames(sl));
		assertEquals("cam", ((TextField) Get(sl, "tfldSiteName")).getString());
		Fill(sl, "cam", 8080, "pw", 2, "7", false);
		assertEquals("[ cam]", Names(SiteNames(sl)));
		main.FindSite("cam");
		assertEquals(8080, main.xTempSite.iPort);
		assertEquals(7, main.xTempSite.iChannel);
	}

	@Test
	public void CopyTakesTheNextFreeName() throws Exception
	{
		StartViewer();
		SiteList sl = OpenSiteList();
		AddSite(sl, "cam", iCameraPort, "1234", 0, "3", false);
		for (int i = 0; i < 2; i++)
		{
			Choose(sl, "cam");
			Press(sl, "cmdCopy", SiteNames(sl));
			sl.commandAction(main.cmdMainOK, Current());
		}
		// Each copy of "cam" takes the next unused suffix, first "_1" and then "_2", and keeps the
		// source's channel 3.
		assertEquals("[ cam][ cam_1][ cam_2]", Names(SiteNames(sl)));
		main.FindSite("cam_2");
		assertEquals(3, main.xTempSite.iChannel);
	}

	@Test
	public void DeleteAfterConfirmationTheLastOneToo() throws Exception
	{
		StartViewer();
		SiteList sl = OpenSiteList();
		AddSite(sl, "a", iCameraPort, "1234", 0, "1", false);
		AddSite(sl, "b", iCameraPort, "1234", 0, "1", false);
		for (String s : new String[] {"a", "b"})
		{
			Choose(sl, s);
			Press(sl, "cmdDelete", SiteNames(sl));
			Await(() -> Current() instanceof Alert);
			// The delete waits for confirmation in an Alert; Yes removes the entry. Deleting the
			// last remaining site must also leave the list on screen.
			sl.commandAction(main.cmdMainYes, Current());
		}
		assertEquals("[]", Names(SiteNames(sl)));
		Await(() -> Current() == SiteNames(sl));
		assertEquals(-1, main.FindSite("b"));
	}

	@Test
	public void SelectedSiteIsStoredAndCurrentAtTheNextStart() throws Exception
	{
		Viewer viewer = SelectSite("cam", iCameraPort, "1234", 0, false);
		assertEquals("Current Site: cam, Disconnected.", Get(viewer, "sMsg"));
		main.commandAction(main.cmdMainExit, viewer);
		// Starting again in the same JVM, without ClearStores, reloads the selected site from the
		// record store.
		Start();
		assertEquals("cam", main.xCurrentSite.sSiteName);
		assertEquals(iCameraPort, main.xCurrentSite.iPort);
	}

	@Test
	public void ConnectShowsTheLiveStream() throws Exception
	{
		Viewer viewer = Connected(0, false);
		// Size index 0 asks for the camera's default 176x144. The point 150,100 lies inside that
		// frame.
		Await(() -> viewer.ChannelAndSize().equals("Channel 1 (176x144)") && ShowsFrame(viewer, 150, 100));
	}

	@Test
	public void DisconnectEndsTheStream() throws Exception
	{
		Viewer viewer = Connected(0, false);
		Press(viewer, "cmdDisconnect", viewer);
		Await(() -> viewer.ConnectionStatus().equals("Disconnected.") && viewer.ChannelAndSize().endsWith("(No Image)"));
	}

	@Test
	public void ChannelReconnectsOnTheNewChannel() throws Exception
	{
		Viewer viewer = Connected(0, false);
		Press(viewer, "cmdChannel", viewer);
		List list = (List) Get(viewer, "listChannel");
		Await(() -> Current() == list);
		// Index 4 selects channel 5, which the camera logs as "GetData CH=5".
		list.setSelectedIndex(4, true);
		viewer.commandAction(main.cmdMainSelect, list);
		// Connect pressed in the reconnect pause starts no second stream
		Await(() -> viewer.ConnectionStatus().equals("Disconnected."));
		Press(viewer, "cmdConnect", viewer);
		Await(() -> sbCamera.indexOf("GetData CH=5 ") >= 0 && viewer.ChannelAndSize().equals("Channel 5 (176x144)"));
		assertEquals("Connected.", viewer.ConnectionStatus());
		Thread.sleep(2500);
		// After 2.5 s, the first and last "GetData CH=5 " entries are at the same index. This
		// shows only one stream request was made for channel 5.
		assertEquals(sbCamera.indexOf("GetData CH=5 "), sbCamera.lastIndexOf("GetData CH=5 "));
	}

	@Test
	public void PTZReachesTheCamera() throws Exception
	{
		Viewer viewer = Connected(0, false);
		Press(viewer, "cmdPTZ", viewer);
		List list = (List) Get(viewer, "listPTZ");
		// Index 2 sends direction "Right", which the camera prints as "PTZ Right CH=1".
		list.setSelectedIndex(2, true);
		viewer.commandAction(main.cmdMainSelect, list);
		Await(() -> sbCamera.indexOf("PTZ Right CH=1") >= 0);
		Await(() -> Current() == viewer);
	}

	@Test
	public void SnapshotIsRecalledAfterDisconnect() throws Exception
	{
		// Size index 1 gives 352x288, the size the recalled snapshot reports below.
		Viewer viewer = Connected(1, false);
		Press(viewer, "cmdSave", viewer);
		Await(() -> Snapshots() == 1);
		Press(viewer, "cmdDisconnect", viewer);
		Await(() -> Get(viewer, "iState").equals(6));
		assertTrue(viewer.ChannelAndSize().endsWith("(No Image)"));
		Press(viewer, "cmdRecall", viewer);
		assertEquals("Channel 1 (352x288)", viewer.ChannelAndSize());
	}

	@Test
	public void RecallWithNoSnapshotSaysSo() throws Exception
	{
		Viewer viewer = StartViewer();
		Press(viewer, "cmdRecall", viewer);
		assertEquals("Snapshot Recall Error !", Get(viewer, "sMsg"));
		assertTrue(viewer.ChannelAndSize().endsWith("(No Image)"));
	}

	@Test
	public void FitToScreenAndFullScreenScaleTheFrame() throws Exception
	{
		Viewer viewer = Connected(1, true);
		// With fit to screen on, the 352x288 frame is scaled to the canvas width. Full screen then
		// scales it to both the width and the height, so a point near the bottom-left corner shows
		// the frame.
		Await(() -> viewer.ChannelAndSize().startsWith("Channel 1 (" + viewer.getWidth() + "x"));
		Press(viewer, "cmdFullScreen", viewer);
		String s = "Channel 1 (" + viewer.getWidth() + "x" + viewer.getHeight() + ")";
		Await(() -> viewer.ChannelAndSize().equals(s) && ShowsFrame(viewer, 10, viewer.getHeight() - 5));
	}

	@Test
	public void ArrowKeysPanALargeFrame() throws Exception
	{
		// Size index 2 asks the camera for 640x480, which is larger than the screen and so can be
		// panned.
		Viewer viewer = Connected(2, false);
		Method m = Viewer.class.getDeclaredMethod("keyPressed", int.class);
		m.setAccessible(true);
		m.invoke(viewer, viewer.getKeyCode(Canvas.RIGHT));
		m.invoke(viewer, viewer.getKeyCode(Canvas.DOWN));
		m.invoke(viewer, viewer.getKeyCode(Canvas.DOWN));
		m.invoke(viewer, viewer.getKeyCode(Canvas.UP));
		// One RIGHT gives iX 16. DOWN, DOWN, UP give iY 16 + 16 - 16 = 16, so each press moves the
		// view by 16.
		assertEquals(16, Get(viewer, "iX"));
		assertEquals(16, Get(viewer, "iY"));
	}

	/**
	 * The timeout fails the test if exiting hangs while the stream is still open.
	 */
	@Test(timeout = 20000)
	public void ExitWhileConnectedEndsTheMIDlet() throws Exception
	{
		Viewer viewer = Connected(0, false);
		main.commandAction(main.cmdMainExit, viewer);
		assertNotSame(main, org.microemu.MIDletBridge.getCurrentMIDlet());
	}

	//------------------------------------------------------------------------
	// the errors a connection ends in
	//------------------------------------------------------------------------
	@Test
	public void RefusedAccountShowsTheHttpError() throws Exception
	{
		Viewer viewer = SelectSite("cam", iCameraPort, "wrong", 0, false);
		Press(viewer, "cmdConnect", viewer);
		// The camera answers 401 because the password differs from the one it was started with.
		assertEquals(" 401 Unauthorized", AlertText());
		assertEquals("Disconnected.", viewer.ConnectionStatus());
	}

	@Test
	public void UnreachableHostEndsInAnAlertAfterTheRetries() throws Exception
	{
		// Binding to port 0 and closing at once yields a port with nothing listening, so every
		// connection attempt is refused.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		int iPort = ss.getLocalPort();
		ss.close();
		Viewer viewer = SelectSite("cam", iPort, "1234", 0, false);
		Press(viewer, "cmdConnect", viewer);
		assertTrue(AlertText().startsWith(" IO Error !"));
	}

	// a camera whose answer does not match the site, or ends within the frame: every try gets the same part
	private void Mismatch(String _sBoundary, String _sSize, int _iLength, String _sAlert) throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			// Answers up to five connections, enough for the viewer's retries. Each answer is the
			// same header and a single part whose body is one byte, "X".
			Thread thrd = new Thread(() -> {
				for (int i = 0; i < 5; i++)
					try (Socket sock = ss.accept())
					{
						sock.getInputStream().read(new byte[4096]);
						OutputStream os = sock.getOutputStream();
						os.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=" + _sBoundary +
							"\r\n\r\n\r\n--frame\r\nContent-Type: image/jpeg; size=" + _sSize + "\r\nContent-Length: " + _iLength + "\r\n\r\nX").getBytes());
						os.flush();
						// Holds the connection open 500 ms before it closes, so the viewer reads
						// the part before the close.
						Thread.sleep(500);
					}
					catch (Exception e) { }
			});
			thrd.start();
			// The store is not cleared between calls within one test, so a name with the port in
			// it avoids the duplicate-name alert.
			Viewer viewer = SelectSite("cam" + ss.getLocalPort(), ss.getLocalPort(), "1234", 0, false);
			Press(viewer, "cmdConnect", viewer);
			assertEquals(_sAlert, AlertText());
			// Exits so that the next call's Start begins a new MIDlet instance.
			main.commandAction(main.cmdMainExit, viewer);
		}
	}

	@Test
	public void FrameThatDoesNotMatchOrIsCutShortEndsInAnAlert() throws Exception
	{
		// The cases are: a size (352x288) other than the site's 176x144; a header boundary other
		// than the part's mark; and a body one byte shorter than Content-Length.
		Mismatch("--frame", "352x288", 1, " Invalid Image Size !");
		Mismatch("--other", "176x144", 1, " Boundary Mark not matched !");
		Mismatch("--frame", "176x144", 2, " IO Error !No Input Data !");
	}
}
