// A stand-in for the network camera/DVR that the viewer watches; the device itself is not rebuilt.
// It speaks the two calls the code makes, GetData.cgi (a multipart JPEG stream) and SetPTZ.cgi,
// on the loopback address only. Run: java stubs/Camera.java <port> [<user> <password>]
// (port 0 takes a free one; the first line printed names it).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class Camera
{
	private static final String MARK = "--frame";
	private static String sAuthorization = null;
	private static volatile String sLastPTZ = "-";

	public static void main(String[] _saArgs) throws IOException
	{
		if (_saArgs.length > 2)
			sAuthorization = "Basic " + Base64.getEncoder().encodeToString((_saArgs[1] + ":" + _saArgs[2]).getBytes("UTF-8"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(_saArgs[0])), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/", Camera::Handle);
		server.start();
		System.out.println("Camera stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}

	private static void Handle(HttpExchange _ex) throws IOException
	{
		try
		{
			String sPath = _ex.getRequestURI().getPath();
			Map<String, String> mapQuery = Query(_ex.getRequestURI().getRawQuery());
			if (!sPath.equals("/GetData.cgi") && !sPath.equals("/SetPTZ.cgi"))
				_ex.sendResponseHeaders(404, -1);
			else if (sAuthorization != null && !sAuthorization.equals(_ex.getRequestHeaders().getFirst("Authorization")))
			{
				_ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
				_ex.sendResponseHeaders(401, -1);
			}
			else if (sPath.equals("/SetPTZ.cgi"))
			{
				sLastPTZ = mapQuery.get("Dir");
				System.out.println("PTZ " + sLastPTZ + " CH=" + mapQuery.get("CH"));
				_ex.sendResponseHeaders(200, -1);
			}
			else
				Stream(_ex, mapQuery);
		}
		finally
		{
			_ex.close();
		}
	}

	private static void Stream(HttpExchange _ex, Map<String, String> _mapQuery) throws IOException
	{
		String sSize = _mapQuery.get("Size");
		int iW = 176, iH = 144;
		if ("cif".equals(sSize)) { iW = 352; iH = 288; }
		else if ("vga".equals(sSize)) { iW = 640; iH = 480; }
		else if ("d1".equals(sSize)) { iW = 720; iH = 480; }
		String sChannel = _mapQuery.get("CH");
		System.out.println("GetData CH=" + sChannel + " Size=" + iW + "x" + iH);
		_ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=" + MARK);
		_ex.sendResponseHeaders(200, 0);
		OutputStream os = _ex.getResponseBody();
		BufferedImage img = new BufferedImage(iW, iH, BufferedImage.TYPE_INT_RGB);
		try
		{
			for (int iFrame = 1; ; iFrame++)
			{
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(0x204060));
				g.fillRect(0, 0, iW, iH);
				g.setColor(Color.WHITE);
				g.drawString("CH " + sChannel, 20, 30);
				g.drawString("Frame " + iFrame, 20, 50);
				g.drawString("PTZ " + sLastPTZ, 20, 70);
				g.dispose();
				ByteArrayOutputStream osJpeg = new ByteArrayOutputStream();
				ImageIO.write(img, "jpeg", osJpeg);
				os.write(("\r\n" + MARK + "\r\nContent-Type: image/jpeg; size=" + iW + "x" + iH +
					"\r\nContent-Length: " + osJpeg.size() + "\r\n\r\n").getBytes("US-ASCII"));
				osJpeg.writeTo(os);
				os.flush();
				Thread.sleep(200);
			}
		}
		catch (IOException | InterruptedException e)
		{
			System.out.println("GetData closed");
		}
	}

	private static Map<String, String> Query(String _sQuery)
	{
		Map<String, String> map = new HashMap<>();
		if (_sQuery != null)
			for (String s : _sQuery.split("&"))
			{
				int i = s.indexOf('=');
				if (i > 0)
					map.put(s.substring(0, i), s.substring(i + 1));
			}
		return map;
	}
}
