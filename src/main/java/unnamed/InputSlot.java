/*
 * Tracks a fixed pool of two touch slots that is created lazily by getSlots and shared statically.
 * dispatch decodes a packed event, picks a slot and calls initialize, which records a position and
 * queues a pending press, release or hold. filterFlags then calls advance on every slot,
 * publishing the pending flags into the public fields for one frame and freeing idle slots by
 * resetting their id to -1. findById and hitTest read the published state. Events therefore become
 * visible only after the next filterFlags call.
 */
package unnamed;

public class InputSlot {
   public boolean changed;
   public boolean pressed;
   public boolean released;
   public boolean held;
   public boolean down;
   private boolean pendingPress;
   private boolean pendingRelease;
   private boolean pendingHold;
   public int id = -1;
   public int kind = -1;
   public int startX = -1;
   public int startY = -1;
   public int pressX = -1;
   public int pressY = -1;
   private int pendingPressX = -1;
   private int pendingPressY = -1;
   public int releaseX = -1;
   public int releaseY = -1;
   private int pendingReleaseX = -1;
   private int pendingReleaseY = -1;
   public int holdX = -1;
   public int holdY = -1;
   private int pendingHoldX = -1;
   private int pendingHoldY = -1;
   public int x = -1;
   public int y = -1;
   private static InputSlot[] slots;

   public static InputSlot findById(int id) {
      if (slots != null && id >= 0) {
         for(int i = 0; i < slots.length; ++i) {
            if (slots[i].id == id) {
               return slots[i];
            }
         }
      }

      return null;
   }

   public static void dispatch(int eventType, int param) {
      // param packs kind in bits 16-23, id in bits 8-15 and action in bits 0-7; for example,
      // 0x010203 gives kind 1, id 2 and action 3.
      if (GameLog.isSmartPhone && eventType == 64 && InputState.instance != null) {
         int kind = param >> 16 & 255;
         int id = param >> 8 & 255;
         int action = param & 255;
         if (slots == null) {
            getSlots();
         }

         // Use the slot already tracking this id, otherwise the first free one.
         int slotIndex = -1;

         int index;
         for(index = 0; index < slots.length; ++index) {
            if (slots[index].id == id) {
               slotIndex = index;
               break;
            }

            if (slotIndex < 0 && slots[index].id < 0) {
               slotIndex = index;
            }
         }

         // When no slot has this id and none is free, slotIndex stays -1 and the event is dropped.
         index = slotIndex;
         if (index >= 0) {
            slots[index].initialize(kind, id, action);
         }

      }
   }

   private void initialize(int kind, int id, int action) {
      this.id = id;
      this.kind = kind;
      // Start and current coordinates both take the values returned by Settings2 at dispatch time.
      this.x = this.startX = Settings2.getLevel();
      this.y = this.startY = Settings2.getMaxLevel();
      // Actions 0 and 5 queue a press, actions 1, 3 and 6 queue a release and clear the current
      // position, and action 2 queues a hold. Any other action only updates id, kind and position.
      switch(action) {
      case 0:
      case 5:
         this.pendingPress = true;
         this.pendingPressX = this.startX;
         this.pendingPressY = this.startY;
         this.down = true;
         break;
      case 1:
      case 3:
      case 6:
         this.pendingRelease = true;
         this.pendingReleaseX = this.startX;
         this.pendingReleaseY = this.startY;
         this.down = false;
         this.y = -1;
         this.x = -1;
         break;
      case 2:
         this.pendingHold = true;
         this.pendingHoldX = this.startX;
         this.pendingHoldY = this.startY;
      }

   }

   public static boolean hitTest(int[] rect) {
      boolean hit = false;
      if (slots != null) {
         for(int i = 0; i < slots.length; ++i) {
            // Only slots whose changed flag was set by the last advance are tested, and the test
            // uses the start position rather than the press, release or hold coordinates.
            if (slots[i].changed && MiscUtil.containsPoint(slots[i].startX, slots[i].startY, rect)) {
               return true;
            }
         }
      }

      return hit;
   }

   public static InputSlot[] getSlots() {
      if (slots == null) {
         slots = new InputSlot[2];

         for(int i = 0; i < slots.length; ++i) {
            slots[i] = new InputSlot();
         }
      }

      return slots;
   }

   public static int filterFlags(int flags) {
      if (GameEngine.isEmulator) {
         // Slots advance only here, once per call and only when GameEngine.isEmulator is set.
         if (slots != null) {
            for(int i = 0; i < slots.length; ++i) {
               slots[i].advance();
            }
         }

         if (RadialMenu.isActive()) {
            // -983041 is ~0xF0000, so bits 16 through 19 of flags are cleared while the radial
            // menu is active.
            flags &= -983041;
         } else {
            ButtonBar.updateButtons();
         }
      }

      return flags;
   }

   // Publishes the pending state collected since the last frame.
   private void advance() {
      this.pressed = this.pendingPress;
      this.pressX = this.pendingPressX;
      this.pressY = this.pendingPressY;
      this.released = this.pendingRelease;
      this.releaseX = this.pendingReleaseX;
      this.releaseY = this.pendingReleaseY;
      this.held = this.pendingHold;
      this.holdX = this.pendingHoldX;
      this.holdY = this.pendingHoldY;
      // down keeps a held slot changed across frames. A slot with nothing active gets id -1, which
      // lets dispatch reuse it.
      this.changed = this.released || this.pressed || this.held || this.down;
      if (!this.changed) {
         this.startY = -1;
         this.startX = -1;
         this.kind = -1;
         this.id = -1;
      }

      // Clearing the pending flags means that each queued press, release or hold is published by
      // exactly one advance.
      this.pendingPress = false;
      this.pendingRelease = false;
      this.pendingHold = false;
   }
}
