package unnamed;

/**
 * Screen-level controller for the field UI: builds the HUD panels once, drives them each frame
 * from update, and routes dialog callbacks through onEvent. The constructor publishes itself in
 * the static instance, and dispose clears it again, so at most one is live at a time.
 */
public class GameScreen2 extends BaseScene implements SelectionListener {
   private DialogBox noticeDialog = null;
   private ItemListMenu dialogWindow = null;
   private ChatEvent battleWindow = null;
   private ItemListWindow shopWindow = null;
   public boolean showingNotice;
   private DialogBox menuWindow = null;
   private DialogBox startWindow = null;
   private IntValue pendingCall;
   private IntValue partyRequest;
   private DialogBox progressWindow;
   private String targetName;
   private int minLevel;
   private int maxLevel;
   private int pendingIndex;
   private int pendingValue;
   private int pendingLevel;
   private String pendingName;
   private ItemShopData pendingRequestBuilder;
   private DialogBox joinDialog;
   private IntValue pendingJoin;
   private DialogBox joinProgress;
   private String joinName;
   private int joinMinLevel;
   private int joinMaxLevel;
   private int joinAppNum;
   private Actor currentTarget = null;
   public Actor focusTarget = null;
   private DialogBox waitDialog = null;
   public boolean menuEnabled = true;
   public static GameScreen2 instance = null;
   private String[][] uiStrings;
   public Group windowManager;
   public ScrollingTextView mapView;
   public UnitInfoPanel menuView;
   private HintButton hintButton;
   public SlotLayout listPanel;
   public MiniMap statusPanel;
   public MainMenuScreen chatPanel;
   public PiMenuScreen rewardPanel;
   private TextLabel messageBox;
   private TextLabel overlayLabel;
   public TextLabel bannerBox;
   public TextBox topBar;
   public TextBox bottomBar;
   private PendingRequest messageState;
   private boolean skipFrame;
   private DialogBox tooltipWindow;
   private DialogBox firstDialog;
   private int flashTimer;
   private int messageTimer;
   private boolean redrawPending;
   private boolean wasRedrawing;
   private int lockAngle;
   private int lockHeight;
   private int lockedId = -1;
   private static int lastScrollX;
   private final int layerMain;
   private final int layerOverlay;
   private boolean hasEquipFlag = false;

   public GameScreen2(GameEngine game, String name) {
      this.layerMain = 1;
      this.layerOverlay = 2;
      Game2.runGcIfAllowed();
      // The instance must be set this early because later steps in this constructor call through
      // instance rather than this.
      instance = this;
      SpriteBank.loadGroup(1);
      Texture2[] sprites = SpriteBank.getGroup(1);
      this.uiStrings = UiStrings.getStrings(0);
      this.windowManager = new Group();
      this.windowManager.show();
      Size style = Colors.defaultStyle;
      if (Colors.customStyle) {
         try {
            style = Size.of(1896873984, 10);
         } catch (Exception e) {
            // the default style stays in use
         }
      }

      ChatSlotRenderer layout = new ChatSlotRenderer(Colors.customStyle);
      this.mapView = new ScrollingTextView(36, UiSettings.instance.textSpeed, layout, style);
      this.mapView.compact = !Game2.simpleMode;
      this.mapView.visible = true;
      this.mapView.setHighlightEnabled(true);
      if (Game2.wideScreen) {
         // With the custom style the chat view hugs the right edge, leaving the side margin plus
         // ten more pixels; otherwise it sits at x = 0.
         this.mapView.posX2 = !Colors.customStyle ? 0 : Screen.getScreenWidth() - Colors.sideMargin - 10 - this.mapView.getWidth() - 1;
      } else {
         // In narrow mode the side is chosen from where the view was last frame: if lastScrollX
         // was in the left half of the free width it goes to x = 1, else it is pinned to the right
         // edge. lastScrollX is static, so this choice carries over to the next instance.
         this.mapView.posX2 = !Colors.customStyle ? 0 : lastScrollX <= (Screen.getScreenWidth() - Colors.sideMargin - this.mapView.getWidth() - 1 - 1) / 2 ? 1 : Screen.getScreenWidth() - Colors.sideMargin - this.mapView.getWidth() - 1;
      }

      this.mapView.posY2 = Screen.getScreenHeight() - this.mapView.getHeight() - 1;
      ChatManager.instance.setChatListener(this.mapView);
      // The caption is only set after the view has been attached to the chat manager, so
      // setChatListener has to come first.
      instance.showSelection(ChatManager.instance.xOffset, SystemData.instance.selectedName);
      this.menuView = new UnitInfoPanel(game);
      this.menuView.visible = true;
      this.menuView.setPosition(1, 2);
      this.hintButton = new HintButton();
      int hintX = (Screen.getScreenWidth() - this.hintButton.getWidth()) / 2;
      // The hint button is centred, but never placed left of x = 72.
      this.hintButton.setPosition(hintX < 72 ? 72 : hintX, 21);
      this.hintButton.enabled = false;
      this.hintButton.layout();
      this.listPanel = new SlotLayout(2);
      int[] firstX = new int[6];
      int[] firstY = new int[6];
      int[] secondX = new int[6];
      int[] secondY = new int[6];
      int slotWidth = sprites[1].getTexWidth();
      int slotHeight = sprites[1].getTexHeight();

      // Set 0 stacks the six slots at x = 0 and set 1 shifts them one slot width to the right.
      // Both use a row pitch of slot height + 1, so with a 20 px sprite the rows sit at y = 0, 21,
      // 42 and so on.
      for (int i = 0; i < 6; i++) {
         secondX[i] = slotWidth;
         firstY[i] = secondY[i] = (slotHeight + 1) * i;
      }

      // The panel's origin is one slot width in from the right edge, so set 1 lies just past the
      // screen edge and set 0 is in view; bringToFront in setPaused switches between the two.
      this.listPanel.posX = Screen.getScreenWidth() - slotWidth;
      this.listPanel.posY = 51;
      this.listPanel.setFrameTargets(0, firstX, firstY);
      this.listPanel.setFrameTargets(1, secondX, secondY);
      this.listPanel.bringToFront(1);
      this.statusPanel = new MiniMap();
      this.statusPanel.visible = true;
      this.statusPanel.setPosition(Screen.getScreenWidth() - this.statusPanel.getWidth() - 1, 1);
      this.chatPanel = new MainMenuScreen(game, this);
      this.rewardPanel = new PiMenuScreen();
      this.rewardPanel.setListener(this);
      this.messageBox = new TextLabel();
      this.messageBox.visible = false;
      this.overlayLabel = new TextLabel(sprites[8]);
      this.overlayLabel.posY2 = (Screen.getScreenHeight() - this.overlayLabel.getHeight()) / 2;
      this.overlayLabel.layout();
      this.bannerBox = new TextLabel(sprites[8]);
      this.bannerBox.layout();
      this.messageState = new PendingRequest();
      this.topBar = new TextBox(36, 3, new ChatSlotRenderer());
      this.topBar.setPosition(0, Screen.getScreenHeight() - this.topBar.getHeight() - 1);
      this.topBar.enabled4 = false;
      this.topBar.scrollSpeed = 96.0F;
      this.topBar.layout();
      this.bottomBar = new TextBox(36, 4, new ChatSlotRenderer(), style);
      this.bottomBar.drawBackground = true;
      this.bottomBar.setPosition(0, Screen.getScreenHeight() - this.bottomBar.getHeight() - 1);
      // Add order is draw and stacking order: the overlay label is lowest and topBar highest, so
      // reordering these lines changes which panel covers which.
      this.windowManager.add(this.overlayLabel);
      this.windowManager.add(this.mapView);
      this.windowManager.add(this.menuView);
      this.windowManager.add(this.statusPanel);
      this.windowManager.add(this.listPanel);
      this.windowManager.add(this.hintButton);
      this.windowManager.add(this.bannerBox);
      this.windowManager.add(this.chatPanel);
      this.windowManager.add(this.rewardPanel);
      this.windowManager.add(this.messageBox);
      this.windowManager.add(this.bottomBar);
      this.windowManager.add(this.topBar);
      ChatManager.instance.showIntro();
   }

   /**
    * Party and tell channels show the chosen name as their caption when one is given; every other
    * channel, and a null caption, falls back to the channel's own name.
    */
   private void showSelection(int state, String caption) {
      String channelName = ChatManager.channelNames[state];
      String text = state != ChatManager.partyType && state != ChatManager.fTellType || caption == null ? channelName : caption;
      this.mapView.setCaption(text, ChatManager.channelMasks[state]);
   }

   /**
    * The caller must pass a non-null actor. Friendly targets show their hint at once, while others
    * require focus first.
    */
   private void updateCurrentTarget(Actor actor) {
      this.currentTarget = actor;
      this.hintButton.hint = this.currentTarget.displayName;
      if (this.currentTarget.isFriendly()) {
         this.hintButton.hintRequiresFocus = false;
      } else {
         this.hintButton.hintRequiresFocus = true;
      }

   }

   /**
    * Maps the player's accuracy to one bit: 1 gives bit 1, 16..22 gives 2, 32..38 gives 4, 48..54
    * gives 8, and any other value gives 0, which always clears the flag. For example, accuracy 20
    * with flags 0b0110 sets hasEquipFlag.
    */
   private void updateFlags(int flags) {
      int accuracy = PlayerActor.instance.accuracy;
      int bit = 0;
      if (accuracy == 1) {
         bit = 1;
      } else if (16 <= accuracy && accuracy <= 22) {
         bit = 2;
      } else if (32 <= accuracy && accuracy <= 38) {
         bit = 4;
      } else if (48 <= accuracy && accuracy <= 54) {
         bit = 8;
      }

      if ((bit & flags) != 0) {
         this.hasEquipFlag = true;
      } else {
         this.hasEquipFlag = false;
      }

   }

   /**
    * Locks onto the first pressed input slot with a non-zero kind and records where it was
    * pressed. While a lock is held (lockedId >= 0) nothing new is picked.
    */
   private void pickTarget() {
      if (ButtonBar.showButtons && this.lockedId < 0) {
         for (int i = 0; i < InputSlot.getSlots().length; i++) {
            InputSlot slot = InputSlot.getSlots()[i];
            if (slot.id >= 0 && slot.kind != 0 && slot.pressed) {
               this.lockedId = slot.id;
               this.lockAngle = slot.pressX;
               this.lockHeight = slot.pressY;
               return;
            }
         }

         return;
      }
   }

   /**
    * Steers the camera by how far the locked touch has moved from its press point. The lock is
    * dropped as soon as that slot is gone or released.
    */
   private void updateTarget() {
      if (this.lockedId >= 0) {
         if (InputSlot.findById(this.lockedId) == null) {
            this.lockedId = -1;
         } else {
            for (int i = 0; i < InputSlot.getSlots().length; i++) {
               InputSlot slot = InputSlot.getSlots()[i];
               if (this.lockedId == slot.id) {
                  if (slot.down) {
                     // turn the camera by how far the touch moved from where it started
                     float dx = slot.x - this.lockAngle;
                     // Moves of 12 px or less are ignored. Beyond that, 8 px is taken off as a
                     // dead zone and the result is clamped to ±48. For example, dx = 30 becomes
                     // 22, giving a yaw step of -(22 × frameInterval × 8 / 48 / 100).
                     if (Math.abs(dx) > 12) {
                        if (dx > 0.0F) {
                           dx -= (float)8;
                        }

                        if (dx < 0.0F) {
                           dx += (float)8;
                        }

                        if (dx > 48) {
                           dx = 48;
                        }

                        if (dx < -48) {
                           dx = -48;
                        }

                        // The sign is flipped, so dragging right lowers the yaw.
                        float yawStep = -(dx * (Game2.frameInterval * 8.0F) / 48 / 100.0F);
                        Camera.current.yaw = (yawStep + Camera.current.yaw) % 360.0F;
                     }

                     float dy = slot.y - this.lockHeight;
                     // Same dead zone as for yaw, but clamped to ±64. The pitch stays between
                     // defaultPitch - 20 and defaultPitch.
                     if (Math.abs(dy) > 12) {
                        if (dy > 0.0F) {
                           dy -= (float)8;
                        }

                        if (dy < 0.0F) {
                           dy += (float)8;
                        }

                        if (dy > 64) {
                           dy = 64;
                        }

                        if (dy < -64) {
                           dy = -64;
                        }

                        float pitch = (dy * (Game2.frameInterval * 8.0F) / 64 / 100.0F + Camera.current.pitch) % 360.0F;
                        if (pitch > Camera.defaultPitch) {
                           pitch = Camera.defaultPitch;
                        }

                        float minPitch = Camera.defaultPitch + -20.0F;
                        if (minPitch > pitch) {
                           pitch = minPitch;
                        }

                        Camera.current.pitch = pitch;
                     }
                  } else {
                     this.lockedId = -1;
                  }
               }
            }
         }
      }

   }

   /**
    * With hints on, input runs with the window manager as its listener so the UI stays live;
    * otherwise plain input starts.
    */
   private void openMenu() {
      if (UiSettings.instance.showHints) {
         this.messageState.startWithListener(2, 52, "", this.windowManager);
      } else {
         this.messageState.start(2, 52);
      }

   }

   /**
    * Returns true only when the scene holds no nodes besides an active overlay and, when
    * EquipmentData has its extra flag set, one more node.
    */
   private boolean canInteract() {
      int count = Game2.instance.currentScene.nodeCount();
      if (FieldTopPanel.instance.isActive()) {
         --count;
      }

      return (EquipmentData.instance.hasExtra ? count - 1 : count) == 0;
   }

   /**
    * Shows a notice for the first member name, then shifts the remaining names down one place and
    * decrements mCount, so each name is shown only once. The member count must be at least 1.
    */
   private void showStartupNotice() {
      int index = 0;
      this.menuWindow = new DialogBox(0);
      this.menuWindow.setStyle(UiMessages.defaultStyle);
      this.menuWindow.setListener(this);
      String name = PartyData.instance.names[0];
      if (Game2.vibrationEnabled) {
         this.menuWindow.setLines(new String[]{name + this.uiStrings[12][0], this.uiStrings[12][1]});
      } else {
         String[] lines = CharUtil.loadText("ui_strings.txt", name, 13);
         this.menuWindow.setLines(new String[]{lines[0], lines[1]});
      }

      this.menuWindow.closing = true;
      this.menuWindow.show(this.windowManager);

      // The shift copies index+1 into index; the last slot keeps its old value and mCount no
      // longer covers it.
      for (; index + 1 < PartyData.instance.mCount; index++) {
         PartyData.instance.names[index] = PartyData.instance.names[index + 1];
      }

      --PartyData.instance.mCount;
   }

   private void showPartyMenu() {
      this.menuWindow = new DialogBox(0);
      this.menuWindow.setStyle(UiMessages.defaultStyle);
      this.menuWindow.setListener(this);
      String[][] table = CharUtil.splitTable("ui/txt/party_menu.txt", FileSystem.getInstance());
      this.menuWindow.setText(table[3][1]);
      this.menuWindow.closing = true;
      this.menuWindow.show(this.windowManager);
   }

   /**
    * Shows at most one notice per call, and only while neither menuWindow nor startWindow is open.
    * Priority runs: queued a-records, then member notices, then s-records, then a party change.
    */
   private void checkNotices() {
      if (this.menuWindow == null && this.startWindow == null) {
         if (PartyData.instance.aCount > 0) {
            this.menuWindow = new DialogBox(0);
            this.menuWindow.setStyle(UiMessages.defaultStyle);
            this.menuWindow.setListener(this);
            String[] lines = null;
            int kind = PartyData.instance.aLevels[0];
            String name = PartyData.instance.aNames[0];
            if (kind == 0) {
               if (Game2.vibrationEnabled) {
                  lines = new String[]{name + this.uiStrings[8][0], this.uiStrings[8][1]};
               } else {
                  // Without vibration, the whole text is one line and its "XX" marker is replaced
                  // by the name.
                  lines = new String[]{Base64Codec.replaceFirst(name + this.uiStrings[8][0] + this.uiStrings[8][1], "XX", name)};
               }

               SePlayer.instance.playByName("se_notice_yes");
            } else if (kind == 1) {
               if (Game2.vibrationEnabled) {
                  lines = new String[]{name + this.uiStrings[9][0], this.uiStrings[9][1]};
               } else {
                  lines = new String[]{Base64Codec.replaceFirst(name + this.uiStrings[9][0] + this.uiStrings[9][1], "XX", name)};
               }

               // Pushes the cooldown 15 s past whichever is later, the stored time or now, so
               // repeated kind-1 notices stack. For example, with a stored time 5 s in the future
               // the cooldown ends 20 s from now.
               long lastTime = CooldownTracker.INSTANCE.lastTime;
               long now = System.currentTimeMillis();
               long start = lastTime >= now ? lastTime : now;
               CooldownTracker.INSTANCE.lastTime = start + 15000L;
            } else if (kind == 2) {
               if (Game2.vibrationEnabled) {
                  lines = new String[]{name + this.uiStrings[10][0], this.uiStrings[10][1]};
               } else {
                  lines = new String[]{Base64Codec.replaceFirst(name + this.uiStrings[10][0] + this.uiStrings[10][1], "XX", name)};
               }
            } else if (kind == 4) {
               if (Game2.vibrationEnabled) {
                  lines = new String[]{name + this.uiStrings[11][0], this.uiStrings[11][1], this.uiStrings[11][2]};
               } else {
                  String[] loaded = CharUtil.loadText("ui_strings.txt", name, 12);
                  lines = new String[]{loaded[0], loaded[1], loaded[2]};
               }
            }

            // A kind with no text (3 or anything else) shows nothing: its window is released at
            // once, and its record is still released and removed below so the queue moves on.
            if (lines != null) {
               this.menuWindow.setLines(lines);
               this.menuWindow.closing = true;
               this.menuWindow.show(this.windowManager);
            } else {
               this.menuWindow.release();
               this.menuWindow = null;
            }

            CooldownTracker.INSTANCE.release(PartyData.instance.aKinds[0]);
            PartyData.instance.removeLinked(PartyData.instance.aIds[0]);
         } else if (PartyData.instance.hasMembers()) {
            this.showStartupNotice();
         } else if (PartyData.instance.sCount > 0) {
            // An s-request is offered only while hCount is 0 or less. Otherwise every queued
            // s-request is auto-recorded with code 2 and dropped.
            if (PartyData.instance.hCount <= 0) {
               // These values are kept because onEvent needs them once the user answers
               // startWindow.
               this.pendingIndex = PartyData.instance.sIds[0];
               this.pendingValue = PartyData.instance.sKinds[0];
               this.pendingLevel = PartyData.instance.sLevels[0];
               this.pendingName = PartyData.instance.sNames[0];
               String name = this.pendingName;
               this.startWindow = new DialogBox(2);
               this.startWindow.setStyle(UiMessages.defaultStyle);
               this.startWindow.setListener(this);
               this.startWindow.locked2 = true;
               if (Game2.vibrationEnabled) {
                  this.startWindow.setLines(new String[]{name + this.uiStrings[13][0], this.uiStrings[13][1]});
               } else {
                  String[] lines = CharUtil.loadText("ui_strings.txt", name, 14);
                  this.startWindow.setLines(new String[]{lines[0], lines[1]});
               }

               this.startWindow.closing = true;
               this.startWindow.show(this.windowManager);
               SePlayer.instance.playByName("se_notice");
            } else {
               this.clearPendingNotices();
            }
         } else if (PartyData.instance.takeChanged()) {
            this.showPartyMenu();
         }
      }

   }

   /**
    * Reconciles the member rows with PartyData. It runs whenever the party has more than one
    * member, or when rows remain that must be cleared out.
    */
   private void syncParty() {
      int count = PartyData.instance.hCount;
      if (count > 1 || this.listPanel.getChildCount() > 0) {
         PartyData party = PartyData.instance;
         PartySlots.instance.sortSlots();

         // Removing a row while counting up means the next row shifts into index i and is not
         // checked this pass; it is caught on a later frame.
         for (int i = 0; i < this.listPanel.getChildCount(); i++) {
            MemberRow row = (MemberRow)this.listPanel.getChild(i);
            boolean found = false;

            for (int j = 0; j < count; j++) {
               if (row.level == party.kinds[j]) {
                  found = true;
                  break;
               }
            }

            if (!found) {
               this.listPanel.remove(row);
            }
         }

         for (int i = 0; i < count; i++) {
            // The entry whose kind equals PlayerActor.counter2 is never given a row. New rows are
            // inserted at index 1.
            if (party.kinds[i] != PlayerActor.counter2) {
               boolean found = false;

               for (int j = 0; j < this.listPanel.getChildCount(); j++) {
                  MemberRow row = (MemberRow)this.listPanel.getChild(j);
                  if (party.kinds[i] == row.level && !row.highlighted) {
                     row.healthRatio = party.speeds[i];
                     row.expRatio = party.rates[i];
                     row.showIcon = party.locks[i];
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  MemberRow row = new MemberRow();
                  row.level = party.kinds[i];
                  row.nameLabel.setText(party.titles[i]);
                  row.healthRatio = party.speeds[i];
                  row.expRatio = party.rates[i];
                  row.showIcon = party.locks[i];
                  this.listPanel.insert(row, Math.min(1, this.listPanel.getChildCount()));
               }
            }
         }
      }
   }

   /**
    * Every pending s-request is recorded with code 2 and removed, always from the front, until
    * none are left.
    */
   private void clearPendingNotices() {
      PartyData party = PartyData.instance;

      while (party.sCount > 0) {
         PartyData.instance.addRecord(2, party.sKinds[0], party.sLevels[0]);
         PartyData.instance.removeSlotAt(0);
      }

   }

   public DialogBox createWindow(String message) {
      DialogBox dialog = new DialogBox();
      dialog.pressed = 3;
      dialog.setText(message);
      dialog.show(this.windowManager);
      return dialog;
   }

   public DialogBox showMessage(String title, String firstOption, String secondOption, int selected) {
      DialogBox dialog = new DialogBox();
      dialog.setArrowMode(1);
      dialog.setStyle(UiMessages.defaultStyle);
      dialog.pressed = 3;
      // An empty title becomes null, so the dialog shows options only.
      dialog.setText(title.equals("") ? null : title);
      dialog.setOptions(new Object[]{firstOption, secondOption});
      dialog.posY2 = (Screen.getScreenHeight() - dialog.getHeight()) / 2;
      dialog.show(this.windowManager);
      dialog.selectIndex(selected);
      RadialMenu.pathingOn = true;
      RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 60);
      return dialog;
   }

   public DialogBox createListWindow(String[] lines, boolean inputLocked) {
      DialogBox dialog = new DialogBox();
      dialog.setArrowMode(1);
      dialog.setStyle(UiMessages.defaultStyle);
      dialog.pressed = 3;
      dialog.inputLocked = inputLocked;
      dialog.setOptionLines(lines);
      dialog.show(this.windowManager);
      return dialog;
   }

   public SelectList showInfoWindow(Object[] items, boolean cancellable) {
      SelectList gadget = new SelectList(1, UiMessages.defaultStyle, 1);
      gadget.autoClose = true;
      gadget.cancelable = cancellable;
      gadget.setEdges(5, 0, 5, 0);
      gadget.repeatLimit = 3;
      this.windowManager.add(gadget);
      gadget.resetItems(items);
      gadget.setPosition((Screen.getScreenWidth() - gadget.getWidth()) / 2, (Screen.getScreenHeight() - gadget.getHeight()) / 2);
      gadget.setFlags(new boolean[]{true, true, false, false});
      gadget.show();
      if (cancellable) {
         // The cancel hint is shown only when the window can be cancelled.
         Screen.getCurrent().showAt(0, this.uiStrings[0][1]);
      }

      RadialMenu.pathingOn = true;
      RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 60);
      return gadget;
   }

   public Element showSlotWindow(int mode, FileSystem locale, String file, int option) {
      PeMenuScreen screen = new PeMenuScreen(mode);
      screen.chosenOption = option;
      this.windowManager.add(screen);
      screen.onFileLoaded(locale, file);
      return screen;
   }

   public MainMenuPanel showConfirm(String title, boolean firstState, boolean secondState, boolean canBuy) {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      MainMenuPanel panel = new MainMenuPanel(0, title);
      panel.setItemStates(new boolean[]{firstState, secondState});
      panel.canBuy = canBuy;
      this.windowManager.add(panel);
      panel.show();
      return panel;
   }

   public MainMenuPanel showChoice(boolean canSell, boolean firstState, boolean secondState) {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      MainMenuPanel panel = new MainMenuPanel(1, null);
      panel.setItemStates(new boolean[]{firstState, secondState});
      panel.canSell = canSell;
      this.windowManager.add(panel);
      panel.show();
      return panel;
   }

   public ItemShopPanel showNumberInput(String title, int value) {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      ItemShopPanel panel = new ItemShopPanel(title, value);
      this.windowManager.add(panel);
      panel.show();
      return panel;
   }

   public ItemShopScreen showTextInput(String listName, String title) {
      CharUtil.setLabels("", "");
      ItemShopScreen screen = new ItemShopScreen(new ShopList(listName), title);
      this.windowManager.add(screen);
      screen.show();
      return screen;
   }

   public MessageDialog showItemWindow(String title, String text, int mode) {
      MessageDialog dialog = new MessageDialog(title, text, mode);
      this.windowManager.add(dialog);
      dialog.show();
      return dialog;
   }

   public ItemListMenu showPlayerWindow(ItemStack stack, String title, int mode) {
      this.dialogWindow = new ItemListMenu(stack, title, mode);
      this.dialogWindow.setListener(this);
      this.windowManager.add(this.dialogWindow);
      this.dialogWindow.show();
      RadialMenu.pathingOn = true;
      RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 2);
      return this.dialogWindow;
   }

   public void refreshChannel() {
      ChatManager.instance.setChatListener(this.mapView);
      instance.showSelection(ChatManager.instance.xOffset, SystemData.instance.selectedName);
   }

   public void showTip(FileSystem locale, String title, String tip) {
      this.statusPanel.setMap(locale, title, tip);
      UiSettings.instance.applyToWindow(this);
      // Both null and empty tips leave the overlay untouched. A tip shows after 1000 ms of
      // messageTimer and then stays up for 1500 ms of flashTimer before it hides.
      if (tip != null && !tip.equals("")) {
         this.overlayLabel.setText(tip);
         this.messageTimer = 1000;
      }
   }

   @Override
   public void update(GameEngine game) {
      // While text input is pending, input is reset if a modal layer blocks and hints are on. A
      // completed non-empty text is logged to the current scene.
      if (this.messageState.pending) {
         if (BlockingPrompt.instance.isBlocking() && UiSettings.instance.showHints) {
            this.messageState.reset();
         }

         if (this.messageState.complete) {
            String text = this.messageState.takeResult();
            if (text != null && text.length() > 0) {
               ChatQueue.instance.logEntry(SystemData.instance.selectedLevel, text, SystemData.instance.startLevel);
            }

            ChatManager.instance.showIntro();
         }
      } else {
         // A blocking modal skips everything below this point for the frame, including drawing.
         if (BlockingPrompt.instance.isBlocking()) {
            return;
         }

         if (this.canInteract() && (SceneController.instance == null || !SceneController.instance.isActive())) {
            this.checkNotices();
            if (!Colors.colorFlag) {
               // a long press on key 22 toggles hints, a short one opens chat input
               if (!Game2.isEmulator && GeneralUtil.inIntRange(Input.instance.getHoldTime(22), 1000, GameEngine.frameInterval)) {
                  UiSettings.instance.showHints = !UiSettings.instance.showHints;
                  ChatManager.instance.showIntroHint();
               } else if (Input.instance.isReleased(22) && Input.instance.getPrevHoldTime(22) < 1000) {
                  if (ChatManager.instance.xOffset == ChatManager.partyType && SystemData.instance.selectedLevel == 0) {
                     this.battleWindow = new ChatEvent(this.windowManager, 1, false);
                  } else if (ChatManager.instance.xOffset == ChatManager.fTellType && SystemData.instance.selectedLevel == 0) {
                     this.shopWindow = new ItemListWindow();
                     this.shopWindow.setListener(this);
                     this.windowManager.add(this.shopWindow);
                     this.shopWindow.init();
                  } else {
                     this.openMenu();
                  }
               } else if (Input.instance.isActionPressed() && this.menuEnabled && !EquipmentData.instance.hasExtra && !SystemData.instance.isConfigured() && !PlayerActor.instance.dying) {
                  this.chatPanel.show();
                  SePlayer.instance.playByName("se_open");
                  Game2.instance.currentScene.addHandler(this);
               }

               if (EquipmentData.instance.hasExtra) {
                  Screen.getCurrent().showAt(0, this.uiStrings[0][3]);
                  if (EquipmentData.instance.extraA == 1) {
                     boolean isLeader = EquipmentData.instance.statD == PlayerActor.instance.turnCounter;
                     boolean isOpen = (EquipmentData.instance.statC & 1) != 0;
                     // A mode-1 notice ends on the special key, when the player is neither leader
                     // nor the notice is open, or when extraL has run out.
                     if (Input.instance.isSpecialTriggered() || !isLeader && !isOpen || EquipmentData.instance.extraL <= 0) {
                        EquipmentData.instance.resetNotices();
                        Screen.getCurrent().showAt(0, this.uiStrings[0][0]);
                     }
                  } else if (EquipmentData.instance.extraA == 2) {
                     if (Input.instance.isSpecialTriggered()) {
                        EquipmentData.instance.resetNotices();
                        Screen.getCurrent().showAt(0, this.uiStrings[0][0]);
                        if (PartyData.instance.hCount <= 1) {
                           CommandReader.createIdleAction();
                        }
                     } else if (EquipmentData.instance.extraL > 0 && EquipmentData.instance.extraCount > PartyData.instance.hCount) {
                        // Only one party request may be in flight, and none is started while the
                        // party is already enabled.
                        if (!PartyData.instance.enabled && this.partyRequest == null) {
                           SaveManager.instance.reset();
                           this.partyRequest = PartyData.instance.startPartyComm();
                        }
                     } else {
                        EquipmentData.instance.resetNotices();
                        Screen.getCurrent().showAt(0, this.uiStrings[0][0]);
                     }
                  }
               }

               this.pickTarget();
            }
         }
      }

      // Each async command is polled until done, then cleared before its result is shown, so its
      // result is handled only once. Result 0 means success.
      if (this.pendingCall != null && this.pendingCall.isDone()) {
         int result = this.pendingCall.getIntValue();
         this.pendingCall = null;
         this.progressWindow.hide();
         if (result == 0) {
            if (Game2.vibrationEnabled) {
               this.showDialog(new String[]{this.targetName + this.uiStrings[6][0], this.uiStrings[6][1]});
            } else {
               this.showDialog(new String[]{Base64Codec.replaceFirst(this.uiStrings[6][0] + this.uiStrings[6][1], "XX", this.targetName)});
            }

            // showDialog has just assigned noticeDialog, so it is not null here.
            this.noticeDialog.closing = true;
         } else {
            this.showDialog(this.uiStrings[7]);
         }

         this.pendingRequestBuilder = null;
      }

      if (this.pendingJoin != null && this.pendingJoin.isDone()) {
         int result = this.pendingJoin.getIntValue();
         this.pendingJoin = null;
         this.joinProgress.hide();
         if (result == 0) {
            if (Game2.vibrationEnabled) {
               this.showDialog(new String[]{this.joinName + this.uiStrings[14][0], this.uiStrings[14][1]});
            } else {
               String[] lines = CharUtil.loadText("ui_strings.txt", this.joinName, 15);
               this.showDialog(new String[]{lines[0], lines[1]});
            }

            this.noticeDialog.closing = true;
         } else {
            this.showDialog(this.uiStrings[7]);
         }
      }

      if (this.partyRequest != null && this.partyRequest.isDone()) {
         int result = this.partyRequest.getIntValue();
         this.partyRequest = null;
         if (result != 0) {
            if (result == 201) {
               this.showDialog(new String[]{"既にパーティが作成されています"});
            } else if (result == 202) {
               this.showDialog(new String[]{"既にパーティに参加しています"});
            } else {
               this.showDialog(new String[]{"通信に失敗しました"});
            }
         }
      }

      // The picker is finished once it has no pending job. A selectedIndex of 0 means nothing was
      // chosen, and the picker is released either way.
      if (this.battleWindow != null && this.battleWindow.pendingJob == null) {
         if (this.battleWindow.selectedIndex != 0) {
            SystemData.instance.selectedLevel = this.battleWindow.selectedIndex;
            SystemData.instance.selectedName = this.battleWindow.selectedName;
            instance.showSelection(ChatManager.instance.xOffset, SystemData.instance.selectedName);
            this.openMenu();
         }

         this.battleWindow.release();
         this.battleWindow = null;
      }

      if (this.messageTimer > 0) {
         this.messageTimer -= Game2.frameInterval;
         if (this.messageTimer <= 0) {
            this.overlayLabel.startShow();
            this.flashTimer = 1500;
         }
      }

      if (this.flashTimer > 0) {
         this.flashTimer -= Game2.frameInterval;
         if (this.flashTimer <= 0) {
            this.overlayLabel.startHide();
         }
      }

      Actor target;
      if (this.focusTarget != null) {
         target = this.focusTarget;
      } else {
         target = FieldScene.current.trackedTarget;
      }

      // An actor with an empty display name never becomes the current target. While showingNotice
      // is set, the hint stays up even after the target is lost.
      if (this.currentTarget == null) {
         if (target != null && !target.displayName.equals("")) {
            this.updateCurrentTarget(target);
            this.hintButton.startShow();
         }
      } else if (target == null) {
         if (!this.showingNotice) {
            this.currentTarget = null;
            this.hintButton.startHide();
         }
      } else if (target != this.currentTarget && !target.displayName.equals("")) {
         this.updateCurrentTarget(target);
      }

      this.syncParty();
      this.windowManager.draw(game.currentLayer);
      ButtonBar.drawButtons(game.currentLayer);
      // redrawPending holds for only one frame: showCounter must be called every frame to keep the
      // message box up. When the calls stop, the box hides on the next frame.
      if (this.redrawPending) {
         this.wasRedrawing = true;
         if (this.waitDialog != null && this.waitDialog.visible) {
            this.waitDialog.tick();
            Screen.getCurrent().showAt(0, this.uiStrings[0][1]);
         } else {
            Screen.getCurrent().showAt(0, this.uiStrings[0][4]);
         }
      } else {
         if (this.wasRedrawing) {
            this.wasRedrawing = false;
            this.messageBox.startHide();
         }

         if (this.waitDialog != null && this.waitDialog.visible) {
            this.waitDialog.hide();
         }
      }

      this.redrawPending = false;
      if (this.waitDialog != null) {
         this.waitDialog.draw(game.currentLayer);
      }

      // skipFrame keeps the tooltip up for just one frame.
      if (this.skipFrame) {
         this.skipFrame = false;
      } else if (this.tooltipWindow != null) {
         this.tooltipWindow.hide();
      }

      if (this.windowManager.findFocusTarget() == null && SceneController.instance != null && !SceneController.instance.isActive() && !ChatManager.instance.drawQuestLine(48, game.currentLayer)) {
         PopupRenderer.drawLevelLabel(48, game.currentLayer);
      }

      if (!this.messageState.pending) {
         ScreenshotHandler.instance.update();
      }

      // colorFlag records whether any window has focus. The next update reads it to decide whether
      // the field input above runs.
      Colors.colorFlag = this.windowManager.findFocusTarget() != null;
      this.updateTarget();
      // Saved for the next constructor's choice of side for the chat view.
      lastScrollX = this.mapView.posX2;
   }

   @Override
   public void handleEvent(GameEngine game, InputState event) {
      // Input reaches windows only when no modal blocks, and during text input only if hints are
      // on.
      if (!BlockingPrompt.instance.isBlocking() && (!this.messageState.pending || UiSettings.instance.showHints)) {
         this.windowManager.tick();
      }
   }

   @Override
   public void onEvent(Element source, int type, int subtype) {
      // Type 1 is a choice and type 5 is a close; the close is where each dialog is released and
      // its field cleared.
      if (source == this.startWindow) {
         if (type == 1) {
            // Accept (index 0) records code 0 and clears the rest of the queue, while decline
            // records code 1 and leaves the queue in place.
            if (this.startWindow.getIndex() == 0) {
               SePlayer.instance.playByName("se_notice_yes");
               PartyData.instance.addRecord(0, this.pendingValue, this.pendingLevel);
               PartyData.instance.removeSlot(this.pendingIndex);
               this.clearPendingNotices();
            } else if (this.startWindow.getIndex() == 1) {
               SePlayer.instance.playByName("se_cancel1");
               PartyData.instance.addRecord(1, this.pendingValue, this.pendingLevel);
               PartyData.instance.removeSlot(this.pendingIndex);
            }
         } else if (type == 5) {
            this.startWindow.release();
            this.startWindow = null;
         }
      } else if (source == this.menuWindow) {
         if (type == 5) {
            this.menuWindow.release();
            this.menuWindow = null;
         }
      } else if (source == this.firstDialog) {
         if (type == 1) {
            if (this.firstDialog.getIndex() == 0) {
               // The request is sent only when level2 lies in [minLevel, maxLevel], bounds
               // included.
               if (PlayerActor.instance.level2 >= this.minLevel && this.maxLevel >= PlayerActor.instance.level2) {
                  this.pendingRequestBuilder = new ItemShopData();
                  this.progressWindow = UiMessages.createPositionedTextBox(0, 0, this.uiStrings[5][0], this.windowManager, this);
                  this.progressWindow.inputLocked = true;
                  SaveManager.instance.reset();
                  this.pendingCall = this.pendingRequestBuilder.requestItem(this.firstDialog.returnCode);
               } else {
                  this.showDialog(this.uiStrings[7]);
               }
            }
         } else if (type == 5) {
            this.firstDialog.release();
            this.firstDialog = null;
         }
      } else if (source == this.joinDialog) {
         if (type == 1) {
            if (this.joinDialog.getIndex() == 0) {
               int level = PlayerActor.instance.level2;
               // Joining also requires the bit for the player's accuracy band in the NPC's flags;
               // see updateFlags.
               if (this.hasEquipFlag && level >= this.joinMinLevel && level <= this.joinMaxLevel) {
                  this.joinProgress = UiMessages.createPositionedTextBox(0, 0, this.uiStrings[5][0], this.windowManager, this);
                  this.joinProgress.inputLocked = true;
                  SaveManager.instance.reset();
                  this.pendingJoin = CommandReader.createAction(this.joinDialog.returnCode);
               } else {
                  this.showDialog(this.uiStrings[7]);
               }
            }
         } else if (type == 5) {
            this.joinDialog.release();
            this.joinDialog = null;
         }
      } else if (source == this.noticeDialog) {
         if (type == 5) {
            this.noticeDialog.release();
            this.noticeDialog = null;
         }
      } else if (source == this.tooltipWindow) {
         if (type == 5) {
            this.tooltipWindow.release();
            this.tooltipWindow = null;
         }
      } else if (source == this.waitDialog) {
         if (type == 1 && this.waitDialog.getIndex() == 0) {
            FieldScene.current.refresh();
         }
      } else if (source == this.dialogWindow) {
         if (type == 5 && this.dialogWindow != null) {
            this.windowManager.remove((Element)this.dialogWindow);
            this.dialogWindow.release();
            this.dialogWindow = null;
            ChatManager.instance.showIntro();
         }
      } else if (source == this.rewardPanel) {
         if (type == 7) {
            this.showingNotice = false;
         }
      } else if (source == this.shopWindow) {
         if (type == 1) {
            int selectedId = this.shopWindow.selectedId();
            if (selectedId != PlayerActor.instance.turnCounter && this.shopWindow.getSelectedDescription() != null) {
               SystemData.instance.selectedLevel = selectedId;
               SystemData.instance.selectedName = this.shopWindow.getSelectedName();
               instance.showSelection(ChatManager.instance.xOffset, SystemData.instance.selectedName);
               this.openMenu();
               this.shopWindow.hide();
            }
         } else if (type == 5) {
            this.windowManager.removeAndRelease(this.shopWindow);
            this.shopWindow = null;
         }
      }

   }

   public void setPaused(boolean paused) {
      if (paused) {
         this.menuView.startShow();
         this.listPanel.bringToFront(0);
         this.mapView.startShow();
         this.statusPanel.startShow();
         if (!Colors.colorFlag) {
            ChatManager.instance.showIntro();
         }
      } else {
         this.menuView.startHide();
         this.listPanel.bringToFront(1);
         this.mapView.startHide();
         this.statusPanel.startHide();
      }

   }

   /**
    * Only one notice exists at a time: the old dialog is released before a new one is made.
    */
   public void showDialog(String[] lines) {
      if (this.noticeDialog != null) {
         this.noticeDialog.release();
      }

      this.noticeDialog = new DialogBox(0);
      this.noticeDialog.setStyle(UiMessages.defaultStyle);
      this.noticeDialog.setLines(lines);
      this.noticeDialog.setListener(this);
      this.noticeDialog.show(this.windowManager);
   }

   public ItemShopPanel showTextBox(String listName, String title) {
      CharUtil.setLabels("", "");
      ItemShopPanel panel = new ItemShopPanel(new ShopList(listName), title);
      this.windowManager.add(panel);
      panel.show();
      return panel;
   }

   public ItemShopScreen showTextWindow(String title) {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      ItemShopScreen screen = new ItemShopScreen(title);
      this.windowManager.add(screen);
      screen.show();
      return screen;
   }

   public InventoryScreen showLoading() {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      InventoryScreen screen = new InventoryScreen();
      this.windowManager.add(screen);
      screen.show();
      RadialMenu.pathingOn = true;
      RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 2);
      return screen;
   }

   /**
    * Must be called every frame to keep the counter showing, because update clears redrawPending.
    * The wait dialog is created once, on the first special-key press.
    */
   public void showCounter(int count) {
      if (Game2.vibrationEnabled) {
         this.messageBox.setText(this.uiStrings[2][0] + count + this.uiStrings[2][1]);
      } else {
         String text = Base64Codec.replaceFirst(this.uiStrings[2][0] + this.uiStrings[2][1], "XX", String.valueOf(count));
         this.messageBox.setText(text);
      }

      this.messageBox.setPosition((Screen.getScreenWidth() - this.messageBox.getWidth()) / 2, Screen.getScreenHeight() / 2 - this.messageBox.getHeight());
      if (!this.wasRedrawing) {
         this.messageBox.startShow();
      }

      this.redrawPending = true;
      if (Input.instance.isSpecialTriggered()) {
         if (this.waitDialog == null) {
            this.waitDialog = new DialogBox(2);
            this.waitDialog.cancelable = true;
            this.waitDialog.setText(this.uiStrings[3][0]);
            this.waitDialog.setPosition((Screen.getScreenWidth() - this.waitDialog.getWidth()) / 2, this.messageBox.posY2 + this.messageBox.getHeight() + 4);
            this.waitDialog.setListener(this);
            this.waitDialog.requestFocus();
         }

         if (!this.waitDialog.isFocused()) {
            this.waitDialog.show();
         }
      }

   }

   public Element showLabel(String title) {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      RecipeScreen screen = new RecipeScreen(title);
      this.windowManager.add(screen);
      screen.show();
      return screen;
   }

   @Override
   public void dispose() {
      this.windowManager.release();
      if (this.waitDialog != null) {
         this.waitDialog.release();
      }

      SpriteBank.unloadGroup(1);
      instance = null;
      Game2.runGcIfAllowed();
   }

   public EmptyActionListener showPlayerInfo() {
      EmptyActionListener screen = new EmptyActionListener();
      this.windowManager.add(screen);
      screen.show();
      return screen;
   }

   public ShopMenu2 showCredits() {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      ShopMenu2 screen = new ShopMenu2();
      this.windowManager.add(screen);
      screen.show();
      return screen;
   }

   public Element showHelp() {
      CharUtil.setLabels(this.uiStrings[0][2], "");
      PeMenuScreen screen = new PeMenuScreen(0);
      this.windowManager.add(screen);
      screen.show();
      return screen;
   }

   public void onResume() {
   }

   /**
    * Moves to the next chat tab, skipping the say tab when the party has one member or none and
    * the tell and guild tabs when there are no members. It wraps to 0 past the last tab. The tab
    * only advances when no recipient is chosen yet (sceneId 0).
    */
   public void nextTab() {
      if (this.battleWindow == null) {
         SePlayer.instance.playByName("se_cursor2");
         int tab = ChatManager.instance.xOffset;
         if (SystemData.instance.selectedLevel == 0) {
            tab++;
         }

         // skip tabs that have nobody to talk to
         if (tab == ChatManager.sayType && PartyData.instance.hCount <= 1) {
            tab++;
         }

         if (tab == ChatManager.fTellType && EquipmentData.instance.statB == 0) {
            tab++;
         }

         if (tab == ChatManager.guildType && EquipmentData.instance.statB == 0) {
            tab++;
         }

         this.setSelectedTab(tab >= ChatManager.channelNames.length ? 0 : tab);
      }

   }

   @Override
   public boolean isActive() {
      // Always false under a blocking modal and always true during text input or an extra notice;
      // otherwise it follows colorFlag.
      return BlockingPrompt.instance.isBlocking() ? false : !this.messageState.pending && !EquipmentData.instance.hasExtra ? Colors.colorFlag : true;
   }

   /**
    * Switching tabs always clears the chosen recipient.
    */
   public void setSelectedTab(int tabIndex) {
      ChatManager.instance.xOffset = tabIndex;
      SystemData.instance.startLevel = ChatManager.channelCodes[tabIndex];
      SystemData.instance.selectedLevel = 0;
      SystemData.instance.selectedName = null;
      this.showSelection(tabIndex, SystemData.instance.selectedName);
   }

   /**
    * NPC state 1 offers a level-bounded request and state 2 a join offer. Targets that are not
    * NPCs open the reward panel and keep the hint up until it closes.
    */
   public void onTargetSelected(Actor target) {
      int index = NpcSet.instance.indexOfNpcId(target.turnCounter);
      if (index >= 0) {
         if (NpcSet.instance.states[index] == 1) {
            this.targetName = target.displayName;
            this.minLevel = NpcSet.instance.ids[index];
            this.maxLevel = NpcSet.instance.levels[index];
            LinearContainer info = ItemMenuScreen.buildItemInfo(NpcSet.instance.titles[index], NpcSet.instance.names[index], this.minLevel, this.maxLevel, NpcSet.instance.extras[index], this.uiStrings[4][0]);
            this.firstDialog = UiMessages.createPositionedTextBox(2, target.turnCounter, info, this.windowManager, this);
            if (!Config.showFps) {
               this.firstDialog.closing = true;
            }
         } else if (NpcSet.instance.states[index] == 2) {
            this.joinName = target.displayName;
            this.joinMinLevel = NpcSet.instance.ids[index];
            this.joinMaxLevel = NpcSet.instance.levels[index];
            this.joinAppNum = NpcSet.instance.extras[index];
            System.out.println("mem_num:" + PartyData.instance.hCount + "AppNum:" + this.joinAppNum);
            NpcSet npcs = NpcSet.instance;
            byte flags = npcs.flags[index];
            // Flag bits 0 to 3 are each passed as 0 or 1.
            LinearContainer info = PartyMenu3.buildInfoPanel(npcs.names[index], this.joinMinLevel, this.joinMaxLevel, this.joinAppNum, flags & 1, (flags & 2) >> 1, (flags & 4) >> 2, (flags & 8) >> 3, 1);
            this.joinDialog = UiMessages.createPositionedTextBox(2, target.turnCounter, info, this.windowManager, this);
            if (!Config.showFps) {
               this.joinDialog.closing = true;
            }

            this.updateFlags(flags);
         }
      } else {
         this.rewardPanel.setTarget(target);
         SePlayer.instance.playByName("se_open");
         this.showingNotice = true;
      }

   }
}
