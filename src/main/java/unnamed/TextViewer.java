/*
 * Shows text in a scrolling canvas: TextLayout wraps it to the width less margins and a scroll
 * bar, and LinkIndex can find links, which are then drawn underlined, can be selected by key or
 * tap, and act on FIRE. Each setter rebuilds the layout and then calls reflow, which rebuilds the
 * link index and restores a saved line. paintLines draws from the layout's current line and
 * records the character span viewStart..viewEnd plus a hit rectangle per drawn link piece.
 * isLinkVisible and handleKey use these to move the selection only among links on screen. Link
 * regions are int arrays whose element 0 picks the action and whose elements 1 and 2 are start and
 * end offsets into the text.
 */
package unnamed;

import com.pelvitec.client.Z7Socrates;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class TextViewer extends BaseScreen implements Attachable {
   public TextLayout textLayout;
   /**
    * Set when painting used up the layout, so scrollLines refuses to move down; reflow and
    * scrolling up clear it.
    */
   private boolean reachedEnd;
   public Font font;
   private boolean linksEnabled;
   private LinkIndex linkIndex;
   private int linkCount;
   /**
    * currentLinkIndex walks the links during a paint; firstLinkIndex is the first link not wholly
    * above the view; viewStart and viewEnd bound the character offsets on screen.
    */
   private int currentLinkIndex;
   private int firstLinkIndex;
   private int viewStart;
   private int viewEnd;
   /**
    * -1 means no link is selected.
    */
   private int selectedLink = -1;
   /**
    * Parallel arrays with one entry per drawn link piece; only the first linkRegionCount entries
    * are valid for the current paint.
    */
   private Rectangle[] linkRegions;
   private int[] linkRegionLinks;
   private int linkRegionCount;
   public int visibleLines;
   private char[] text;
   public Rectangle scrollThumb;
   public int scrollMax = 0;
   public int scrollPos = 0;
   public int scrollStep = 1;
   /**
    * Line that reflow seeks back to; set before a type 8 link action and zeroed by
    * updateTopDialog.
    */
   private int savedOffset;
   /**
    * emailBox is built for web links (case 101) and urlBox for phone numbers (case 102); each is
    * created once and reused.
    */
   TextBox emailBox;
   TextBox urlBox;
   private CommandListener commandHandler;

   public TextViewer(boolean repeatable) {
      super((byte)0);
      this.font = CommandCanvas.plainFont;
      if(repeatable) {
         // Lines are the font height plus 2 px apart; a 200 px content area with a 14 px font
         // gives 200/16 = 12 lines.
         int lineHeight = this.font.getHeight() + 2;
         this.visibleLines = this.getContentHeight() / lineHeight;
         this.setRepeatable(true);
      } else {
         this.font = CommandCanvas.plainFont;
         this.text = new char[5120];
      }
   }

   public synchronized boolean setTextInteractive(String content, boolean withLinks) {
      Log.info("TextViewer initialized on interruptable mode");
      // The width is reduced by 2 px of margin and 5 px for the scroll bar, so a 240 px screen
      // wraps at 233 px. Returns false if fitToWidth fails, leaving the new layout installed but
      // not reflowed. Links are always enabled here, whatever withLinks says.
      this.text = content.toCharArray();
      this.textLayout = new TextLayout(this.text, 0, this.font);
      if(!this.textLayout.fitToWidth(this.getWidth() - 2 - 5)) {
         return false;
      } else {
         this.reflow(true);
         return true;
      }
   }

   public synchronized void setText(String content, boolean withLinks) {
      // Input is locked while the layout and link index are rebuilt.
      CommandCanvas.setInputLocked(true);
      this.text = content.toCharArray();
      this.textLayout = new TextLayout(this.text, 0, this.font);
      this.textLayout.fitToWidth(this.getWidth() - 2 - 5);
      this.reflow(withLinks);
      CommandCanvas.setInputLocked(false);
   }

   public synchronized void appendText(String content, boolean withLinks) {
      CommandCanvas.setInputLocked(true);
      // leave room for the scroll bar once the text no longer fits
      int scrollBarWidth = this.textLayout.lineCount() > this.visibleLines?5:0;
      this.textLayout.appendText(this.getWidth() - 2 - scrollBarWidth, content);
      // Goes back to the first line before reflow, which may then seek to savedOffset.
      this.textLayout.seekLine(0);
      this.reflow(true);
      CommandCanvas.setInputLocked(false);
   }

   private synchronized void reflow(boolean withLinks) {
      this.reachedEnd = false;
      this.linksEnabled = withLinks;
      // The index is rebuilt only when links are on; when they are off the old index is left but
      // not used.
      if(this.linksEnabled) {
         this.linkIndex = new LinkIndex();
         this.linkIndex.build(this.textLayout);
         this.linkCount = this.linkIndex.count();
      }

      if(this.savedOffset > 0) {
         this.textLayout.seekLine(this.savedOffset);
      }

   }

   protected void paintContent(Graphics g) {
      g.setColor(15662846);
      g.fillRect(0, 0, this.getWidth(), this.getContentHeight());
      g.setColor(0);
      // visibleLines is recomputed on each paint, and drawing starts 4 px below the top.
      int lineHeight = this.font.getHeight() + 2;
      g.setFont(this.font);
      this.visibleLines = this.getContentHeight() / lineHeight;
      this.paintLines(g, 4, lineHeight, this.getContentHeight());
   }

   public final synchronized void paintLines(Graphics g, int y, int lineHeight, int bottom) {
      // Regions are collected again on each paint; the arrays start at visibleLines entries and
      // grow by that much when full.
      this.linkRegionCount = 0;
      if(this.linkRegions == null) {
         this.linkRegions = new Rectangle[this.visibleLines];
         this.linkRegionLinks = new int[this.visibleLines];
      }

      int top = y;
      this.textLayout.anchor = this.textLayout.layoutWidth;
      if(this.linksEnabled) {
         // The link walk restarts at the first link still in view, and viewEnd grows from
         // viewStart by each character drawn.
         this.currentLinkIndex = this.firstLinkIndex;
         this.viewEnd = this.viewStart;
      }

      // Same as y < bottom: a line is drawn if it starts above bottom, even when it is clipped.
      while(this.textLayout.hasNext() && y + lineHeight < bottom + lineHeight) {
         String line = this.textLayout.nextLine();
         if(this.linksEnabled && this.currentLinkIndex < this.linkCount) {
            // 3 px left margin; anchor 20 is Graphics.TOP | LEFT.
            int x = 3;
            String rest = line;

            // draw the line piece by piece, highlighting each link it contains
            while(true) {
               if(this.currentLinkIndex >= this.linkCount) {
                  g.drawString(rest, x, y, 20);
                  this.viewEnd += rest.length();
                  break;
               }

               int linkStart = -1;
               int restEnd = this.viewEnd + rest.length();
               int[] region = this.linkIndex.regionAt(this.currentLinkIndex);
               // linkStart is 0 when the current link already began before this piece, or the
               // offset within the piece where it begins; otherwise it stays -1 and the piece is
               // drawn plain.
               if(this.viewEnd >= region[1]) {
                  linkStart = 0;
               }

               // Example: viewEnd 100, a 30-char piece and link [110,125]: linkStart 10, and since
               // 130 >= 125 linkEnd is 25 and the next link becomes current. Ten plain chars and
               // 15 link chars are drawn, then the last 5 chars loop again.
               if(this.viewEnd < region[1] && restEnd > region[1]) {
                  linkStart = region[1] - this.viewEnd;
               }

               if(linkStart == -1) {
                  g.drawString(rest, x, y, 20);
                  this.viewEnd += rest.length();
                  break;
               }

               int color = g.getColor();
               Font oldFont = g.getFont();
               int link = this.currentLinkIndex;
               boolean selected = this.currentLinkIndex == this.selectedLink;
               int linkEnd;
               // A link that runs past this piece is drawn to its end without advancing
               // currentLinkIndex, so the next line continues the same link.
               if(restEnd < region[2]) {
                  linkEnd = rest.length();
               } else {
                  linkEnd = region[2] - this.viewEnd;
                  this.currentLinkIndex++;
               }

               if(linkStart > 0) {
                  String prefix = rest.substring(0, linkStart);
                  this.viewEnd += prefix.length();
                  g.drawString(prefix, x, y, 20);
                  x += g.getFont().stringWidth(prefix);
               }

               g.setFont(CommandCanvas.underlinedFont);
               String linkText = rest.substring(linkStart, linkEnd);
               this.viewEnd += linkText.length();
               g.setColor(255);
               g.drawString(linkText, x, y, 20);
               int translateX = g.getTranslateX();
               int translateY = g.getTranslateY();
               // Grows both arrays together so the same index keeps a rectangle and its link.
               if(this.linkRegionCount == this.linkRegions.length) {
                  Rectangle[] grownRegions = new Rectangle[this.linkRegions.length + this.visibleLines];
                  System.arraycopy(this.linkRegions, 0, grownRegions, 0, this.linkRegions.length);
                  this.linkRegions = grownRegions;
                  int[] grownLinks = new int[this.linkRegionLinks.length + this.visibleLines];
                  System.arraycopy(this.linkRegionLinks, 0, grownLinks, 0, this.linkRegionLinks.length);
                  this.linkRegionLinks = grownLinks;
               }

               // Stored in translated screen coordinates, starting 1 px left like the selection
               // outline, so onTapArea can compare raw tap points with it.
               this.linkRegions[this.linkRegionCount] = new Rectangle(translateX + x - 1, translateY + y, CommandCanvas.underlinedFont.stringWidth(linkText), CommandCanvas.underlinedFont.getHeight());
               this.linkRegionLinks[this.linkRegionCount] = link;
               ++this.linkRegionCount;
               if(selected) {
                  int strokeStyle = g.getStrokeStyle();
                  // Stroke style 1 is Graphics.DOTTED; the old style is restored afterwards.
                  g.setStrokeStyle(1);
                  g.drawRect(x - 1, y, CommandCanvas.underlinedFont.stringWidth(linkText), CommandCanvas.underlinedFont.getHeight());
                  g.setStrokeStyle(strokeStyle);
               }

               g.setColor(color);
               // The font is still the underlined one here, so x moves by the link's drawn width.
               x += g.getFont().stringWidth(linkText);
               g.setFont(oldFont);
               if(linkEnd >= rest.length()) {
                  break;
               }

               rest = rest.substring(linkEnd);
            }
         } else {
            g.drawString(line, 3, y, 20);
            // Even with no links left on this line, viewEnd keeps counting so the offsets stay
            // aligned with the text.
            if(this.linksEnabled) {
               this.viewEnd += line.length();
            }
         }

         y += lineHeight;
      }

      if(this.textLayout.lineCount() > this.visibleLines && y > bottom) {
         this.textLayout.dropLine();
      }

      // Nothing left to draw means the end of the text is on screen.
      if(!this.textLayout.hasNext()) {
         this.reachedEnd = true;
      }

      this.textLayout.finish();
      if(this.textLayout.lineCount() > this.visibleLines) {
         UiUtils.drawScrollBar(g, this.textLayout.lineCount(), this.visibleLines, this.textLayout.currentLine(), top, bottom);
      }

   }

   protected final boolean onTapArea(int x, int y) {
      if(this.scrollThumb != null && this.scrollThumb.contains(x, y)) {
         // Divides the thumb height into scrollMax rows: a 100 px thumb with scrollMax 5 gives 20
         // px rows, so a tap 45 px down is row 2. A tap on the current row sends FIRE; otherwise
         // scrollPos is set one row short and a DOWN or UP key moves it onto the tapped row.
         int step = (this.scrollThumb.bottom - this.scrollThumb.top) / this.scrollMax;
         int row = (y - this.scrollThumb.top) / step;
         if(row == this.scrollPos) {
            this.scrollByKey(this.getKeyCode(8));
         } else if(this.scrollPos < row) {
            this.scrollPos = row - 1;
            this.scrollByKey(this.getKeyCode(6));
         } else {
            this.scrollPos = row + 1;
            this.scrollByKey(this.getKeyCode(1));
         }

         return true;
      } else {
         for(int i = 0; i < this.linkRegionCount; ++i) {
            if(this.linkRegions[i].contains(x, y)) {
               // Tapping the selected link acts as FIRE; tapping another only selects it and asks
               // for a repaint.
               if(this.linkRegionLinks[i] == this.selectedLink) {
                  this.handleKey(this.getKeyCode(8));
               } else {
                  this.selectedLink = this.linkRegionLinks[i];
                  UiBridge.notifyChange();
               }

               return true;
            }
         }

         return super.onTapArea(x, y);
      }
   }

   private static int scrollDelta(int gameAction, int amount) {
      // DOWN and UP move by amount; RIGHT and LEFT jump 4 lines; any other action gives 0.
      return gameAction == 6?amount:(gameAction == 1?-amount:(gameAction == 5?4:(gameAction == 2?-4:0)));
   }

   public boolean scrollByKey(int keyCode) {
      // Keys 51 and 57 are KEY_NUM3 and KEY_NUM9; they are not consumed here once scrollPos is at
      // scrollMax.
      if(this.scrollPos >= this.scrollMax && (keyCode == 51 || keyCode == 57)) {
         return false;
      } else {
         int action = this.getGameAction(keyCode);
         // DOWN moves scrollPos up to scrollMax first; only once it is there does handleKey fall
         // through to scrollLines.
         if(action == 6) {
            if(this.scrollPos == this.scrollMax) {
               return false;
            }

            ++this.scrollPos;
         } else if(action == 1) {
            // UP lowers scrollPos by one only when the layout is at its first line, and always
            // returns false so handleKey goes on to scroll the text.
            if(!this.textLayout.hasPrev() && this.scrollPos > 0) {
               for(int delta = scrollDelta(action, 1); delta < 0; ++delta) {
                  --this.scrollPos;
               }
            }

            return false;
         }

         return true;
      }
   }

   protected boolean handleKey(int keyCode) {
      int action = this.getGameAction(keyCode);
      int delta;
      // Key 3 scrolls up and key 9 scrolls down by scrollStep lines; other keys move one line, or
      // 4 for LEFT and RIGHT.
      if(keyCode == 51) {
         action = 1;
         delta = scrollDelta(1, this.scrollStep);
      } else if(keyCode == 57) {
         action = 6;
         delta = scrollDelta(6, this.scrollStep);
      } else {
         delta = scrollDelta(action, 1);
      }

      if(this.linksEnabled) {
         if(delta > 0) {
            // With no link selected, moving down first tries scrollByKey, which ends here if it
            // consumed the key.
            if(this.selectedLink == -1 && this.scrollByKey(keyCode)) {
               return true;
            }

            // Otherwise the next link is selected, but only if part of it is on screen.
            if(this.selectedLink < this.linkCount - 1 && this.isLinkVisible(this.selectedLink + 1)) {
               ++this.selectedLink;
               UiBridge.notifyChange();
               return true;
            }
         } else {
            if(delta < 0) {
               // From link 0, moving up goes to -1, which means no selection.
               if(this.selectedLink == 0 || this.selectedLink > 0 && this.isLinkVisible(this.selectedLink - 1)) {
                  --this.selectedLink;
                  UiBridge.notifyChange();
                  return true;
               }
            }

            if(action == 8 && this.isLinkVisible(this.selectedLink)) {
               int[] region = this.linkIndex.regionAt(this.selectedLink);
               boolean handled = false;
               // link type 1 opens a new message to the address
               if(region[0] == 1) {
                  // Link type 1 opens a compose screen with the link text, minus a leading
                  // "mailto:" of 7 chars, as the recipient.
                  ComposeScreen compose = new ComposeScreen(null, CoreClient.getStore().getSession().getItemStore());
                  compose.selectById(1);
                  String address = this.linkIndex.textOf(region);
                  if(address.startsWith("mailto:")) {
                     address = address.substring(7);
                  }

                  compose.appendRecipients(new String[]{address});
                  Z7Socrates.setCurrentDisplayable(compose);
                  handled = true;
               }

               if(!handled) {
                  switch(region[0]) {
                  default:
                     break;
                  case 3:
                     // pendingKeys records which prompt is showing (102 phone, 101 web), so
                     // onDialogCommand knows how to finish.
                     this.pendingKeys = 102;
                     CommandCanvas.showDialog(Strings.phoneLinkPrompt, 64, this);
                     handled = true;
                     break;
                  case 4:
                     this.pendingKeys = 101;
                     CommandCanvas.showDialog(Strings.webLinkPrompt, 64, this);
                     handled = true;
                     break;
                  case 8:
                     // Saves the current line so the next reflow returns to it; onLinkAction does
                     // nothing in this class.
                     this.savedOffset = this.textLayout.currentLine();
                     this.onLinkAction(region[0]);
                     handled = true;
                  }
               }

               if(handled) {
                  return true;
               }
            }
         }
      }

      // Falls back to scrolling; scrollLines moves the text only when scrollByKey did not consume
      // the key.
      if(this.scrollByKey(keyCode)) {
         return true;
      } else if(delta != 0 && this.scrollLines(delta)) {
         UiBridge.notifyChange();
         return true;
      } else {
         return false;
      }
   }

   private synchronized void resetEnd() {
      this.reachedEnd = false;
   }

   private boolean scrollLines(int lines) {
      synchronized(this) {
         if(this.textLayout == null) {
            return false;
         }
      }

      int moved;
      if(lines > 0) {
         if(this.reachedEnd) {
            return false;
         } else {
            moved = 0;
            synchronized(this.textLayout) {
               while(moved < lines && this.textLayout.hasNext() && this.textLayout.lineCount() > this.textLayout.currentLine() + this.visibleLines) {
                  if(this.linksEnabled) {
                     // In link mode viewStart moves by the skipped line's length, and links ending
                     // before it are passed over.
                     this.viewStart += this.textLayout.nextLine().length();

                     while(this.firstLinkIndex < this.linkCount && this.linkIndex.regionAt(this.firstLinkIndex)[2] < this.viewStart) {
                        ++this.firstLinkIndex;
                     }
                  } else {
                     this.textLayout.skipLine();
                  }

                  ++moved;
               }
            }

            return moved != 0;
         }
      } else {
         // Moving up makes the end no longer on screen.
         this.resetEnd();
         synchronized(this.textLayout) {
            for(moved = lines; moved < 0 && this.textLayout.hasPrev(); ++moved) {
               if(this.linksEnabled) {
                  // In link mode viewStart and firstLinkIndex are moved back; otherwise dropLine
                  // steps the layout back.
                  this.viewStart -= this.textLayout.currentLineText().length();

                  while(this.firstLinkIndex > 0 && this.linkIndex.regionAt(this.firstLinkIndex - 1)[2] > this.viewStart) {
                     --this.firstLinkIndex;
                  }
               } else {
                  this.textLayout.dropLine();
               }
            }

            // Returns false only when not a single line moved.
            return moved == lines?false:true;
         }
      }
   }

   private boolean isLinkVisible(int link) {
      if(link < 0) {
         return false;
      } else {
         int[] region = this.linkIndex.regionAt(link);
         // A link counts as visible if its start or end offset lies in [viewStart, viewEnd): with
         // view 200..480, link 470..500 is visible.
         return !this.isInView(region[1]) && !this.isInView(region[2])?false:true;
      }
   }

   private boolean isInView(int offset) {
      return offset >= this.viewStart && offset < this.viewEnd;
   }

   protected void onLinkAction(int linkType) {
   }

   public void onDialogCommand(Command command, InfoDialog dialog) {
      if(command == dialog.primaryCommand) {
         String linkText = this.linkIndex.textOf(this.linkIndex.regionAt(this.selectedLink));
         // On the confirm button, 101 opens a URL text box (constraint 4 is TextField.URL), 102 a
         // phone text box (3 is PHONENUMBER) holding LinkIndex.plainText of the link, and 103
         // shuts the client down.
         switch(this.pendingKeys) {
         default:
            break;
         case 101:
            if(this.emailBox == null) {
               this.emailBox = new TextBox(Strings.webAddressTitle, linkText, 20000, 4);
               this.emailBox.addCommand(Commands.goCommand);
               this.emailBox.addCommand(Commands.cancelCommand);
               // Makes sure commandHandler exists before it is set as the box's listener.
               this.nextMenuItem();
               this.emailBox.setCommandListener(this.commandHandler);
            } else {
               this.emailBox.setString(linkText);
            }

            CommandCanvas.removeDialog(dialog);
            Z7Socrates.setCurrentDisplayable(this.emailBox);
            break;
         case 102:
            if(this.urlBox == null) {
               this.urlBox = new TextBox(Strings.phoneNumberTitle, LinkIndex.plainText(linkText), 20000, 3);
               this.urlBox.addCommand(Commands.callCommand);
               this.urlBox.addCommand(Commands.cancelCommand);
               this.nextMenuItem();
               this.urlBox.setCommandListener(this.commandHandler);
            } else {
               this.urlBox.setString(LinkIndex.plainText(linkText));
            }

            CommandCanvas.removeDialog(dialog);
            Z7Socrates.setCurrentDisplayable(this.urlBox);
            break;
         case 103:
            CoreClient.shutDown(false, false);
         }

         this.pendingKeys = 0;
      } else {
         CommandCanvas.clearDialogs();
         String linkText = this.linkIndex.textOf(this.linkIndex.regionAt(this.selectedLink));
         switch(this.pendingKeys) {
         case 101:
            // If the platform accepted the URL, state 103 is kept, so the next confirm shuts the
            // client down; any other outcome resets pendingKeys.
            if(UiUtils.openPlatformUrl(linkText, this)) {
               this.pendingKeys = 103;
               return;
            }
            break;
         case 102:
            UiUtils.dialNumber(linkText);
         }

         this.pendingKeys = 0;
      }

   }

   private void nextMenuItem() {
      if(this.commandHandler == null) {
         this.commandHandler = new CommandActionHandler(this);
      }

   }

   /**
    * Opens a viewer with links on and a Back command.
    */
   public static void show(String title, String content, CommandListener listener) {
      TextViewer viewer;
      (viewer = new TextViewer(false)).setTitle(title);
      viewer.setText(content, true);
      viewer.addCommand(Commands.backCommand);
      viewer.setCommandListener(listener);
      Z7Socrates.setCurrentDisplayable(viewer);
   }

   public void updateTopDialog() {
      super.updateTopDialog();
      this.savedOffset = 0;
      // Clears all link and scroll state; nulling the region arrays makes paintLines reallocate
      // them for the new visibleLines. The text is then rewrapped to the canvas width less 7 px.
      this.viewEnd = 0;
      this.viewStart = 0;
      this.currentLinkIndex = 0;
      this.firstLinkIndex = 0;
      this.selectedLink = -1;
      this.linkRegions = null;
      this.linkRegionLinks = null;
      this.textLayout.setWidth(this.canvasWidth - 2 - 5);
      this.reflow(this.linksEnabled);
   }

   /**
    * Opens a viewer with links off, titled by the brand image when there is one and by the app
    * title otherwise.
    */
   public static void showWithCommand(String content, Command command, CommandListener listener) {
      TextViewer viewer = new TextViewer(false);
      if(UiUtils.getBrandImage() == null) {
         viewer.setTitle(Strings.appTitle);
      } else {
         viewer.setTitleImage(UiUtils.getBrandImage());
      }

      viewer.setText(content, false);
      viewer.addCommand(command);
      viewer.setCommandListener(listener);
      Z7Socrates.setCurrentDisplayable(viewer);
   }
}
