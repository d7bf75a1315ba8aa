package unnamed;

public class UpgradePanel extends SelectList implements SelectionListener {
	
	private static int BUTTON_TREASURE = 3;
	private static int BUTTON_SETTINGS = 4;
	private static int BUTTON_HISTORY = 5;
	private static int BUTTON_FRIENDS = 6;
	private static int BUTTON_RANKING = 7;
	private static int BUTTON_HELP = 8;
	private static int BUTTON_UPGRADE = 9;
	private static int BUTTON_OPTIONS = 10;

	/**
	 * Percent multipliers per stat for chain type 1; scaleTableB serves every other type.
	 */
	private static final byte[] scaleTableA = { 100, 100, 85, 110, 95, 110, 95, 105, 120 };
	private static final byte[] scaleTableB = { 100, 100, 115, 90, 105, 90, 105, 95, 80 };
			

	private StatAllocationScreen tutorialPanel;
	private EquipPanel levelPanelA;
	private EquipPanel levelPanelB;
	private PeMenuScreen rewardPanel;
	private KeyItemScreen rankPanel;
	private MainMenu historyPanel;
	private ItemMenuScreen helpPanel;
	private SelectList upgradeList;
	private EffectDetailScreen optionsPanel;
	private ModelPreviewPanel upgradeInfo;

	private String[][] menuText;
	private String[] titles;
	private String[] labels2;
	
	public UpgradePanel(GameEngine engine, FramedPanel panel) {
		menuText = UiStrings.getStrings(7);
		titles = menuText[0];
		labels2 = menuText[1];
		
		// maxWidth is computed but not passed on to the item setup.
		int maxWidth = 0;
		for (int i = 0;i < titles.length;i++) {
			int size = MiscUtil.textWidth(titles[i].toCharArray(), UiTheme.font);
			if (size > maxWidth) {
				maxWidth = size;
			}
		}
		
		super.setItemsWithLabels(titles, panel, new MenuItem2(SpriteBank.getGroup(5)[1], 0, 0, 39, 10),
				labels2);
		setLabels(labels2);
		addListener(this);
		setItemStates(new boolean[] { true, true, false, false });
	}

	private void showPanel(Group panel) {
		panel.addListener(this);
		addChild(panel);
		panel.show();
	}

	/**
	 * Fills maxValues with the gain each stat would get, e.g. value 200 at 85% gives 170 - 200 =
	 * -30.
	 */
	private void applyUpgradeScale(int type) {
		BattleSlotUtil.snapshotStats(upgradeInfo.values);
		
		byte[] table;
		if (type == 1) {
			table = scaleTableA;
		} else {
			table = scaleTableB;
		}
		// Copied so the tier-3 override never alters the shared static table.
		byte[] scaleTable = new byte[table.length];
		System.arraycopy(table, 0, scaleTable, 0, table.length);
		if (JobData.tierOf(JobData.instance.jobId) == 3) {
			// At job tier 3, stat 3 is held at 100%, giving a gain of zero.
			scaleTable[3] = 100;
		}
		for (int i = 0;i < upgradeInfo.maxValues.length;i++) {
			// Integer division truncates toward zero; the loop runs over maxValues, so values must
			// be at least as long, and the tables too.
			upgradeInfo.maxValues[i] = ((upgradeInfo.values[i] * scaleTable[i]) / 100) - upgradeInfo.values[i];
		}
	}

	@Override
	public void onEvent(Element view, int event, int index) {
		if (view == this) {

			if (event == 1) {
				if (index == 0) {
					showPanel(tutorialPanel = new StatAllocationScreen());
				} else if (index == 1) {
					showPanel(levelPanelA = new EquipPanel(0));
				} else if (index == 2) {
					showPanel(levelPanelB = new EquipPanel(1));
				} else if (index == BUTTON_TREASURE) { // if have pet
					if (PetRoster.instance.activePet != null) {
						showPanel(rewardPanel = new PeMenuScreen(1));
					}
				} else if (index == BUTTON_SETTINGS) {
					showPanel(rankPanel = new KeyItemScreen());
				} else if (index == BUTTON_HISTORY) {
					historyPanel = new MainMenu();
					historyPanel.setPosition(posX2 + width, posY2 + height - historyPanel.getHeight());
					historyPanel.setItemStates(new boolean[] { true, true, false, false });
					
					showPanel(historyPanel);
					// These two panels keep this list painted and hide its label until they close.
					alwaysPaint = true;
					labelVisible = false;
					
				} else if (index == BUTTON_FRIENDS) {
					new ChatEvent(this, 0, false);
				} else if (index == BUTTON_RANKING) {
					helpPanel = new ItemMenuScreen(posX2 + width, posY2 + height);
					
					showPanel(helpPanel);
					alwaysPaint = true;
					labelVisible = false;
					
				} else if (index == BUTTON_HELP) {
					new PromptWindow(this);
				} else if (index == BUTTON_UPGRADE) {
					// Group 17 backs both the upgrade list and the preview, and is unloaded only
					// when upgradeInfo closes.
					GameEngine.runGcIfAllowed();
					SpriteBank.loadGroup(17);
					Object[] menuItems = new Object[] { new TextLabel2(menuText[2][0], 99, UiTheme.font.getDefaultHeight()), new TextLabel2(menuText[2][1], 99, UiTheme.font.getDefaultHeight()) };
					String[] labels3 = menuText[3];
					Texture2 texture = SpriteBank.getGroup(17)[0];
					MenuItem2 item = new MenuItem2(texture, 0, 0, texture.getTexWidth(), texture.getTexHeight());
					upgradeList = new SelectList(menuItems, new FramedPanel(), item, labels3);
					upgradeList.cursorStyle = -1;
					upgradeList.setPosition(1, (Screen.getScreenHeight() - upgradeList.getHeight()) / 2 - 23);
					upgradeList.addListener(this);

					upgradeInfo = new ModelPreviewPanel(SpriteBank.getGroup(17)[1]);
					upgradeInfo.setPosition(upgradeList.posX2 + 76, upgradeList.posY2 + 68);
					// The preview starts with the current chain's numbers, and chain 2 preselects
					// the second row to match.
					applyUpgradeScale(PlayerActor.instance.chainIndex);
					if (PlayerActor.instance.chainIndex == 2) {
						upgradeList.setSelectedIndex(1);
					}
					addChild(upgradeInfo);
					addChild(upgradeList);
					upgradeList.setItemStates(new boolean[] { true, true, false, false });
					// Input to this list stays off until event 6 turns it back on.
					enabled = false;
					upgradeInfo.startShow();
					upgradeList.show();
				} else if (index == BUTTON_OPTIONS) {
					GameEngine.runGcIfAllowed();
					SpriteBank.loadGroup(16);
					optionsPanel = new EffectDetailScreen();
					optionsPanel.cursorStyle = -1;
					optionsPanel.setPosition(1, (Screen.getScreenHeight() - optionsPanel.getHeight()) / 2 - 8);
					optionsPanel.setItemStates(new boolean[] { true, true, false, false });
					showPanel(optionsPanel);
				}
			} else if (event == 6) {
				if (PetRoster.instance.activePet == null) {
					setEnabled(BUTTON_TREASURE, false);
				}
				
				enabled = true;
				RadialMenu.setPosition(Screen.getScreenWidth() - 2, Screen.getScreenHeight() - 2);
			}
		} else if (view == upgradeList) {
			if (event == 1) {
				if (upgradeList.getIndex() == 0) {
					// Confirming row 0 sets chain 1, any other row chain 2.
					PlayerActor.instance.chainIndex = 1;
					GameScreen2.instance.showDialog(menuText[4]);
				} else {
					PlayerActor.instance.chainIndex = 2;
					GameScreen2.instance.showDialog(menuText[5]);
				}
				
				upgradeList.hide();
				upgradeInfo.hide();
			} else if (event == 2) {
				// Moving the selection recomputes the preview with that row's table.
				if (upgradeList.getSelectedIndex() == 0) {
					applyUpgradeScale(1);
				} else {
					applyUpgradeScale(2);
				}
			} else if (event == 4) {
				upgradeInfo.hide();
			}
		} else if (view == historyPanel || view == helpPanel) {
			if (event == 1) {
				alwaysPaint = false;
			} else if (event == 6) {
				// Repaints only when it was turned off by event 1 and this list still holds its own
				// focus (it has not been closed); the list is then parked to slide in again.
				if (!alwaysPaint && isSelfFocused()) {
					alwaysPaint = true;
					refreshLayout();
				}
			} else if (event == 7) {
				notifyListeners(event, 0);
				resetSelection();
			}
		}

		// Close handling runs for any source, after the branches above; each child is detached,
		// released and nulled.
		if (event == 5) { //close panel
			if (view == tutorialPanel) {
				removeAndRelease(tutorialPanel);
				tutorialPanel = null;
				// Clears message slot 1 that the tutorial screen may have set.
				Screen.getCurrent().setMessage(1, "");
			} else if (view == levelPanelA) {
				removeAndRelease(levelPanelA);
				levelPanelA = null;
			} else if (view == levelPanelB) {
				removeAndRelease(levelPanelB);
				levelPanelB = null;
			} else if (view == rewardPanel) {
				removeAndRelease(rewardPanel);
				rewardPanel = null;
			} else if (view == rankPanel) {
				removeAndRelease(rankPanel);
				rankPanel = null;
			} else if (view == historyPanel) {
				removeAndRelease(historyPanel);
				historyPanel = null;
				alwaysPaint = false;
				labelVisible = true;
			} else if (view == helpPanel) {
				removeAndRelease(helpPanel);
				helpPanel = null;
				alwaysPaint = false;
				labelVisible = true;
			} else if (view == upgradeList) {
				removeAndRelease(upgradeList);
				upgradeList = null;
			} else if (view == upgradeInfo) {
				removeAndRelease(upgradeInfo);
				upgradeInfo = null;
				SpriteBank.unloadGroup(17);
			} else if (view == optionsPanel) {
				removeAndRelease(optionsPanel);
				optionsPanel = null;
			}
		}
	}
}
