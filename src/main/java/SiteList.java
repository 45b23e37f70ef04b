import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

//SiteList Class : Form Handler
public class SiteList extends Form implements CommandListener{
   //static final ...
   private static final int SITELIST_PAGE_LIST = 1; //SiteList, Index by iPageIndex
   private static final int SITELIST_PAGE_ADD = 2; //SiteListAdd, Index by iPageIndex
   private static final int SITELIST_PAGE_EDIT = 3; //SiteListEdit, Index by iPageIndex
   private static final int SITELIST_PAGE_COPY = 4; //SiteListCopy, Index by iPageIndex
   //commands ...
   private Command cmdAdd = null; //Add
   private Command cmdEdit = null; //Edit
   private Command cmdDelete = null; //Delete
   private Command cmdCopy = null; //Copy
   //form ...
   private List listSite = null;
   private Form formInput = null;
   private TextField tfldSiteName = null;
   private TextField tfldHost = null;
   private TextField tfldPort = null;
   private TextField tfldAccount = null;
   private TextField tfldPassword = null;
   private ChoiceGroup chgpImageSize = null;
   private TextField tfldChannel = null;
   private ChoiceGroup chgpFitToScreen = null;
   //others ...
   private Main main = null;
   //variable ...
   private int iPageIndex = SITELIST_PAGE_LIST; //Current Page Index
   private int iModifyID = -1; //RecordID of Modify for WriteSite(...)
   //Constructure ...
   public SiteList(Main _main) {
      //super ...
      super(Main.GetResString("MenuSiteList"));
      //temp variable ...
      main = _main; //Assign Application as Parent Screen to main

      //create action ...
      cmdAdd = new Command(Main.GetResString("SiteListMenuAdd"), Command.SCREEN, 1); //Add
      cmdEdit = new Command(Main.GetResString("SiteListMenuEdit"), Command.SCREEN, 1); //Edit
      cmdDelete = new Command(Main.GetResString("SiteListMenuDelete"), Command.SCREEN, 1); //Delete
      cmdCopy = new Command(Main.GetResString("SiteListMenuCopy"), Command.SCREEN, 1); //Copy
      //open database ...
      if(main.rsSiteList == null) main.rsSiteList = main.OpenRecordStore("SiteList"); //If rsSiteList does not open
      // If the store fails to open, no screens are built and no page is shown.
      if(main.rsSiteList != null){ //If rsSiteList open OK
         //create form ...
         listSite = new List("Site List", List.IMPLICIT, main.saSiteName, null); //Site listbox
         listSite.addCommand(main.cmdMainBack); //Back
         listSite.addCommand(main.cmdMainSelect); //Select
         listSite.addCommand(cmdAdd); //Add
         listSite.addCommand(cmdEdit); //Edit
         listSite.addCommand(cmdDelete); //Delete
         listSite.addCommand(cmdCopy); //Copy
         listSite.setCommandListener(this);
         //add/edit form ...
         tfldSiteName = new TextField(Main.GetResString("SiteListFldName"), "", 50, TextField.ANY); //Site Name
         tfldHost = new TextField(Main.GetResString("SiteListFldHost"), "", 50, TextField.ANY); //Host
         tfldPort = new TextField(Main.GetResString("SiteListFldPort"), "", 6, TextField.NUMERIC); //Port
         tfldAccount = new TextField(Main.GetResString("SiteListFldUser"), "", 50, TextField.ANY); //Account
         tfldPassword = new TextField(Main.GetResString("SiteListFldPassword"), "", 50, TextField.PASSWORD); //Password
         // Basic and Premium offer only QCIF, so their stored image size index can only be 0.
         chgpImageSize = new ChoiceGroup(Main.GetResString("SiteListFldImageSize"), //Image Size
             ChoiceGroup.POPUP, (main.iVersion == Main.VERSION_BASIC) || (main.iVersion == Main.VERSION_PREMIUM) ?
             new String[] {"QCIF"} : //For Basic & Premium
             new String[] {"QCIF", "CIF", "VGA", "D1"}, null); //For others
         tfldChannel = new TextField(Main.GetResString("SiteListFldChannel"), "", 6, TextField.NUMERIC); //Channel
         // Index 0 means No and index 1 means Yes. The OK handler and SwitchPage map this to and
         // from bFitToScreen.
         chgpFitToScreen = new ChoiceGroup(Main.GetResString("SiteListFldFitToScreen"), //Fit to Screen
             ChoiceGroup.POPUP, new String[] {Main.GetResString("BtnNo"),
             Main.GetResString("BtnYes")}, null);
         formInput = new Form(""); //Form Data Input
         formInput.append(tfldSiteName); //Add Site Name field
         formInput.append(tfldHost); //Add Host field
         formInput.append(tfldPort); //Add Port field
         formInput.append(tfldAccount); //Add Account field
         formInput.append(tfldPassword); //Add Password field
         formInput.append(chgpImageSize); //Add Image Size field
         formInput.append(tfldChannel); //Add Channel field
         formInput.append(chgpFitToScreen); //Add Fit to Screen field
         formInput.addCommand(main.cmdMainCancel); //Cancel
         formInput.addCommand(main.cmdMainOK); //OK
         formInput.setCommandListener(this);

         SwitchPage(SITELIST_PAGE_LIST); //Switch Page To SiteList
      }
   }

   //Destroy() : Garbage Collection
   public void Destroy(){
      //close database ...
      main.CloseRecordStore(main.rsSiteList, false); //Close rsSiteList
      // Setting this to null makes the constructor reopen the store next time.
      main.rsSiteList = null; //Erase rsSiteList
      //redirect ...
      main = null; //Erase main

      //commands ...
      cmdAdd = null; //Erase cmdAdd
      cmdEdit = null; //Erase cmdEdit
      cmdDelete = null; //Erase cmdDelete
      cmdCopy = null; //Erase cmdCopy

      //release ...
      listSite = null;
      formInput = null;
      tfldSiteName = null;
      tfldHost = null;
      tfldPort = null;
      tfldAccount = null;
      tfldPassword = null;
      chgpImageSize = null;
      tfldChannel = null;
      chgpFitToScreen = null;
      this.deleteAll(); //delete all items from the form
   } //Destroy()

   //commandAction(Command cmd, Displayable disp) : Handles user menu selections
   public void commandAction(Command _cmd, Displayable _disp) {
      //temp ...
      Alert dlg;
      //action ...
      if(_cmd == main.cmdMainBack){ //Act Back
         main.commandAction(_cmd, _disp); //Pass to main
      }else if((_cmd == main.cmdMainCancel) || (_cmd == main.cmdMainNo)){ //Act Cancel or Act No
         // No comes from the delete confirmation. Like Cancel, it goes back to the list without
         // changes.
         SwitchPage(SITELIST_PAGE_LIST); //Switch Page To SiteList
      }else if((_cmd == main.cmdMainSelect) || (_cmd == List.SELECT_COMMAND)){ //Act Select
         // Select is passed on to main only when the chosen name is found in the store.
         if(main.FindSite(listSite.getString(listSite.getSelectedIndex())) >= 0){ //If FindSite OK
            main.commandAction(main.cmdMainSelect, this); //Pass to main from SiteList.class -> main.commandAction(Command, Display)
         }
      }else if(_cmd == main.cmdMainOK){ //Act OK
         switch(iPageIndex){
            case SITELIST_PAGE_ADD : //Form Add
            case SITELIST_PAGE_COPY : //Form Copy
               // Only Add and Copy reject a name that already exists. Edit saves without this
               // check.
               if(main.FindSite(tfldSiteName.getString()) >= 0){ //If site name already exists
                  dlg = new Alert(Main.GetResString("AlertError"), //Alert Error
                     Main.GetResString("SiteListMsgDuplicatedSite"), null, AlertType.ERROR); //Duplicated Site
                  dlg.setTimeout(Alert.FOREVER); //Set Dialog is no timeout
                  main.dispMain.setCurrent(dlg); //Show Alert
                  return;
               }
               // Add and Copy fall through into the Edit branch below, so -1 is passed to
               // WriteSite here instead of the record ID that Copy stored from its source site.
               iModifyID = -1; //Reset iModifyID
            // There is no break above, on purpose: Add, Copy and Edit all share this save path.
            case SITELIST_PAGE_EDIT ://Form Edit
               //temp ...
               int i = 1; //Temp Get Channel, 1 if the field is empty
               // An empty or non-numeric channel keeps the default of 1. A parsed value is then
               // clamped to 1..16, so "0" becomes 1 and "20" becomes 16.
               try{ i = Integer.parseInt(tfldChannel.getString()); }catch(NumberFormatException nfe){ }
               if(i < 1){ //If Channel < 1
                  i = 1; //Assign Channel to 1
               }else if(i > 16){ //If Channel > 16
                  i = 16; //Assign Channel to 16
               }
               int iPort = 80; //Temp Get Port, 80 if the field is empty
               // An empty or non-numeric port keeps 80. A parsed port is used as entered, with no
               // range clamp.
               try{ iPort = Integer.parseInt(tfldPort.getString()); }catch(NumberFormatException nfe){ }
               //write ...
               main.xTempSite.SetData(tfldSiteName.getString(), tfldHost.getString(), iPort,
                  tfldAccount.getString(), tfldPassword.getString(), chgpImageSize.getSelectedIndex(),
                  i, chgpFitToScreen.getSelectedIndex() == 1); //Set data to xTempSite
               main.WriteSite(main.xTempSite, iModifyID); //Write xTempSite to SiteList database
               //reload List ...
               ReloadList(-1); //Reload List, iIndex = -1
         }
      }else if(_cmd == main.cmdMainYes){ //Act Yes
         if(main.DeleteSite(listSite.getString(listSite.getSelectedIndex())) == true){ //If DeleteSite to SiteList database OK
            // The selection stays at the old position. ReloadList clamps it, so deleting index 4
            // of 5 items selects index 3 of the remaining 4.
            ReloadList(listSite.getSelectedIndex()); //Reload List
         }
      }else if(_cmd == cmdAdd){ //Act Add
         SwitchPage(SITELIST_PAGE_ADD); //Switch Page To SiteListAdd
      }else if(_cmd == cmdEdit){ //Act Edit
         // The edit form is filled from main.xTempSite, not from the list entry. Edit only opens
         // when FindSite returns an ID of 0 or more.
         iModifyID = main.FindSite(listSite.getString(listSite.getSelectedIndex())); //Find Site : iModify = RecordID
         if(iModifyID >= 0){ //If FindSite OK
            SwitchPage(SITELIST_PAGE_EDIT); //Switch Page To SiteListEdit
         }
      }else if(_cmd == cmdDelete){ //Act Delete
         dlg = new Alert(Main.GetResString("AlertConfirmation"), //Alert Confirmation
            Main.GetResString("MsgConfirmDelete"), null, AlertType.CONFIRMATION); //Confirm Delete?
         dlg.addCommand(main.cmdMainNo); //No
         dlg.addCommand(main.cmdMainYes); //Yes
         // With this listener, the Yes and No commands come back to this handler. Yes deletes the
         // item that is selected in listSite.
         dlg.setCommandListener(this); //Listen
         main.dispMain.setCurrent(dlg); //Show Alert
      }else if(_cmd == cmdCopy){ //Act Copy
         iModifyID = main.FindSite(listSite.getString(listSite.getSelectedIndex())); //Find Site
         if(iModifyID >= 0){ //If FindSite OK
            //temp ...
            String s = main.xTempSite.sSiteName; //Site Name
            String t = "";
            //copy ...
            for(int i = 1; i < 100; i++){ //New name format
               t = s + "_" + i; //(old) + (serial)
               // ReadSite runs after the name check, so main.xTempSite holds the source site's
               // data before it is renamed.
               if(main.FindSite(t) < 0 && main.ReadSite(iModifyID) == true){ //If name is free and ReadSite OK, to prepare for copy
                  main.xTempSite.sSiteName = t; //Assign new name
                  SwitchPage(SITELIST_PAGE_COPY); //Switch Page To SiteListCopy
                  return;
               }
            } //for(...)
         } //iModifyID
      }
   } //commandAction()

   //SwitchPage(int _iPageIndex) : Switch Page
   private void SwitchPage(int _iPageIndex){
      // This is stored first so the OK handler knows whether the form was opened for Add, Edit or
      // Copy.
      iPageIndex = _iPageIndex; //Assign to iPageIndex

      switch(iPageIndex){
         case SITELIST_PAGE_ADD : //SiteListAdd
            formInput.setTitle(Main.GetResString("SiteListTitleAddSiteData")); //Title of Add Form
            //Reset fields
            tfldSiteName.setString(""); //cls site name
            tfldHost.setString(""); //cls host
            // These defaults match the fallbacks the OK handler uses for an empty port or channel.
            tfldPort.setString("80"); //"80"
            tfldAccount.setString(""); //cls account
            tfldPassword.setString(""); //cls password
            chgpImageSize.setSelectedIndex(0, true); //Item 0 is true
            tfldChannel.setString("1"); //"1"
            chgpFitToScreen.setSelectedIndex(0, true); //Item 0 is true

            main.dispMain.setCurrent(formInput); //Render formInput
         break;
         case SITELIST_PAGE_EDIT : //SiteListEdit
         case SITELIST_PAGE_COPY : //SiteListCopy
            if(iPageIndex == SITELIST_PAGE_COPY){ //SiteListCopy
               formInput.setTitle(Main.GetResString("SiteListTitleCopySiteData")); //Title of Copy Form
            }else{ //SiteListEdit
               formInput.setTitle(Main.GetResString("SiteListTitleEditSiteData")); //Title of Edit Form
            }
            //Fill data to formInput
            tfldSiteName.setString(main.xTempSite.sSiteName); //Site Name
            tfldHost.setString(main.xTempSite.sHost); //Host
            tfldPort.setString(String.valueOf(main.xTempSite.iPort)); //Port
            tfldAccount.setString(main.xTempSite.sAccount); //Account
            tfldPassword.setString(main.xTempSite.sPassword); //Password
            chgpImageSize.setSelectedIndex(main.xTempSite.iImageSize, true); //Image Size
            tfldChannel.setString(String.valueOf(main.xTempSite.iChannel)); //Channel
            chgpFitToScreen.setSelectedIndex((main.xTempSite.bFitToScreen == true) ? 1 : 0, true); //Fit to Screen

            main.dispMain.setCurrent(formInput); //Render formInput
         break;
         default : //SiteList
            main.dispMain.setCurrent(listSite); //Render listSite
      }
   } //SwitchPage()

   //ReloadList(int _iIndex) : Reload List, if _iIndex < 0, selected item is old item
   private void ReloadList(int _iIndex){
      //temp ...
      String s = main.xTempSite.sSiteName; //Site Name

      main.LoadSiteName(); //Reload list main.saSiteName
      listSite.deleteAll(); //Delete all items from listSite

      // With no sites, the list is left empty and nothing is selected.
      if(main.saSiteName.length > 0){ //If LoadSiteName OK
         int i; //local variable
         for(i = 0; i < main.saSiteName.length; i++){
            listSite.append(main.saSiteName[i], null); //Append this item to listSite
            // Only the list entry is trimmed before comparing; the saved name is not.
            if(main.saSiteName[i].trim().compareTo(s) == 0){ //If Finded
               listSite.setSelectedIndex(i, true); //Mark item index i to already old selected item
               // A matching name wins over any index passed in by the caller.
               _iIndex = -1; //Do not mark the new item of index _iIndex
            }
         }
         if(_iIndex >= 0){ //If use new mark item
            i = main.saSiteName.length - 1; //i = lastIndexOfItem
            // Keeps the index in range after a delete has shortened the list.
            if(_iIndex > i){ //If _iIndex > lastIndexOfItem
               _iIndex = i; //Reset _iIndex to lastIndexOfItem
            }
            listSite.setSelectedIndex(_iIndex, true); //Mark item index _iIndex to new selected item
         }
      }

      SwitchPage(SITELIST_PAGE_LIST); //Switch Page To SiteList
   } //ReloadList(int _iIndex)
} //SiteList Class
