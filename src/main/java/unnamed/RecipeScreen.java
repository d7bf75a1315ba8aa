/*
 * Runs a recipe screen over a loaded RecipeTable. A ChoiceScreen menu leads to a paged
 * OptionSelector of recipe names, then a dialog of possible rewards, then slot-by-slot gathering
 * of ingredients from Inventory2, and finally a command built by BattleHelper whose result is
 * shown. onEvent drives the flow, dispatching on which widget sent the event and its type. paint
 * polls asynchronous readiness of the recipe data and the process result, and animates fades and
 * the title slide. selectedIndex picks the recipe, and updateRecipeInfo fills the five per-slot
 * arrays. nextStep walks stepIndex across slots, appending to the parallel
 * chosenItems/chosenCounts vectors that hideNow turns into arrays.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class RecipeScreen extends AnimatedWidget implements SelectionListener
{
  /**
   * selectedIndex is the absolute recipe index (page*10 + row); cost is that recipe's money
   * requirement.
   */
  private int selectedIndex, cost, stepIndex, allocatedTotal;
  private boolean canAfford, needsSelection, waitingForProcess;
  private ObjectValue processResult;
  private int startTick;
  /**
   * Both count 0..3, one step per paint, and feed a sine-eased alpha or slide position.
   */
  private int fadeTicks, slideStep;
  
  /**
   * Parallel to typeNames, which is texts row 3: the index of a matching id gives the label for a
   * slot that asks for a type of item.
   */
  private static final byte[] itemTypeIds = {1, 2, 3, 10, 11, 12, 13, 14, 15};
  
  private String[] statLabels;
  private LineShape framePanel = new LineShape(0, 0, 180, 0, Colors.colorOliveDark, 1);
  
  /**
   * Candidate stacks for the slot currently chosen by hand; allocatedCounts and maxCounts are
   * indexed the same way.
   */
  private Vector selectedItems = new Vector();
  /**
   * chosenCounts.elementAt(i) is how many units are taken from chosenItems.elementAt(i).
   */
  private Vector chosenItems   = new Vector();
  private Vector chosenCounts  = new Vector();
  /**
   * requiredTypes, slotRequired, slotAvailable, slotNames and slotLocked are indexed by recipe
   * slot and sized for five slots.
   */
  private int[]  allocatedCounts, maxCounts, requiredTypes, slotRequired, slotAvailable;
  private String[] slotNames;
  private boolean[] slotLocked;
  
  private DialogBox progressWidget, detailList, stepPanel, hintPanel, resultPanel;
  private ScrollableList selectionPanel;
  private ItemSelectMenu2 itemSelectionList;
  
  /**
   * Rows of this table are picked by fixed indexes all through the class; rows 0 to 3 give menu
   * titles, submenus and type names.
   */
  private String[][] texts = MiscUtil.loadTable("ui/txt/rc_menu.txt", FileSystem.getInstance());
  private String[] menuTitles = texts[0];
  private String[][] subMenuTexts = {texts[1], texts[2]};
  private String[] typeNames = texts[3];
  private Texture2[] icons, sidebarIcons;
  private boolean awaitingDetail, listVisible, fadingOut, detailVisible, dismissRequested;
  private String infoFileName = "rc_info.txt";
  
  private OptionSelector categoryList;
  private RecipeTable recipeData;
  private ChoiceScreen menuWidget;
  private TitleBarPanel background;
  // Top of the panel area below the title bar, taken from the background's bounds.
  private int offsetY;
  
  /**
   * Loads sprite groups 19 and 5, which release() unloads, and reads the recipe table named by
   * name from the current area's map data. On IOException it logs and goes on with the table as it
   * stands. icons[6] is kept for the title drawn in paint.
   */
  public RecipeScreen(String name)
  {
    GameEngine.runGcIfAllowed();
    
    SpriteBank.loadGroup(19);
    this.icons = SpriteBank.getGroup(19);
    sidebarIcons = new Texture2[] { icons[0], icons[1], icons[2], icons[3], icons[4], icons[5] };
    SpriteBank.loadGroup(5);
    
    recipeData = new RecipeTable();
    try { recipeData.load(FieldScene.current.areaMapData, name); }
    catch (IOException ex) {
      ex.printStackTrace();
      GameEngine.logException(StringTable.lookup(250), ex);
    }
    
    menuWidget = new ChoiceScreen(menuTitles, subMenuTexts, infoFileName, this, this);
    background = new TitleBarPanel(new TextLabel2(texts[0][0]), Colors.font.getLineHeight()); 
    offsetY = background.getOffsets()[0];
    requiredTypes = new int[5];
    slotNames = new String[5];
    slotRequired = new int[5]; slotAvailable = new int[5]; slotLocked = new boolean[5];
  }
  
  private DialogBox createButton(int dx, int dy, Object content) {
    return UiMessages.createPositionedTextBox(dx, dy, content, this, this);
  }
  
  /**
   * Fills the list with up to ten recipe names for a page; with 25 recipes, page 2 shows recipes
   * 20 to 24.
   */
  private void bringToFront(int page)
  {
    categoryList.clearItems();
    int start = page * 10;
    int last  = start + 10;
    if (last > recipeData.count) last = recipeData.count;
    for (; start < last; ++start) {
      TextLabel2 label = new TextLabel2(recipeData.names[start], 221, 14);
      label.insetTop = 2;
      categoryList.addItem((Object) label);
    }
  }
  
  /**
   * Equipped stacks never qualify. Kind 0 accepts any stack. Any other kind accepts only noStack
   * items: kind 1 any, kind 2 materials, kind 3 any category-2 equipment, and kinds 10 to 15 one
   * equipment subtype each. Other kinds give false.
   */
  private boolean isEligible(ItemStack stack, int kind)
  {
    boolean eligible = false;
    if (!Inventory2.instance.isEquipped(stack)) {
      if      (kind == 0) eligible = true;
      else if (stack.item.noStack) {
        if   (kind == 1 || (kind == 2 && stack.isMaterial())) eligible = true;
        else if (EquipTypes.getItemCategory(stack.item) == 2 && (
             kind == 3 || (kind == 14 && stack.asEquip().kind == EquipTypes.SUBTYPE_A1)
                || (kind == 15 && stack.asEquip().kind == EquipTypes.SUBTYPE_A2)
                || (kind == 10 && stack.asEquip().kind == EquipTypes.SUBTYPE_A3)
                || (kind == 11 && stack.asEquip().kind == EquipTypes.SUBTYPE_A4)
                || (kind == 12 && stack.asEquip().kind == EquipTypes.SUBTYPE_A5)
                || (kind == 13 && stack.asEquip().kind == EquipTypes.SUBTYPE_A7))) {
                  eligible = true;
        }
      }
    }
    return eligible;
  }
  
  /**
   * Recursive walk over slots from stepIndex. A slot that is not locked is filled automatically
   * and the walk recurses. A locked slot stops the walk and opens an ItemSelectMenu2; onEvent
   * resumes it by incrementing stepIndex and calling nextStep again. Past the last slot, it shows
   * the chosen items for confirmation if any needed selection, else it submits at once.
   */
  private void nextStep()
  {
    int i, j, amountNeeded;
    if (stepIndex < recipeData.sizes[selectedIndex]) {
      if (!slotLocked[stepIndex]) {
        amountNeeded = slotRequired[stepIndex];
        for (i = 0; i < Inventory2.instance.items.size(); ++i) {
          ItemStack current = Inventory2.instance.items.getItem(i);
          // A stack matches on item id, must not be equipped, and must reach the slot's upgrade
          // flag when that flag is positive.
          if (current.item.itemId == recipeData.getItem(selectedIndex, stepIndex).itemId
              && !Inventory2.instance.isEquipped(current)
              && (recipeData.flags[selectedIndex][stepIndex] <= 0
                  || current.upgradeLevel >= recipeData.flags[selectedIndex][stepIndex])) {
            chosenItems.addElement(current);
            int quantity = current.getCount();
            // Takes whole stacks in inventory order until the amount is met. Needing 5 from stacks
            // of 3 and 4 takes 3, then 2.
            if (amountNeeded < quantity) quantity = amountNeeded;
            amountNeeded -= quantity;
            chosenCounts.addElement(new Integer(quantity));
            if (amountNeeded <= 0) break;
          }
        }
        // The step advances even when fewer units were found than required.
        ++stepIndex;
        nextStep();
      } else {
        allocatedTotal = 0;
        selectedItems.removeAllElements();
        Vector ownedQuantities = new Vector();
        
        ItemBag srcInventory = Inventory2.instance.items;
        for (j = 0; j < srcInventory.size(); ++j) {
          ItemStack item = srcInventory.getItem(j);
          if (isEligible(item, requiredTypes[stepIndex])) {
            int amount = item.getCount();
            // Units already committed from this stack by earlier slots are subtracted, so it is
            // not offered twice; i is reused as the index into chosenCounts.
            if ((i = chosenItems.indexOf(item)) >= 0)
              amount -= ((Integer) chosenCounts.elementAt(i)).intValue();
            if (amount > 0) {
              selectedItems.addElement(item);
              ownedQuantities.addElement(new Integer(amount));
            }
          }
        }
        maxCounts = new int[selectedItems.size()];
        allocatedCounts = new int[selectedItems.size()];
        for (j = 0; j < selectedItems.size(); ++j) maxCounts[j] = ((Integer) ownedQuantities.elementAt(j)).intValue();
        // Both branches build the same three prompt lines from texts row 12, either by
        // concatenation or by filling the required count into the row 12 template.
        if (GameEngine.vibrationEnabled) {
          stepPanel = createButton(0, 0, new String[] {
            texts[12][0], slotNames[stepIndex] + "  " + slotRequired[stepIndex] + texts[12][1], texts[12][2]});
        }
        else {
          String[] parts = MiscUtil.loadTextLineArgs("rc_menu.txt", new String[] {
            String.valueOf(slotRequired[stepIndex]), String.valueOf(slotRequired[stepIndex])}, 12); 
          stepPanel = createButton(0, 0, new String[] {
            parts[0], slotNames[stepIndex] + "  " + parts[1], parts[2]});
        }
        stepPanel.alwaysPaint = true;
        stepPanel.posY2 = offsetY + 35;
        // This screen listens to the list; its confirm, quantity and refresh events arrive in
        // onEvent under source == itemSelectionList.
        itemSelectionList = new ItemSelectMenu2(ItemSelectMenu2.MODE_VIEW, selectedItems, GameEngine.instance, new FramedPanel());
        itemSelectionList.setPosition(1, offsetY + 105);
        itemSelectionList.addListener((SelectionListener) this);
        itemSelectionList.setAlpha(223);
        itemSelectionList.caption.setAlpha(255);
        add(itemSelectionList);
        itemSelectionList.populateList(itemSelectionList.filterType = ItemSelectMenu2.FILTER_ALL);
        itemSelectionList.show();
      }
    } else {
      if (needsSelection) showSelectedItems();
      else                hideNow();
    }
  }
  
  /**
   * The panel is built once and reused. It lists only the chosen noStack items, each with its
   * count, and adds a confirm panel whose returnCode 2 is handled in onEvent.
   */
  private void showSelectedItems()
  {
    if (selectionPanel == null) {
      selectionPanel = new ScrollableList(24, 5, new FramedPanel());
      selectionPanel.addListener((SelectionListener) this);
      selectionPanel.scrollable = false;
      selectionPanel.setPosition((CurrentFrame.getScreenWidth() - selectionPanel.getWidth()) / 2, offsetY + 32);
      selectionPanel.setEdges(4, 4, 4, 4);
    }
    selectionPanel.settle();
    IconCache.loadSheets();
    for (int i = 0; i < chosenItems.size(); ++i) {
      ItemStack   stack = (ItemStack) chosenItems.elementAt(i);
      if (stack.item.noStack) {
        ItemCell cell = new ItemCell(stack, Colors.referenceCharWidth() * 24, Colors.font.getLineHeight());
        cell.setMode(ItemSelectMenu2.MODE_VIEW);
        cell.state = 0;
        cell.maxCount = ((Integer) chosenCounts.elementAt(i)).intValue();
        selectionPanel.addItem(cell);
      }
    }
    add(selectionPanel);
    selectionPanel.show();
    
    TextLabel2 label = new TextLabel2(texts[13]);
    label.alignment = 96;
    resultPanel = createButton(2, 2,
        new LinearContainer(new Object[] { label, framePanel}, new int[] { 8, 4 }, 1, 1));
    resultPanel.posY2 = offsetY + 116;
  }
  
  /**
   * Recomputes cost, affordability, wrapped notes and every slot field for selectedIndex. Returns
   * at once when no recipe is selected.
   */
  private void updateRecipeInfo()
  {
    int item, col, flag;
    if (selectedIndex >= 0) {
      canAfford = true;
      cost = recipeData.counts[selectedIndex];
      if (Inventory2.instance.getMoney() < cost) canAfford = false;
      statLabels = MiscUtil.wrapText(recipeData.notes[selectedIndex], 216, true);
  
      needsSelection = false;
      // All five slots are cleared first, so a shorter recipe shows no leftovers from a longer
      // one.
      for (item = 0; item < slotNames.length; ++item) {
        requiredTypes[item] = -1; slotNames[item] = null;
        slotRequired[item] = 0; slotAvailable[item] = 0; slotLocked[item] = false;
      }
  
      for (item = 0; item < recipeData.sizes[selectedIndex]; ++item) {
        requiredTypes[item] = recipeData.kinds[selectedIndex][item];
        // A nonzero kind means any eligible stack counts: the slot is locked for manual choice,
        // and availability sums all eligible stacks.
        if (requiredTypes[item] != 0) {
          slotLocked[item] = true;
          for (col = 0; col < itemTypeIds.length; ++col) {
            if (requiredTypes[item] == itemTypeIds[col]) { slotNames[item] = typeNames[col]; break; }
          }
          for (col = 0; col < Inventory2.instance.items.size(); ++col) {
            ItemStack stack = Inventory2.instance.items.getItem(col);
            if (isEligible(stack, requiredTypes[item])) {
              slotAvailable[item] = stack.getCount() + slotAvailable[item];
              if (stack.item.noStack) needsSelection = true;
            }
          }
        } else {
          ItemType current = recipeData.getItem(selectedIndex, item);
          if (current != null) {
            slotNames[item] = current.name;
            flag = recipeData.flags[selectedIndex][item];
            // Upgrade flag 2 turns the name into name + "+2" followed by the separator character.
            if (flag > 0) slotNames[item] = slotNames[item] + "+" + flag + Colors.separatorChar;
            for (col = 0; col < Inventory2.instance.items.size(); ++col) {
              ItemStack stack = Inventory2.instance.items.getItem(col);
              if (stack.item.itemId == current.itemId && (flag <= 0 || stack.upgradeLevel >= flag)) {
                if (!Inventory2.instance.isEquipped(stack)) 
                { slotAvailable[item] = stack.getCount() + slotAvailable[item]; continue; }
              }
            }
            if (current.noStack) needsSelection = true;
            // Specific equipment of subtypes A1 to A5 also forces manual selection, even though
            // its id is fixed.
            if (current instanceof EquipInfo) {
              col = ((EquipInfo)current).kind;
              if (col == EquipTypes.SUBTYPE_A1 || col == EquipTypes.SUBTYPE_A2 || col == EquipTypes.SUBTYPE_A3
                  || col == EquipTypes.SUBTYPE_A4 || col == EquipTypes.SUBTYPE_A5)
                slotLocked[item] = true;
            }
          }
        }
        slotRequired[item] = recipeData.amounts[selectedIndex][item];
        // canAfford ends false if money is short or any slot has fewer available than required.
        if (slotAvailable[item] < slotRequired[item]) canAfford = false;
      }
    }
  }
  
  /**
   * Builds the command from the chosen vectors. Counts are narrowed to byte, so each must fit in a
   * byte. Resetting TeikiController and snapshotting successCount lets paint wait for a newer
   * success before reading processResult. detailList must exist by now, since the flow begins from
   * it.
   */
  private void hideNow()
  {
    int count = chosenItems.size();
    ItemStack[] items = new ItemStack[count]; byte[] counts = new byte[count];
    for (int i = 0; i < count; ++i) {
      items[i] = (ItemStack) chosenItems.elementAt(i);
      counts[i] = (byte)((Integer) chosenCounts.elementAt(i)).intValue();
    }
    processResult = BattleHelper.createPartyCommand(recipeData, selectedIndex, count, items, counts);
    TeikiController.instance.reset();
    startTick = TeikiController.instance.successCount;
    waitingForProcess = true;
    progressWidget = UiMessages.createPositionedTextBox(0, 0, texts[14][0], this, this);
    progressWidget.inputLocked = true;
    progressWidget.posY2 = offsetY + 60;
    detailList.hide();
  }
  
  @Override
  public void onEvent(Element source, int type, int param)
  {
    // The menu's type 5 closes the screen. Type 1 with param 0 sets awaitingDetail, and paint
    // builds the recipe list once the data is ready; a hint box is recreated only if none is
    // showing.
    if (source == menuWidget) {
      if      (type == 5) hide();
      else if (type == 1 && param == 0) {
        awaitingDetail = true;
        if (hintPanel == null || hintPanel.isSettled()) {
          hintPanel = createButton(0, 0, texts[8][0]); hintPanel.inputLocked = true;
        }
      }
    }
    else if (source == categoryList) {
      // Type 4 starts fading the stat panel and background out.
      if      (type == 4) { fadingOut = true; listVisible = false; }
      else if (type == 1) {
        if (selectedIndex >= 0) {
          // A recipe with no reward items gets a message. Otherwise the dialog lists each reward
          // slot's name, amount and weight percentage.
          if (!recipeData.hasItems(selectedIndex)) resultPanel = createButton(0, 0, texts[9]);
          else {
            int count = recipeData.slotCounts[selectedIndex];
            LinearContainer[] choices = new LinearContainer[count];
            for (int i = 0; i < count; ++i) {
              TextLabel2 nameLabel = new TextLabel2(recipeData.getRewardItem(selectedIndex, i).name, 102, 15);
              byte minAmount = recipeData.minAmounts[selectedIndex][i];
              byte maxAmount = recipeData.maxAmounts[selectedIndex][i];
              String amount;
              // Equal bounds show one number; min 1 and max 3 show "1", the separator character,
              // then "3".
              if      (minAmount == maxAmount)
                amount = String.valueOf(maxAmount);
              else    amount = "" + minAmount + Colors.separatorChar + maxAmount;
              TextLabel2 amountLabel;
              if (GameEngine.vibrationEnabled) {
                amountLabel = new TextLabel2(amount + texts[12][1], 48, 15);
              } else {
                String[] parts = MiscUtil.loadTextLine("rc_menu.txt", amount, 12);
                amountLabel = new TextLabel2(parts[1], 48, 15);
              }
              amountLabel.alignment = 4;
              TextLabel2 weightLabel = new TextLabel2(recipeData.weights[selectedIndex][i] + "%", 30, 15);
              weightLabel.alignment = 4;
              choices[i] = new LinearContainer(new Object[] { nameLabel, amountLabel, weightLabel }, null);
            }
            LinearContainer list = new LinearContainer(choices, null, 1, 0);
            list.insetTop = 10; list.height = 64;
            detailList = createButton(0, 0, list);
            detailList.posY2 = offsetY + 34; detailList.autoClose = false;
            detailList.cancelable = true;
            // Clearing the selection and restarting slideStep lets paint slide the recipe title
            // in.
            categoryList.resetSelection(); detailVisible = true;
            dismissRequested = false; slideStep = 0;
          }
        }
      }
      else if (type == 10) {
        // countNonNull's result serves as the page number here and in type 2.
        bringToFront(categoryList.countNonNull());
      }
      else if (type == 2) {
        // Page 1 with row 3 selected gives recipe 13.
        selectedIndex = categoryList.countNonNull() * 10 + categoryList.getSelectedIndex();
        updateRecipeInfo();
      }
      else if (type == 6) { detailVisible = false; dismissRequested = true; }
    }
    else if (source == detailList) {
      // On confirm, an affordable recipe gets the text row 10 prompt; otherwise row 11 explains
      // that it cannot be made.
      if (type == 1) {
        if (canAfford) {
          TextLabel2 label = new TextLabel2(texts[10]);
          label.alignment = 96;
          LinearContainer composite = new LinearContainer(new Object[] { label, framePanel }, new int[] { 5, 3 }, 1, 1);
          resultPanel = createButton(2, 1, composite);
          resultPanel.posY2 = offsetY + 112;
        } else {
          resultPanel = createButton(0, 0, texts[11]);
        }
      }
    }
    else if (source == itemSelectionList) {
      if (type == 1) {
        if (itemSelectionList.getValue() != null) {
          // The first confirm only sets state 1. A second confirm, with state already 1, commits,
          // and only once the slot's requirement is met.
          if (itemSelectionList.animState != 1)
          { itemSelectionList.setState(1); }
          else
          {
            itemSelectionList.setState(2);
            if (allocatedTotal >= slotRequired[stepIndex]) {
              // Find all positive [item, selected]
              for (int i = 0; i < allocatedCounts.length; ++i) {
                if (allocatedCounts[i] > 0) {
                  chosenItems.addElement(selectedItems.elementAt(i));
                  chosenCounts.addElement(new Integer(allocatedCounts[i]));
                }
              }
              removeAndRelease(itemSelectionList);
              stepPanel.hide(); ++stepIndex; nextStep();
            }
          }
        }
      }
      else if (type == 3) {
        // Steps the selected cell's count by param, wrapping around. The limit is the cell's max
        // or what the slot still needs, not counting this cell's own share. For required 5, total
        // 3 of which 1 is this cell's, and max 4: limit = min(4, 3) = 3, and 3+1 wraps to 0.
        if (param != 0) {
          ItemCell cell = (ItemCell) itemSelectionList.getSelectedItem();
          int owned = cell.currentCount;
          int limit = Math.min(cell.maxCount, slotRequired[stepIndex] - (allocatedTotal - owned));
          int desired = owned + param;
          if (desired < 0) desired = limit;
          if (desired > limit) desired = 0;
          // desired becomes the change, applied equally to the cell, the running total and
          // allocatedCounts, so all three stay in step.
          desired -= cell.currentCount;
          cell.currentCount += desired; allocatedTotal += desired; allocatedCounts[selectedItems.indexOf(cell.getItem())] += desired;
          cell.countText = cell.currentCount + "/" + cell.maxCount;
        }
      }
      else if (type == 13) {
        // Copies max and current counts back onto each cell, finding its row by the cell's item.
        for (int i = 0; i < itemSelectionList.getItemCount(); ++i) {
          ItemCell cell = (ItemCell) itemSelectionList.getItem(i);
          int index = selectedItems.indexOf(cell.getItem());
          cell.maxCount    = maxCounts[index]; cell.currentCount = allocatedCounts[index];
        }
      }
      else if (type == 4) stepPanel.hide();
    }
    else if (source == selectionPanel) {
      if (type == 5) { selectionPanel.settle(); }
    }
    else if (source == resultPanel) {
      if (type == 1) {
        // Both checks run. returnCode 1 with the first choice restarts gathering from slot 0 with
        // empty vectors. returnCode 2 with the first choice submits, while any other choice
        // refreshes the recipe info.
        if (resultPanel.returnCode == 1 && resultPanel.getIndex() == 0) {
          chosenItems.removeAllElements();
          chosenCounts.removeAllElements();
          stepIndex = 0;
          nextStep();
        }
        if (resultPanel.returnCode == 2) {
          selectionPanel.hide();
          if (resultPanel.getIndex() == 0) hideNow();
          else updateRecipeInfo();
        }
      }
    }
  }
  
  @Override
  protected void paint(Canvas2 canvas)
  {
    int col, value1;
    // Once data is ready after a menu request, this builds the page labels and the selector,
    // creating the selector only once. Pages are ceil(count/10), so 25 recipes give labels ending
    // 1/3, 2/3 and 3/3.
    if (awaitingDetail && recipeData.isReady()) {
      awaitingDetail = false;
      hintPanel.hide();
      value1 = (((recipeData.count - 1) / 10) + 1);
      String[] list = new String[value1];
      for (col = 0; col < value1; ++col) list[col] = (texts[4][0] + (col + 1) + "/" + value1);
      if (categoryList == null) {
        categoryList = new OptionSelector(list, 6, 
            new ListFrameRenderer2(), 238, 4);
        categoryList.addListener((SelectionListener) this);
        categoryList.layoutWithSize(6, 221, 14);
        categoryList.marginTop = 1; categoryList.marginBottom = -1;
        categoryList.setEdges(-1, 0, -1, 0);
        categoryList.alwaysPaint = true; categoryList.silent = true;
        categoryList.setPosition((CurrentFrame.getScreenWidth() - categoryList.getWidth()) / 2, offsetY + 7);
        categoryList.setEdges(4, 8, 3, 8); categoryList.setDuration(300);
        add(categoryList);
      }
      categoryList.show();
      if (categoryList.countNonNull() != 0) categoryList.setSelected(0);
      bringToFront(0);
      listVisible = true; fadingOut = false; fadeTicks = 0;
    }
    
    // Waits for both the result and a success count newer than the snapshot. A non-null result
    // holds an ItemType and an Integer amount; null shows the row 6 text. Slot info is recomputed
    // afterwards.
    if (waitingForProcess && processResult.isReady() && (TeikiController.instance.successCount > startTick)) {
      progressWidget.hide(); waitingForProcess = false;
      if (processResult.getObjectValue() != null) {
        ItemType type = (ItemType) processResult.getObjectValue()[0];
        int value = ((Integer) processResult.getObjectValue()[1]).intValue();
        if (GameEngine.vibrationEnabled) {
          resultPanel = createButton(0, 0, 
              new String[] { type.name + texts[5][0] + value + texts[5][1], texts[5][2] });
        } else {
          String[] parts = MiscUtil.loadTextLineArgs("rc_menu.txt",new String[] {  type.name, String.valueOf(value) }, 5);
          resultPanel = createButton(0, 0,
              new String[] { parts[0] + parts[1], parts[2] });
        }
        processResult = null;
      } else {
        resultPanel = createButton(0, 0, texts[6]);
      }
      resultPanel.posY2 = offsetY + 50; updateRecipeInfo();
    }
    
    if (listVisible && fadeTicks < 3) ++fadeTicks;
    if (fadingOut   && fadeTicks > 0) --fadeTicks;
    if (fadeTicks > 0) {
      int alpha = 255;
      // fadeTicks 1, 2 and 3 give alpha 127, 220 and 255.
      if (fadeTicks < 3) alpha = (int)(255.0f * MathUtil.sinDegrees((fadeTicks * 90) / 3));
      for (col = 0; col < icons.length; ++col) icons[col].setAlpha(alpha);
      SpriteBank.sprite0.setAlpha(alpha);
      setAlpha(alpha);
      background.paintChild(this, canvas);
      if (categoryList != null && categoryList.getSelectedIndex() >= 0)
        PopupRenderer.drawStatPanel(texts[7][0], -1, cost, slotNames, slotRequired, slotAvailable, statLabels, Colors.centeredY + 2, offsetY + 120, sidebarIcons, canvas, alpha);
      if (detailVisible && slideStep < 3) ++slideStep;
      if (dismissRequested && slideStep > 0) --slideStep;
      if (slideStep > 0) {
        int origin = Colors.centeredY + 4; int limit = CurrentFrame.getScreenWidth() - origin;
        // The terms simplify to screenWidth - limit*sin, so the title slides from the right edge
        // (step 0) to origin (step 3); step 1 sits halfway along limit.
        int offset = CurrentFrame.getScreenWidth() - origin - (int)(limit * MathUtil.sinDegrees((slideStep * 90) / 3)) + origin;
        PopupRenderer.drawTitle(recipeData.names[selectedIndex], offset, offsetY + 5, Colors.gameHeight - 8, this.icons[6], canvas);
      }
      // The selection panel is updated from here only while it has not settled.
      if (selectionPanel != null && !selectionPanel.isSettled()) selectionPanel.update();
    }
  }
  
  @Override
  public void release()
  {
    super.release();
    SpriteBank.unloadGroup(5); SpriteBank.unloadGroup(19);
    IconCache.unloadAll();
    GameEngine.runGcIfAllowed();
  }
  
  /**
   * Besides showing itself, this opens the top menu and puts the RadialMenu two pixels in from the
   * bottom-right corner.
   */
  @Override
  public void show()
  {
    super.show();
    menuWidget.show();
    RadialMenu.pathingOn = true;
    RadialMenu.setPosition(CurrentFrame.getScreenWidth() - 2, CurrentFrame.getScreenHeight() - 2);
  }
  
}
