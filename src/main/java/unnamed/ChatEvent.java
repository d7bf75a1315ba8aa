/*
 * Runs a chain of dialogs around a shared list of request entries held in
 * PendingRequests.instance. Each constructor pushes a first dialog. tick reads the tag of the
 * focused child and the input, then moves to the next step by removing and adding dialogs. Dialogs
 * pass the target as an Object[] of {Integer id, String name} in their data. pendingJob holds an
 * outstanding asynchronous result, polled with isDone on tags 60 and 110. When no child remains,
 * the group takes itself off its parent.
 */
package unnamed;

public class ChatEvent extends Group
{
  /**
   * Set when a request is sent and cleared once its result has been read; tags 60 and 110
   * dereference it, so they must only be reached after it is set.
   */
  IntValue pendingJob;
  PendingRequests state;
  /**
   * Mode 1 turns a confirmed row of the table into a selection; any other value opens a per-row
   * submenu.
   */
  int mode;
  public boolean allowEmptyName = false;
  public String selectedName;
  /**
   * Holds the entry id taken from the chosen row's data, not its position in the arrays.
   */
  public int selectedIndex;
  /**
   * When set and the list is empty, a message is shown instead of the table.
   */
  public boolean showIntro;

  /**
   * If the state is already flagged, the prompt opens at once; otherwise a tag-1000 waiting title
   * carries the target until tick sees state.loaded and calls showRecruit.
   */
  public ChatEvent(int playerId, String playerName)
  {
    state = PendingRequests.instance;
    if (state.flagged)
    {
      showRecruit(playerId, playerName);
    }
    else
    {
      bringToFront(1000).data = new Object[]
        {
          new Integer(playerId), playerName
        };
      state.resetLoaded();
    }
    show();
  }

  public ChatEvent(final int _playerId, final String playerName, String arg2)
  {
    state = PendingRequests.instance;
    // Tag 200 is answered in tick through onResult, which reads the id and name stored below.
    DialogBox loc_1 = UiFactory.newDialog(200, this, GeneralUtil.replaceFirst(StringTable.lookup(373), "$Player", playerName));
    loc_1.closing = true;
    loc_1.data = new Object[]
      {
        new Integer(_playerId), playerName
      };
    show();
  }

  public ChatEvent(String arg1, int arg2)
  {
    state = PendingRequests.instance;
    // Codes 0 to 4 and any other value substitute the name into a message; code 5 shows a message
    // without it. For example, arg2 == 2 picks text 377 with "$Player" replaced.
    DialogBox loc_1 = (arg2 == 0 ? createMessage(GeneralUtil.replaceFirst(StringTable.lookup(374), "$Player", arg1)) : (arg2 == 1 ? createMessage(GeneralUtil.replaceFirst(StringTable.lookup(375), "$Player", arg1)) : (arg2 == 2 ? createMessage(GeneralUtil.replaceFirst(StringTable.lookup(377), "$Player", arg1)) : (arg2 == 3 ? createMessage(GeneralUtil.replaceFirst(StringTable.lookup(379), "$Player", arg1)) : (arg2 == 4 ? createMessage(GeneralUtil.replaceFirst(StringTable.lookup(379), "$Player", arg1)) : (arg2 == 5 ? createMessage(StringTable.lookup(380)) : createMessage(GeneralUtil.replaceFirst(StringTable.lookup(381), "$Player", arg1))))))));
    loc_1.closing = true;
    show();
  }

  /**
   * arg1 is attached only after the tag-20 loading title is created and shown.
   */
  public ChatEvent(final Group arg1, final int arg2, boolean arg3)
  {
    mode = arg2;
    state = PendingRequests.instance;
    showIntro = arg3;
    showMenu();
    show();
    arg1.add(this);
  }

  /**
   * Shows a title with the given tag and clears state.loaded, so the tick branch for that tag
   * waits until fresh data has arrived.
   */
  private DialogBox bringToFront(final int arg1)
  {
    DialogBox loc_2 = UiFactory.newCenteredTitle(arg1, this, StringTable.lookup(382));
    loc_2.show();
    state.resetLoaded();
    return loc_2;
  }

  private void showRecruit(final int _playerId, final String playerName)
  {
    DialogBox loc_1;
    // A full list (150 or more entries, once loaded) gets a tag-300 notice; otherwise a tag-100
    // choice whose focus index becomes the yes/no flag of sendFlaggedRequest.
    if (state.loaded && state.entryCount >= 150)
    {
      loc_1 = UiFactory.newCenteredTitleAt(300, this, GeneralUtil.replaceFirst(StringTable.lookup(376), "$Player", playerName));
    }
    else
    {
      loc_1 = UiFactory.newDialog(100, this, GeneralUtil.replaceFirst(StringTable.lookup(372), "$Player", playerName));
    }
    loc_1.closing = true;
    loc_1.data = new Object[]
      {
        new Integer(_playerId), playerName
      };
    show();
  }

  private void tryRecruit(int _playerId, String playerName)
  {
    // The count check runs first, so tryRequest is never called when 150 or more entries exist.
    if (state.entryCount >= 150)
    {
      createMessage(StringTable.lookup(378));
    }
    else
    {
      boolean loc_1 = state.tryRequest(_playerId, playerName);
      if (!loc_1)
      {
        createMessage(StringTable.lookup(397));
      }
    }

  }

  private void onResult(Element arg1)
  {
    // The answered tag-200 dialog is removed before anything else is pushed.
    UiFactory.removeLastChild(this);
    int loc_1 = ((DialogBox) arg1).focusIndex;
    // Focus index 0 is the accepting choice; any other index just closes the dialog.
    if (loc_1 == 0)
    {
      int loc_2 = (Integer) ((Object[]) arg1.data)[0];
      String loc_3 = (String) ((Object[]) arg1.data)[1];
      // Flagged state skips the reload; otherwise a tag-1100 title waits for state.loaded before
      // tryRecruit.
      if (state.flagged)
      {
        tryRecruit(loc_2, loc_3);
      }
      else
      {
        bringToFront(1100).data = new Object[]
          {
            new Integer(loc_2), loc_3
          };
        state.resetLoaded();
      }
    }
  }

  private void showStatusTable()
  {
    // Builds a header list and an entry list, both tagged 30, so tick handles either under the
    // same branch.
    SelectList loc_3;
    Group loc_1 = UiFactory.findComponent(0, this);
    if (!Colors.isWideScreen)
    {
      loc_3 = UiFactory.newList(30 , loc_1, 0, 0, 86);
    }
    else
    {
      loc_3 = UiFactory.newList(30 , loc_1, 0, Colors.centeredY, 64);
    }
    // The first row shows the count against the 150 limit; the second holds the column titles.
    UiFactory.newLink(1, loc_3, GeneralUtil.padRight(StringTable.lookup(384), 12) + GeneralUtil.padRight(state.entryCount + " / 150", 12));
    UiFactory.newLink(0, loc_3, GeneralUtil.padRight(StringTable.lookup(385), 12) + GeneralUtil.padRight(StringTable.lookup(386), 6) + GeneralUtil.padRight("Lv", 4) + GeneralUtil.padRight(StringTable.lookup(387), 12));
    // A negative cursor style is set on the header list, which only labels the columns.
    loc_3.cursorStyle = -1;
    loc_3.layoutWithSize(2, 220, 14);
    SelectList loc_4;
    // The entry list is placed right under the header: its y is the header's posY plus its height,
    // so a header at 86 with height 40 puts the entries at 126.
    if (!Colors.isWideScreen)
    {
      int loc_2 = loc_3.posY;
      loc_4 = UiFactory.newList(30 , loc_1, 0, 0, loc_3.height + loc_2);
    }
    else
    {
      int loc_2 = Colors.centeredY;
      int loc_6 = loc_3.posY;
      loc_4 = UiFactory.newList(30 , loc_1, 0, loc_2, loc_3.height + loc_6);
    }
    loc_4.hidden = true;
    String[][] loc_7 = UiStrings.getStrings(12);
    int loc_9 = 0;
    // One row per entry, in array order: name, job, value and label, each padded to a fixed column
    // width.
    while (loc_9 < state.entryCount)
    {
      String loc_8;
      String loc_11;
      String loc_10;
      // With vibrationEnabled the job column shows a one-letter initial; otherwise it shows the
      // short name. Both index the job tables by entryFlags.
      if (GameEngine.vibrationEnabled)
      {
        char loc_12 = BattleConfig.defaults.jobInitials[state.entryFlags[loc_9]];
        loc_10 = state.entryLabels[loc_9];
        // A null or empty label falls back to the default text from row 3 of string table 12.
        if (loc_10 == null || loc_10.equals(""))
        {
          loc_10 = loc_7[3][0];
        }
        loc_11 = GeneralUtil.padRight(state.entryNames[loc_9], 12) + GeneralUtil.padRight("" + loc_12, 6) + GeneralUtil.padRight("" + state.entryValues[loc_9], 4) + GeneralUtil.padRight(loc_10, 12);
        // The entry id is stored on the link so tick can find the entry again after a choice.
        UiFactory.newLink(0, loc_4, loc_11).data = new Integer(state.entryIds[loc_9]);
      }
      else
      {
        loc_8 = BattleConfig.defaults.jobShortNames[state.entryFlags[loc_9]];
        loc_10 = state.entryLabels[loc_9];
        if (loc_10 == null || loc_10.equals(""))
        {
          loc_10 = loc_7[3][0];
        }
        loc_11 = GeneralUtil.padRight(state.entryNames[loc_9], 12) + GeneralUtil.padRight("" + loc_8, 6) + GeneralUtil.padRight("" + state.entryValues[loc_9], 4) + GeneralUtil.padRight(loc_10, 12);
        UiFactory.newLink(0, loc_4, loc_11).data = new Integer(state.entryIds[loc_9]);
      }
      ++loc_9;
    }
    loc_4.layoutWithSize(8, 220, 14);
  }

  DialogBox createMessage(String arg1)
  {
    // Tag 1: the plain message is closed by the menu key in tick.
    DialogBox loc_1 = UiFactory.newCenteredTitleAt(1, this, arg1);
    loc_1.show();
    return loc_1;
  }

  void showMenu()
  {
    bringToFront(20);
  }

  @Override
  public void tick()
  {
    // Only the first matching branch runs on each tick; unmatched states fall through to the base
    // tick.
    InputState loc_1 = InputState.instance;
    Element loc_2 = findFocusTarget();
    SelectList loc_4;
    if (loc_2.tag == 1 && loc_1.isMenuPressed())
    {
      UiFactory.removeLastChild(this);
    }
    else if (loc_2.tag == 11 && loc_1.isActionPressed())
    {
      UiFactory.removeLastChild(this);
    }
    else if (loc_2.tag == 11 && loc_1.isMenuPressed())
    {
      showMenu();
    }
    else if (loc_2.tag == 20 && state.loaded)
    {
      // The table is shown only after state.loaded; markBusy flags the state so later recruit
      // steps skip reloading.
      markBusy();
      UiFactory.removeLastChild(this);
      if (showIntro && state.entryCount == 0)
      {
        createMessage(StringTable.lookup(383));
      }
      else
      {
        showStatusTable();
      }
    }
    else if (loc_2.tag == 30 && loc_1.isSpecialTriggered())
    {
      UiFactory.removeLastChild(this);
    }
    else if (loc_2.tag == 30 && loc_1.isMenuPressed())
    {
      loc_4 = (SelectList) loc_2;
      Element loc_5 = UiFactory.getComponentState(loc_4);
      if (mode == 1)
      {
        if (loc_5 != null)
        {
          int loc_6 = (Integer) loc_5.data;
          // Maps the entry id back to its array position, searching only the first entryCount
          // slots.
          int loc_9 = GeneralUtil.indexOfIntRequired(state.entryIds, 0, state.entryCount, loc_6);
          // An entry with an empty label can be chosen only if allowEmptyName is set; otherwise a
          // message is shown and the table stays open.
          if (allowEmptyName || state.entryLabels[loc_9].length() != 0)
          {
            selectedIndex = loc_6;
            selectedName = state.entryNames[loc_9];
            UiFactory.removeLastChild(this);
          }
          else
          {
            createMessage(StringTable.lookup(388));
          }
        }
      }
      else if (loc_5 != null)
      {
        // The submenu is offset from the chosen row and carries its entry id in data, so the
        // tag-50 confirmation can read it.
        SelectList loc_8 = UiFactory.newList(40, this, 0, loc_5.getX() + loc_5.height, loc_5.getY() + loc_5.height);
        UiFactory.newLink(41, loc_8, StringTable.lookup(389));
        loc_8.hideNow();
        loc_8.data = loc_5.data;
      }
    }
    else if (loc_2.tag == 40 && loc_1.isSpecialTriggered())
    {
      UiFactory.removeLastChild(this);
    }
    else if (loc_2.tag == 40 && loc_1.isMenuPressed())
    {
      loc_4 = (SelectList) loc_2;
      Element loc_10 = UiFactory.getComponentState(loc_4);
      if (loc_10.tag == 41)
      {
        UiFactory.removeLastChild(this);
        DialogBox loc_14 = UiFactory.newDialog(50, this, StringTable.lookup(390));
        loc_14.data = (loc_2).data;
      }
    }
    else if (loc_2.tag == 50 && loc_1.isMenuPressed())
    {
      // Focus index 0 means confirm; the id was copied down from the submenu.
      int loc_12 = ((DialogBox) loc_2).focusIndex == 0 ? 1 : 0;
      int loc_16 = (Integer) ((DialogBox) loc_2).data;
      UiFactory.removeLastChild(this);
      if (loc_12 != 0)
      {
        pendingJob = state.requestInfo(loc_16);
        if (pendingJob != null)
        {
          // Tag 60 waits in tick until pendingJob is done.
          UiFactory.newCenteredTitle(60, this, StringTable.lookup(391));
        }
        else
        {
          createMessage(StringTable.lookup(392));
        }
      }
    }
    else if (loc_2.tag == 60 && pendingJob.isDone())
    {
      UiFactory.removeLastChild(this);
      // A zero result removes the waiting title and the child below it, then reopens the loading
      // step, which rebuilds the table from reloaded data.
      if (pendingJob.getIntValue() == 0)
      {
        UiFactory.removeLastChild(this);
        showMenu();
      }
      else
      {
        createMessage(StringTable.lookup(393));
      }
      pendingJob = null;
    }
    else if (loc_2.tag == 100 && loc_1.isMenuPressed())
    {
      boolean loc_3 = ((DialogBox) loc_2).focusIndex == 0;
      int loc_17 = (Integer) ((Object[]) (loc_2).data)[0];
      String loc_18 = (String) ((Object[]) (loc_2).data)[1];
      UiFactory.removeLastChild(this);
      // Focus index 0 is passed as the flag. The slot is removed only when a job was created, and
      // tag 110 then polls that job.
      pendingJob = state.sendFlaggedRequest(loc_17, loc_18, loc_3);
      if (pendingJob != null)
      {
        state.removeSlotById(loc_17);
        UiFactory.newCenteredTitle(110, this, StringTable.lookup(394));
      }
      else
      {
        createMessage(StringTable.lookup(395));
      }
    }
    else if (loc_2.tag == 110 && pendingJob.isDone())
    {
      UiFactory.removeLastChild(this);
      if (pendingJob.getIntValue() == 0)
      {
        createMessage(StringTable.lookup(396));
      }
      else
      {
        createMessage(StringTable.lookup(397));
      }
      pendingJob = null;
    }
    else if (loc_2.tag == 300 && loc_1.isMenuPressed())
    {
      int loc_19 = (Integer) ((Object[]) (loc_2).data)[0];
      String loc_20 = (String) ((Object[]) (loc_2).data)[1];
      UiFactory.removeLastChild(this);
      // The returned job is not polled here; only whether one was created matters.
      boolean loc_23 = state.sendFlaggedRequest(loc_19, loc_20, true) != null;
      pendingJob = null;
      if (loc_23)
      {
        state.removeSlotById(loc_19);
      }
      else
      {
        createMessage(StringTable.lookup(395));
      }
    }
    else if (loc_2.tag == 1000 && state.loaded)
    {
      markBusy();
      int loc_21 = (Integer) ((Object[]) (loc_2).data)[0];
      String loc_22 = (String) ((Object[]) (loc_2).data)[1];
      UiFactory.removeLastChild(this);
      showRecruit(loc_21, loc_22);
    }
    else if (loc_2.tag == 1100 && state.loaded)
    {
      markBusy();
      int loc_21 = (Integer) ((Object[]) (loc_2).data)[0];
      String loc_22 = (String) ((Object[]) (loc_2).data)[1];
      UiFactory.removeLastChild(this);
      tryRecruit(loc_21, loc_22);
    }
    else if (loc_2.tag == 200 && loc_1.isMenuPressed())
    {
      onResult(loc_2);
    }
    else
    {
      super.tick();

    }
    // Runs after every branch, so the group leaves its parent as soon as the last dialog is
    // removed.
    if (getChildCount() == 0)
    {
      parent.remove(this);
    }
  }

  void markBusy()
  {
    // Once set, the constructors and onResult skip the loading step and go straight to the
    // request.
    state.flagged = true;
  }
}
