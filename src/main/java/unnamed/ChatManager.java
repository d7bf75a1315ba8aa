/*
 * Keeps the chat log and routes each message to the views watching it, and also runs a one-line
 * scrolling ticker. addMessage filters the text and, for most channels, wraps it, then hands it to
 * postMessage. postMessage stores the text with its channel's bit flag, refreshes any attached
 * views and, when a battle input is set and the user's filter bits include that channel, plays a
 * sound and shows the line there. Separately, other code fills pendingMessages, and drawQuestLine
 * drains them into a queue and scrolls one line at a time across a strip.
 */
package unnamed;

import java.util.Vector;

public class ChatManager {
   public static ChatManager instance = null;
   public static int chatWidth = 64;
   public static int chatHeight = 100;
   /**
    * channelNames, channelCodes and channelMasks are parallel arrays; "F Tell" and "G Tell" share
    * code 4.
    */
   public static final String[] channelNames = new String[]{"Say", "Party", "Shout", "F Tell", "G Tell", "Guild"};
   public static final int[] channelCodes = new int[]{1, 3, 2, 4, 4, 5};
   public static final int[] channelMasks;
   public static int sayType = 1;
   public static int partyType = 3;
   public static int fTellType = 4;
   public static int guildType = 5;
   /**
    * The all* tables are the same lists with a "Battle" entry, code 6, placed in front.
    */
   public static final String[] allChannelNames;
   public static final int[] allChannelCodes;
   public static final int[] allChannelMasks;
   public static int shoutType;
   public static int gTellType;
   public static int guildCode;
   public static int battleType;
   /**
    * Remaining passes of the current ticker line across the strip.
    */
   private int lineCount;
   /**
    * X position of the ticker text, which moves 2 px left on each draw.
    */
   private int textX;
   public int xOffset;
   private String currentLine;
   private ScrollingTextView chatListener;
   private ScrollingTextView sideListener;
   public BattleScene chatInput;
   /**
    * Incoming ticker lines, taken out in one batch by takePendingLines.
    */
   public Vector pendingMessages;
   /**
    * Ticker lines waiting to become currentLine, in arrival order.
    */
   private Vector queuedLines;
   /**
    * Indexed by channel code, so codes must be 0 to 9; code 0 maps to flag 0.
    */
   private final int[] channelFlags;
   public TextBuffer chatLog;
   private String[][] labels;

   static {
      channelMasks = new int[]{TextBuffer.WHITE, TextBuffer.CYAN, TextBuffer.ORANGE, TextBuffer.PINK, TextBuffer.PINK, TextBuffer.YELLOW};
      allChannelNames = new String[]{"Battle", "Say", "Party", "Shout", "F Tell", "G Tell", "Guild"};
      allChannelCodes = new int[]{6, 1, 3, 2, 4, 4, 5};
      allChannelMasks = new int[]{TextBuffer.GREEN, TextBuffer.WHITE, TextBuffer.CYAN, TextBuffer.ORANGE, TextBuffer.PINK, TextBuffer.PINK, TextBuffer.YELLOW};
      shoutType = 2;
      gTellType = 4;
      guildCode = 5;
      battleType = 6;
   }

   public ChatManager() {
      this.chatListener = null;
      this.sideListener = null;
      this.chatInput = null;
      this.pendingMessages = new Vector(16);
      this.queuedLines = new Vector();
      this.channelFlags = new int[10];
      // bit flag of each channel type in the log and in the filter settings
      this.channelFlags[1] = 1;
      this.channelFlags[3] = 4;
      this.channelFlags[6] = 8;
      this.channelFlags[4] = 16;
      this.channelFlags[2] = 32;
      this.channelFlags[5] = 2;
      this.channelFlags[7] = 128;
      this.channelFlags[8] = 256;
      this.channelFlags[9] = 512;
      this.chatLog = new TextBuffer(chatWidth, chatHeight);
      // labels[0][0] to labels[0][2] supply the intro texts sent by showIntro and showIntroHint.
      this.labels = UiStrings.getStrings(2);
   }

   /**
    * Sends command 1 with labels[0][2] when hints are on and with labels[0][1] otherwise.
    */
   public void showIntroHint() {
      if(UiSettings.instance.showHints) {
         CurrentFrame.getCurrent().sendCommand(1, this.labels[0][2]);
      } else {
         CurrentFrame.getCurrent().sendCommand(1, this.labels[0][1]);
      }

   }

   public void addMessage(String text, int channel) {
      this.addMessage(text, channel, true);
   }

   public void addMessage(String text, int channel, String sender, int senderId) {
      this.addMessage(text, channel, sender, senderId, true);
   }

   /**
    * The filter always runs; channels 7, 8 and 9 skip the wrapping step.
    */
   public void addMessage(String text, int channel, String sender, int senderId, boolean playSound) {
      String filtered = TextFilter.instance.filter(text);
      if(channel != 7 && channel != 8 && channel != 9) {
         filtered = TextFilter.wrap(filtered);
      }

      this.postMessage(filtered, channel, sender, senderId, playSound);
   }

   public void addMessage(String text, int channel, boolean playSound) {
      this.addMessage(text, channel, null, 0, playSound);
   }

   /**
    * The view is scrolled to the last log line; a null listener just detaches the view.
    */
   public void setChatListener(ScrollingTextView listener) {
      this.chatListener = listener;
      if(this.chatListener != null) {
         this.chatListener.setLinesAt(this.chatLog, this.chatLog.getLineCount() - 1);
      }

   }

   /**
    * Returns true only when a ticker line was drawn on this call.
    */
   public boolean drawQuestLine(int top, Canvas2 canvas) {
      boolean drawn = false;
      if(this.hasQueuedLines()) {
         String[] lines = this.takePendingLines();

         for(int i = 0; i < lines.length; ++i) {
            this.queuedLines.addElement(lines[i]);
         }
      }

      if(this.currentLine == null && this.queuedLines.size() > 0) {
         this.currentLine = (String)this.queuedLines.elementAt(0);
         this.queuedLines.removeElementAt(0);
         // A line with no count prefix scrolls by once.
         this.lineCount = 1;
         // an optional "<count>;" prefix sets how often the line scrolls by
         int separator = this.currentLine.indexOf(59);
         if(separator >= 0) {
            try {
               this.lineCount = Integer.parseInt(this.currentLine.substring(0, separator));
               ++separator;
               this.currentLine = this.currentLine.substring(separator);
            } catch (NumberFormatException e) {
               ;
            }
         }

         this.textX = -UiTheme.font.stringWidth(this.currentLine);
         // The extra pass makes up for the first draw: textX starts at minus the text width, so
         // the first -2 step already wraps it. "3;Hello" therefore scrolls three times.
         ++this.lineCount;
         // "#quest<id>#" lines are only shown once that quest is cleared
         if(this.currentLine.startsWith("#quest")) {
            this.currentLine = this.currentLine.substring("#quest".length(), this.currentLine.length());
            // The quest id runs up to the next '#'. With no '#', the line is kept minus "#quest".
            // An id that fails to parse counts as not cleared, so the line is dropped.
            int questEnd = this.currentLine.indexOf(35);
            if(questEnd >= 0) {
               boolean cleared = false;

               try {
                  cleared = Quest.isQuestCleared(Integer.parseInt(this.currentLine.substring(0, questEnd)));
               } catch (NumberFormatException e) {
                  ;
               }

               if(cleared) {
                  ++questEnd;
                  this.currentLine = this.currentLine.substring(questEnd);
               } else {
                  this.currentLine = null;
               }
            }
         }
      }

      if(this.currentLine != null) {
         int height = UiTheme.font.height();
         // The ticker strip is 14 font heights wide.
         int width = 14 * height;
         this.textX -= 2;
         // Once the text has fully left the left edge, it restarts at the right edge and one pass
         // is used up.
         if(this.textX + UiTheme.font.stringWidth(this.currentLine) < 0) {
            this.textX = width;
            --this.lineCount;
         }

         if(this.lineCount > 0) {
            canvas.setMode(UiTheme.colorShadow);
            canvas.strokeRect(0, top, width, height + 4);
            height += 4;
            canvas.rotate(0, top, width, height);
            int baseline = top + 2 + UiTheme.font.getMinWidth();
            canvas.setMode(UiTheme.colorAmber);
            canvas.drawString(this.currentLine, this.textX, baseline);
            canvas.begin();
            drawn = true;
         } else {
            // With no passes left, the line is cleared so the next queued line is taken on the
            // next call.
            this.currentLine = null;
         }
      }

      return drawn;
   }

   /**
    * The hint command goes out before command 0 with labels[0][0].
    */
   public void showIntro() {
      this.showIntroHint();
      CurrentFrame.getCurrent().sendCommand(0, this.labels[0][0]);
   }

   public void postMessage(String text, int channel) {
      this.postMessage(text, channel, true);
   }

   /**
    * channel must be 0 to 9 because it indexes channelFlags. With no battle input, the sound plays
    * only if a chat listener is attached. With a battle input, sound and display both depend on
    * UiSettings' targetCursor bits, and a non-empty sender is shown as "sender:text".
    */
   public void postMessage(String text, int channel, String sender, int senderId, boolean playSound) {
      boolean added = this.chatLog.addLine(text, this.channelFlags[channel], sender, senderId);
      if(this.chatListener != null) {
         if(this.chatInput == null && playSound) {
            SePlayer.instance.playByName("se_chat");
         }

         this.chatListener.refresh(added, channel);
      }

      if(this.sideListener != null) {
         this.sideListener.refresh(added, channel);
      }

      if(this.chatInput != null) {
         if((UiSettings.instance.targetCursor & this.channelFlags[channel]) != 0) {
            if(playSound) {
               SePlayer.instance.playByName("se_chat");
            }

            String shown = text;
            if(sender != null && sender.length() > 0) {
               shown = sender + ":" + text;
            }

            this.chatInput.showMessage(shown);
         }
      }

   }

   public void postMessage(String text, int channel, boolean playSound) {
      this.postMessage(text, channel, null, 0, playSound);
   }

   /**
    * Works like setChatListener, but for the second view.
    */
   public void setSideListener(ScrollingTextView listener) {
      this.sideListener = listener;
      if(this.sideListener != null) {
         this.sideListener.setLinesAt(this.chatLog, this.chatLog.getLineCount() - 1);
      }

   }

   public boolean hasQueuedLines() {
      return !this.pendingMessages.isEmpty();
   }

   /**
    * The pending lines are copied out before the vector is cleared, so none are lost between the
    * two steps.
    */
   public String[] takePendingLines() {
      String[] lines = new String[this.pendingMessages.size()];
      this.pendingMessages.copyInto(lines);
      this.pendingMessages.removeAllElements();
      return lines;
   }
}
