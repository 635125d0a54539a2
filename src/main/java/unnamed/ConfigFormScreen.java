/*
 * Builds one of two provisioning form screens, chosen by the wizard's stage. Stage 5 shows a phone
 * number field, with a label and editability taken from params. Stage 3 shows host and port
 * fields, both editable. Any other stage adds no elements or commands.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Hashtable;

public final class ConfigFormScreen extends ElementScreen {

  public ConfigFormScreen(ProvisioningWizard activate, Hashtable params) {
    super(Z7Socrates.getCurrentDisplayable());
    this.setTitleImage(UiUtils.getBrandImage());
    switch (activate.stage) {
      case 5: {
        String phone = (String) params.get("phone");
        // params must hold a non-null Boolean under "editable", since it is unboxed here.
        boolean editable = (Boolean) params.get("editable");
        int width = this.getElementWidth(true);
        this.replaceElement(0, new MessageItem(width, null, Strings.phoneLabel, -1, CommandCanvas.boldFont));
        MessageItem lbl =
            (editable) ? new MessageItem(width, null,
                Strings.editableLabel, -1)
                : new MessageItem(width, null, Strings.readOnlyLabel,
                    -1);
        this.replaceElement(1, lbl);
        // The two branches differ only in the last argument, which sets whether the phone field
        // can be edited.
        EditableElement phoneTextInputElement =
            (editable) ? new EditableElement(width, Strings.phoneInput, phone,
                2,
                3, -5, true)
                : new EditableElement(width, Strings.phoneInput, phone,
                    2,
                    3, -5, false);
        this.replaceElement(2, phoneTextInputElement);
        this.addCommand(Commands.next);
        this.addCommand(Commands.cancel);
      }
        break;
      case 3: {
        String host = (String) params.get("host");
        // params must hold a non-null Integer under "port"; a missing host, by contrast, becomes
        // an empty field.
        int port = ((Integer) params.get("port")).intValue();
        int width = this.getElementWidth(true);
        this.replaceElement(0, new MessageItem(width, null,
            Strings.serviceDetailsTitle, -1));
        if (host == null) host = "";
        this.replaceElement(1, new EditableElement(width, Strings.hostInput, host,
            2, 4,
            -5, true));
        this.replaceElement(2, new EditableElement(width, Strings.portInput,
            Integer.toString(port), 2,
            2, -5, true));
        this.addCommand(Commands.next);
        this.addCommand(Commands.back);
      }
        break;
    }
  }

  public final String getElementOffset(int i) {
    // Returns the label of the element at index i.
    return this.getElementAt(i).label;
  }
}
