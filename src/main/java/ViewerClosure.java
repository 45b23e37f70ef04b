import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

//PTZ Command Thread : Class
class ViewerClosure extends Thread {
   private final Viewer viewer;

   ViewerClosure(Viewer argViewer){
      viewer = argViewer;
   }

   public void run(){
      try { //PTZ Command
         //temp ...
         String s; //URLString Temp Holder
         //connect ...
         switch(viewer.iPTZ){
            case 1 : s = "Left"; break;
            case 2 : s = "Right"; break;
            case 3 : s = "Up"; break;
            case 4 : s = "Down"; break;
            case 5 : s = "ZoomIn"; break;
            case 6 : s = "ZoomOut"; break;
            default : s = "Home";
         }
         s = "http://" + viewer.main.xCurrentSite.sHost +
                  ":" + viewer.main.xCurrentSite.iPort +
                  "/SetPTZ.cgi?Dir=" + s +
                  "&CH=" + viewer.iChannel +
                  "&Size=" + viewer.saImageSize[viewer.main.xCurrentSite.iImageSize];
         HttpConnection hcPTZ = (HttpConnection)Connector.open(s); //Connection for PTZ
         s = viewer.main.xCurrentSite.sAccount.trim() + ":" +
             viewer.main.xCurrentSite.sPassword.trim();
         // The joined string is just ":" when both trimmed values are empty. So a length above 1
         // means an account or a password is present.
         if(s.length() > 1){ //If has account/password
            // The header has to be set before openInputStream, which sends the request.
            hcPTZ.setRequestProperty("Authorization", "Basic " + viewer.Base64Encode(s.getBytes()));
         }
         System.out.println("\nPTZ Command: Connection OPEN");
         //get data ...
         InputStream isPTZ = hcPTZ.openInputStream();
         if(hcPTZ.getResponseCode() == HttpConnection.HTTP_OK){ //If PTZ OK
            System.out.println("\nPTZ Command: " +
                viewer.iPTZ + " Done");
         }else{ //If PTZ Error
            s = "\n PTZ Error: " + hcPTZ.getResponseCode() +
               " " + hcPTZ.getResponseMessage();
            // Only non-200 responses reach the viewer. The exceptions below are just printed.
            viewer.SetError(Viewer.VIEWER_ERR_HTTP, s, true); //Report error message
            System.out.println(s);
         }
         //Close Stream/Connection ...
         isPTZ.close();
         hcPTZ.close();
         isPTZ = null; //Erase isPTZ
         hcPTZ = null; //Erase hcPTZ
         System.out.println("\nPTZ Command: Connection CLOSE");
      }catch(ConnectionNotFoundException cnfe){ //Case ConnectionNotFoundException
         cnfe.printStackTrace(); //Get error message
      }catch(SecurityException se){ //Case SecurityException
         se.printStackTrace(); //Get error message
      }catch(IOException ioe){ //Case IOException
         ioe.printStackTrace(); //Get error message
      }
   }
}
