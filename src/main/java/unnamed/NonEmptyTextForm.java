/*
 * An editable field whose OK command is ignored while its text box is empty, so an empty value
 * can't be confirmed; every other command, and OK with non-empty text, goes to EditableElement.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

final class NonEmptyTextForm extends EditableElement {

    NonEmptyTextForm(AccountEditForm edit, int label, String content, String hint, int fieldType, int maxLength, int bandNum, boolean required) {
        super(label, content, hint, 2, maxLength, -5, true);
    }

    public final void commandAction(Command command, Displayable screen) {
        if (command == Commands.OK) {
            TextBox box = (TextBox) screen;
            String text = box.getString();

            if (text.length() == 0) {
                return;
            }
        }

        super.commandAction(command, screen);
    }
}
