/*
 * Shows the locale names from Locales in a ChoiceList with exit and apply commands. Applying,
 * whether from the command or from list action 8 passed to handle, stores the selected index as
 * the locale. It refreshes signatures only when Locales reports a change. It then tells
 * SdccApplication whether any account exists.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ListSelectDisplay extends ElementScreen
implements CommandListener, ActionHandler {

  private ChoiceList choiceList;
	private Command exitCommand;
	private Command applyCommand;

  public ListSelectDisplay(){
       super(null);
        setTitle(Strings.selectTitle);
	      String[] locales = Locales.getInstance().getLocaleNames();
        // Java fills the array with false, so no locale starts selected. It has one flag per
        // locale name.
        boolean[] selectionState = new boolean[locales.length];
	      choiceList = new ChoiceList(
  	        null,
	          locales,
	          selectionState,
	          getElementWidth(true),
	          3);
	      choiceList.setListener(this);
        
        // Slot 0 is replaced because the constructor passes null to the superclass, so the screen
        // starts without this list.
        replaceElement(0,choiceList);

        exitCommand =  new Command(Strings.exitLabel, Command.EXIT, 99);
        applyCommand = new Command(Strings.applyLabel, Command.SCREEN, 2);

        addCommand(exitCommand);
        addCommand(applyCommand);
        setCommandListener(this);
      
   }

  public void commandAction(Command c, Displayable d) {
    if (d == this) {
  				if (c == exitCommand) {
  					CoreClient.shutDown(false, false);
  				} else if (c == applyCommand) {
  					int localeIx = choiceList.getSelectedIndex();
  					Locales.getInstance().setLocale(localeIx);
            if(Locales.getInstance().isLocaleChanged()){
                Locales.getInstance().refreshSignatures();
            }
  					AccountList store = CoreClient.getStore();
  					// The check has to come after setLocale, because SdccApplication uses it to
  					// decide where to go next.
  					boolean hasAccounts = store.accounts.getAccountCount() > 0;
  					SdccApplication.getInstance2().onLocaleSelected(hasAccounts);
  				}
      }
    }

  public void handle(ElementScreen dialog, FormItem item, int actionId) {
    switch (actionId) {
			case 8:
				// List action 8 is routed through the apply branch, so both paths share the same
				// locale-saving steps.
				commandAction(applyCommand, this);
				break;
		}
  }

}
