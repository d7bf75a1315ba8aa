/*
 * Builds and drives the title screen: a fading background, an intro widget, a button menu with its
 * child panels, and several dialogs for login, membership purchase and promotions. The constructor
 * lays everything out hidden, and show() starts the intro, whose close event (5) reveals either
 * the main menu or the membership dialog. Every child reports back through onEvent, which tells
 * callers apart by identity and then by event code and by the returnCode stored on each dialog.
 * Login runs from the main menu through account selection, token lookup and settle(), which builds
 * the character list once and then hands off to it or to a login popup.
 */
package unnamed;

import java.io.IOException;

public class TitleMenu extends AnimatedWidget implements SelectionListener {
    /**
     * The owning scene; it supplies the saved actors and performs the login. Inside the
     * constructor a local PanelFrame of the same name hides this field.
     */
    private TitleScene frame;
    private Texture2 background;
    private String[][] labels;
    private int screenWidth;
    private int screenHeight;
    private int contentTop;
    private BimoButtonMenu mainMenu;
    private OptionsMenu cashMenu;
    private ScrollableList itemMenu;
    private IntroScreen rootMenu;
    private CharacterMenu saveDataList;
    private DialogBox mainDialog;
    private SelectList menuList;
    private DialogBox errorDialog;
    /**
     * Account id chosen in the account list or read back from storage. It must be set before
     * getIndex(), because the id dialog's event 14 passes it to handleGoogleId.
     */
    private String selectedId;
    private SelectList accountSelectDialog;
    private DialogBox popupDialog;
    private DialogBox googleIdDialog;
    private String emptyText;
    private String[][] termsLines;
    private String authToken;
    private DialogBox promoDialog;
    private String messageText;
    /**
     * Given to mainMenu.confirmFlags; only the first entry is true.
     */
    private static final boolean[] SELECTION_FLAGS = {true, false, false, false, false, false};
    /**
     * Set to 4 in the constructor, so the switch on it in onEvent falls to its default branch
     * unless it is changed.
     */
    private int menuMode;
    private boolean promoPending;
    /**
     * Membership state code. It starts as "KK" and is replaced only by the server reply when the
     * market flag is set. "OK", "NG" and "TI" each get a purchase dialog, "MK" and "TR" reroute
     * menu items 3 and 4 to the purchase list, and any value other than "KK" loads the terms
     * table.
     */
    private String memberState;
    /**
     * Chooses the command that opens promoUrl from menu item 10: command 14 with four arguments
     * when true, command 1 with one argument otherwise.
     */
    private boolean promoUrlMode;
    private String promoUrl;

    public TitleMenu(GameEngine gameEngine, TitleScene titleScene) {
        promoPending = true;
        promoUrlMode = false;
        screenWidth = CurrentFrame.getScreenWidth();
        screenHeight = CurrentFrame.getScreenHeight();
        // Top edge of the game area when it is centred vertically. For example, a screen height of
        // 800 and a game height of 640 give 80.
        contentTop = (screenHeight - UiTheme.gameHeight) / 2;
        emptyText = "";
        authToken = System.getProperty("galnenia.authToken");
        menuMode = 4;
        memberState = "KK";
        promoUrl = "";
        System.out.println("メンテナンス:" + SystemData.instance.maintenance);
        frame = titleScene;
        if (!UiTheme.isWideScreen) {
            background = SpriteBank.getGroup(4)[1];
        } else {
            background = SpriteBank.getGroup(24)[0];
        }
        labels = UiStrings.getStrings(26);
        // Turns literal backslash-n pairs in the label into real newlines.
        messageText = MiscUtil.replaceAll(labels[5][0], "\\n", "\n");
        // In build mode 3 the hint text labels[0][2] is blanked, so every showMessage call that
        // passes it shows nothing in that slot.
        if (BuildInfo.getMode() == 3) {
            labels[0][2] = "";
        }
        // The intro widget is added first, so it sits beneath everything added after it. Its close
        // event is what first reveals the menu.
        rootMenu = new IntroScreen();
        rootMenu.addListener(this);
        add(rootMenu);
        if (SystemData.instance.isDocomoMarket) {
            System.out.println("ドコモマーケット");
            // The server answers with the membership state code
            try {
                // A failed request only prints the stack trace, so memberState keeps "KK" and no
                // membership dialog is built.
                byte[] byteRet = DojaIoUtil.getHttpContents("http://market-check.example/?guid=ON&uid=NULLGWDOCOMO&act=market_reg&mode=check");
                memberState = new String(byteRet);
                System.out.println("getURL=" + memberState.toString());
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        // This local panel is the frame that the membership dialogs below receive through
        // setFrame(frame), not the TitleScene field.
        PanelFrame frame = new PanelFrame();
        frame.setBounds(6, 6, 28, 28);
        mainMenu = new BimoButtonMenu(1, 1, frame, 3);
        // The item set depends on language and build mode. Language index 0 in modes 1 or 2 gets
        // six items, mode 2 with "cn" gets only items 0 and 2, and all other cases get 0, 3, 2 and
        // 5. The second addItem argument is the element id that onEvent later switches on.
        if ((LanguageSettings.getIndex() == 0) && ((BuildInfo.getMode() == 2) || (BuildInfo.getMode() == 1))) {
            mainMenu.addItem(labels[1][0], 0);
            mainMenu.addItem(labels[1][4], 4);
            mainMenu.addItem(labels[1][3], 3);
            mainMenu.addItem(labels[1][2], 2);
            mainMenu.addItem(labels[1][5], 5);
            mainMenu.addItem(labels[1][6], 6);
        } else if ((BuildInfo.getMode() == 2) && LanguageSettings.getLanguageCode().equals("cn")) {
            mainMenu.addItem(labels[1][0], 0);
            mainMenu.addItem(labels[1][2], 2);
        } else {
            mainMenu.addItem(labels[1][0], 0);
            mainMenu.addItem(labels[1][3], 3);
            mainMenu.addItem(labels[1][2], 2);
            mainMenu.addItem(labels[1][5], 5);
        }
        mainMenu.hideNow();
        mainMenu.confirmFlags = SELECTION_FLAGS;
        // Centred horizontally and placed 140 pixels below the top of the game area.
        mainMenu.setPosition((screenWidth - mainMenu.getWidth()) / 2, contentTop + 124 + 16);
        mainMenu.setEdges(5, 0, 5, 0);
        mainMenu.visible = false;
        mainMenu.addListener(this);
        mainMenu.setDuration(300);
        add(mainMenu);
        // Loaded here and released in release(), so the two calls must stay paired.
        SpriteBank.loadGroup(5);
        cashMenu = new OptionsMenu(gameEngine, null, null, new FramedPanel(), 1);
        cashMenu.addListener(this);
        // Anchored to the bottom-left, one font line plus 6 pixels above the screen bottom.
        cashMenu.setPosition(1, screenHeight - cashMenu.getHeight() - UiTheme.font.getLineHeight() - 6);
        cashMenu.setFlags(new boolean[]{true, true, false, false});
        // The cash menu, item list and promo dialog are children of mainMenu, not of this widget,
        // so they follow its visibility.
        mainMenu.add(cashMenu);
        PanelFrame frame1 = new PanelFrame();
        frame1.setBounds(6, 6, 22, 22);
        itemMenu = new ScrollableList(32, 17, frame1);
        itemMenu.addListener(this);
        // Centred on the screen, slightly translucent at alpha 224.
        itemMenu.setPosition((screenWidth - itemMenu.getWidth()) / 2, (screenHeight - itemMenu.getHeight()) / 2);
        itemMenu.setAlpha(224);
        mainMenu.add(itemMenu);
        // The promo dialog is created only when the config reports ready. showPromoDialog and
        // handleMenuAction dereference promoDialog, so they need this branch to have run. promoUrl
        // stays empty outside the emulator.
        if (GameEngine.getConfig().create().isReady()) {
            mainMenu.countNonNull();
            promoDialog = createPromoDialog();
            if (GameEngine.isEmulator) {
                if (GameEngine.isAndroid) {
                    promoUrl = "http://promo.example/m/promotion/jp/android_googleplay";
                } else {
                    promoUrl = "http://promo.example/m/promotion/jp/iphone_store";
                }
            }
        }
        if (GameEngine.getConfig().create().isOffline()) {
            mainMenu.fitToBounds();
        }
        // "OK" gets a five-line dialog, locked against input and placed a third of the way down
        // the screen. "NG" and "TI" get the same four-line dialog placed halfway down. All three
        // use returnCode 0, which sends their events into the purchase branch of onEvent.
        if (memberState.equals("OK")) {
            System.out.println("チェック1");
            mainDialog = new DialogBox(2, new String[]{labels[13][0], labels[13][1], labels[13][2], "", labels[13][3]});
            mainDialog.horizontal = 1;
            mainDialog.padding = 2;
            mainDialog.setArrowMode(0);
            // Height is grown by the padding plus 32 pixels on top of the computed height.
            mainDialog.height = mainDialog.getHeight() + mainDialog.padding + 32;
            mainDialog.posY2 = CurrentFrame.getScreenHeight() / 3;
            mainDialog.posX2 = UiTheme.centeredY;
            mainDialog.width = UiTheme.gameHeight;
            mainDialog.inputLocked = true;
            mainDialog.returnCode = 0;
            mainDialog.setFrame(frame);
            mainDialog.addListener(this);
            add(mainDialog);
        } else if (memberState.equals("NG")) {
            System.out.println("チェック2");
            mainDialog = new DialogBox(2, new String[]{labels[14][0], labels[14][1], "", labels[14][2]});
            mainDialog.horizontal = 1;
            mainDialog.padding = 2;
            mainDialog.height = mainDialog.getHeight() + mainDialog.padding + 32;
            mainDialog.posY2 = CurrentFrame.getScreenHeight() / 2;
            mainDialog.posX2 = UiTheme.centeredY;
            mainDialog.width = UiTheme.gameHeight;
            mainDialog.returnCode = 0;
            mainDialog.setFrame(frame);
            mainDialog.addListener(this);
            add(mainDialog);
        } else if (memberState.equals("TI")) {
            System.out.println("チェック4");
            mainDialog = new DialogBox(2, new String[]{labels[14][0], labels[14][1], "", labels[14][2]});
            mainDialog.horizontal = 1;
            mainDialog.padding = 2;
            mainDialog.height = mainDialog.getHeight() + mainDialog.padding + 32;
            mainDialog.posY2 = CurrentFrame.getScreenHeight() / 2;
            mainDialog.posX2 = UiTheme.centeredY;
            mainDialog.width = UiTheme.gameHeight;
            mainDialog.returnCode = 0;
            mainDialog.setFrame(frame);
            mainDialog.addListener(this);
            add(mainDialog);
        }
        System.out.println("会員情報:" + memberState);
        // The terms table is loaded only when a membership state was received. showTermsDialog and
        // the event-9 branch read termsLines[2], so they depend on this load.
        if (!memberState.equals("KK")) {
            System.out.println("チェック6");
            termsLines = MiscUtil.splitTable("ui/txt/kiyaku.txt", FileSystem.getInstance());
        }
        alwaysPaint = true;
        setDuration(500);
        setEdges(6, 0, 6, 0);
        // Leaves this widget in its start state. show() is what actually starts it.
        resetToStart();
    }

    /**
     * Builds the purchase list dialog and stores it in mainDialog and menuList; callers then show
     * both. Rows 0 and 1 are two-line labels at y 20 and 46. Rows 2 to 4 come from labels[18..20]
     * at y 46+14*i, which is 74, 88 and 102. The last row is labels[21][s] at 102+26=128, indented
     * to x 36 when s is 0. Passing s as 0 or 1 sets returnCode 2 or 3, and onEvent uses that code
     * to choose the page that the last row opens.
     */
    private void bringToFront(int s) {
        System.out.println("TitleMenu.createMarketDia()");
        PanelFrame frame1 = new PanelFrame();
        TextLabel2[] groupElements = new TextLabel2[6];
        groupElements[0] = new TextLabel2(new String[]{labels[16][0], labels[16][1]});
        groupElements[1] = new TextLabel2(new String[]{labels[17][0], labels[17][1]});
        for (int i = 2; i < groupElements.length - 1; i++) {
            groupElements[i] = new TextLabel2(new String[]{labels[i + 16][0]});
        }
        groupElements[groupElements.length - 1] = new TextLabel2(new String[]{labels[21][s]});
        for (int i = 0; i < groupElements.length; i++) {
            if (i < 2) {
                groupElements[i].posY = (20 + 26 * i);
            } else {
                if (i != groupElements.length - 1) {
                    groupElements[i].posY = (46 + 14 * i);
                } else {
                    groupElements[i].posY = groupElements[i - 1].posY + 26;
                    if (s == 0) {
                        groupElements[i].posX = 36;
                    }
                }
            }
            groupElements[i].enabled = true;
        }
        menuList = new SelectList();
        menuList.initWithDecor(8, 120, null, null, 0);
        menuList.labelOffset = 12;
        menuList.relative = true;
        menuList.cancelable = true;
        menuList.setEdges(-1, 2, -1, 1);
        menuList.addListener(this);
        // The row order matters: onEvent maps selected indices 0 to 4 to fixed purchase amounts
        // and index 5 to the web page.
        for (int i = 0; i < 6; i++) {
            menuList.addItem((Object) groupElements[i]);
        }
        menuList.setSelectedIndex(0);
        LinearContainer group1 = new LinearContainer(new Object[]{labels[15][0] + "2" + labels[15][1], labels[15][2], labels[15][3], menuList}, new int[]{8, 8, 12, 12}, 1, 1);
        group1.enabled = true;
        mainDialog = UiMessages.createTextBox(0, 0, group1, null);
        mainDialog.posY2 = 0;
        mainDialog.posX2 = UiTheme.centeredY;
        mainDialog.height = CurrentFrame.getScreenHeight();
        mainDialog.width = UiTheme.gameHeight;
        if (s == 0) {
            mainDialog.returnCode = 2;
        } else {
            mainDialog.returnCode = 3;
        }
        mainDialog.setFrame(frame1);
        mainDialog.addListener(this);
        add(mainDialog);
    }

    /**
     * Every popup replaces popupDialog. The returnCode tags it so that onEvent knows what to do on
     * confirm (event 1) and on close (event 5), and the close handler releases it and sets the
     * field to null.
     */
    private void showOptionDialog(int returnCode, String[] lines) {
        popupDialog = new DialogBox(0);
        popupDialog.returnCode = returnCode;
        popupDialog.setStyle(UiMessages.defaultStyle);
        popupDialog.setLines(lines);
        popupDialog.addListener(this);
        popupDialog.show(this);
    }

    /**
     * Requests an order number and shows one of eight messages. purchaseNow chooses
     * fetchOrderNoMth, which takes no calledby argument. Status 0 reports the first order number
     * and shows message 0. Statuses 1 to 3 show messages 1 to 3, and any other status shows
     * message 7. The exception types map to messages 4, 5 and 6, with the generic catch last so
     * that it gets only what the others miss.
     */
    private void tryMarket(int productId, int calledby, String notes, boolean purchaseNow) {
        String[][] msgArr = {
            {StringTable.lookup(342)},
            {StringTable.lookup(343)},
            {StringTable.lookup(344)},
            {StringTable.lookup(345)},
            {StringTable.lookup(346)},
            {StringTable.lookup(347)},
            {StringTable.lookup(348)},
            {StringTable.lookup(349)}
        };
        try {

            System.out.println("チェック：はい選択");
            PaymentResult initCommitResult;
            if (!purchaseNow) {
                initCommitResult = BillingApi.fetchOrderNo(10000008645L, productId, calledby, notes, "");
            } else {
                initCommitResult = BillingApi.fetchOrderNoMth(10000008645L, productId, notes, "");
            }
            System.out.println("TitleMenu.tryMarket()リクエストコード：" + initCommitResult.statusCode);
            switch (initCommitResult.statusCode) {
                case 0:
                    // Only the success status reports the bill, and it reports only orderNos[0].
                    BillingApi.reportBill(initCommitResult.orderNos[0]);
                    showOptionDialog(0, msgArr[0]);
                    break;
                case 1:
                    showOptionDialog(0, msgArr[1]);
                    break;
                case 2:
                    showOptionDialog(0, msgArr[2]);
                    break;
                case 3:
                    showOptionDialog(0, msgArr[3]);
                    break;
                default:
                    showOptionDialog(0, msgArr[7]);
                    break;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            showOptionDialog(0, msgArr[4]);
        } catch (SecurityException exception) {
            exception.printStackTrace();
            System.out.println("ダイアログチェック0");
            showOptionDialog(0, msgArr[5]);
            System.out.println("ダイアログチェック1");
        } catch (PaymentException exception) {
            exception.printStackTrace();
            showOptionDialog(0, msgArr[6]);
        } catch (Exception exception) {
            exception.printStackTrace();
            showOptionDialog(0, msgArr[7]);
        }
    }

    /**
     * Resolves an auth token for the account. A thrown exception is treated the same as a null
     * token. On success the account id is saved to googleid.dat so the next launch skips the
     * account list, the token goes to BattleHelper, and settle() continues the login. On failure
     * an error box is shown instead.
     */
    private void handleGoogleId(String accountId) {
        try {
            authToken = ResourceStorage.getAuthToken(accountId);
        } catch (Exception exception) {
            authToken = null;
            if (DebugFlags.showFps) {
                GameLog.logThrowable(labels[10][0], exception);
            }
        }
        googleIdDialog.hide();
        if (authToken != null) {
            // getBytes() uses the platform default charset, the same one used by new String(...)
            // when the file is read back in onEvent.
            byte[] byteRet = accountId.getBytes();
            try {
                // A failed save is only printed, and login continues anyway.
                ResourceStorage.saveFile("googleid.dat", byteRet, 0, byteRet.length);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            BattleHelper.setToken(authToken);
            settle();
        } else {
            errorDialog = UiMessages.createTextBox(0, 3, labels[10], this);
            errorDialog.show(this);
            MiscUtil.showMessage(emptyText, labels[0][2]);
        }
    }

    /**
     * Handles the promo dialog. Confirming (event 1) opens promoUrl only when the first option is
     * focused, and closing (event 5) only plays the cancel sound.
     */
    private void handleMenuAction(int event, int element) {
        if (event == 1) {
            if (promoDialog.returnCode == 0 && promoDialog.focusIndex == 0) {
                System.out.println("cross promotion : launch browser");
                Platform.getInstance().handleCommand(1, new String[]{promoUrl, emptyText, emptyText, emptyText});
            }
        } else if (event == 5) {
            System.out.println("bimo CLOSE");
            SePlayer.instance.playByName("se_cancel2");
        }
    }

    /**
     * Shows the input-locked id dialog that handleGoogleId follows. Its event 14 is what triggers
     * the token lookup.
     */
    private void getIndex() {
        googleIdDialog = UiMessages.createTextBox(0, 0, labels[9], this);
        googleIdDialog.inputLocked = true;
        googleIdDialog.show(this);
        MiscUtil.showMessage(emptyText, emptyText);
    }

    /**
     * Continues login after a token is known. Maintenance blocks it at once on non-Android.
     * Otherwise the character list is built once from the scene's actors, and maintenance is
     * checked again after loading. No actors means an error is logged, with the message chosen by
     * accountStatus -1, and the method returns. boolValueW goes straight to the character list.
     * Otherwise a popup is shown with code 1 (login on close) or code 2 (character list on close).
     */
    private void settle() {
        if (!GameEngine.isAndroid && SystemData.instance.maintenance) {
            showOptionDialog(0, labels[4]);
        } else {
            if (saveDataList == null) {
                // The actors are loaded before the maintenance check, so that flag is read again
                // after the load.
                Actor[] actorArr = frame.loadActors();
                if (SystemData.instance.maintenance) {
                    showOptionDialog(0, labels[4]);
                    return;
                }
                if (actorArr == null || actorArr.length <= 0) {
                    if (SystemData.instance.accountStatus == -1) {
                        GameLog.logError(labels[22][0] + "\n" + labels[22][1], SystemData.instance.accountError);
                        return;
                    }
                    GameLog.logError(labels[11][0], SystemData.instance.accountError);
                    return;
                }
                saveDataList = new CharacterMenu(frame, actorArr);
                saveDataList.addListener(this);
                add(saveDataList);
            }
            // This check also covers the path where the list already existed, so a repeat call
            // still respects maintenance.
            if (!SystemData.instance.maintenance) {
                if (DebugFlags.showFps) {
                    System.out.println("会員情報フラグ:" + String.valueOf(SystemData.instance.sampleCount));
                }
                if (SystemData.instance.boolValueW) {
                    clearChildren();
                } else if (SystemData.instance.boolValueX) {
                    showOptionDialog(1, labels[2]);
                } else {
                    showOptionDialog(2, labels[3]);
                }
            } else {
                showOptionDialog(0, labels[4]);
            }
        }
    }

    /**
     * Sets the two static flags just before this widget hides itself in favour of the character
     * list.
     */
    private void hideNow() {
        ItemSelectMenu2.confirmEnabled = true;
        ItemListScreen2.sTutorialEnabled = true;
    }

    /**
     * Needs saveDataList to be built. Both callers, settle() and the code-2 popup close, are
     * reached only after settle() has created it. Turning off alwaysPaint stops the background
     * repainting while the character list is active.
     */
    private void clearChildren() {
        mainMenu.hide();
        saveDataList.show();
        alwaysPaint = false;
        SePlayer.instance.playByName("se_submit1");
    }

    /**
     * Yes/no dialog with two options, centred vertically and attached to mainMenu. returnCode 0
     * together with focus index 0 is what handleMenuAction treats as yes.
     */
    private DialogBox createPromoDialog() {
        DialogBox gameDialog = new DialogBox();
        gameDialog.returnCode = 0;
        gameDialog.setArrowMode(1);
        gameDialog.setStyle(UiMessages.defaultStyle);
        gameDialog.pressed = 3;
        gameDialog.setLines(labels[23]);
        gameDialog.setOptions(new Object[]{StringTable.lookup(39), StringTable.lookup(40)});
        gameDialog.posY2 = (CurrentFrame.getScreenHeight() - gameDialog.getHeight()) / 2;
        gameDialog.addListener(this);
        mainMenu.add(gameDialog);
        return gameDialog;
    }

    /**
     * Needs termsLines, which the constructor loads only when memberState is not "KK".
     */
    private void showTermsDialog() {
        showOptionDialog(4, termsLines[2]);
    }

    @Override
    public void onEvent(Element caller, int event, int element) {
        // Event 4 from any caller only restores the hint line, before any check on who sent it.
        if (event == 4) {
            MiscUtil.showMessage(emptyText, labels[0][2]);
        } else if (caller == errorDialog) {
            if (event == 1) {
                // Error box code 1 refreshes BattleHelper's tick. Code 2 opens the account list
                // built in the element-0 branch.
                if (errorDialog.returnCode == 1) {
                    BattleHelper.updateTick();
                }
                if (errorDialog.returnCode == 2) {
                    accountSelectDialog.show();
                    MiscUtil.showMessage(labels[0][0], emptyText);
                }
            }
        } else if (caller == accountSelectDialog) {
            if (event == 1) {
                // The chosen account name is stored first, because getIndex leads to
                // handleGoogleId(selectedId).
                selectedId = (String) accountSelectDialog.getValue();
                if (accountSelectDialog != null) {
                    accountSelectDialog.hide();
                }
                getIndex();
            }
        } else if (caller == googleIdDialog) {
            if (event == 14) {
                handleGoogleId(selectedId);
            }
        } else if (caller == mainMenu) {
            if (event == 1) {
                if (element == 0) {
                    // On Android without a token, login first tries the saved account id. If none
                    // is stored, it lists the device accounts. Other platforms, or an existing
                    // token, go straight to settle().
                    if (GameEngine.isAndroid && authToken == null) {
                        String authId;
                        try {
                            byte[] storedData = ResourceStorage.loadFile("googleid.dat");
                            if (storedData != null) {
                                authId = new String(storedData);
                            } else {
                                authId = null;
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                            authId = null;
                        }
                        if (authId != null) {
                            selectedId = authId;
                            getIndex();
                        } else {
                            try {
                                String[] accountNames = ResourceStorage.getAccountNames();
                                if (accountNames != null && accountNames.length > 0) {
                                    int itemCount2;
                                    int itemCount = accountNames.length;
                                    // Shows at most 8 rows: 12 accounts give 8 visible rows, 3
                                    // accounts give 3.
                                    if (itemCount > 8) {
                                        itemCount2 = 8;
                                    } else {
                                        itemCount2 = itemCount;
                                    }
                                    TextLabel2 listGroup = new TextLabel2(labels[8]);
                                    listGroup.alignment = 96;
                                    PanelFrame frame1 = new PanelFrame();
                                    int[] geometryCoords = frame1.getCoords();
                                    // The first frame coordinate is enlarged by the header height
                                    // plus 16 and the second by 6. labelOffset then moves the
                                    // header up by its height plus 6, so it sits above the rows.
                                    frame1.setBounds(geometryCoords[0] + listGroup.getHeight() + 16, geometryCoords[1] + 6, geometryCoords[2], geometryCoords[3]);
                                    accountSelectDialog = new SelectList(accountNames, itemCount2, 0, 6, frame1, 0);
                                    accountSelectDialog.width = UiTheme.gameHeight - 4;
                                    accountSelectDialog.setAlpha(255);
                                    listGroup.width = accountSelectDialog.getWidth();
                                    accountSelectDialog.setHeaderView(listGroup);
                                    accountSelectDialog.labelOffset = -listGroup.getHeight() - 6;
                                    accountSelectDialog.setPosition((CurrentFrame.getScreenWidth() - accountSelectDialog.getWidth()) / 2, (CurrentFrame.getScreenHeight() - accountSelectDialog.getHeight()) / 2);
                                    accountSelectDialog.setEdges(4, 1, 2, 2);
                                    accountSelectDialog.addListener(this);
                                    add(accountSelectDialog);
                                    // The account list is added hidden. This error box (code 2)
                                    // must be confirmed before onEvent shows the list.
                                    errorDialog = UiMessages.createTextBox(0, 2, labels[7], this);
                                    errorDialog.show(this);
                                } else {
                                    // No accounts: error box code 1, whose confirm refreshes the
                                    // tick.
                                    errorDialog = UiMessages.createTextBox(0, 1, labels[6], this);
                                    errorDialog.show(this);
                                }
                            } catch (Exception exception) {
                                GameLog.logError(labels[12][0], exception);
                            }
                        }
                    } else {
                        settle();
                    }
                } else if (element == 1) {
                    cashMenu.show();
                    MiscUtil.showMessage(labels[0][0], emptyText);
                } else if (element == 2) {
                    itemMenu.show();
                    MiscUtil.showMessage(labels[0][0], emptyText);
                } else if (element == 3) {
                    // Without an "MK" or "TR" state, item 3 opens a platform page, using command 1
                    // on devices and 14 on the emulator. With one of those states it opens the
                    // purchase list in variant 0.
                    if (!memberState.equals("MK") && !memberState.equals("TR")) {
                        if (!GameEngine.isEmulator) {
                            Platform.getInstance().handleCommand(1, new String[]{GameTuusinUtil.gameId, GameTuusinUtil.gameId, GameTuusinUtil.ticket, GameTuusinUtil.locale});
                        } else {
                            Platform.getInstance().handleCommand(14, new String[]{GameTuusinUtil.gameId, GameTuusinUtil.ticket, GameTuusinUtil.gameId, GameTuusinUtil.locale});
                        }
                    } else {
                        System.out.println("WEBへ");
                        MiscUtil.showMessage(StringTable.lookup(333), StringTable.lookup(334));
                        // bringToFront builds mainDialog and menuList anew, and both must then be
                        // shown.
                        bringToFront(0);
                        mainDialog.show();
                        menuList.show();
                    }
                } else if (element == 6) {
                    if (!GameEngine.isEmulator) {
                        Platform.getInstance().handleCommand(1, new String[]{GameTuusinUtil.country, GameTuusinUtil.ticket, GameTuusinUtil.gameId, GameTuusinUtil.locale});
                    } else {
                        Platform.getInstance().handleCommand(14, new String[]{GameTuusinUtil.country, GameTuusinUtil.ticket, GameTuusinUtil.gameId, GameTuusinUtil.locale});
                    }
                } else if (element == 4) {
                    if (!memberState.equals("MK") && !memberState.equals("TR")) {
                        if (!GameEngine.isEmulator) {
                            Platform.getInstance().handleCommand(1, new String[]{GameTuusinUtil.ticket, GameTuusinUtil.gameId, GameTuusinUtil.ticket, GameTuusinUtil.locale});
                        } else {
                            Platform.getInstance().handleCommand(14, new String[]{GameTuusinUtil.ticket, GameTuusinUtil.ticket, GameTuusinUtil.gameId, GameTuusinUtil.locale});
                        }
                    } else {
                        MiscUtil.showMessage(StringTable.lookup(333), StringTable.lookup(334));
                        bringToFront(1);
                        mainDialog.show();
                        menuList.show();
                    }
                } else if (element == 5) {
                    if (!GameEngine.isEmulator) {
                        Platform.getInstance().handleCommand(1, new String[]{GameTuusinUtil.sessionKey, GameTuusinUtil.gameId, GameTuusinUtil.ticket, GameTuusinUtil.locale});
                    } else {
                        Platform.getInstance().handleCommand(14, new String[]{GameTuusinUtil.sessionKey, GameTuusinUtil.ticket, GameTuusinUtil.gameId, GameTuusinUtil.locale});
                    }
                } else if (element == 10) {
                    // promoPending is set true in the constructor, so this branch shows the promo
                    // dialog. The sound-and-URL branch runs only if the flag is cleared.
                    if (promoPending) {
                        showPromoDialog();
                    } else {
                        SePlayer.instance.playByName("se_submit1");
                        if (promoUrlMode) {
                            Platform.getInstance().handleCommand(14, new String[]{promoUrl, emptyText, emptyText, emptyText});
                        } else {
                            Platform.getInstance().handleCommand(1, new String[]{promoUrl});
                        }
                    }
                } else if (element == 11) {
                    SePlayer.instance.playByName("se_submit2");
                    Platform.getInstance().handleCommand(16, null);
                }
            } else if (event == 9) {
                BattleHelper.updateTick();
            } else if (event == 6) {
                // Event 6 from the main menu moves the RadialMenu back to 2 pixels from the
                // bottom-right. showPromoDialog moves it to 60 pixels from the bottom.
                RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 2);
            }
        } else if (caller == this.saveDataList) {
            // The character list reports event 7 when it hands off, so the title screen hides
            // itself. Event 5 brings the title back, with the background repaint turned on again
            // and the main menu shown.
            if (event == 7) {
                hideNow();
                hide();
            } else if (event == 5) {
                alwaysPaint = true;
                refreshLayout();
                mainMenu.show();
            }
        } else if (caller == popupDialog) {
            if (event == 1) {
                // Confirming a code-1 popup disables the main menu so that it gets no input while
                // login starts on close.
                if (popupDialog.returnCode == 1) {
                    mainMenu.enabled = false;
                } else if (popupDialog.returnCode == 3) {
                    BattleHelper.updateTick();
                }
            } else if (event == 5) {
                // Closing dispatches on the popup's code. Code 2 opens the character list, and
                // code 1 logs in through the scene with the stored id and value and hides this
                // screen. The popup is always released afterwards.
                if (popupDialog.returnCode == 2) {
                    clearChildren();
                } else if (popupDialog.returnCode == 1) {
                    MiscUtil.showMessage(emptyText, emptyText);
                    frame.login(SystemData.instance.intValueY, SystemData.instance.stringValueZ);
                    hide();
                } else if (popupDialog.returnCode == 4) {
                }
                popupDialog.release();
                popupDialog = null;
            }
        } else if (caller == promoDialog) {
            handleMenuAction(event, element);
        } else if (caller == itemMenu) {
            if (event == 11) {
                itemMenu.findTopFocusable();
            }
        } else if (caller == rootMenu && event == 5) {
            // && binds tighter than ||, so this is true whenever memberState is "KK". With the
            // debug flag on, "TR" and "MK" also get the plain main menu. Every other state opens
            // mainDialog, which is built only for "OK", "NG", "TI", or later by bringToFront.
            if (DebugFlags.showFps && (memberState.equals("TR") || memberState.equals("MK") || memberState.equals("KK")) || memberState.equals("KK")) {
                mainMenu.show();
            } else {
                mainDialog.show();
                mainDialog.selectIndex(0);
            }
            MiscUtil.showMessage(emptyText, labels[0][2]);
            SystemData instance = SystemData.instance;
            // After startup, the three client values are added to the item list. If they changed,
            // the main menu is reset and the list pops up at once with a short 100 ms animation.
            if (instance.startupDone) {
                itemMenu.appendText(instance.clientId, UiTheme.colorGold);
                itemMenu.appendText(instance.clientKey, UiTheme.colorGold);
                itemMenu.appendText(instance.clientToken, UiTheme.colorWhite);
                if (instance.startupChanged) {
                    mainMenu.resetToStart();
                    itemMenu.setXEdge(-1);
                    itemMenu.setDuration(100);
                    itemMenu.show();
                    MiscUtil.showMessage(labels[0][1], emptyText);
                }
            }
        } else if (caller == mainDialog) {
            // returnCode 0 marks the membership dialogs from the constructor. Index 0 buys
            // membership, with fixed arguments for "OK" and different ones for "NG" and "TI".
            // Event 8 switches to the terms for "MK" and "TR".
            if (mainDialog.returnCode == 0) {
                if (event == 1) {
                    if (mainDialog.getIndex() == 0) {
                        if (memberState.equals("OK")) {
                            tryMarket(0, 0, StringTable.lookup(335), true);
                        } else if (memberState.equals("NG") || memberState.equals("TI")) {
                            tryMarket(300, 315, StringTable.lookup(336), true);
                        }
                    } else if (mainDialog.getIndex() == 1) {
                        switch (menuMode) {
                            case 0:
                            case 1:
                            case 2:
                                BattleHelper.updateTick();
                                break;
                            default:
                                break;
                        }
                    }
                } else if (event == 8 && (memberState.equals("MK") || memberState.equals("TR"))) {
                    System.out.println("左キー押した");
                    mainDialog.hide();
                    showTermsDialog();
                }
            } else if (mainDialog.returnCode == 2 || mainDialog.returnCode == 3) {
                if (event == 1) {
                    int selectedIndex = menuList.getIndex();
                    if (selectedIndex == 0) {
                        tryMarket(5000, 5250, StringTable.lookup(337), false);
                    } else if (selectedIndex == 1) {
                        tryMarket(2000, 2100, StringTable.lookup(338), false);
                    } else if (selectedIndex == 2) {
                        tryMarket(1000, 1050, StringTable.lookup(339), false);
                    } else if (selectedIndex == 3) {
                        tryMarket(500, 454, StringTable.lookup(340), false);
                    } else if (selectedIndex == 4) {
                        tryMarket(100, 105, StringTable.lookup(341), false);
                    } else if (selectedIndex == 5) {
                        if (mainDialog.returnCode == 2) {
                            Platform.getInstance().handleCommand(1, new String[]{GameTuusinUtil.gameId, GameTuusinUtil.gameId, GameTuusinUtil.ticket, GameTuusinUtil.locale});
                        } else {
                            Platform.getInstance().handleCommand(1, new String[]{GameTuusinUtil.ticket, GameTuusinUtil.gameId, GameTuusinUtil.ticket, GameTuusinUtil.locale});
                        }
                    }
                } else if (event == 8) {
                    menuList.hide();
                    mainDialog.hide();
                } else if (event == 9) {
                    showOptionDialog(0, termsLines[2]);
                }
            }
        }
    }

    @Override
    protected void paint(Canvas2 canvas2) {
        int alpha;
        // The sine argument runs from 0 to 90 over the duration. With the 500 ms duration and 250
        // ms elapsed, it is 45. State 1 uses the curve directly, state 2 mirrors it as 255 minus
        // the value, and any other state draws fully opaque.
        alpha = (int) (255.0F * MathUtil.sin(getElapsed() * 90 / getDuration()));
        if (getState() != 1) {
            if (getState() == 2) {
                alpha = 255 - alpha;
            } else {
                alpha = 255;
            }
        }
        background.setAlpha(alpha);
        if (!UiTheme.isWideScreen) {
            // Centred horizontally. The texture's extra height beyond the game area is split above
            // and below it. For example, with contentTop 80, texture height 700 and game height
            // 640, the texture is drawn at y 50.
            canvas2.drawTexture(background, (CurrentFrame.getScreenWidth() - background.getTexWidth()) / 2, contentTop - (background.getTexHeight() - UiTheme.gameHeight) / 2);
            PopupRenderer.drawSideBars(alpha, canvas2);
        } else {
            // On wide screens the whole texture is stretched over the full screen, and no side
            // bars are drawn.
            canvas2.drawTextureTransformed(background, 0, 0, screenWidth, screenHeight, 0, 0, background.getTexWidth(), background.getTexHeight());
        }
    }

    /**
     * Needs promoDialog, which exists only when the config was ready at construction. Selects the
     * first option and moves the RadialMenu to 60 pixels above the bottom-right before showing the
     * dialog.
     */
    public void showPromoDialog() {
        promoDialog.selectIndex(0);
        RadialMenu.pathingOn = true;
        RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 60);
        promoDialog.show();
        System.out.println("show bimo dialog");
        SePlayer.instance.playByName("se_submit2");
    }

    @Override
    public void release() {
        super.release();
        // Unloads the sprite group the constructor loaded.
        SpriteBank.unloadGroup(5);
    }

    @Override
    public void show() {
        super.show();
        // The intro is shown after this widget. Its close event (5) is what reveals the menu or
        // the membership dialog.
        rootMenu.show();
    }
}
