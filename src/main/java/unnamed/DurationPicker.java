package unnamed;

import com.pelvitec.client.Z7Socrates;

import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Edits the time of day (hours and minutes) of a duration element.
 * OK stores it in the element and tells the element's listener (action -1);
 * both commands go back to the screen the element is on.
 */
public final class DurationPicker extends Form implements CommandListener {

	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;

	private final EditableElement element;
	private final Displayable parent;
	private final DateField field;

	public DurationPicker(EditableElement element, Displayable parent) {
		super(element.getLabel() != null ? element.getLabel() : "");
		this.element = element;
		this.parent = parent;

		// the minutes are counted from midnight UTC so that no zone shifts them
		this.field = new DateField(element.getLabel(), DateField.TIME, TimeZone.getTimeZone("GMT"));
		Date value = element.getDuration();
		this.field.setDate(new Date(value != null ? value.getTime() % DAY : 0));
		append(this.field);

		addCommand(Commands.ok);
		addCommand(Commands.cancel);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == Commands.ok) {
			Date date = this.field.getDate();
			int minutes = date == null ? 0 : (int) ((date.getTime() % DAY) / MINUTE);
			this.element.setMinutes(minutes);
			if (this.element.listener != null) {
				this.element.listener.handle(this.element.screen, this.element, -1);
			}
		}
		Z7Socrates.setCurrentDisplayable(this.parent);
	}
}
