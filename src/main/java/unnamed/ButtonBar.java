/*
 * Builds, lays out, registers and draws a set of up to four 28-pixel toolbar buttons, all through
 * static state shared by every caller. layoutButtons builds the button textures once through
 * createButtonImage, which paints a bevelled background and then places an arrow icon on it with
 * drawButtonIcon. It then creates a widget for each visible slot, places the widgets by one of two
 * layouts or by explicit positions, and returns only the visible ones. addButtons activates
 * widgets and records them in a registry that removeButtons clears again, and drawButtons paints
 * the toolbar before the popup and radial-menu overlays.
 */
package unnamed;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

public class ButtonBar {
   public static boolean showButtons;
   public static boolean buttonsLocked;
   /**
    * Registry of active buttons, created on the first addButton; it can hold the same widget more
    * than once.
    */
   private static Vector buttonList;
   /**
    * Read by setButtonLabel and drawButtons, which both do nothing while it is null.
    */
   private static SpriteWidget[] toolbarButtons;
   /**
    * Cache of four rows of two images, one row per button slot; it is built on the first
    * layoutButtons call and reused after that.
    */
   private static Texture2[][] buttonImages;
   /**
    * Cache with one lazily built pair per rotation 0 to 3: the keyed icon and its tinted copy.
    */
   private static Texture2[][] iconImages;

   /**
    * Paints a vertical gradient, a translucent band in the top quarter, three nested ellipse
    * outlines, a gradient stripe near the top and bottom edges, and light top and left edges. For
    * 28 by 28 the stripe is 24 by 1 and the band starts at (4,4) with size 20 by 7.
    */
   private static Texture2 createButtonBackground(int width, int height) {
      Texture2 background = Texture2.create(width, height);
      Canvas2 canvas = background.getCanvas();
      Texture2 stripe = Texture2.create(width - 4, 1);
      Canvas2 stripeCanvas = stripe.getCanvas();
      MiscUtil.drawMultiGradient(stripe, stripeCanvas, new int[]{2105376, 8421504, 2105376});
      // The stripe's canvas is ended before the stripe is drawn into the background.
      stripeCanvas.end();
      MiscUtil.drawVerticalGradient(background, canvas, 128, 128, 128, 64, 64, 64);
      canvas.setMode(Canvas2.argbColor(255, 255, 255, 32));
      canvas.strokeRect(4, 4, width - 8, height / 4);
      canvas.setMode(Canvas2.opaqueColor(32, 32, 32));
      canvas.drawEllipse(1, 1, width - 1 - 2, height - 1 - 2);
      canvas.setMode(Canvas2.opaqueColor(64, 64, 64));
      canvas.drawEllipse(2, 2, width - 1 - 4, height - 1 - 4);
      canvas.drawTexture(stripe, 2, 2);
      canvas.drawTexture(stripe, 2, height - 3);
      canvas.setMode(Canvas2.opaqueColor(128, 128, 128));
      canvas.drawEllipse(0, 0, width - 1, height - 1);
      canvas.setMode(Canvas2.opaqueColor(160, 160, 160));
      canvas.fillRect(0, 0, width - 1, 0);
      canvas.fillRect(0, 0, 0, height - 1);
      // The temporary stripe is deleted only after both copies of it have been drawn.
      stripe.delete();
      canvas.end();
      return background;
   }

   /**
    * The icon source is always sprite12; only the rotation differs between the slots.
    */
   private static Texture2 createButtonImage(int width, int height, int rotation) {
      Texture2 image = createButtonBackground(width, height);
      drawButtonIcon(image, SpriteBank.sprite12, rotation);
      return image;
   }

   /**
    * Calls getValue on each registered widget and does nothing when the registry is absent or
    * empty.
    */
   public static void updateButtons() {
      if(buttonList != null && buttonList.size() > 0) {
         Enumeration buttons = buttonList.elements();

         while(buttons.hasMoreElements()) {
            SpriteWidget button = (SpriteWidget)buttons.nextElement();
            button.getValue();
         }
      }

   }

   public static void setButtonLabel(int index, String label) {
      if(toolbarButtons != null) {
         toolbarButtons[index].setLabel(label);
      }

   }

   /**
    * Popups and the radial overlay are drawn after the buttons, so they cover them.
    */
   public static void drawButtons(Canvas2 canvas) {
      if(toolbarButtons != null) {
         for(int i = 0; i < toolbarButtons.length; ++i) {
            toolbarButtons[i].draw(canvas);
         }
      }

      PopupRenderer.drawPopups(canvas);
      RadialMenu.drawOverlay(canvas);
   }

   /**
    * A rotation of -1 leaves the target unchanged. On iOS, rotations 0 to 2 draw pre-rotated
    * sprites and any other rotation draws sprite12; the target gets a green rectangle over its
    * full bounds, and green then becomes its transparent colour.
    */
   private static void drawButtonIcon(Texture2 target, Texture2 icon, int rotation) {
      Texture2 sprite;
      if(GameEngine.isIOS && rotation != -1) {
         // pre-rotated sprites are used instead of a rotated draw
         switch(rotation) {
         case 0:
            sprite = SpriteBank.rotatedSprite0;
            break;
         case 1:
            sprite = SpriteBank.rotatedSprite1;
            break;
         case 2:
            sprite = SpriteBank.rotatedSprite2;
            break;
         default:
            sprite = SpriteBank.sprite12;
         }

         Canvas2 canvas = target.getCanvas();
         int spriteWidth = sprite.getTexWidth();
         int spriteHeight = sprite.getTexHeight();
         canvas.setMode(UiTheme.colorGreen);
         canvas.strokeRect(0, 0, target.getTexWidth(), target.getTexHeight());
         canvas.drawTexture(sprite, (target.getTexWidth() - spriteWidth) / 2, (target.getTexHeight() - spriteHeight) / 2);
         canvas.end();
         target.setTransparentColor(UiTheme.colorGreen);
         target.setTransparent(true);
      } else if(rotation != -1) {
         // Rotations 0 and 1 centre the icon with its width and height swapped. For a 20 by 12
         // icon on a 28 by 28 target, the offset is (28-12)/2, (28-20)/2 = (8,4).
         Canvas2 canvas = target.getCanvas();
         int iconWidth = icon.getTexWidth();
         int iconHeight = icon.getTexHeight();
         switch(rotation) {
         case 0:
            canvas.setStroke(4);
            iconWidth = icon.getTexHeight();
            iconHeight = icon.getTexWidth();
            break;
         case 1:
            canvas.setStroke(6);
            iconWidth = icon.getTexHeight();
            iconHeight = icon.getTexWidth();
            break;
         case 2:
            canvas.setStroke(1);
         }

         canvas.drawTexture(icon, (target.getTexWidth() - iconWidth) / 2, (target.getTexHeight() - iconHeight) / 2);
         canvas.end();
      }

   }

   /**
    * No duplicate check is made, so adding a widget twice registers it twice.
    */
   public static void addButton(SpriteWidget button) {
      if(buttonList == null) {
         buttonList = new Vector();
      }

      buttonList.addElement(button);
   }

   /**
    * Each widget is activated before it is registered, and a null array is ignored.
    */
   public static void addButtons(SpriteWidget[] buttons) {
      if(buttons != null) {
         for(int i = 0; i < buttons.length; ++i) {
            buttons[i].activate();
            addButton(buttons[i]);
         }
      }

   }

   /**
    * rotation indexes a four-slot cache, so it must be 0 to 3. The returned array is the cached
    * one itself, so every call for the same rotation gets the same object.
    */
   public static Texture2[] getIconImages(int rotation) {
      if(iconImages == null) {
         iconImages = new Texture2[4][];
      }

      if(iconImages[rotation] == null) {
         iconImages[rotation] = new Texture2[2];
         Texture2 source = SpriteBank.sprite12;
         int width = source.getTexWidth();
         int height = source.getTexHeight();
         if(rotation == 0 || rotation == 1) {
            width = source.getTexHeight();
            height = source.getTexWidth();
         }

         // The blank image takes sprite12's size, with width and height swapped for rotations 0
         // and 1, so it matches the centring in drawButtonIcon.
         Texture2 image = Texture2.create(width, height);
         Canvas2 canvas = image.getCanvas();
         canvas.setMode(UiTheme.colorBrightGreen);
         canvas.strokeRect(0, 0, width, height);
         canvas.end();
         drawButtonIcon(image, SpriteBank.sprite12, rotation);
         // The bright-green backdrop drawn above becomes the transparent key once the icon is on
         // it.
         image.setTransparentColor(UiTheme.colorBrightGreen);
         image.setTransparent(true);
         iconImages[rotation][0] = image;
         iconImages[rotation][1] = MiscUtil.createTintedCopy(image, 8454143);
      }

      return iconImages[rotation];
   }

   /**
    * visible needs at least four entries. positions may be null, or may hold an {x, y} override
    * for each slot. A layout of 0 chooses the layout automatically, 1 places the buttons around
    * the anchor, and 2 places them in a bottom row.
    */
   public static SpriteWidget[] layoutButtons(boolean[] visible, int[][] positions, int layout, Element anchor) {
      int outIndex = 0;
      SpriteWidget[] buttons = new SpriteWidget[4];
      if(buttonImages == null) {
         int[] dimensions = new int[]{4, 2};
         // Array.newInstance with {4, 2} creates a rectangular 4 by 2 array in one call.
         buttonImages = (Texture2[][])Array.newInstance(Texture2.class, dimensions);

         for(int i = 0; i < buttonImages.length; ++i) {
            buttonImages[i][0] = createButtonImage(28, 28, i);
            if(i == 0) {
               buttonImages[i][1] = MiscUtil.createTintedCopy(buttonImages[i][0], 8454143);
            } else {
               // Every slot's second image is the single tinted copy made from slot 0's image.
               buttonImages[i][1] = buttonImages[0][1];
            }
         }
      }

      int count = 0;

      for(int i = 0; i < buttons.length; ++i) {
         if(visible[i]) {
            // Each slot gets its own fixed widget id.
            switch(i) {
            case 0:
               buttons[i] = new SpriteWidget(17, buttonImages[i]);
               break;
            case 1:
               buttons[i] = new SpriteWidget(19, buttonImages[i]);
               break;
            case 2:
               buttons[i] = new SpriteWidget(16, buttonImages[i]);
               break;
            case 3:
               buttons[i] = new SpriteWidget(18, buttonImages[i]);
            }

            buttons[i].resetToStart();
            ++count;
         }
      }

      // layout 2: centred row at the bottom of the screen; layout 1: beside and below the anchor
      if(layout == 0) {
         // The bottom row is chosen only for a non-null anchor that has no size or that covers the
         // whole screen. A null anchor resolves to layout 1, which then places nothing, so only
         // the overrides in positions apply.
         if(anchor != null && (anchor.getWidth() <= 0 && anchor.getHeight() <= 0 || anchor.getWidth() >= CurrentFrame.getScreenWidth() && anchor.getHeight() >= CurrentFrame.getScreenHeight())) {
            layout = 2;
         } else {
            layout = 1;
         }
      }

      if(layout == 2) {
         int rowY = CurrentFrame.getScreenHeight() - 6 - 28;
         // Left to right the row order is slot 2, 0, 1, 3, and gaps[i] is the space before the
         // i-th entry of that order, skipped for the first button placed. With all four visible on
         // a 320-wide screen, x is 0, 36, 68 and 104, rowWidth is 132 and shift is 94.
         int[] order = new int[]{2, 0, 1, 3};
         int[] gaps = new int[]{0, 8, 4, 8};
         int rowWidth = 0;
         int placed = 0;

         for(int i = 0; i < buttons.length; ++i) {
            if(visible[order[i]]) {
               int x = rowWidth + (placed != 0?gaps[i]:0);
               buttons[order[i]].setPosition(x, rowY);
               rowWidth = x + 28;
               placed = 1;
            }
         }

         int shift = (CurrentFrame.getScreenWidth() - rowWidth) / 2;

         for(int i = 0; i < buttons.length; ++i) {
            if(visible[i]) {
               // The shift is added to posX2 directly, so y stays as setPosition set it.
               buttons[i].posX2 += shift;
            }
         }
      } else if(layout == 1 && anchor != null) {
         int anchorWidth = anchor.getWidth();
         int anchorHeight = anchor.getHeight();
         // Slots 0 and 1 form a column 2 px right of the anchor, with slot 0 at the top and slot 1
         // at the bottom edge.
         int sideX = anchorWidth + 2;
         if(visible[0]) {
            buttons[0].setPosition(sideX, 0);
         }

         if(visible[1]) {
            buttons[1].setPosition(sideX, anchorHeight - 28);
         }

         // The two buttons overlap when the anchor is under 56 px tall. A captioned SelectList
         // keeps slot 1 at the bottom and lifts slot 0 above it. Otherwise, for a height of 40,
         // slot 1 goes to y 21 and slot 0 to y -9.
         if(visible[0] && visible[1] && buttons[0].posY2 + 28 > buttons[1].posY2) {
            if(anchor instanceof SelectList && ((SelectList)anchor).caption != null) {
               buttons[0].posY2 = buttons[1].posY2 - 2 - 28;
            } else {
               buttons[1].posY2 = (anchorHeight + 2) / 2;
               buttons[0].posY2 = buttons[1].posY2 - 28 - 2;
            }
         }

         // Slots 2 and 3 sit 2 px below the anchor, centred on it with a 4 px gap: x is centre-30
         // and centre+2.
         int bottomY = anchorHeight + 2;
         int centerX = anchorWidth / 2;
         if(visible[2]) {
            buttons[2].setPosition(centerX - 2 - 28, bottomY);
         }

         if(visible[3]) {
            buttons[3].setPosition(centerX + 2, bottomY);
         }

         for(int i = 0; i < visible.length; ++i) {
            if(visible[i]) {
               // Only this layout sets these flags, since its coordinates above are offsets from
               // the anchor.
               buttons[i].relativePosition = true;
               buttons[i].keepOnScreen = true;
            }
         }
      }

      for(int i = 0; i < buttons.length; ++i) {
         // Explicit positions override any layout computed above.
         if(visible[i] && positions != null && positions[i] != null) {
            buttons[i].setPosition(positions[i][0], positions[i][1]);
         }
      }

      // The result is compacted, so its indices no longer match the slot numbers when some slots
      // are hidden.
      SpriteWidget[] result = new SpriteWidget[count];

      for(int i = 0; i < buttons.length; ++i) {
         if(visible[i]) {
            result[outIndex] = buttons[i];
            ++outIndex;
         }
      }

      return result;
   }

   /**
    * removeElement returns true while a copy is still present, so this loop removes every
    * occurrence.
    */
   public static void removeButton(SpriteWidget button) {
      if(buttonList != null) {
         while(buttonList.removeElement(button)) {
            ;
         }
      }

   }

   /**
    * Each widget's getIndex is called before it is taken out of the registry.
    */
   public static void removeButtons(SpriteWidget[] buttons) {
      if(buttons != null) {
         for(int i = 0; i < buttons.length; ++i) {
            buttons[i].getIndex();
            removeButton(buttons[i]);
         }
      }

   }
}
