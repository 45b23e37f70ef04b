/*
 * Shows a live camera feed on a MIDP game canvas. A background thread requests a multipart JPEG
 * stream over HTTP, scans each part header, reads the image bytes into one shared buffer, decodes
 * them and paints them, either cropped and pannable or scaled to the screen. The command and key
 * handlers run on the UI thread and steer the worker only through the volatile state field:
 * CONTROL makes it reconnect with new settings, ABORT stops it, and SetError sets RETRY or ERROR.
 * The worker writes snapshots to a record store, and Paint can read the latest one back when no
 * stream is running.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Serves as the CommandListener for itself and for both lists, and as the Runnable for the
 * streaming thread.
 */
public class Viewer extends GameCanvas
implements CommandListener, Runnable {

    /**
     * Which screen is on display; SwitchPage maps each value to this canvas or to one of the two
     * lists.
     */
    private final static int VIEWER_PAGE_LIVE = 1;
    private final static int VIEWER_PAGE_CHANNEL = 2;
    private final static int VIEWER_PAGE_PTZ = 3;

    /**
     * Worker states. RUN keeps the read loops going. CONTROL, RETRY, ABORT and ERROR each end the
     * current connection and decide what run does next. DONE is set as run returns, and Destroy
     * waits for it.
     */
    private final static int VIEWER_STATE_IDLE = 0;
    private final static int VIEWER_STATE_RUN = 1;
    private final static int VIEWER_STATE_CONTROL = 2;
    private final static int VIEWER_STATE_RETRY = 3;
    private final static int VIEWER_STATE_ABORT = 4;
    private final static int VIEWER_STATE_ERROR = 5;
    private final static int VIEWER_STATE_DONE = 6;

    /**
     * Codes stored by SetError; NONE is restored before each part header is checked, so later
     * steps can tell whether this header has already failed.
     */
    private final static int VIEWER_ERR_NONE          = 0;
    private final static int VIEWER_ERR_CONNECTION    = 1;
    final static int VIEWER_ERR_HTTP          = 2;
    private final static int VIEWER_ERR_NO_BOUNDARY   = 3;
    private final static int VIEWER_ERR_NO_DATA       = 4;
    private final static int VIEWER_ERR_NOT_JPEG      = 5;
    private final static int VIEWER_ERR_IMAGE_SIZE    = 6;
    private final static int VIEWER_ERR_IMAGE_LENGTH  = 7;
    private final static int VIEWER_ERR_BUF_OVERFLOW  = 8;

    /**
     * Drawing target for Paint; nothing drawn here appears until flushGraphics.
     */
    private Graphics grphViewer = null;
    /**
     * Pan step in pixels for each key press in the unscaled view; keyPressed clamps the offset to
     * the image edges afterwards.
     */
    private final static int VIEWER_STEP_X = 16;
    private final static int VIEWER_STEP_Y = 16;

    private Command cmdConnect = null;
    private Command cmdDisconnect = null;
    private Command cmdChannel = null;
    private Command cmdPTZ = null;
    private Command cmdSave = null;
    private Command cmdRecall = null;
    private Command cmdFullScreen = null;

    private List listChannel = null;
    private List listPTZ = null;

    /**
     * Holds snapshots; both saving and recalling check it against null first.
     */
    private RecordStore rsViewer = null;

    Main main = null;

    private int iPageIndex = VIEWER_PAGE_LIVE;
    private boolean bFullScreen = false;
    /**
     * Set by the Save command; the worker clears it after writing the next complete frame, so one
     * press stores one frame, and the flag stays set until a frame arrives.
     */
    private boolean bSnapshot = false;
    /**
     * Set by Recall; Paint consumes it once and loads the stored record into imgJpeg.
     */
    private boolean bRecall = false;

    /**
     * Names sent as the Size query parameter, indexed by the site's iImageSize.
     */
    String[] saImageSize = null;
    /**
     * Accepted resolutions for each size class. Element 0 is the class name, and the rest are the
     * width-by-height strings that the size= field of a part header may carry.
     */
    private String[][] saResolution = null;
    /**
     * 1-based channel number sent as CH; listChannel uses the 0-based index iChannel - 1.
     */
    int iChannel = 1;
    /**
     * 0-based index into listPTZ of the last PTZ action chosen.
     */
    int iPTZ = 0;
    /**
     * Top-left pan offset into the image for the unscaled view; ChangeSite resets it.
     */
    private int iX = 0;
    private int iY = 0;
    /**
     * Canvas size, read in the constructor and again after each full-screen toggle; Paint uses it
     * to crop and scale.
     */
    private int iW = 0;
    private int iH = 0;

    private Thread thrdViewer = null;
    /**
     * Set when run opens a connection and cleared by CloseConnection. ConnectionStatus, the
     * Connect guard and the PTZ command all test it.
     */
    private HttpConnection hc = null;
    private InputStream is = null;
    private OutputStream os = null;
    /**
     * Written by both threads; volatile, so the worker's loop conditions see changes made by the
     * command handler.
     */
    private volatile int iState = VIEWER_STATE_IDLE;
    private int iErrorCode = 0;
    /**
     * Count of consecutive retries. It is cleared whenever a frame decodes; after five retries the
     * worker stops instead of reconnecting.
     */
    private int iErrorRetry = 0;
    private String sErrorMsg = "";
    /**
     * Status text that Paint draws when no image is shown.
     */
    private String sMsg = "";
    /**
     * Text that follows "boundary=" in the response Content-Type; each part header is compared
     * with it.
     */
    private String sBoundaryMark = "";
    /**
     * One buffer for several uses: header bytes while scanning, then the JPEG body, and the
     * recalled record in Paint.
     */
    private byte[] byaImage = null;
    private Image imgJpeg = null;
    /**
     * Record id of the latest snapshot. It stays -1 until a snapshot is saved; recalling with -1
     * makes getRecord throw, and the no-snapshot message is shown.
     */
    private int iImageID = -1;
    private int rgbBackground = 0x808080;

    /**
     * Builds the commands, lists and lookup tables from Main's resource strings and edition,
     * allocates the frame buffer and opens the record store; nothing connects here.
     */
    public Viewer(Main _main) {
        // false leaves key events unsuppressed, so they still reach keyPressed.
        super(false);

        main = _main;

        setTitle(_main.GetResString("MenuViewer"));
        grphViewer = getGraphics();

        cmdConnect = new Command(_main.GetResString("ViewerMenuConnect"), Command.SCREEN, 1);
        cmdDisconnect = new Command(_main.GetResString("ViewerMenuDisconnect"), Command.SCREEN, 1);
        cmdChannel = new Command(_main.GetResString("ViewerMenuChannel"), Command.SCREEN, 1);
        cmdPTZ = new Command(_main.GetResString("ViewerMenuPTZ"), Command.SCREEN, 1);
        cmdSave = new Command(_main.GetResString("ViewerMenuSnapshot"), Command.SCREEN, 1);
        cmdRecall = new Command(_main.GetResString("ViewerMenuImage"), Command.SCREEN, 1);
        cmdFullScreen = new Command(_main.GetResString("ViewerMenuFullScreen"), Command.SCREEN, 1);

        // Which commands appear depends on the edition: PTZ only for Pro and Premium, full screen
        // only for Pro.
        addCommand(main.cmdMainSiteList);
        addCommand(cmdConnect);
        addCommand(cmdDisconnect);
        addCommand(cmdChannel);
        if (main.iVersion == Main.VERSION_PRO || main.iVersion == Main.VERSION_PREMIUM) {
            addCommand(cmdPTZ);
        }
        addCommand(cmdSave);
        addCommand(cmdRecall);
        addCommand(main.cmdMainInfo);

        if (main.iVersion == Main.VERSION_PRO) {
            addCommand(cmdFullScreen);
        }

        addCommand(main.cmdMainExit);
        setCommandListener(this);

        // Labels for channels 1 to 16; a selected index plus one becomes iChannel.
        String sPrefix = _main.GetResString("ViewerMenuChannel") + " ";
        String[] saChannel = new String[16];
        saChannel[0] = sPrefix + "1";
        saChannel[1] = sPrefix + "2";
        saChannel[2] = sPrefix + "3";
        saChannel[3] = sPrefix + "4";
        saChannel[4] = sPrefix + "5";
        saChannel[5] = sPrefix + "6";
        saChannel[6] = sPrefix + "7";
        saChannel[7] = sPrefix + "8";
        saChannel[8] = sPrefix + "9";
        saChannel[9] = sPrefix + "10";
        saChannel[10] = sPrefix + "11";
        saChannel[11] = sPrefix + "12";
        saChannel[12] = sPrefix + "13";
        saChannel[13] = sPrefix + "14";
        saChannel[14] = sPrefix + "15";
        saChannel[15] = sPrefix + "16";
        listChannel = new List(_main.GetResString("ViewerMenuTitleChannel"), List.IMPLICIT, saChannel, null);
        listChannel.addCommand(main.cmdMainCancel);
        listChannel.addCommand(main.cmdMainSelect);
        listChannel.setCommandListener(this);

        // This order fixes what the iPTZ values 0 to 6 mean.
        String[] saPTZ = new String[7];
        saPTZ[0] = _main.GetResString("ViewerMenuPTZHome");
        saPTZ[1] = _main.GetResString("ViewerMenuPTZLeft");
        saPTZ[2] = _main.GetResString("ViewerMenuPTZRight");
        saPTZ[3] = _main.GetResString("ViewerMenuPTZUp");
        saPTZ[4] = _main.GetResString("ViewerMenuPTZDown");
        saPTZ[5] = _main.GetResString("ViewerMenuPTZZoomIn");
        saPTZ[6] = _main.GetResString("ViewerMenuPTZZoomOut");
        listPTZ = new List(_main.GetResString("ViewerMenuTitlePTZ"), List.IMPLICIT, saPTZ, null);
        listPTZ.addCommand(main.cmdMainCancel);
        listPTZ.addCommand(main.cmdMainSelect);
        listPTZ.setCommandListener(this);

        // run indexes this array with the site's iImageSize, so on these editions only index 0 is
        // in range.
        if ((main.iVersion == Main.VERSION_BASIC) || (main.iVersion == Main.VERSION_PREMIUM)) {
            saImageSize = new String[1];
            saImageSize[0] = "qcif";
        } else {
            saImageSize = new String[4];
            saImageSize[0] = "qcif";
            saImageSize[1] = "cif";
            saImageSize[2] = "vga";
            saImageSize[3] = "d1";
        }

        // Rows follow the order of saImageSize, so row n verifies frames requested with size n.
        saResolution = new String[4][];
        saResolution[0] = new String[5];
        saResolution[0][0] = "qcif";
        saResolution[0][1] = "160x120";
        saResolution[0][2] = "176x120";
        saResolution[0][3] = "176x128";
        saResolution[0][4] = "176x144";
        saResolution[1] = new String[5];
        saResolution[1][0] = "cif";
        saResolution[1][1] = "320x240";
        saResolution[1][2] = "352x240";
        saResolution[1][3] = "352x256";
        saResolution[1][4] = "352x288";
        saResolution[2] = new String[4];
        saResolution[2][0] = "vga";
        saResolution[2][1] = "640x480";
        saResolution[2][2] = "704x480";
        saResolution[2][3] = "704x576";
        saResolution[3] = new String[3];
        saResolution[3][0] = "d1";
        saResolution[3][1] = "720x480";
        saResolution[3][2] = "720x576";

        // Fixed capacity of 153600 bytes for headers and bodies; run rejects any Content-Length
        // larger than this.
        byaImage = new byte[153600];

        iW = getWidth();
        iH = getHeight();

        switch (main.iVersion) {
        case Main.VERSION_STANDARD:
            rgbBackground = 0x0000c0;
            break;
        case Main.VERSION_PRO:
            rgbBackground = 0x000000;
            break;
        default:
            rgbBackground = 0x808080;
            break;
        }

        // Opened once here and closed in Destroy.
        rsViewer = main.OpenRecordStore("Viewer");
    }

    /**
     * If the worker is streaming, stops it and waits for it to finish, then closes the record
     * store and drops the references.
     */
    public void Destroy() {
        System.out.println("\nViewer.Destroy()");
        if (iState == VIEWER_STATE_RUN) {
            iState = VIEWER_STATE_ABORT;
            // Spins until run has done its own CloseConnection and set DONE.
            while (iState != VIEWER_STATE_DONE) {}
        } else
            CloseConnection();

        main.CloseRecordStore(rsViewer, true);
        rsViewer = null;

        main = null;

        grphViewer = null;

        cmdConnect = null;
        cmdDisconnect = null;
        cmdChannel = null;
        cmdPTZ = null;
        cmdSave = null;
        cmdRecall = null;
        cmdFullScreen = null;

        listChannel = null;
        listPTZ = null;

        saImageSize = null;
        saResolution = null;

        byaImage = null;
        imgJpeg = null;
    }

    /**
     * The outer loop makes one pass per connection. The inner loop reads the stream one byte at a
     * time until a part header ends, then parses that header and reads one JPEG. When a connection
     * ends, the state set by SetError or by the UI decides whether to loop again.
     */
    public void run() {
        iState = VIEWER_STATE_RUN;
        while (iState == VIEWER_STATE_RUN) {
            try {
                // The URL is rebuilt on each pass, so a new channel or site takes effect on
                // reconnect. Example: channel 2 with size index 0 requests
                // "/GetData.cgi?Codec=jpeg&CH=2&Size=qcif".
                String sURL = "http://" + main.xCurrentSite.sHost + ":" + main.xCurrentSite.iPort +
                              "/GetData.cgi?Codec=jpeg&CH=" + iChannel + "&Size=" + saImageSize[main.xCurrentSite.iImageSize];
                System.out.println("\nConnecting to: " + sURL);

                hc = (HttpConnection) Connector.open(sURL);
                // With an empty account and password the string is just ":", which has length 1,
                // so no Authorization header is sent.
                String sAccount = main.xCurrentSite.sAccount.trim() + ":" + main.xCurrentSite.sPassword.trim();
                if (sAccount.length() > 1)
                    hc.setRequestProperty("Authorization", "Basic " + Base64Encode(sAccount.getBytes()));
                System.out.println("\nConnection: hc.OPEN");

                // HTTP handshake
                if (hc.getResponseCode() == HttpConnection.HTTP_OK) {
                    is = hc.openInputStream();
                    System.out.println("\nConnection: is.OPEN");
                    //Content-Type: multipart/x-mixed-replace; boundary=<boundary junk>
                    String sHeader = hc.getHeaderField("Content-Type");
                    // Example: "multipart/x-mixed-replace; boundary=--frame" gives the mark
                    // "--frame"; everything after the key is kept.
                    String sKey = "boundary=";
                    int i = sHeader.indexOf(sKey);
                    if (i < 0)
                        sBoundaryMark = "";
                    else {
                        i += sKey.length();
                        sBoundaryMark = sHeader.substring(i, sHeader.length());
                        System.out.println("HTTP Boundary: " + sBoundaryMark);
                    }
                } else {
                    // A non-200 reply becomes ERROR with no retry; the state is then no longer
                    // RUN, so the read loop below is skipped.
                    String sError = hc.getResponseCode() + " " + hc.getResponseMessage();
                    SetError(VIEWER_ERR_HTTP, sError, false);
                    System.out.println("HTTP ResponseCode:" + sError);
                }

                // Write position in byaImage while a part header is being collected.
                int iLen = 0;
                while (iState == VIEWER_STATE_RUN) {
                    int iRead = -1;
                    int k = 0;
                    // Each byte gets up to 10 read attempts with 200 ms pauses at end of stream,
                    // so about 2 seconds without data ends the connection.
                    for (; k < 10; k++) {
                        iRead = is.read(byaImage, iLen, 1);
                        if (iRead < 0) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException intex) {
                                intex.printStackTrace();
                            }
                        } else
                            break;
                    }

                    // When the stream has ended, collected text longer than 2 bytes is shown as
                    // the error, otherwise a generic message. The ERROR state means no reconnect.
                    if (iRead < 0) {
                        sURL = "";
                        if (iLen > 2)
                            sURL = new String(byaImage, 0, iLen);
                        if (sURL == null || sURL.length() == 0)
                            sURL = main.GetResString("ViewerMsgNoInputData");
                        SetError(VIEWER_ERR_NO_DATA, sURL, false);
                        System.out.println(sURL);
                        break;
                    }

                    if (byaImage[iLen] == '\n') {
                        // a lone LF is overwritten by the next byte, so the end of the part header shows up as CR CR LF
                        String sLine = null;
                        // The collected header keeps its trailing CR CR; the Content-Length parse
                        // later trims it with length() - 2.
                        if ((iLen > 2) && (byaImage[iLen - 1] == '\r') && (byaImage[iLen - 2] == '\r')) {
                            sLine = new String(byaImage, 0, iLen);
                            if (sLine == null) {
                                SetError(VIEWER_ERR_NO_DATA, main.GetResString("ViewerMsgNoInputData"), true);
                                break;
                            }
                        } else
                            continue;

                        if (sLine.length() == 0) {
                            System.out.println("Empty line !");
                            iLen = 0;
                            continue;
                        }

                        // Cleared here so the boundary check can tell whether the content-type
                        // check just failed.
                        iErrorCode = VIEWER_ERR_NONE;
                        int iPos1 = 0;
                        String sCompare;
                        // A header without this content type is flagged for retry, but parsing
                        // goes on so the boundary check can choose the final message.
                        if ((iPos1 = sLine.indexOf("Content-Type: image/jpeg;")) < 0) {
                            sCompare = main.GetResString("ViewerMsgNotJpegImage");
                            SetError(VIEWER_ERR_NOT_JPEG, sCompare, true);
                        }

                        // The boundary is taken from index 1 up to two characters before the
                        // content type. Example: "\r--frame\rContent-Type: image/jpeg; ..." yields
                        // "--frame". With no content type the whole header is compared.
                        if (iPos1 < 1)
                            sCompare = sLine;
                        else
                            sCompare = sLine.substring(1, iPos1 - 1);
                        System.out.println("\nCheck Boundary= " + sCompare);
                        // A mismatch ends the connection. It retries if only the boundary
                        // differed; it does not retry if the content type also failed, and then
                        // the whole header becomes the message.
                        if (sCompare.compareTo(sBoundaryMark) != 0) {
                            if (iErrorCode == VIEWER_ERR_NONE) {
                                sCompare = main.GetResString("ViewerMsgBoundaryNotMatch");
                                SetError(VIEWER_ERR_NO_BOUNDARY, sCompare, true);
                                break;
                            } else {
                                SetError(VIEWER_ERR_NO_BOUNDARY, sLine, false);
                                break;
                            }
                        }

                        // Reached only when the content type failed but the boundary matched; the
                        // RETRY set above then ends this connection.
                        if (iErrorCode != VIEWER_ERR_NONE)
                            break;

                        String sImageSize = "size=";
                        String sImageLength = "Content-Length: ";
                        // The resolution is the text between "size=" and one character before
                        // "Content-Length: ". Example: "size=176x144\rContent-Length: " gives
                        // "176x144".
                        iPos1 = sLine.indexOf(sImageSize);
                        if (iPos1 < 0) {
                            sCompare = main.GetResString("ViewerMsgInvalidImageSize");
                            SetError(VIEWER_ERR_IMAGE_SIZE, sCompare, true);
                            break;
                        }
                        iPos1 += sImageSize.length();

                        int iPos2 = sLine.indexOf(sImageLength, iPos1);
                        if (iPos2 < 0) {
                            sCompare = main.GetResString("ViewerMsgInvalidImageLength");
                            SetError(VIEWER_ERR_IMAGE_LENGTH, sCompare, true);
                            break;
                        }

                        sCompare = sLine.substring(iPos1, iPos2 - 1);

                        iPos2 += sImageLength.length();

                        int i;
                        int iResVerify = 0;
                        String[] sa = null;
                        // For a size index beyond the table, iResVerify stays 0 and the check
                        // passes. Otherwise it is -1 unless an entry matches; entry 0 is the class
                        // name, so a header that reports "qcif" also passes.
                        if (main.xCurrentSite.iImageSize < saResolution.length) {
                            sa = saResolution[main.xCurrentSite.iImageSize];
                            for (iResVerify = -1, i = 0; i < sa.length; i++) {
                                if (sa[i].compareTo(sCompare) == 0) {
                                    iResVerify = main.xCurrentSite.iImageSize;
                                    break;
                                }
                            }
                        }

                        System.out.println("\nsize=" + sCompare +
                                           " (" + iResVerify + "), SiteData.iImageSize=" + saImageSize[main.xCurrentSite.iImageSize]);

                        if (iResVerify < 0) {
                            sCompare = main.GetResString("ViewerMsgInvalidImageSize");
                            SetError(VIEWER_ERR_IMAGE_SIZE, sCompare, true);
                            break;
                        }

                        // iLen now holds the buffer capacity; it is reset to 0 once the frame is
                        // done.
                        iLen = byaImage.length;
                        // The length runs from after the key to the end minus CR CR. Example:
                        // "Content-Length: 5000\r\r" gives 5000. Text that is not a number makes
                        // parseInt throw, and the generic catch below turns that into a retry.
                        iPos1 = sLine.length() - 2;
                        sCompare = sLine.substring(iPos2, iPos1);
                        int iDataLen = Integer.parseInt(sCompare);
                        System.out.println("\nlength=" + iDataLen +
                                           ", BufferSize=" + iLen);
                        if (iDataLen > iLen) {
                            sCompare = main.GetResString("ViewerMsgBufferOverflow");
                            SetError(VIEWER_ERR_BUF_OVERFLOW, sCompare, true);
                            break;
                        }

                        i = 0;
                        // Reads the whole body into the buffer from offset 0, over the header
                        // bytes. A read of zero bytes just loops again; end of stream throws.
                        while (iDataLen > 0) {
                            int len = is.read(byaImage, i, iDataLen);
                            if (len > 0) {
                                i += len;
                                iDataLen -= len;
                            } else if (len < 0)
                                throw new IOException(main.GetResString("ViewerMsgNoInputData"));
                        }

                        // The previous frame is dropped first, so the collector can reclaim it
                        // before the new decode.
                        imgJpeg = null;
                        System.gc();
                        try {
                            // If decoding fails, imgJpeg stays null and the retry count is left as
                            // it is; Paint then shows the status text.
                            imgJpeg = Image.createImage(byaImage, 0, i);
                            iErrorRetry = 0;
                        } catch (ArrayIndexOutOfBoundsException aie) {
                            aie.printStackTrace();
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                        } catch (IllegalArgumentException iae) {
                            iae.printStackTrace();
                        }

                        Paint();

                        // Stores the raw JPEG body of this frame, i bytes long, and keeps the
                        // returned id for Recall.
                        if (bSnapshot && rsViewer != null) {
                            bSnapshot = false;
                            iImageID = main.WriteRecord(rsViewer, -1, byaImage, i);
                        }
                        // Ready to collect the next part header.
                        iLen = 0;
                    } else
                        iLen++;
                } // while (iState == VIEWER_STATE_RUN)
            } catch (ConnectionNotFoundException cnfe) {
                // Each handler sets CONNECTION with retry, so an exception during a frame leads
                // into the retry path.
                SetError(VIEWER_ERR_CONNECTION, main.GetResString("ViewerMsgConnectionNotFound") + cnfe.getMessage(), true);
                cnfe.printStackTrace();
            } catch (SecurityException se) {
                SetError(VIEWER_ERR_CONNECTION, main.GetResString("ViewerMsgSecurityError") + se.getMessage(), true);
                se.printStackTrace();
            } catch (IOException ioe) {
                SetError(VIEWER_ERR_CONNECTION, main.GetResString("ViewerMsgIOError") + ioe.getMessage(), true);
                ioe.printStackTrace();
            } catch (Exception ex) {
                SetError(VIEWER_ERR_CONNECTION, main.GetResString("ViewerMsgIOError") + ex.getMessage(), true);
                ex.printStackTrace();
            }

            // The connection is closed before the state switch, so every pass starts fresh;
            // CloseConnection also repaints the status line.
            CloseConnection();
            switch (iState) {
            // CONTROL comes from a channel, site or screen change; it reconnects after a 2 s pause
            // and does not count as a retry.
            case VIEWER_STATE_CONTROL:
                ShowMessage(main.GetResString("ViewerMsgConnecting") + main.xCurrentSite.sSiteName + "...", false);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException intex) {
                    intex.printStackTrace();
                }
                iState = VIEWER_STATE_RUN;
                break;
            case VIEWER_STATE_RETRY:
                // Allows up to four reconnects. With iErrorRetry at 4 the count becomes 5, the
                // branch is skipped and the count resets, then control falls through to show the
                // error alert.
                iErrorRetry++;
                if (iErrorRetry < 5) {
                    System.out.println("\nError Retry: " + iErrorRetry + "\n");
                    ShowMessage(main.GetResString("ViewerMsgReconnecting"), false);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException intex) {
                        intex.printStackTrace();
                    }
                    iState = VIEWER_STATE_RUN;
                    break;
                }
                iErrorRetry = 0;
                ShowMessage(main.GetResString("ViewerMsgCurrentSite") + main.xCurrentSite.sSiteName + ", " + ConnectionStatus(), true);
            // Reached directly or by falling through from RETRY; the state is not RUN, so the
            // outer loop ends.
            case VIEWER_STATE_ERROR:
                if (iErrorCode != VIEWER_ERR_NONE) {
                    Alert dlgError = new Alert(main.GetResString("AlertError"), sErrorMsg, null, AlertType.ERROR);
                    dlgError.setTimeout(Alert.FOREVER);
                    main.dispMain.setCurrent(dlgError);
                }
                break;
            // ABORT comes from Disconnect or Destroy and ends the loop with a cleared screen.
            case VIEWER_STATE_ABORT:
                sMsg = main.GetResString("ViewerMsgCurrentSite") + main.xCurrentSite.sSiteName + ", " + main.GetResString("ViewerMsgDisconnected");
                ShowMessage(sMsg, true);
                break;
            default:
                break;
            }
        } // while (iState == VIEWER_STATE_RUN)

        // Signals Destroy that the worker has finished.
        iState = VIEWER_STATE_DONE;
    }

    // interface CommandListener
    public void commandAction(Command _cmd, Displayable _disp) {
        // Commands shared with other screens are passed on to Main.
        if (_cmd == main.cmdMainExit || _cmd == main.cmdMainInfo || _cmd == main.cmdMainSiteList) {
            main.commandAction(_cmd, _disp);
        } else if (_cmd == main.cmdMainCancel) {
            SwitchPage(VIEWER_PAGE_LIVE);
        } else if (_cmd == main.cmdMainSelect || _cmd == List.SELECT_COMMAND) {
            // Setting CONTROL makes a running worker drop its connection and reconnect on the new
            // channel after a pause.
            if (iPageIndex == VIEWER_PAGE_CHANNEL) {
                iChannel = listChannel.getSelectedIndex() + 1;
                iState = VIEWER_STATE_CONTROL;
                sMsg = main.GetResString("ViewerMenuChannel") + ": " + iChannel + ", " + ConnectionStatus();
                System.out.println("\nChange Channel to: " + iChannel);
            } else if (iPageIndex == VIEWER_PAGE_PTZ && hc != null) {
                iPTZ = listPTZ.getSelectedIndex();
                Thread thrd = new ViewerClosure(this);
                thrd.start();
                thrd = null;
            }
            // Both list selections return to the live canvas.
            SwitchPage(VIEWER_PAGE_LIVE);
        } else if (_cmd == cmdConnect) {
            // A worker starts only when none is connected or alive and a site is selected, which
            // keeps a single reader on the shared buffer.
            if (hc == null && (thrdViewer == null || !thrdViewer.isAlive()) && main.xCurrentSite.sSiteName.length() > 0) {
                ShowMessage(main.GetResString("ViewerMsgConnecting") + main.xCurrentSite.sSiteName + "...", false);
                Thread thrd = new Thread(this);
                thrd.start();
                thrdViewer = thrd;      // still alive in the reconnect pause, when hc is null
                thrd = null;
            }
        } else if (_cmd == cmdDisconnect) {
            // The worker sees ABORT at its next loop check; run then replaces this message with
            // its own disconnected text.
            if (main.xCurrentSite.sSiteName.length() > 0) {
                sMsg = main.xCurrentSite.sSiteName + " " + main.GetResString("ViewerMsgDisconnected");
                iState = VIEWER_STATE_ABORT;
            }
        } else if (_cmd == cmdChannel) {
            if (main.xCurrentSite.sSiteName.length() > 0) {
                // Preselects the current channel at index iChannel - 1.
                listChannel.setSelectedIndex(iChannel - 1, true);
                SwitchPage(VIEWER_PAGE_CHANNEL);
            }
        } else if (_cmd == cmdPTZ) {
            if (main.xCurrentSite.sSiteName.length() > 0) {
                listPTZ.setSelectedIndex(iPTZ, true);
                SwitchPage(VIEWER_PAGE_PTZ);
            }
        } else if (_cmd == cmdSave) {
            // Takes effect when the next frame is received.
            bSnapshot = true;
        } else if (_cmd == cmdRecall) {
            // Allowed only when not streaming; Paint loads the record into byaImage, which the
            // worker also writes.
            if (iState != VIEWER_STATE_RUN) {
                bRecall = true;
                Paint();
            }
        } else if (_cmd == cmdFullScreen) {
            if (bFullScreen)
                bFullScreen = false;
            else
                bFullScreen = true;

            setFullScreenMode(bFullScreen);
            grphViewer = getGraphics();     // the host makes a new buffer for the new size
            // CONTROL makes a running worker reconnect, so frames are painted for the new size.
            iState = VIEWER_STATE_CONTROL;
            iW = getWidth();
            iH = getHeight();

            // With no connection, no frame will trigger a repaint, so the screen is painted now.
            if (hc == null)
                Paint();
        }
    }

    //------------------------------------------------------------------------
    // implement GameCanvas
    //------------------------------------------------------------------------
    protected void keyPressed(int _iKeyCode) {
        // Panning applies only to the unscaled live view while an image is present.
        if (main.xCurrentSite.bFitToScreen ||        // fit to screen
                bFullScreen ||                        // full screen
                imgJpeg == null ||
                iPageIndex != VIEWER_PAGE_LIVE)
            return;

        // Pan limits are the image size beyond the screen, minus the 5 (QCIF) or 10 (CIF) top rows
        // that Paint skips. Example: a 352x288 CIF image on a 240x300 canvas gives iMaxWidth 112
        // and iMaxHeight max(278 - 300, 0) = 0.
        int iMaxWidth = Math.max(imgJpeg.getWidth() - getWidth(), 0);
        int iMaxHeight = 0;
        if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_QCIF)
            iMaxHeight = Math.max(imgJpeg.getHeight() - 5 - getHeight(), 0);
        else if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_CIF)
            iMaxHeight = Math.max(imgJpeg.getHeight() - 10 - getHeight(), 0);
        else
            iMaxHeight = Math.max(imgJpeg.getHeight() - getHeight(), 0);

        // Each press moves 16 px and then clamps. Example: iX 100 with iMaxWidth 112 becomes 116,
        // then 112.
        switch (getGameAction(_iKeyCode)) {
        case UP:
            if (iY > 0)
                iY -= VIEWER_STEP_Y;
            if (iY < 0)
                iY = 0;
            break;
        case LEFT:
            if (iX > 0)
                iX -= VIEWER_STEP_X;
            if (iX < 0)
                iX = 0;
            break;
        case RIGHT:
            if (iX < iMaxWidth)
                iX += VIEWER_STEP_X;
            if (iX > iMaxWidth)
                iX = iMaxWidth;
            break;
        case DOWN:
            if (iY < iMaxHeight)
                iY += VIEWER_STEP_Y;
            if (iY > iMaxHeight)
                iY = iMaxHeight;
            break;
        default:
            break;
        }

        System.out.println("CH:" + iChannel + ", X:" + iX + ", Y:" + iY +
                           ", W:" + iMaxWidth + ", H:" + iMaxHeight);
        Paint();
    }

    protected void keyRepeated(int _iKeyCode) {
        // Repeats panning only on devices that report repeat events.
        if (hasRepeatEvents())
            keyPressed(_iKeyCode);
    }

    /**
     * Draws either the status screen or the current frame into the off-screen buffer and flushes
     * it; both the worker and the UI thread call it.
     */
    public void Paint() {
        if (imgJpeg == null) {
            grphViewer.setColor(rgbBackground);
            grphViewer.fillRect(0, 0, getWidth(), getHeight());
            if (sMsg.length() > 0) {
                grphViewer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                                                Font.SIZE_SMALL));
                grphViewer.setColor(0xFFFFFF);
                grphViewer.drawString(sMsg, 3, 3, Graphics.TOP | Graphics.LEFT);
                grphViewer.setColor(rgbBackground);
            }

            // Recall path: bRecall is cleared first, then the saved JPEG is loaded and Paint is
            // called again. That second call takes the image branch, or shows the no-snapshot
            // message.
            if (bRecall && rsViewer != null) {
                bRecall = false;
                try {
                    // getRecord copies the record into byaImage from offset 0 and returns the
                    // length used for decoding.
                    int iRecLen = rsViewer.getRecord(iImageID, byaImage, 0);

                    imgJpeg = Image.createImage(byaImage, 0, iRecLen);
                    System.out.println("RecordStore[Viewer]: Record(" + iImageID + ") GET");
                } catch (RecordStoreNotOpenException rsnoe) {
                    rsnoe.printStackTrace();
                } catch (InvalidRecordIDException iride) {
                    iride.printStackTrace();
                } catch (RecordStoreException rse) {
                    rse.printStackTrace();
                }

                if (imgJpeg == null)
                    sMsg = main.GetResString("ViewerMsgNoSnapshot");
                Paint();
            }
        } else {
            int wImg = imgJpeg.getWidth();
            int hImg = imgJpeg.getHeight();

            // The top 5 rows of QCIF frames and 10 rows of CIF frames are skipped in both drawing
            // paths.
            if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_QCIF)
                hImg -= 5;
            else if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_CIF)
                hImg -= 10;

            // Unscaled view: draws a screen-sized window that starts at the pan offset, moved down
            // by the skipped rows.
            if (!main.xCurrentSite.bFitToScreen && !bFullScreen) {
                if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_QCIF)
                    grphViewer.drawRegion(imgJpeg, iX, iY + 5,
                                          Math.min(wImg, iW), Math.min(hImg, iH), 0, 0, 0,
                                          Graphics.TOP | Graphics.LEFT);
                else if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_CIF)
                    grphViewer.drawRegion(imgJpeg, iX, iY + 10,
                                          Math.min(wImg, iW), Math.min(hImg, iH), 0, 0, 0,
                                          Graphics.TOP | Graphics.LEFT);
                else
                    grphViewer.drawRegion(imgJpeg, iX, iY,
                                          Math.min(wImg, iW), Math.min(hImg, iH), 0, 0, 0,
                                          Graphics.TOP | Graphics.LEFT);
                System.out.println("\nNo Scale: W: " + wImg + ", H: " + hImg);
            } else {
                int wNew, hNew;
                float fScale;
                // Full screen stretches to the canvas; fit-to-screen scales by width and keeps the
                // aspect. Example: a 176x139 visible QCIF frame on a 240-wide canvas gives a scale
                // of about 1.3636, so 240x189.
                if (bFullScreen) {
                    wNew = getWidth();
                    hNew = getHeight();
                } else {
                    fScale = (float) iW / wImg;

                    wNew = (int)(wImg * fScale);
                    hNew = (int)(hImg * fScale);

                    System.out.println("\nFactor.: " + fScale);
                }

                int x, y;
                // Nearest-neighbour column map: output column x reads source column x * wImg /
                // wNew. Example: with 176 source columns and 240 output columns, x = 3 maps to 2.
                int[] iaPosX = new int[wNew];
                for (x = 0; x < wNew; x++) {
                    iaPosX[x] = x * wImg / wNew;
                }

                int[] iaLine = new int[wImg];
                int[] iaRGB = new int[wNew * hNew];
                try {
                    // Each output row copies one source row, moved down by the skipped rows.
                    for (y = 0; y < hNew; y++) {
                        if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_QCIF)
                            imgJpeg.getRGB(iaLine, 0, wImg, 0, y * hImg / hNew + 5, wImg, 1);
                        else if (main.xCurrentSite.iImageSize == Main.IMAGE_SIZE_CIF)
                            imgJpeg.getRGB(iaLine, 0, wImg, 0, y * hImg / hNew + 10, wImg, 1);
                        else
                            imgJpeg.getRGB(iaLine, 0, wImg, 0, y * hImg / hNew, wImg, 1);

                        for (x = 0; x < wNew; x++) {
                            iaRGB[y * wNew + x] = iaLine[iaPosX[x]];
                        }
                    }

                    // From here imgJpeg holds the scaled copy, and ChannelAndSize reports its
                    // dimensions.
                    imgJpeg = null;
                    imgJpeg = Image.createRGBImage(iaRGB, wNew, hNew, true);
                    if (imgJpeg != null) {
                        grphViewer.drawImage(imgJpeg, 0, 0,
                                             Graphics.TOP | Graphics.LEFT);
                    }
                } catch (Exception e) {
                    // Any scaling exception is reported in an alert that stays until dismissed.
                    e.printStackTrace();
                    Alert dlgError = new Alert(main.GetResString("AlertError"),
                                               "Image Scale Error: " + e.getMessage(), null, AlertType.ERROR);
                    dlgError.setTimeout(Alert.FOREVER);
                    main.dispMain.setCurrent(dlgError);
                }

                System.out.println("\nScale: W: " + wImg + ", H: " + hImg +
                                   " --> W: " + wNew + ", H: " + hNew);
            }
        }

        // Nothing drawn above appears until this flush.
        flushGraphics();
    }

    //------------------------------------------------------------------------
    // private functions
    //------------------------------------------------------------------------
    private void SwitchPage(int _iPageIndex) {
        // Stores the page so commandAction knows which list a Select refers to; unknown values
        // fall back to this canvas.
        iPageIndex = _iPageIndex;
        switch (iPageIndex) {
        case VIEWER_PAGE_CHANNEL:
            main.dispMain.setCurrent(listChannel);
            break;
        case VIEWER_PAGE_PTZ:
            main.dispMain.setCurrent(listPTZ);
            break;
        case VIEWER_PAGE_LIVE:
        default:
            main.dispMain.setCurrent(this);
        }
    }

    /**
     * Closes the input stream, output stream and connection, only logging failures, and sets each
     * to null, so hc == null means disconnected.
     */
    private void CloseConnection() {
        System.out.println("\nConnection: CLOSING...");
        if (is != null) {
            try {
                is.close();
                System.out.println("\nConnection: is.CLOSE");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            is = null;
        }

        if (os != null) {
            try {
                os.close();
                System.out.println("\nConnection: os.CLOSE");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            os = null;
        }

        if (hc != null) {
            try {
                hc.close();
                System.out.println("\nConnection: hc.CLOSE");
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            hc = null;
        }

        // The screen is cleared only for CONTROL; otherwise a frame already shown stays visible
        // and the message is only stored.
        ShowMessage(main.GetResString("ViewerMsgCurrentSite") + main.xCurrentSite.sSiteName + ", " + ConnectionStatus(),
                    iState == VIEWER_STATE_CONTROL);
        System.gc();
    }

    /**
     * The message is painted only when no image is showing; otherwise it is stored for when the
     * image is cleared.
     */
    private void ShowMessage(String _sMsg, boolean _bClearScreen) {
        sMsg = _sMsg;
        if (_bClearScreen)
            imgJpeg = null;
        if (imgJpeg == null)
            Paint();
    }

    /**
     * Sets the state that the worker's loops test, and stores the message for the alert with a
     * leading space.
     */
    final void SetError(int _iErrorCode, String _sErrorMsgID, boolean _bRetry) {
        if (_bRetry)
            iState = VIEWER_STATE_RETRY;
        else
            iState = VIEWER_STATE_ERROR;
        iErrorCode = _iErrorCode;
        sErrorMsg = " " + _sErrorMsgID;
    }

    /**
     * Standard Base64 with "=" padding: each full group of 3 bytes becomes 4 characters, and a 1-
     * or 2-byte tail is padded. Example: "a:b" (0x61 0x3A 0x62) encodes to "YTpi".
     */
    final String Base64Encode(byte[] _byaData) {

        byte[] byaEncodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

        int iB1, iB2, iB3;
        int iLenIn = _byaData.length;
        // iLenOut covers the whole 3-byte groups. Example: 5 bytes give iMod 2 and iLenOut 3.
        int iMod = iLenIn % 3;
        int iLenOut = iLenIn - iMod;
        ByteArrayOutputStream osBA = new ByteArrayOutputStream();
        for (int iIn = 0; iIn < iLenOut; iIn += 3) {
            iB1 = (_byaData[iIn] & 0xFF);
            iB2 = (_byaData[iIn + 1] & 0xFF);
            iB3 = (_byaData[iIn + 2] & 0xFF);
            // Masking with 0x3F keeps 6 bits after the shifts pull in bits from the neighbouring
            // byte.
            osBA.write(byaEncodeTable[(iB1 >>> 2) & 0x3F]);
            osBA.write(byaEncodeTable[((iB1 << 4) | (iB2 >>> 4)) & 0x3F]);
            osBA.write(byaEncodeTable[((iB2 << 2) | (iB3 >>> 6)) & 0x3F]);
            osBA.write(byaEncodeTable[iB3 & 0x3F]);
        }
        // The leftover 1 or 2 bytes yield 2 or 3 characters, padded with "=" to 4.
        switch (iMod) {
        case 1:
            iB1 = _byaData[iLenOut] & 0xFF;
            osBA.write(byaEncodeTable[(iB1 >>> 2) & 0x3F]);
            osBA.write(byaEncodeTable[(iB1 << 4) & 0x3F]);
            osBA.write('=');
            osBA.write('=');
            break;
        case 2:
            iB1 = _byaData[iLenOut] & 0xFF;
            iB2 = _byaData[iLenOut + 1] & 0xFF;
            osBA.write(byaEncodeTable[(iB1 >>> 2) & 0x3F]);
            osBA.write(byaEncodeTable[((iB1 << 4) | (iB2 >>> 4)) & 0x3F]);
            osBA.write(byaEncodeTable[(iB2 << 2) & 0x3F]);
            osBA.write('=');
            break;
        }
        // Every byte written is ASCII, so the default encoding gives the same text.
        return osBA.toString();
    }

    //------------------------------------------------------------------------
    //	public functions
    //------------------------------------------------------------------------

    public String ConnectionStatus() {
        // Based only on whether a connection object is open.
        return ((hc == null) ? main.GetResString("ViewerMsgDisconnected") : main.GetResString("ViewerMsgConnected"));
    }

    /**
     * Returns the current channel's label plus either the image dimensions or the no-image text;
     * iChannel must be between 1 and 16.
     */
    public String ChannelAndSize() {
        String s = listChannel.getString(iChannel - 1);
        if (imgJpeg == null)
            s += main.GetResString("ViewerMsgNoImage");
        else
            s += " (" + imgJpeg.getWidth() + "x" + imgJpeg.getHeight() + ")";
        return s;
    }

    /**
     * Loads the new site's channel and resets pan and PTZ. CONTROL makes a running worker
     * reconnect to the new site; without a connection, the status is painted now.
     */
    public void ChangeSite() {
        if (main.xCurrentSite.sSiteName.length() > 0)
            sMsg = main.GetResString("ViewerMsgCurrentSite") + main.xCurrentSite.sSiteName + ", " + ConnectionStatus();
        else
            sMsg = main.GetResString("ViewerMsgNoSelectedSite");

        iState = VIEWER_STATE_CONTROL;
        iChannel = main.xCurrentSite.iChannel;
        iPTZ = 0;
        iX = 0;
        iY = 0;

        if (hc == null)
            ShowMessage(sMsg, true);
    }
}
