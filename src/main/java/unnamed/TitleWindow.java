package unnamed;

public class TitleWindow extends BaseScene {
   private Group sceneManager;
   private TitleMenu mainView;

   public TitleWindow(GameEngine game, TitleScene titleScene) {
      GameEngine.runGcIfAllowed();
      SpriteBank.loadGroup(4);
      SpriteBank.loadGroup(1);
      if(UiTheme.isWideScreen) {
         SpriteBank.loadGroup(24);
      }

      if(GameEngine.isEmulator) {
         // On the emulator, settings are given defaults once, and the on-screen buttons are turned
         // on and locked.
         if(!Settings2.isEnabled()) {
            Settings2.setLevel(0);
            Settings2.setFlag(false);
            Settings2.setEnabled(true);
         }

         ButtonBar.showButtons = true;
         ButtonBar.buttonsLocked = true;
      }

      this.sceneManager = new Group();
      this.sceneManager.show();
      this.mainView = new TitleMenu(game, titleScene);
      this.sceneManager.add(this.mainView);
      this.mainView.show();
   }

   @Override
   public void update(GameEngine game) {
      this.sceneManager.draw(game.currentLayer);
      ButtonBar.drawButtons(game.currentLayer);
      ScreenshotHandler.instance.update();
   }

   @Override
   public void handleEvent(GameEngine game, InputState input) {
      this.sceneManager.tick();
   }

   @Override
   public void dispose() {
      this.sceneManager.release();
      SpriteBank.unloadGroup(4);
      if(UiTheme.isWideScreen) {
         SpriteBank.unloadGroup(24);
      }

      GameEngine.runGcIfAllowed();
   }

   /**
    * Sets the shared colour flag as a side effect each time it is checked.
    */
   @Override
   public boolean isActive() {
      if(this.sceneManager.findFocusTarget() != null) {
         UiTheme.colorFlag = true;
      } else {
         UiTheme.colorFlag = false;
      }

      return UiTheme.colorFlag;
   }
}
