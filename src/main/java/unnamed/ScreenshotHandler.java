/*
 * Runs once per update and handles two things: it takes a pending screenshot, then dispatches the
 * first pressed action. The screenshot path draws a caption bar at the bottom of the blocking
 * prompt screen, encodes the screen as JPEG, and registers the resulting sprite. Action slots map
 * through actionTypes to routine actions, a screenshot request, or a tab or menu cycle. A request
 * sets SystemData's ready flag, which is picked up at the start of the next update.
 */
package unnamed;

public class ScreenshotHandler implements SelectionListener {
   public static ScreenshotHandler instance = new ScreenshotHandler();
   /**
    * This mapping is the identity, so each index serves both as an input id and as an actionTypes
    * index.
    */
   private static final int[] actionIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
   private static final String captionText;
   public boolean forced;
   private String[][] labels;
   private int[] actionTypes;
   public boolean enabled;
   public boolean active;

   static {
      captionText = StringTable.lookup(494);
   }

   public ScreenshotHandler() {
      // Type 2 at index 0 requests a screenshot, indexes 1 to 9 run routine actions, index 10
      // cycles tabs or menus, and index 11 does nothing.
      this.actionTypes = new int[]{2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 0};
      this.enabled = true;
      this.active = true;
   }

   private void performAction(int index) {
      if(this.enabled) {
         switch(this.actionTypes[index]) {
         case 1:
            // During an active battle an action runs only while targeting; the break stops it
            // falling through to the out-of-battle check.
            if(Battle.instance != null && Battle.instance.isActive2()) {
               if(BattleScene.instance != null && BattleScene.instance.isTargetingActive()) {
                  ((GameApp) GameEngine.instance).executeEntry(index);
               }
               break;
            }

            if(GameScreen2.instance != null && !GameScreen2.instance.isActive() && !SceneController.instance.isActive()) {
               ((GameApp) GameEngine.instance).executeEntry(index);
            }
            break;
         case 2:
            // The request is honoured only while active or forced.
            if(this.active || this.forced) {
               SystemData.instance.ready = true;
            }
            break;
         case 3:
         default:
            break;
         case 4:
            // Outside battle this switches to the next tab when the chat panel is not empty and no
            // scene is running; in battle it cycles the menu cursor.
            if((Battle.instance == null || !Battle.instance.isActive2()) && GameScreen2.instance != null && !GameScreen2.instance.chatPanel.isEmpty() && !SceneController.instance.isActive()) {
               GameScreen2.instance.nextTab();
            } else if(Battle.instance != null && Battle.instance.isActive2() && BattleScene.instance != null) {
               BattleScene.instance.cycleMenuCursor();
            }
         }
      }

   }

   private void takeScreenshot() {
      // When the handler is neither active nor forced, a pending request is dropped here.
      if(!this.active && !this.forced) {
         SystemData.instance.ready = false;
      }

      if(SystemData.instance.ready) {
         this.labels = UiStrings.getStrings(3);
         Screen screen = BlockingPrompt.instance;
         Canvas2 canvas = screen.getCanvas();
         int shadowColor = Canvas2.opaqueColor(58, 36, 36);
         int captionX = (CurrentFrame.getScreenWidth() - UiTheme.font.stringWidth(captionText)) / 2;
         // The bar is one font height plus 2 px tall at the bottom; with a 12 px font on a 240 px
         // screen it starts at y 226.
         int barY = CurrentFrame.getScreenHeight() - UiTheme.font.height() - 2;
         canvas.setMode(Canvas2.opaqueColor(13, 33, 39));
         canvas.strokeRect(0, barY, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight() - barY);
         int captionY = barY + 1 + UiTheme.font.getMinWidth();
         MiscUtil.drawShadowText(captionText, captionX, captionY, UiTheme.colorWhite, shadowColor, canvas);
         canvas.end();

         try {
            GameEngine.runGcIfAllowed();
            Painter painter = Painter.load("JPEG");
            painter.onMeasure(0, 0);
            Sprite texture = painter.paint(screen, 0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight()).getSprite();

            try {
               texture.update();

               // The nested finally blocks run start after indexing and always run stop, even if
               // indexing throws.
               try {
                  SpriteIndex.indexOf(texture);
               } finally {
                  texture.start();
               }
            } finally {
               texture.stop();
            }
         } catch (SecurityException e) {
            GameEngine.logDebugException(this.labels[0][0], e);
         } catch (StatusException e) {
            // Error code 2 gets its own label; any other failure is logged with string 22.
            if(e.getErrorCode() == 2) {
               GameEngine.logDebugException(this.labels[1][0], e);
            } else {
               GameEngine.logDebugException(StringTable.lookup(22), e);
            }
         } catch (Throwable e) {
            GameEngine.logDebugException(StringTable.lookup(22), e);
         }

         GameEngine.runGcIfAllowed();
         // The flag is reset whether or not the capture succeeded, so each request produces one
         // attempt.
         SystemData.instance.ready = false;
      }

   }

   /**
    * The screenshot check runs before the actions, so a request made on this update is handled on
    * the next one; at most one action runs per update.
    */
   public void update() {
      this.takeScreenshot();

      for(int i = 0; i < actionIds.length; ++i) {
         if(InputState.instance.isPressed(actionIds[i])) {
            this.performAction(i);
            break;
         }
      }

   }

   @Override
   public void onEvent(Element source, int x, int y) {
   }
}
