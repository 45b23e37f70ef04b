/*
 * Builds an information screen listing a logo and edition text chosen by main.iVersion, the MIDlet
 * name and version, the platform profile and configuration, and heap figures. Site details appear
 * only when main.xCurrentSite is set, and Destroy releases the logo.
 */
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public class Info extends Form
{
	private Main main = null;
	
	private Image imgLogo = null;
	
	public Info(Main _main)
	{
		super(Main.GetResString("MenuInfo"));
		main = _main;
		
		// A missing logo resource throws IOException, which is only printed, so the form is still
		// built without the image.
		try
		{
		    switch(main.iVersion)
			{
			case Main.VERSION_STANDARD:
				imgLogo = Image.createImage("/logo_std.png");
				break;
			case Main.VERSION_PRO:
				imgLogo = Image.createImage("/logo_pro.png");
				break;
			case Main.VERSION_PREMIUM:
				imgLogo = Image.createImage("/logo_bac.png");
				break;
 			// Unknown versions reuse the premium logo.
 			default:
 				imgLogo = Image.createImage("/logo_bac.png");
 				break;
			}
		    append(new ImageItem(null, imgLogo, Item.LAYOUT_CENTER, null));
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		String s;
		switch(main.iVersion)
		{
		case Main.VERSION_STANDARD:
			s = Main.GetResString("InfoVersionStd");
			break;
		case Main.VERSION_PRO:
			s = Main.GetResString("InfoVersionPro");
			break;
		case Main.VERSION_PREMIUM:
			s = Main.GetResString("InfoVersionPremium");
			break;
		default:
			s = Main.GetResString("InfoVersionBasic");
			break;
		}
		
		// The edition text follows the version number with no separator added here.
		append(new StringItem(main.getAppProperty("MIDlet-Name"),
				main.getAppProperty("MIDlet-Version") + s));
		append(new StringItem(System.getProperty("microedition.profiles"),
				System.getProperty("microedition.configuration")));
		
		// The byte counts are sampled once at construction and never refresh.
		Runtime rt = Runtime.getRuntime();
		append(new StringItem(Main.GetResString("InfoTotalMemory"), 
				String.valueOf(rt.totalMemory())));
		append(new StringItem(Main.GetResString("InfoFreeMemory"),
				String.valueOf(rt.freeMemory())));
		
		// Viewer status is read only when a site is selected.
		if(main.xCurrentSite != null)
		{
			append(new StringItem(Main.GetResString("InfoCurrentSite"),
					main.xCurrentSite.sSiteName + ", " + main.viewViewer.ConnectionStatus()));
			append(new StringItem(Main.GetResString("InfoChannelSize"), 
					main.viewViewer.ChannelAndSize()));
		}
	}
	
	public void Destroy()
	{
		imgLogo = null;
	}
}
