package unnamed;

import com.motorola.iden.lcdui.ExternalDisplayCanvas;

import javax.microedition.lcdui.Graphics;

final class PopupCanvas extends ExternalDisplayCanvas {

    private PopupCanvas(MailAlertDisplay display, byte dummy) {
        this.display = display;
    }
   
    protected final void paint(Graphics graphics) {
        if (MailAlertDisplay.getSenderName(display) != null) {   
            graphics.setColor(0);
            int y = 0;
            graphics.setFont(MailAlertDisplay.getAlertFont());
            graphics.drawImage(MailAlertDisplay.getMailImage(display), this.getWidth() / 2, y, 17);
            y += MailAlertDisplay.getMailImage(display).getHeight() + 4;
            graphics.drawString(MailAlertDisplay.getSenderName(display), this.getWidth() / 2, y, 17);
        }
    }

    public final void showNotify() {
        this.repaint();
    }

    PopupCanvas(MailAlertDisplay display){
        this(display, (byte) 0);
    }
    
    private final MailAlertDisplay display;
}
