/*
 * Serves as the game's one full-screen canvas and as a static service layer: it queues key events,
 * draws two soft-key captions over each frame, plays music and effect sounds, reads packed
 * resource and per-language string files, and saves blobs in record stores. Platform key callbacks
 * only fill small queues, and dispatchQueuedInput later turns them into GameMidlet.onKeyEvent
 * calls with a type code: 0 press, 1 release, 2 repeat, 3 soft-key command. Only one resource file
 * is held in memory at a time, and it is replaced whenever another is asked for. setMainMidlet
 * must run first to create the shared instance, then initLevelData to load properties and
 * languages and to create the label table that setLabel and setSoftKey need. Drawing happens only
 * inside repaintNow.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements PlayerListener {
   private static GameMidlet midlet;
   private static boolean busy;
   private static boolean ignoreShowNotify;
   /**
    * Id of the command shown in the left soft-key slot, or -1 when the slot is empty; the label,
    * icon and value beside it are copied from the labels table by setSoftKey.
    */
   private static int leftSoftKey;
   private static String leftLabel;
   private static Image leftIcon;
   /**
    * Priority value of the left command, compared by setSoftKey to decide whether a newly placed
    * command pushes this one to the other slot.
    */
   private static int leftValue;
   private static int rightSoftKey;
   private static String rightLabel;
   private static Image rightIcon;
   private static int rightValue;
   // Keys: id -> text id, 0x1000000|id -> label, 0x2000000|id -> icon, 0x3000000|id -> value
   private static Hashtable labels;
   private static Font font;
   private static boolean repainting;
   private static GameScreen instance;
   private static Font2 textRenderer;
   /**
    * Each key queue pairs an array with a counter holding the index of its last entry, so -1 means
    * empty and count + 1 is the number of entries.
    */
   private static int[] heldKeys;
   private static int numHeld;
   private static int[] pressedKeys;
   private static int numPressed;
   private static int[] releasedKeys;
   private static int numReleased;
   private static int[] repeatedKeys;
   private static int numRepeated;
   /**
    * Set by the key callbacks and cleared by dispatchQueuedInput after it has drained the matching
    * queue.
    */
   private static boolean dirtyPressed = false;
   private static boolean dirtyReleased = false;
   private static boolean dirtyRepeated = false;
   /**
    * Minimum text line height: font height plus 6 pixels, raised by setTextRenderer when a taller
    * renderer is installed.
    */
   private static int lineHeight;
   private static final String[] mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
   /**
    * Player for the one-shot effect, while geomPlayer holds the music that play starts and
    * setCurrentResId can resume.
    */
   private static Player currentPlayer;
   private static Player geomPlayer;
   private static int currentResId;
   /**
    * 0 means sound is off; play and playEffect do nothing in that mode.
    */
   private static int soundMode;
   private static int loopCount;
   private static boolean vibrateEnabled;
   private static String currentResourceFile;
   /**
    * Whole contents of the file named by currentResourceFile, including its 4-byte size header,
    * the entry count and the offset table.
    */
   private static byte[] resourceBuffer;
   private static int languageIndex;
   private static String[] languageNames;
   /**
    * Per language, slot 0 holds text 0 and slot 1 holds text 3 of that language's file, and
    * languageNames holds text 1.
    */
   private static String[][] languages;
   /**
    * Indexed by property id minus 1, so ids run from 1 to 25.
    */
   private static String[] properties;
   private static String resourceDirectory;
   private static boolean recordStoreReadOnly;
   private static Countdown sharedCountdown;
   private static ResourceCache resourceCache;

   static {
      String[] extensions = new String[]{".mid", ".wav", ".amr", ".mp3"};
      char[] signChars = new char[]{'#', '\u2212', '-'};
      resourceDirectory = "";
      int[] keyCodes = new int[]{65541, 65542};
   }

   public GameScreen() {
      // Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated.
      super(false);
      this.setFullScreenMode(true);
      heldKeys = new int[5];
      pressedKeys = new int[5];
      releasedKeys = new int[5];
      repeatedKeys = new int[5];
      // All four queues start empty.
      numHeld = numPressed = numReleased = numRepeated = -1;
   }

   /**
    * Replaces the effect and the current music with resId, looping loops times, and keeps resId
    * and loops so setCurrentResId can rebuild the track after sound is switched back on.
    */
   public static void play(int resId, int loops) {
      if (soundMode != 0 && resId != -1) {
         stopAllSounds();
         stopGeomSound();
         loopCount = loops;
         geomPlayer = startPlayer(resId, loops);
         currentResId = resId;
      }

   }

   /**
    * Plays the one-shot effect sound once, beside the music, while sound is on.
    */
   public static void playEffect() {
      if (soundMode != 0) {
         stopAllSounds();
         currentPlayer = startPlayer(65542, 1);
      }
   }

   /**
    * Only stops the music player and does not close it, so setCurrentResId can start it again.
    */
   public static void stopMusic() {
      if (geomPlayer != null) {
         try {
            geomPlayer.stop();
         } catch (Exception e) {
         }
      }

   }

   /**
    * The held list grows by one slot whenever it is full, so it never drops a key, but the pressed
    * queue keeps at most 5 presses per dispatch and ignores later ones.
    */
   protected final void keyPressed(int keyCode) {
      ++numHeld;
      if (numHeld >= heldKeys.length) {
         int[] oldKeys = heldKeys;
         heldKeys = new int[oldKeys.length + 1];
         System.arraycopy(oldKeys, 0, heldKeys, 0, oldKeys.length);
      }

      heldKeys[numHeld] = keyCode;
      if (numPressed < 4) {
         pressedKeys[++numPressed] = keyCode;
      }

      dirtyPressed = true;
   }

   public static void stopAllSounds() {
      closePlayer(currentPlayer);
      currentPlayer = null;
   }

   /**
    * Removes every copy of keyCode from the held list by shifting the keys that remain to the
    * left; for example, held [4, 7, 4] with key 4 released leaves [7] and numHeld 0.
    */
   protected final void keyReleased(int keyCode) {
      int removed = 0;

      int i;
      for(i = 0; i <= numHeld; ++i) {
         if (heldKeys[i] == keyCode) {
            ++removed;
         } else {
            heldKeys[i - removed] = heldKeys[i];
         }
      }

      numHeld -= removed;
      // Like presses, at most 5 releases are queued between dispatches.
      if (numReleased < 4) {
         releasedKeys[++numReleased] = keyCode;
      }

      dirtyReleased = true;
   }

   /**
    * Pausing the midlet whenever the canvas is hidden; any error from pauseApp is swallowed.
    */
   protected final void hideNotify() {
      try {
         midlet.pauseApp();
      } catch (Throwable e) {
      }
   }

   protected final void keyRepeated(int keyCode) {
      // Key codes -6 and -7 are handled as the left and right soft keys elsewhere, so they never
      // produce repeat events.
      if (keyCode != -6 && keyCode != -6 && keyCode != -7 && keyCode != -7) {
         if (numRepeated < 4) {
            repeatedKeys[++numRepeated] = keyCode;
         }

         dirtyRepeated = true;
      }

   }

   public final void playerUpdate(Player player, String event, Object eventData) {
   }

   /**
    * The id must have been registered by setLabel first; otherwise the table lookup yields null
    * and the unboxing throws.
    */
   public static int getResourceInt(int id) {
      return (Integer)labels.get(new Integer(50331648 | id));
   }

   // The upper 16 bits of a resource id select the file, the lower 16 bits the entry in it.
   public static byte[] loadResource(int resId) {
      byte[] data = null;
      if (resId != -1) {
         int file = resId >>> 16;
         int index = resId & '\uffff';
         loadResourceChunk("r" + file);
         data = getChunk(index);
      }
      return data;
   }

   /**
    * Builds a MIDI player from the resource bytes, prefetches it unless it is already PREFETCHED
    * (state 300), then starts it. On any failure the exception is swallowed and the caller gets a
    * null or unstarted player.
    */
   private static Player startPlayer(int resId, int loops) {
      Player player = null;

      try {
         player = createPlayer(resId);
         if (player.getState() != 300) {
            player.prefetch();
         }

         player.setLoopCount(loops);
         player.start();
      } catch (Exception e) {
      }

      return player;
   }

   /**
    * A single argument replaces "%U"; several replace "%0U", "%1U" and so on, each only at its
    * first occurrence. For example, "Score %0U of %1U" with {"3", "5"} gives "Score 3 of 5". A
    * null args array leaves the text unchanged.
    */
   public static String replaceArgs(String text, String[] args) {
      try {
         if (args.length == 1) {
            text = replace1st(text, "%U", args[0]);
         } else {
            for(int i = 0; i < args.length; ++i) {
               text = replace1st(text, "%" + i + "U", args[i]);
            }
         }
      } catch (Exception e) {
      }

      return text;
   }

   public static int getCanvasWidth() {
      return instance.getWidth();
   }

   /**
    * Reads record id 1, the only record that saveRecord writes; a missing store or any error gives
    * null.
    */
   public static byte[] loadRecordStore(String name) {
      GameMidlet.flush = true;
      byte[] record = null;

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         try {
            record = store.getRecord(1);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      return record;
   }

   public static int getLanguage() {
      return languageIndex;
   }

   /**
    * Loads the 25 properties, then every available language, then resets the label table, both
    * soft keys and the menu font. It uses instance to locate resources, so setMainMidlet must have
    * run before it.
    */
   public static void initLevelData() {
      GameMidlet.flush = true;
      properties = new String[25];
      if (!"null".equals("null")) {
         resourceDirectory = "null";
      }

      try {
         InputStream in;
         // The "p" file is a run of records, each a one-byte property id (1-based) and a UTF
         // string, read until end of file.
         if ((in = instance.getClass().getResourceAsStream(resourceDirectory + "p")) != null) {
            DataInputStream data = new DataInputStream(in);

            try {
               while(true) {
                  byte id = data.readByte();
                  properties[id - 1] = data.readUTF();
               }
            } catch (EOFException e) {
               data.close();
            }
         }
      } catch (Exception e) {
      }

      // Application properties "DCHOC-1" to "DCHOC-25" override values read from the "p" file.
      for(int i = 1; i <= 25; ++i) {
         String value;
         if ((value = GameMidlet.instance.getAppProperty("DCHOC-" + i)) != null) {
            properties[i - 1] = value;
         }
      }

      int count = 0;
      Vector entries = new Vector();

      // Language 0 is always read. Each further language is read only when its "l<n>_0" file
      // exists, and languageIndex is set first so readStringResource reads from that language's file.
      do {
         languageIndex = count;
         entries.addElement(readStringResource(0));
         entries.addElement(readStringResource(1));
         entries.addElement(readStringResource(3));
         ++count;
      } while(loadResourceChunk("l" + count + "_0"));

      // For example, with files l0_0 and l1_0 present and l2_0 missing, count is 2 and entries
      // holds six strings, three per language.
      languages = new String[count][2];
      languageNames = new String[count];
      int entry = 0;
      int selected = 0;

      for(int i = 0; i < count; ++i) {
         languages[i][0] = (String)entries.elementAt(entry++);
         languageNames[i] = (String)entries.elementAt(entry++);
         // The language whose name matches property 7 is the starting one, otherwise language 0.
         if (languageNames[i].equals(properties[6])) {
            selected = i;
         }

         languages[i][1] = (String)entries.elementAt(entry++);
      }

      languageIndex = selected;
      // Any labels registered earlier are dropped, so setLabel has to be called after this point.
      labels = new Hashtable();
      leftSoftKey = -1;
      rightSoftKey = -1;
      // Font constants 32, 1 and 8 are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL.
      lineHeight = (font = Font.getFont(32, 1, 8)).getHeight() + 2 + 2 + 2;
   }

   /**
    * Returns true at once, without reading anything, when fileName is already the cached file.
    * Otherwise it drops the cache and reads the named file whole, returning false when the file
    * does not exist.
    */
   private static boolean loadResourceChunk(String fileName) {
      boolean loaded = false;
      if (fileName.equals(currentResourceFile)) {
         loaded = true;
      } else {
         GameMidlet.flush = true;
         currentResourceFile = null;
         resourceBuffer = null;

         try {
            resourceBuffer = new byte[4];
            InputStream in;
            if ((in = instance.getClass().getResourceAsStream(resourceDirectory + fileName)) != null) {
               // The first four bytes hold the total file size.
               in.read(resourceBuffer, 0, 4);
               int size = readInt(0);
               int offset = 4;
               resourceBuffer = new byte[size];

               // Keeps reading until the buffer is full, because one read may return fewer bytes
               // than asked for.
               for(; offset < size; offset += in.read(resourceBuffer, offset, size - offset)) {
               }

               in.close();
               currentResourceFile = fileName;
               loaded = true;
            }
         } catch (Exception e) {
         }
      }

      return loaded;
   }

   /**
    * Decodes a big-endian 32-bit int from four bytes of resourceBuffer starting at offset.
    */
   private static int readInt(int offset) {
      int value = (resourceBuffer[offset] & 255) << 24;
      ++offset;
      value |= (resourceBuffer[offset] & 255) << 16;
      int next = offset + 1;
      value |= (resourceBuffer[next] & 255) << 8;
      return value |= resourceBuffer[next + 1] & 255;
   }

   public static String[][] getLanguages() {
      return languages;
   }

   public static void clearPlayerCache(int level) {
      if (level == 0) {
         stopAllSounds();
      }
   }

   /**
    * Despite its name, sets the sound mode. Mode 0 stops the music and forgets its resource, and
    * any other mode restarts the remembered music if a music player exists.
    */
   public static void setCurrentResId(int mode) {
      soundMode = mode;
      if (mode == 0) {
         stopGeomSound();
      } else {
         closePlayer(geomPlayer);
         if (soundMode != 0 && geomPlayer != null) {
            try {
               // When closePlayer succeeded, the player is CLOSED (state 0), so the track is
               // rebuilt from currentResId and loopCount; otherwise start is retried on the old
               // player.
               if (geomPlayer.getState() == 0) {
                  geomPlayer = startPlayer(currentResId, loopCount);
               } else {
                  geomPlayer.start();
               }
            } catch (Exception e) {
            }
         }
      }

   }

   /**
    * Makes the canvas current again and sets ignoreShowNotify so that the showNotify which follows
    * does not call startApp; the flag stays set until some showNotify consumes it.
    */
   public static void resume(boolean unused) {
      busy = false;
      ignoreShowNotify = true;
      GameScreen screen;
      Display.getDisplay(GameMidlet.instance).setCurrent(screen = instance);
   }

   public static void stopGeomSound() {
      closePlayer(geomPlayer);
      currentResId = -1;
      geomPlayer = null;
   }

   public static void setLanguage(int index) {
      languageIndex = index;
   }

   private static Player createPlayer(int resId) {
      try {
         // Every sound is created with the first MIME type, "audio/midi", whatever its resource
         // holds.
         Player player = Manager.createPlayer(new ByteArrayInputStream(loadResource(resId)), mimeTypes[0]);
         player.addPlayerListener(instance);
         return player;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Stores four table entries for id: its text id, the text read in the current language, an
    * optional icon and a priority value. setSoftKey later reads them back through the high-byte
    * keys.
    */
   public static void setLabel(int id, int textId, Image icon, int value) {
      labels.put(new Integer(id), new Integer(textId));
      labels.put(new Integer(16777216 | id), readStringResource(textId));
      if (icon != null) {
         labels.put(new Integer(33554432 | id), icon);
      }

      labels.put(new Integer(50331648 | id), new Integer(value));
   }

   /**
    * Stores the label of command id 0 and updates any slot currently showing that command.
    */
   public static void setDefaultLabel(String label) {
      labels.put(new Integer(16777216), label);
      if (leftSoftKey == 0) {
         leftLabel = label;
      }

      if (rightSoftKey == 0) {
         rightLabel = label;
      }
   }

   /**
    * Draws only while repaintNow has set repainting, so repaints started by the platform paint
    * nothing. The game frame comes first, then the soft keys 2 pixels above the bottom edge, and
    * midlet.paint goes on top.
    */
   public final void paint(Graphics g) {
      if (repainting) {
         midlet.renderFrame(g);
         // Resets the clip to the full canvas, since renderFrame may have narrowed it and the soft
         // keys lie at the screen edges.
         g.setClip(0, 0, instance.getWidth(), instance.getHeight());
         int width = instance.getWidth();
         int bottom = instance.getHeight() - 2;
         g.setFont(font);
         if (leftSoftKey != -1) {
            if (leftIcon != null) {
               // Anchor 20 is TOP|LEFT, so the icon's top is placed at bottom minus its height.
               g.drawImage(leftIcon, 2, bottom - leftIcon.getHeight(), 20);
            } else if (textRenderer != null) {
               textRenderer.drawString(g, leftLabel, 2, bottom, 36);
            } else {
               // With no renderer, the label is drawn in black at four one-pixel offsets and then
               // in white in the middle, giving outlined text; anchor 36 is BOTTOM|LEFT.
               int y = bottom - 1;
               g.setColor(0);
               g.drawString(leftLabel, 2, y, 36);
               g.drawString(leftLabel, 3, y - 1, 36);
               g.drawString(leftLabel, 4, y, 36);
               g.drawString(leftLabel, 3, y + 1, 36);
               g.setColor(16777215);
               g.drawString(leftLabel, 3, y, 36);
            }
         }

         if (rightSoftKey != -1) {
            if (rightIcon != null) {
               g.drawImage(rightIcon, width - 2 - rightIcon.getWidth(), bottom - rightIcon.getHeight(), 20);
            } else if (textRenderer != null) {
               // The right label is placed at its measured width from the right edge, because the
               // renderer is called with a left-based anchor.
               textRenderer.drawString(g, rightLabel, width - 2 - textRenderer.stringWidth(rightLabel), bottom, 36);
            } else {
               int x = width - 2;
               int y = bottom - 1;
               g.setColor(0);
               // Anchor 40 is BOTTOM|RIGHT, so the text ends at x.
               g.drawString(rightLabel, x - 1, y, 40);
               g.drawString(rightLabel, x, y - 1, 40);
               g.drawString(rightLabel, x + 1, y, 40);
               g.drawString(rightLabel, x, y + 1, 40);
               g.setColor(16777215);
               g.drawString(rightLabel, x, y, 40);
            }
         }

         midlet.paint(g);
      }
   }

   public static int getSoundResource() {
      return soundMode;
   }

   public static Image loadImage(int resId) {
      Image image = null;
      if (resId != -1) {
         byte[] data;
         image = Image.createImage(data = loadResource(resId), 0, data.length);
      }
      return image;
   }

   // Mode 0 places the key by its value, mode 1 forces the left slot, any other mode the right slot.
   public static void setSoftKey(int id, int mode) {
      // Reads the entries setLabel stored for id; a command that was never registered makes the
      // value unboxing throw.
      String label = (String)labels.get(new Integer(16777216 | id));
      Image icon = (Image)labels.get(new Integer(33554432 | id));
      int value = (Integer)labels.get(new Integer(50331648 | id));
      boolean toLeft = true;
      int displaced = -1;
      switch(mode) {
         case 0:
            // Values 0 and 1 prefer the left slot and take it over from a left command with a
            // higher value; otherwise they go right. Other values take the right slot when it is
            // empty or holds a lower value, and otherwise go left.
            if (value == 0 || value == 1) {
               if (leftSoftKey != -1) {
                  if (value < leftValue) {
                     displaced = leftSoftKey;
                  } else {
                     toLeft = false;
                  }
               }
            } else if (rightSoftKey == -1) {
               toLeft = false;
            } else if (value > rightValue) {
               displaced = rightSoftKey;
               toLeft = false;
            }

            // The displaced command moves to the opposite slot after both slots are cleared. For
            // example, with left value 1 and a new value 0, the old left command is re-placed with
            // mode 3 into the right slot, and the new one takes the left.
            if (displaced != -1) {
               clearSoftKeys();
               if (toLeft) {
                  setSoftKey(displaced, 3);
               } else {
                  setSoftKey(displaced, 1);
               }
            }
            break;
         case 1:
            break;
         default:
            toLeft = false;
      }

      if (toLeft) {
         leftSoftKey = id;
         leftIcon = icon;
         leftLabel = label;
         leftValue = value;
      } else {
         rightSoftKey = id;
         rightIcon = icon;
         rightLabel = label;
         rightValue = value;
      }

   }

   // Maps a key code to its numeric keypad equivalent, returning 0 if there is none.
   public static int mapGameAction(int keyCode) {
      // Digits '0' to '9', '*' and '#' are returned unchanged.
      if (keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
         return keyCode;
      }

      int action = 0;
      try {
         if (keyCode != -11111) {
            action = instance.getGameAction(keyCode);
         }
      } catch (Exception e) {
      }

      if (action != 0) {
         int digit;
         // Game actions FIRE, UP, DOWN, LEFT and RIGHT map to the characters '5', '2', '8', '4'
         // and '6'; for example, UP (1) gives 50. Any other action gives 0.
         if (action == 8) {
            digit = 53;
         } else if (action == 1) {
            digit = 50;
         } else if (action == 6) {
            digit = 56;
         } else if (action == 2) {
            digit = 52;
         } else if (action == 5) {
            digit = 54;
         } else {
            digit = 0;
         }
         return digit;
      }
      return 0;
   }

   /**
    * Turning vibration off also stops any vibration now running.
    */
   public static void setVibrateEnabled(boolean enabled) {
      if (!enabled) {
         Display.getDisplay(midlet).vibrate(0);
      }

      vibrateEnabled = enabled;
   }

   public static void setTextRenderer(Font2 renderer) {
      textRenderer = renderer;
      int h;
      // The line height only grows here: a renderer shorter than the current line height leaves it
      // unchanged.
      if (renderer != null && (h = textRenderer.getHeight() + 2 + 2) > lineHeight) {
         lineHeight = h;
      }
   }

   public static void vibrate() {
      if (!vibrateEnabled) {
         return;
      }
      // Vibrates for 200 milliseconds, only when enabled.
      Display.getDisplay(midlet).vibrate(200);
   }

   public static String getSoftKeyLabel(int caption) {
      String label = null;
      int[][] labelIds = new int[][]{{-1, -2, -2, -2, -2}, {-1, -2, -2, -2, -1}, {-1, 138, -2, 139, 140}};
      String mode;
      // Property 22 is an index from 0 to 4 into the third row of labelIds; -1 yields null, and a
      // one-character text is dropped, so both end as an empty string.
      if ((mode = getProperty(22)) != null) {
         int index = Integer.parseInt(mode);
         if ((label = readStringResource(labelIds[2][index])) != null && label.length() == 1) {
            label = null;
         }
      }

      if (label != null) {
         return label;
      }
      return "";
   }

   /**
    * Drains the three queues in order: presses, then releases, then repeats, and empties each one
    * afterwards.
    */
   public static void dispatchQueuedInput() {
      GameMidlet g = midlet;
      if (dirtyPressed) {
         for (int i = 0; i <= numPressed; ++i) {
            // Mode 3 makes flushHeldKeys do nothing; only mode 0 releases the held keys.
            flushHeldKeys(3);
            int key;
            // -6 fires the left soft-key command and -7 the right one, each as event type 3 and
            // only when that slot is set; other keys go out as type 0.
            if ((key = pressedKeys[i]) != -6 && key != -6) {
               if (key != -7 && key != -7) {
                  g.onKeyEvent(key, 0);
               } else if (rightSoftKey != -1) {
                  g.onKeyEvent(rightSoftKey, 3);
               }
            } else if (leftSoftKey != -1) {
               g.onKeyEvent(leftSoftKey, 3);
            }
         }
         dirtyPressed = false;
         numPressed = -1;
      }
      if (dirtyReleased) {
         for (int i = 0; i <= numReleased; ++i) {
            int k = releasedKeys[i];
            int removed = 0;
            // Removes the released key from the held list again, compacting it the same way
            // keyReleased does.
            for (int j = 0; j <= numHeld; ++j) {
               if (heldKeys[j] == k) {
                  ++removed;
               } else {
                  heldKeys[j - removed] = heldKeys[j];
               }
            }
            numHeld -= removed;
            // Soft-key releases are not passed on.
            if (k != -6 && k != -6 && k != -7 && k != -7) {
               g.onKeyEvent(k, 1);
            }
         }
         dirtyReleased = false;
         numReleased = -1;
      }
      if (dirtyRepeated) {
         for (int i = 0; i <= numRepeated; ++i) {
            int k = repeatedKeys[i];
            g.onKeyEvent(k, 2);
         }
         dirtyRepeated = false;
         numRepeated = -1;
      }
   }

   // Key events reach the menus through dispatchQueuedInput, so nothing is passed on here.
   public static void dispatchKey(int key) {
   }

   /**
    * Mode 0 sends a release event (type 1) for every held key and empties the held list; other
    * modes change nothing.
    */
   public static void flushHeldKeys(int mode) {
      if (mode == 0) {
         for (int i = 0; i <= numHeld; ++i) {
            midlet.onKeyEvent(heldKeys[i], 1);
         }
         numHeld = -1;
      }
   }

   public static int getLineHeight() {
      return lineHeight;
   }

   /**
    * -1 gives null and -2 an empty string. Other ids select file "l<language>_<upper 16 bits>" and
    * the entry given by the lower 16 bits, read as one UTF string; any failure gives null.
    */
   public static String readStringResource(int textId) {
      String text = null;
      if (textId == -1) {
         return null;
      } else if (textId == -2) {
         return "";
      } else {
         try {
            int file = textId >>> 16;
            int index = textId & '\uffff';
            // Language 3 with textId 0x0002000A, for example, reads entry 10 of file "l3_2".
            loadResourceChunk("l" + languageIndex + "_" + file);
            byte[] data = getChunk(index);
            DataInputStream in;
            text = (in = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
            in.close();
         } catch (Exception e) {
         }

         return text;
      }
   }

   /**
    * While the store is read-only, only mode 1 writes. The old store is always deleted first, so
    * the new data becomes record 1 of a fresh store; null data just deletes it.
    */
   public static void saveRecord(String name, byte[] data, int mode) {
      GameMidlet.flush = true;
      if (recordStoreReadOnly && mode != 1) {
         return;
      }
      try {
         RecordStore.deleteRecordStore(name);
      } catch (Exception e) {
      }
      if (data != null) {
         try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
               store.addRecord(data, 0, data.length);
            } finally {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
      }
   }

   public static void saveBlob(String name, ByteChunk buffer, int mode) {
      byte[] data = null;
      if (buffer != null) {
         byte[] bytes;
         if (buffer.isArrayBacked) {
            // An array-backed chunk that covers its whole array is saved as it is; otherwise only
            // its range is copied out.
            if (buffer.offset == 0 && buffer.length == buffer.data.length) {
               bytes = buffer.data;
            } else {
               byte[] copy = new byte[buffer.length];
               System.arraycopy(buffer.data, buffer.offset, copy, 0, buffer.length);
               bytes = copy;
            }
         } else {
            bytes = buffer.output.toByteArray();
         }
         data = bytes;
      }
      saveRecord(name, data, mode);
   }

   /**
    * Reads the same offset table as getChunk, but hands resourceBuffer itself to ByteChunk.wrap
    * with a start and size instead of copying out the bytes here.
    */
   public static ByteChunk readBlob(int resId) {
      ByteChunk buffer = null;
      if (resId != -1) {
         int file = resId >>> 16;
         int index = resId & '\uffff';
         loadResourceChunk("r" + file);
         int total = resourceBuffer.length;
         int count = readInt(4);
         int start = readInt(8 + (index << 2));
         int size;
         if (index == count - 1) {
            size = total - start;
         } else {
            size = readInt(8 + (index << 2) + 4) - start;
         }
         buffer = ByteChunk.wrap(resourceBuffer, start, size);
      }
      return buffer;
   }

   public static ByteChunk loadBlob(String name) {
      byte[] data;
      if ((data = loadRecordStore(name)) != null) {
         return ByteChunk.wrap(data, 0, data.length);
      }
      return null;
   }

   /**
    * Creates the shared canvas on the first call only; later calls just replace the midlet.
    */
   public static void setMainMidlet(GameMidlet gameMidlet) {
      if (instance == null) {
         instance = new GameScreen();
      }

      midlet = gameMidlet;
   }

   // Entry offsets start at byte 8 of the loaded file; byte 4 holds the entry count.
   private static byte[] getChunk(int index) {
      // Entry index runs from offsets[index] to offsets[index + 1], and the last entry runs to the
      // end of the file. For example, with count 3, entry 2 is total - readInt(16) bytes long.
      int total = resourceBuffer.length;
      int count = readInt(4);
      int start = readInt(8 + (index << 2));
      int size;
      if (index == count - 1) {
         size = total - start;
      } else {
         size = readInt(8 + (index << 2) + 4) - start;
      }

      byte[] chunk = new byte[size];
      System.arraycopy(resourceBuffer, start, chunk, 0, size);
      return chunk;
   }

   public static DataInputStream getDataStream(int resId) {
      return resId != -1 ? new DataInputStream(new ByteArrayInputStream(loadResource(resId))) : null;
   }

   /**
    * serviceRepaints blocks until the pending paint has finished, so paint sees repainting as true
    * and the flag can be cleared right after.
    */
   public static void repaintNow() {
      repainting = true;
      instance.repaint();
      instance.serviceRepaints();
      repainting = false;
   }

   public static void setRecordStoreReadOnly() {
      recordStoreReadOnly = true;
   }

   public static void clearSoftKeys() {
      leftSoftKey = -1;
      leftIcon = null;
      leftLabel = null;
      rightSoftKey = -1;
      rightIcon = null;
      rightLabel = null;
   }

   public static int getCanvasHeight() {
      return instance.getHeight();
   }

   public static boolean isVibrateEnabled() {
      return vibrateEnabled;
   }

   public static String getAppProperty(String key) {
      return GameMidlet.instance.getAppProperty(key);
   }

   /**
    * Property 5 is a list joined by "!.!". Each part i can be replaced by the non-empty app
    * property "DCHOC-GMG-i", and a replacement equal to property 25 becomes "none". If every part
    * is "none", null is returned. For example, "a!.!b" with DCHOC-GMG-1 set to "x" gives "a!.!x".
    */
   public static String getProperty(int id) {
      String value = properties[id - 1];
      if (id == 5) {
         String raw = value;
         value = null;
         if (raw != null) {
            String disabled = properties[24];
            boolean allNone = true;
            int partCount = 0;
            int next;
            // First pass only counts the parts; an empty string gives no parts, so the result is
            // null.
            for (int start = 0; start < raw.length(); start = next + "!.!".length()) {
               ++partCount;
               if ((next = raw.indexOf("!.!", start)) == -1) {
                  next = raw.length();
               }
            }

            String[] parts = new String[partCount];
            int start = 0;

            for(int i = 0; i < parts.length; ++i) {
               int end;
               if ((end = raw.indexOf("!.!", start)) == -1) {
                  end = raw.length();
               }

               String part = raw.substring(start, end);
               String override;
               if ((override = GameMidlet.instance.getAppProperty("DCHOC-GMG-" + i)) != null && !override.equals("")) {
                  part = override;
                  if (override.equals(disabled)) {
                     part = "none";
                  }
               }

               if (!part.equals("none") && allNone) {
                  allNone = false;
               }

               parts[i] = part;
               start = end + "!.!".length();
            }

            if (!allNone) {
               value = parts[0];

               for(int i = 1; i < parts.length; ++i) {
                  value = value + "!.!" + parts[i];
               }
            }
         }
      }

      return value;
   }

   /**
    * Only the first occurrence of pattern is replaced.
    */
   private static String replace1st(String text, String pattern, String replacement) {
      int index;
      if ((index = text.indexOf(pattern)) >= 0) {
         return text.substring(0, index) + replacement + text.substring(index + pattern.length());
      }
      return text;
   }

   /**
    * Stops, releases and closes the player, ignoring errors; once closed, the player cannot be
    * started again.
    */
   private static void closePlayer(Player player) {
      if (player != null) {
         try {
            player.stop();
            player.deallocate();
            player.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Calls startApp whenever the canvas is shown, except once after resume.
    */
   protected final void showNotify() {
      if (ignoreShowNotify) {
         ignoreShowNotify = false;
         return;
      }
      try {
         midlet.startApp();
      } catch (Throwable e) {
      }
   }

   /**
    * Both getters create their object on first use and return that same object afterwards.
    */
   public static ResourceCache getCache() {
      if (resourceCache == null) {
         resourceCache = new ResourceCache();
      }
      return resourceCache;
   }

   public static Countdown getSharedCountdown() {
      if (sharedCountdown == null) {
         sharedCountdown = new Countdown();
      }
      return sharedCountdown;
   }
}
