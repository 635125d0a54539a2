package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 *    *Input text box screen
 */
public final class InputTextBox extends TextBox implements CommandListener {
    private Displayable eeDisplay;
    private EditableElement eeItem;
    private static final Command closeCommand = new Command(Strings.backLabel,
            Command.BACK, 10);

    public InputTextBox(EditableElement ee) {
        super(ee.getLabel(), ((FormItem) ee).label, 20000, ee.getFlags());

        this.eeItem = ee;
        setCommandListener(this);
        addCommand(Commands.okCommand);
        addCommand(closeCommand);
        this.eeDisplay = Z7Socrates.getCurrentDisplayable();
        setInitialInputMode("MIDP_LOWERCASE_LATIN");
    }

    public final void commandAction(Command c, Displayable d) {
        Log.info(new StringBuffer().append(isShown()).append(
                "EE Command:").append(c.getLabel()).append(" D:").append(
                d.getClass().getName()).toString());
        if (c == Commands.okCommand) {
            eeItem.setText(this.getString());
            if (Flags.flags[6] && (eeDisplay instanceof Canvas)) {
                ((Canvas) eeDisplay).setFullScreenMode(true);
            }
        }
        Z7Socrates.setCurrentDisplayable(eeDisplay);
    }
}
