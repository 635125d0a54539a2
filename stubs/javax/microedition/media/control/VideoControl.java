/*
 * Stand-in for javax.microedition.media.control.VideoControl of JSR-135 (Mobile Media API).
 * MicroEmulator's MMAPI lacks it and no registry serves it; this declares only what the project uses.
 * The emulator's players have no video: getControl("VideoControl") returns null.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	/** Display mode: the video is drawn directly onto the Canvas passed to initDisplayMode. */
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	int getSourceWidth();

	int getSourceHeight();

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setVisible(boolean visible);
}
