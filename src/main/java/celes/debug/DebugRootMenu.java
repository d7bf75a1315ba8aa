/*
 * Runs an in-game debug menu as a stack of ChoiceList levels held by the inherited FieldChain:
 * children[0] is the root list built by open(), and each deeper pick pushes another level with
 * addChild. update() opens the root only while DebugFlags.showFps is set, the menu is shut, no
 * battle is active and input 24 is pressed. handleEvent() dispatches on the text of the root
 * selection and then on the deeper levels. Each branch toggles engine flags, edits quest, pet,
 * inventory, skill or shop state, prompts for values through BlockingPrompt, or pushes a
 * sub-screen. Branches that finish set count to 0 to drop every level, or call removeLast to pop
 * one; exceptions from any branch are logged and otherwise ignored.
 */
package celes.debug;

import java.util.Vector;

import unnamed.Battle;
import unnamed.BattleConfig;
import unnamed.BattleHelper;
import unnamed.BattleImpl;
import unnamed.BlacklistManager;
import unnamed.BlockingPrompt;
import unnamed.ChaseAi;
import unnamed.CatalogEntry;
import unnamed.ChatManager;
import unnamed.ChoiceEntry;
import unnamed.ChoiceList;
import unnamed.Camera2;
import unnamed.CoreSeisanSystem;
import unnamed.CoreSynthesis;
import unnamed.CraftMenu;
import unnamed.EmoManager;
import unnamed.EmoTable;
import unnamed.EnhanceMenu;
import unnamed.EquipInfo;
import unnamed.FieldChain;
import unnamed.FieldScene;
import unnamed.FileSystem;
import unnamed.FxList;
import unnamed.GameApp;
import unnamed.GameEngine;
import unnamed.GameLog;
import unnamed.GameScreen2;
import unnamed.GameStateScreen;
import unnamed.GeneralUtil;
import unnamed.GameTuusinUtil;
import unnamed.InputState;
import unnamed.InventoryCompactMenu;
import unnamed.Inventory2;
import unnamed.IntValue;
import unnamed.ItemBag;
import unnamed.ItemEnhanceScreen;
import unnamed.ItemList;
import unnamed.ItemListScreen;
import unnamed.ItemSelectMenu;
import unnamed.ItemStack;
import unnamed.ItemType;
import unnamed.KisekaeTask;
import unnamed.LetWalkTask;
import unnamed.LevelStatus;
import unnamed.MapContext;
import unnamed.MemoryMonitor;
import unnamed.NpcSet;
import unnamed.Actor;
import unnamed.Parameter;
import unnamed.ParameterList;
import unnamed.PartyMenu;
import unnamed.PendingRequests;
import unnamed.PetRoster;
import unnamed.Platform;
import unnamed.PlayerActor;
import unnamed.PlayerUpdateCommandBuffer;
import unnamed.ProtocolIo;
import unnamed.Quest;
import unnamed.QuestManager;
import unnamed.RecipeTable;
import unnamed.Renderer;
import unnamed.ResourceRoot;
import unnamed.RuntimeStats;
import unnamed.Scene;
import unnamed.ScreenshotHandler;
import unnamed.ShopList;
import unnamed.ShopMenu;
import unnamed.ShopRequestScreen;
import unnamed.SkillList;
import unnamed.StatusMenu;
import unnamed.StoreMenu;
import unnamed.StreamUtils;
import unnamed.StringTable;
import unnamed.SystemData;
import unnamed.TeikiController;
import unnamed.TradeScreen;
import unnamed.Waza;
import unnamed.DebugFlags;
import unnamed.ActorBase;

/**
 * Menu controller whose open levels live in the inherited children array, with count as the number
 * in use. A branch reads children[0] for the root choice and children[1], children[2] and deeper
 * for sub-choices.
 */
public class DebugRootMenu extends FieldChain
{
    /**
     * Actor the menu was opened for; open() sets it, and the blacklist, request, emote, party,
     * inventory, stat-dump, NPC-removal, walker, chase and frame-paging entries act on it.
     */
    Actor target;
    Actor secondTarget;
    /**
     * Current page of the frame-stepping entry (root string 586). It is reset to 0 when that entry
     * pushes its label list and moved by the forward axis on each later event.
     */
    int page;

    /**
     * Builds the menu around the global player, the global effect list and the current camera.
     */
    public DebugRootMenu()
    {
        this(PlayerActor.instance, FxList.instance, Camera2.current);
    }

    @Override
    public void dispose()
    {
    }

    /**
     * The parameter names do not match their types: a PlayerActor is stored in scene, an FxList in
     * config and a Camera2 in menuData, which the walker entry later reads for focusPoint and
     * followTargetEnabled.
     */
    public DebugRootMenu(PlayerActor scene, FxList config, Camera2 menuData)
    {
        super(8);
        this.scene = scene;
        this.config = config;
        this.menuData = menuData;
        backKey = 21;
        // Directory listings are read once here. If either call throws, the stack trace is printed
        // and the arrays that were not yet assigned stay null.
        FileSystem fs = FileSystem.current;
        try
        {
            npcNames = fs.listDirectoryNames("npc/");
            mobNames = fs.listDirectoryNames("mob/");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Picks table string 609 for true and 610 for false; the toggle entries append the result to
     * their log messages.
     */
    static String toggleLabel(boolean on)
    {
        return on ? StringTable.lookup(609) : StringTable.lookup(610);
    }

    /**
     * Copies the names of the first list.count catalog entries into a new array of exactly that
     * length, so an empty catalog gives a zero-length array, not null.
     */
    public static String[] collectNames()
    {
        ItemList list = CoreSynthesis.instance.view;
        String names[] = new String[list.count];
        for(int i = 0; i < list.count; i++)
            names[i] = list.items[i].name;

        return names;
    }

    /**
     * Set at the start of every handleEvent and cleared in update, so the first update after any
     * input event skips the open check. A key that closes the menu therefore cannot reopen it on
     * that same pass.
     */
    boolean refreshing;
    /**
     * Actor that walker control returns to in open(); the battle-start and chase entries also use
     * it as the player side.
     */
    Actor scene;
    FxList config;
    Camera2 menuData;
    /**
     * Directory names under "npc/" and "mob/", read by the constructor; null when that listing
     * failed.
     */
    public String npcNames[];
    public String mobNames[];

    @Override
    public void update(GameEngine engine)
    {
        // Without the debug flag the menu never opens and does no per-frame work at all, including
        // the inherited update.
        if(!DebugFlags.showFps)
        {
            return;
        }
        if(!isActive() && !refreshing)
        {
            // cnt is the most font-manager handlers allowed before the menu may open: 1 while a
            // battle is active, otherwise 0.
            int cnt = 1;
            if(!Battle.instance.isActive2())
                cnt = 0;
            if(engine.getFontManager().handlerCount() <= cnt && InputState.instance.isPressed(24) && !Battle.instance.isActive2())
            {
                // Opens with the stored player as target and no second actor. It returns before
                // super.update, so the new root list gets its first update on the next frame.
                open(engine, scene, null);
                return;
            }
        }
        refreshing = false;
        super.update(engine);
    }

    public void open(GameEngine engine, Actor scene, Actor someX)
    {
        // If a walker task exists, control goes back to the stored player every time the menu
        // opens, undoing an earlier switch by the walker entries.
        LetWalkTask letw = (LetWalkTask)engine.getFontManager().findByType(LetWalkTask.class);
        if(letw != null)
            letw.pc = this.scene;
        target = scene;
        secondTarget = someX;
        // Display order of the root entries. handleEvent matches by text, not by position, so
        // reordering this array changes only what is shown, and two entries with equal text would
        // both run the first matching branch.
        String items[] = {
            StringTable.lookup(507), StringTable.lookup(508), StringTable.lookup(505), StringTable.lookup(509), StringTable.lookup(510), StringTable.lookup(511), StringTable.lookup(512), StringTable.lookup(513), StringTable.lookup(514),
            StringTable.lookup(515), StringTable.lookup(611), StringTable.lookup(516), StringTable.lookup(517), StringTable.lookup(518), StringTable.lookup(519), StringTable.lookup(520), StringTable.lookup(521), StringTable.lookup(522), StringTable.lookup(523),
            StringTable.lookup(524), StringTable.lookup(525), StringTable.lookup(526), StringTable.lookup(527), StringTable.lookup(528), StringTable.lookup(529), StringTable.lookup(530), StringTable.lookup(531), StringTable.lookup(532), StringTable.lookup(533),
            StringTable.lookup(534), StringTable.lookup(535), StringTable.lookup(536), StringTable.lookup(537), StringTable.lookup(538), StringTable.lookup(539), StringTable.lookup(540), StringTable.lookup(541), StringTable.lookup(542), StringTable.lookup(543),
            StringTable.lookup(544), StringTable.lookup(545), StringTable.lookup(546), StringTable.lookup(547), StringTable.lookup(548), StringTable.lookup(549), StringTable.lookup(550), StringTable.lookup(551), StringTable.lookup(552), StringTable.lookup(553),
            StringTable.lookup(554), StringTable.lookup(555), StringTable.lookup(556), StringTable.lookup(557), StringTable.lookup(558), StringTable.lookup(559), StringTable.lookup(560), StringTable.lookup(561), StringTable.lookup(562), StringTable.lookup(563),
            StringTable.lookup(565), StringTable.lookup(566), StringTable.lookup(567), StringTable.lookup(568), StringTable.lookup(569), StringTable.lookup(570), StringTable.lookup(571), StringTable.lookup(572), StringTable.lookup(573), StringTable.lookup(574),
            StringTable.lookup(575), StringTable.lookup(576), StringTable.lookup(577), StringTable.lookup(578), StringTable.lookup(579), StringTable.lookup(580), StringTable.lookup(581), StringTable.lookup(582), StringTable.lookup(583), StringTable.lookup(584),
            StringTable.lookup(585), StringTable.lookup(586), StringTable.lookup(587), StringTable.lookup(588), StringTable.lookup(589), StringTable.lookup(590), StringTable.lookup(591), StringTable.lookup(592), StringTable.lookup(593), StringTable.lookup(594),
            StringTable.lookup(595), StringTable.lookup(596), StringTable.lookup(597), StringTable.lookup(598), StringTable.lookup(599), StringTable.lookup(600), StringTable.lookup(601), StringTable.lookup(602), StringTable.lookup(603), StringTable.lookup(604),
            StringTable.lookup(605), StringTable.lookup(606), StringTable.lookup(607), StringTable.lookup(608), StringTable.lookup(564)
        };
        // The root list becomes children[0], which every dispatch test below reads.
        addChild(new ChoiceList(12, items));
    }

    @Override
    public void handleEvent(GameEngine engine, InputState input)
    {
        // Every event first discards any pending prompt keyed by table string 612.
        BlockingPrompt.instance.discard(StringTable.lookup(612));
        refreshing = true;
        // Frame paging runs on every event while exactly two levels are open and the root is on
        // string 586, before the menu-button check, so plain axis input pages frames. The page
        // total is frameLength / 65536. For example, a length of 327680 gives 5, and pressing
        // forward from page 2 gives page 3 and frameOffset (3 - 1) * 65536 = 131072.
        if(count == 2 && children[0].isSelected(StringTable.lookup(586)))
        {
            ChoiceList o = children[1];
            page = GeneralUtil.clampHigh(page + input.getPressedForwardAxis(), 0, target.getFrameLength() / 65536 + 0);
            // Page 0 gives an offset of -65536, one page before the start, because the offset is
            // computed from page - 1.
            target.frameOffset = (page - 1) * 65536;
            int i = target.getFrameLength() / 65536;
            // The single entry of the second level is relabelled with the page and the total, for
            // example "03/05", and then resized to fit.
            o.items[0].text = GeneralUtil.twoDigits(page) + "/" + GeneralUtil.twoDigits(i);
            o.updateWidth();
        }
        // Any input other than the menu button goes to inherited handling, which moves within the
        // open lists, and ends here. Dispatch below runs only on the menu button.
        if(!input.isMenuPressed())
        {
            super.handleEvent(engine, input);
            // With only the root open and root string 613 selected, the root list is made visible
            // again.
            if(count == 1 && children[0].isSelected(StringTable.lookup(613)))
                children[0].visible = true;
            return;
        }
        // Everything below is wrapped so that a failing branch, such as a bad cast, an
        // out-of-range index or a failed network send, is logged by the catch at the end and
        // leaves the menu levels as they were.
        try
        {
            // This cast runs before any branch. If the current scene is not an ActorBase, the
            // ClassCastException skips the whole dispatch for this event, not only the entry that
            // uses it.
            ActorBase currentScene = (ActorBase)engine.currentScene;
            ChoiceList current = children[count - 1];
            if(children[0].isSelected(StringTable.lookup(507)))
            {
                // Flips the engine flag and logs its new state as ON or OFF.
                GameEngine.vsyncOn = !GameEngine.vsyncOn;
                GameLog.logMessage(GameEngine.vsyncOn ? "ON" : "OFF");
            }
            else
            if(children[0].isSelected(StringTable.lookup(508)))
            {
                // Flips the sleep flag; the following line logs the negation of the new value.
                GameEngine.sleepEnabled = !GameEngine.sleepEnabled;
                GameLog.logMessage(!GameEngine.sleepEnabled ? "ON" : "OFF");
            }
            else
            if(children[0].isSelected(StringTable.lookup(509)))
            {
                // Only moves the mission forward. Below 5002, any active mission is ended first
                // and the id is set to 5002; at or above 5002 the id is left alone. Flag 12 is set
                // in both cases. For example, mission 4000 with active mission 37 ends 37 and then
                // becomes 5002.
                QuestManager questManager = QuestManager.getInstance();
                if(questManager.getMissionId() < 5002)
                {
                    if(questManager.getActiveMissionId() != 0)
                    {
                        questManager.endMission(questManager.getActiveMissionId());
                    }
                    questManager.setMissionId(5002);
                }
                questManager.setFlag(12);
                GameLog.logMessage("OK");
            }
            else
            if(children[0].isSelected(StringTable.lookup(512)))
            {
                ScreenshotHandler.instance.forced = !ScreenshotHandler.instance.forced;
                GameLog.logMessage(toggleLabel(ScreenshotHandler.instance.forced) + "\u306B\u306A\u3063\u305F");
            }
            else
            if(children[0].isSelected(StringTable.lookup(513)))
            {
                // Reads a mission id with default -1; Android uses the prompt's mode-2 variant. A
                // cancelled or negative entry leaves every quest setting unchanged.
                int qnum;
                if(!GameEngine.isAndroid)
                {
                    qnum = BlockingPrompt.instance.readInt(-1);
                } else
                {
                    qnum = BlockingPrompt.instance.readIntWithMode(-1, 2);
                }
                if(qnum >= 0)
                {
                    QuestManager questManager = QuestManager.getInstance();
                    // The active mission is ended before the new id is set so it closes under its
                    // own id, and the active quests are reloaded afterwards to match the new id.
                    if(questManager.getActiveMissionId() != 0)
                    {
                        questManager.endMission(questManager.getActiveMissionId());
                    }
                    questManager.setMissionId(qnum);
                    Quest.loadActiveQuests();
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(514)))
            {
                // Same prompt as above; a non-negative value sets that quest flag, and a negative
                // one does nothing.
                int qnum;
                if(!GameEngine.isAndroid)
                {
                    qnum = BlockingPrompt.instance.readInt(-1);
                } else
                {
                    qnum = BlockingPrompt.instance.readIntWithMode(-1, 2);
                }
                if(qnum >= 0)
                    QuestManager.getInstance().setFlag(qnum);
            }
            else
            if(children[0].isSelected(StringTable.lookup(515)))
            {
                // Clears quest register 31 and logs table string 614; the next entry does the same
                // for register 29.
                QuestManager.INSTANCE.setRegister(31, 0);
                GameLog.logMessage(StringTable.lookup(614));
            }
            else
            if(children[0].isSelected(StringTable.lookup(611)))
            {
                QuestManager.INSTANCE.setRegister(29, 0);
                GameLog.logMessage(StringTable.lookup(614));
            }
            else
            if(children[0].isSelected("eff_req"))
            {
                // Matched by a literal label rather than a table string. It looks up the catalog
                // entry for the parsed effect id and cancels the current session before sending.
                CatalogEntry rs = GameTuusinUtil.getIconRes(BattleConfig.parseEffectId("ef_004_001"));
                TeikiController.instance.cancelSession();
                // Repeats sendAll until the entry's owner is filled, blocking the menu in this
                // loop until then. An exception from sendAll leaves through the outer catch;
                // otherwise the footer is logged as text.
                do
                    TeikiController.instance.sendAll();
                while(rs.owner == null);
                GameLog.logInfo(rs.footer.toText(""));
            }
            else
            if(children[0].isSelected(StringTable.lookup(608)))
            {
                // Only Android passes platform command 15 with a four-string argument array; on
                // other platforms this entry does nothing.
                if(GameEngine.isAndroid)
                    Platform.getInstance().handleCommand(15, new String[] {
                        "http://android.example/?act=tutorial&no=armor_upgrade", "", "", ""
                    });
            }
            else
            if(children[0].isSelected(StringTable.lookup(517)))
            {
                // Edits the active pet's equipment in three steps, pushing one level per step: a
                // slot-type list, then a list of matching armor, then applying the pick. The slot
                // type comes from the second level's index, or 0 if only the root is open.
                PetRoster rs = PetRoster.instance;
                int craftType;
                if(count >= 2)
                    craftType = children[1].selectedIndex;
                else
                    craftType = 0;
                System.out.println("DebugRootMenu.onControl()" + craftType);
                // Maps slot index 0, 1 or 2 to armor kind 10, 11 or 12. For example, picking the
                // second slot type keeps armor with kind 11 and later writes equipSlotB.
                int kind = craftType == 0 ? 10 : craftType == 1 ? 11 : 12;
                if(isSelected(null))
                {
                    String choices[] = {
                        StringTable.lookup(615), StringTable.lookup(616), StringTable.lookup(617)
                    };
                    addChild(new ChoiceList(choices));
                } else
                if(matchesTwo((String)null, (String)null))
                {
                    ItemBag bag = Inventory2.instance.bag;
                    Vector list = new Vector();
                    list.removeAllElements();
                    // The leading null entry is the unequip option; it is shown with table string
                    // 618 and, when picked, stores null into the slot.
                    list.addElement(null);
                    // Keeps every armor stack whose EquipInfo kind equals the chosen kind, in bag
                    // order. With two matching stacks the list has three entries.
                    for(int i = 0; i < bag.size(); i++)
                    {
                        ItemStack stack = bag.getItem(i);
                        if(stack.isArmor() && ((EquipInfo)stack.item).kind == kind)
                            list.addElement(stack);
                    }

                    ChoiceEntry choices[] = new ChoiceEntry[list.size()];
                    for(int i = 0; i < choices.length; i++)
                    {
                        ItemStack item = (ItemStack)list.elementAt(i);
                        choices[i] = new ChoiceEntry(item != null ? item.getDisplayName() : StringTable.lookup(618), item);
                    }

                    addChild(new ChoiceList(8, choices));
                } else
                if(matchesThree((String)null, (String)null, (String)null))
                {
                    // Applies only when a pet is active, yet "OK" is logged either way. The active
                    // pet's position is found among the first petCount ids, and the chosen
                    // EquipInfo, or null, is written into the slot array for that type.
                    if(rs.activePetId != 0L)
                    {
                        ItemStack stack = (ItemStack)lastChild().getSelectedItem().value;
                        EquipInfo info = null;
                        if(stack != null)
                            info = stack.asEquip();
                        int n = GeneralUtil.indexOfLongRequired(rs.petIds, 0, rs.petCount, rs.activePetId);
                        if(craftType == 0)
                            rs.equipSlotA[n] = info;
                        if(craftType == 1)
                            rs.equipSlotB[n] = info;
                        if(craftType == 2)
                            rs.equipSlotC[n] = info;
                        // Resets and then reactivates the same pet, so its state is rebuilt with
                        // the new equipment.
                        rs.resetActive();
                        rs.activatePet(n);
                    }
                    GameLog.logMessage("OK");
                } else
                {
                    // Any other depth, such as moving within a pushed list, goes to inherited
                    // handling.
                    super.handleEvent(engine, input);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(516)))
            {
                // Pet management. The second level offers four actions by table string: 619 lists
                // pets, 620 adds one from an item, 621 trains the active pet, and 622 resets the
                // active pet.
                PetRoster rs = PetRoster.instance;
                if(isSelected(null))
                {
                    String choices[] = {
                        StringTable.lookup(619), StringTable.lookup(620), StringTable.lookup(621), StringTable.lookup(622)
                    };
                    addChild(new ChoiceList(choices));
                } else
                if(matchesTwo((String)null, StringTable.lookup(620)))
                {
                    // Offers only bag items in BattleConfig.rangeP; with none, message 662 is
                    // logged and no level is pushed, so the next press starts again from the
                    // action list.
                    ItemStack items[] = Inventory2.instance.bag.findInRange(BattleConfig.rangeP);
                    if(items.length == 0)
                    {
                        GameLog.logMessage(StringTable.lookup(662));
                    } else
                    {
                        addChild(new ChoiceList(8, items));
                    }
                } else
                if(matchesThree((String)null, StringTable.lookup(620), (String)null))
                {
                    // Takes the lowest slot index below capacity that no existing pet uses in
                    // petSlotIndex[0..petCount). For example, capacity 4 with used slots {0, 2}
                    // gives slot 1; if all are used, slot stays -1.
                    int slot = -1;
                    for(int i = 0; i < rs.capacity; i++)
                    {
                        if(GeneralUtil.indexOfByte(rs.petSlotIndex, 0, rs.petCount, i) >= 0)
                            continue;
                        slot = i;
                        break;
                    }

                    ItemStack stack = (ItemStack)lastChild().getSelectedItem().value;
                    if(slot < 0)
                        GameLog.logMessage(StringTable.lookup(663));
                    else
                        BattleHelper.createAttackCommand(rs, stack, slot);
                    // The item list is popped whether or not a slot was found, returning to the
                    // action list.
                    removeLast();
                } else
                if(matchesTwo((String)null, StringTable.lookup(622)))
                {
                    if(rs.activePet != null)
                        rs.resetActive();
                } else
                if(matchesTwo((String)null, StringTable.lookup(621)))
                {
                    // Trains the active pet, then pushes a one-entry notice with backKey -1.
                    // Picking that entry runs the branch below, which syncs the main pet and pops
                    // the notice.
                    if(rs.activePet != null)
                    {
                        rs.trainWithItem(rs.activePet, rs.activePetId);
                        ChoiceList modeless = new ChoiceList(new String[] {
                            StringTable.lookup(623)
                        });
                        addChild(modeless);
                        modeless.backKey = -1;
                    }
                } else
                if(matchesThree((String)null, StringTable.lookup(621), (String)null))
                {
                    rs.syncMainPet(rs.activePet);
                    removeLast();
                } else
                if(matchesTwo((String)null, StringTable.lookup(619)))
                {
                    // Lists the first petCount pet names. At the next depth, children[2] is this
                    // list and its selectedIndex is the pet slot used by every command below.
                    addChild(new ChoiceList(rs.petNames, rs.petCount));
                } else
                if(matchesThree((String)null, StringTable.lookup(619), (String)null))
                {
                    String commands[] = {
                        StringTable.lookup(624), StringTable.lookup(625), StringTable.lookup(626), StringTable.lookup(627), StringTable.lookup(628), StringTable.lookup(629), StringTable.lookup(630)
                    };
                    addChild(new ChoiceList(commands));
                } else
                if(matchesFour((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(626)))
                {
                    // Feeds the chosen pet, then pushes a one-entry notice with backKey -1.
                    // Picking it pops the notice, sets the roster idle and logs message 665.
                    int slot = children[2].selectedIndex;
                    rs.applyFood(rs.petIds[slot], null);
                    ChoiceList modeless = new ChoiceList(new String[] {
                        StringTable.lookup(631)
                    });
                    addChild(modeless);
                    modeless.backKey = -1;
                } else
                if(matchesFive((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(626), (String)null))
                {
                    removeLast();
                    rs.setIdle();
                    GameLog.logMessage(StringTable.lookup(665));
                } else
                if(matchesFour((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(624)))
                {
                    // Makes the chosen pet slot the active one.
                    int slot = children[2].selectedIndex;
                    rs.activatePet(slot);
                } else
                if(matchesFour((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(628)))
                {
                    int slot = children[2].selectedIndex;
                    // Removes the pet by its id, not by its slot index.
                    rs.removePet(rs.petIds[slot]);
                } else
                if(matchesFour((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(625)))
                {
                    int slot = children[2].selectedIndex;
                    // Logs the chosen pet's name, type id and affection on three lines.
                    GameLog.logArray(new String[] {
                        "\u540D\u524D\uFF1A" + rs.petNames[slot], "\u7A2E\u5225ID\uFF1A" + rs.petTypeId[slot], "\u306A\u3064\u304D\u3069\uFF1A" + rs.affection[slot]
                    });
                } else
                if(matchesFour((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(627)))
                {
                    int slot = children[2].selectedIndex;
                    // Prompts with the current affection as default and stores the result.
                    // dirtyCount is bumped so the change counts as pending, and stats are
                    // reapplied only when this slot is the active one.
                    rs.affection[slot] = BlockingPrompt.instance.readInt(rs.affection[slot]);
                    rs.dirtyCount++;
                    if(slot == rs.currentIndex())
                        rs.applyStats(rs.activePet, slot);
                    // An update command of type 0 for this slot is queued only while
                    // GameEngine.soundOn is set.
                    if(GameEngine.soundOn)
                        PlayerUpdateCommandBuffer.instance.addUnitFullCommand(rs, slot, 0);
                } else
                if(matchesFour((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(629)))
                {
                    int slot = children[2].selectedIndex;
                    // Clears the slot's last training time and queues a type-1 command under the
                    // same soundOn rule.
                    rs.lastTrainTime[slot] = 0;
                    rs.dirtyCount++;
                    if(GameEngine.soundOn)
                        PlayerUpdateCommandBuffer.instance.addUnitFullCommand(rs, slot, 1);
                    GameLog.logMessage(StringTable.lookup(666));
                } else
                if(matchesFour((String)null, StringTable.lookup(619), (String)null, StringTable.lookup(630)))
                {
                    int slot = children[2].selectedIndex;
                    // Clears the slot's eat count and queues a type-0 command under the same
                    // soundOn rule.
                    rs.eatCount[slot] = 0;
                    rs.dirtyCount++;
                    if(GameEngine.soundOn)
                        PlayerUpdateCommandBuffer.instance.addUnitFullCommand(rs, slot, 0);
                    GameLog.logMessage(StringTable.lookup(667));
                } else
                {
                    super.handleEvent(engine, input);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(606)))
            {
                // Pattern used by every sub-screen entry: with only the root open, the screen is
                // pushed as a new level; once it is open, events go to inherited handling so the
                // pushed screen receives them.
                if(count == 1)
                    addChild(new ShopMenu());
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(605)))
            {
                // Loads the named recipe CSV from the resource root, logs the first recipe's name
                // and note, and crafts recipe 0 with zero arguments and null inputs. An empty
                // table throws on index 0, which the outer catch logs.
                RecipeTable itemSynth = new RecipeTable();
                itemSynth.load(ResourceRoot.instance, "sampl_resipi.csv");
                GameLog.logMessage(itemSynth.names[0] + "/" + itemSynth.notes[0]);
                itemSynth.craftRecipe(0, 0, null, null);
                // Logs lastAmount with a suffix if the craft produced an item, otherwise table
                // string 632.
                GameLog.logMessage(itemSynth.lastItem != null ? itemSynth.lastAmount + "\u3053\u3055\u304F\u305B\u3044" : StringTable.lookup(632));
            }
            else
            if(children[0].isSelected(StringTable.lookup(602)))
            {
                // Prompts for the network timeout, with 3000 as the default.
                GameTuusinUtil.timeout = BlockingPrompt.instance.readInt(3000);
            }
            else
            if(children[0].isSelected(StringTable.lookup(603)))
            {
                GameLog.logMessage("old_vm=" + GameEngine.paused);
            }
            else
            if(children[0].isSelected(StringTable.lookup(598)))
            {
                // Memory-pressure test. After stopping the session and clearing the dress-up task,
                // it adds 100-byte arrays while RuntimeStats.startSeconds() exceeds the entered
                // value (default 100); 1000 passes hold about 100 KB plus array overhead.
                TeikiController.instance.cancelSession();
                KisekaeTask.instance.clear();
                Vector v = new Vector();
                int mem = BlockingPrompt.instance.readInt(100);
                do
                {
                    if(RuntimeStats.startSeconds() <= mem)
                        break;
                    v.addElement(new byte[100]);
                } while(true);
                GameLog.logMessage(StringTable.lookup(668));
                // Collects garbage with the blocks still held, then drops them and collects again.
                // count = 0 closes the menu.
                GameEngine.runGcIfAllowed();
                GameLog.logMessage("GC");
                v.removeAllElements();
                GameEngine.runGcIfAllowed();
                count = 0;
                GameLog.logMessage(StringTable.lookup(669));
            }
            else
            if(children[0].isSelected(StringTable.lookup(522)))
            {
                // Kills the player and closes every menu level.
                PlayerActor.instance.kill();
                count = 0;
            }
            else
            if(children[0].isSelected(StringTable.lookup(523)))
            {
                // Flips the player's queued flag and logs its new state with toggleLabel.
                PlayerActor.instance.queued = !PlayerActor.instance.queued;
                GameLog.logMessage("\u7121\u6575\u72B6\u614B\u304C" + toggleLabel(PlayerActor.instance.queued) + "\u306B\u306A\u308A\u307E\u3057\u305F");
                count = 0;
            }
            else
            if(children[0].isSelected(StringTable.lookup(519)))
            {
                // Resets the network utility state and closes the menu.
                GameTuusinUtil.resetState();
                count = 0;
            }
            else
            if(children[0].isSelected(StringTable.lookup(518)))
            {
                // Prompts for BattleConfig.scale, with 1.5 as the default.
                BattleConfig.scale = BlockingPrompt.instance.readFloat(1.5F);
                count = 0;
            }
            else
            if(children[0].selectedStartsWith(StringTable.lookup(520)) || children[0].selectedStartsWith(StringTable.lookup(521)))
            {
                // Matches by prefix of either root string 520 or 521. A mode index of 0 cancels.
                // Any other value starts a battle for the stored player, passing true as the
                // fourth argument only for the 521 prefix, and closes the menu.
                int modeIndex = BlockingPrompt.instance.readInt(0);
                if(modeIndex != 0)
                {
                    BattleImpl.instance.tryStart(engine, this.scene, modeIndex, children[0].selectedStartsWith(StringTable.lookup(521)), "");
                    count = 0;
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(524)))
            {
                // Load test over one map file. For each name, it flushes, records free memory on
                // the last CPU index after a GC, then parses and applies the file ten times.
                // Finally it logs the change in free memory divided by 1000; for example,
                // 50,000,000 bytes before and 49,800,000 after logs -200.
                FileSystem fs = ResourceRoot.instance;
                Renderer b3d = engine.getCurrentLayer();
                String names[] = {
                    "map_b.d4d"
                };
                for(int i = 0; i < names.length; i++)
                {
                    b3d.flush2();
                    MemoryMonitor stats = MemoryMonitor.create();
                    int cpu = stats.getCpuCount() - 1;
                    GameEngine.runGcIfAllowed();
                    long free = stats.getFreeMemory()[cpu];
                    String s = "" + names[i];
                    for(int k = 0; k < 10; k++)
                    {
                        // Each pass parses fresh bytes, applies them, flushes and calls onReset,
                        // so any memory left behind across the ten passes shows up in the logged
                        // change.
                        ParameterList parameter = (ParameterList)Parameter.parseBytes(StreamUtils.readBytes(fs, s));
                        b3d.applyParameter(parameter, null);
                        b3d.flush2();
                        parameter.onReset();
                    }

                    GameEngine.runGcIfAllowed();
                    GameLog.logMessage("10\u56DE" + s + "\u3092\u8AAD\u307F\u8FBC\u3093\u3060\u3089" + (stats.getFreeMemory()[cpu] - free) / 1000L + "KB\u7A7A\u304D\u30E1\u30E2\u30EA\u304C\u5909\u5316\u3057\u307E\u3057\u305F");
                }

            }
            else
            if(children[0].isSelected(StringTable.lookup(525)))
            {
                // Walks every core system in the inventory; the comment inside describes what is
                // reset per node.
                Inventory2 inventory = Inventory2.instance;
                for(int i = 0; i < inventory.coreSystems.size(); i++)
                {
                    CoreSeisanSystem coreSeisanSystem = (CoreSeisanSystem)inventory.coreSystems.elementAt(i);
                    // Every node of every core system is reset to rank 1 with no costs, no
                    // ability flag and empty part and sub-part lists.
                    for(int j = 0; j < coreSeisanSystem.nodeCount; j++)
                    {
                        coreSeisanSystem.rankReq[j] = 1;
                        coreSeisanSystem.costB[j] = 0;
                        coreSeisanSystem.costA[j] = 0;
                        coreSeisanSystem.abilityId[j] = 0;
                        coreSeisanSystem.partIds[j] = new int[0];
                        coreSeisanSystem.partCounts[j] = new int[0];
                        coreSeisanSystem.levelReq[j] = 0;
                        coreSeisanSystem.subIds[j] = new int[0];
                        coreSeisanSystem.subCounts[j] = new int[0];
                    }
                }

                // Reports with table string 526, the same message used by the next two entries.
                GameLog.logMessage(StringTable.lookup(526));
            }
            else
            if(children[0].isSelected(StringTable.lookup(527)))
            {
                // Every EquipInfo, in the catalog view and in the bag, gets minimum rank 1 and
                // generationBits -1L, which has all 64 bits set. Inventory views are then
                // refreshed with no arguments.
                ItemBag bag = Inventory2.instance.bag;
                for(int j = 0; j < CoreSynthesis.instance.view.count; j++)
                {
                    ItemType item = CoreSynthesis.instance.view.items[j];
                    if(item instanceof EquipInfo)
                    {
                        ((EquipInfo)item).minRank = 1;
                        ((EquipInfo)item).generationBits = -1L;
                    }
                }

                for(int i = 0; i < bag.size(); i++)
                {
                    ItemType item = bag.getItem(i).item;
                    if(item instanceof EquipInfo)
                    {
                        ((EquipInfo)item).minRank = 1;
                        ((EquipInfo)item).generationBits = -1L;
                    }
                }

                BattleHelper.refreshInventory(new Object[0]);
                GameLog.logMessage(StringTable.lookup(526));
            }
            else
            if(children[0].isSelected(StringTable.lookup(526)))
            {
                // Marks the skill list loaded and points both SkillList.sortedList and the
                // player's space at the engine's resource table. It then sets every one of its
                // first size skills to rank 1, uid -1 and cost 0.
                SkillList.loaded = true;
                SkillList.sortedList = GameEngine.resourceTable;
                PlayerActor.instance.space = GameEngine.resourceTable;
                SkillList ss = SkillList.sortedList;
                for(int i = 0; i < ss.size; i++)
                {
                    Waza s = ss.skills[i];
                    s.rank = 1;
                    s.uid = -1L;
                    s.cost = 0;
                }

                BattleHelper.refreshInventory(new Object[0]);
                GameLog.logMessage(StringTable.lookup(526));
            }
            else
            if(children[0].isSelected(StringTable.lookup(528)))
            {
                if(count == 1)
                    addChild(new TradeScreen());
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(529)))
            {
                // checkCode serves as the confirmation prompt, showing the target's name. Only on
                // confirmation is a request started with the target's turnCounter and the menu
                // closed.
                if(GameLog.checkCode(target.displayName + "\u3092\u30D6\u30E9\u30C3\u30AF\u30EA\u30B9\u30C8\u306B\u8FFD\u52A0\u3057\u307E\u3059\u304B\uFF1F"))
                {
                    BlacklistManager.instance.startRequest(target.turnCounter);
                    count = 0;
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(530)))
            {
                // Opens the shop through BattleHelper and closes the menu.
                BattleHelper.openShop();
                count = 0;
            }
            else
            if(children[0].isSelected(StringTable.lookup(531)))
            {
                new ShopRequestScreen(GameScreen2.instance.windowManager);
                count = 0;
            }
            else
            if(children[0].isSelected(StringTable.lookup(532)))
            {
                // Confirms with table string 633, then reads a value where a negative one cancels.
                // It queues a flag command, then sets bonus to the value and adds one to count for
                // every equipment stack in the bag. For example, 3 sets every equipment bonus to
                // 3.
                if(GameLog.checkCode(StringTable.lookup(633)))
                {
                    int bonusJump = BlockingPrompt.instance.readInt(-1);
                    if(bonusJump >= 0)
                    {
                        PlayerUpdateCommandBuffer.instance.addFlagCommand(bonusJump);
                        ItemBag bag = Inventory2.instance.bag;
                        for(int i = 0; i < bag.size(); i++)
                        {
                            ItemStack stack = bag.getItem(i);
                            if(stack.isEquipment())
                            {
                                stack.bonus = bonusJump;
                                stack.count++;
                            }
                        }

                        GameLog.logMessage("\u5168\u88C5\u5099\u54C1\u306E\u62E1\u5F35\u30B9\u30ED\u6570\u3092" + bonusJump + "\u306B\u3057\u307E\u3057\u305F");
                    }
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(573)))
            {
                // Prompts with the current StoreMenu.price as default and logs the stored value.
                StoreMenu.price = BlockingPrompt.instance.readInt(StoreMenu.price);
                GameLog.logMessage("\u30C7\u30D0\u30C3\u30B0\u5E97\u3067\u5F97\u3089\u308C\u308B\u88C5\u5099\u54C1\u306E\u62E1\u5F35\u30B9\u30ED\u30C3\u30C8\u6570\u306F\u5FC5\u305A" + StoreMenu.price + "\u306B\u306A\u308A\u307E\u3059");
            }
            else
            if(children[0].isSelected(StringTable.lookup(534)))
            {
                // Flips CoreSynthesis.safeMode and logs its new state.
                CoreSynthesis.safeMode = !CoreSynthesis.safeMode;
                GameLog.logMessage("\u5F37\u5316\u3001\u6539\u9020\u62E1\u5F35\u7D76\u5BFE\u6210\u529F\u30E2\u30FC\u30C9\u3092" + toggleLabel(CoreSynthesis.safeMode) + "\u306B\u3057\u307E\u3057\u305F");
            }
            else
            if(children[0].isSelected(StringTable.lookup(536)))
            {
                // The log reads the value back through the getter, so it shows what the setter
                // actually stored rather than the raw input.
                ProtocolIo.setMiddleByte(BlockingPrompt.instance.readInt(ProtocolIo.getMiddleByte()));
                GameLog.logMessage("\u5F85\u5408\u756A\u53F7\u3092" + ProtocolIo.getMiddleByte() + "\u306B\u5909\u66F4\u3057\u307E\u3057\u305F");
            }
            else
            if(children[0].isSelected(StringTable.lookup(537)))
            {
                // Prompts with the current Battle.baseEnergy as default; the log prints it with a
                // percent sign.
                Battle.baseEnergy = BlockingPrompt.instance.readInt(Battle.baseEnergy);
                GameLog.logMessage("\u30B2\u30A4\u30F3\u30B2\u30FC\u30B8\u53D6\u5F97\u500D\u7387\u3092" + Battle.baseEnergy + "%\u306B\u5909\u66F4\u3057\u307E\u3057\u305F");
            }
            else
            if(children[0].isSelected(StringTable.lookup(538)))
            {
                // Creates a window through BattleHelper and closes the menu; the next entry does
                // the same with a message.
                BattleHelper.createWindow();
                count = 0;
            }
            else
            if(children[0].isSelected(StringTable.lookup(533)))
            {
                BattleHelper.createMessage();
                count = 0;
            }
            else
            if(children[0].isSelected(StringTable.lookup(540)))
            {
                // Sends a request to the target using its turnCounter as the id and displayName as
                // the name, then logs that name.
                PendingRequests.instance.tryRequest(target.turnCounter, target.displayName);
                GameLog.logMessage(target.displayName + "\u306B\u30D5\u30EC\u30F3\u30C9\u7533\u8ACB\u3057\u307E\u3057\u305F");
            }
            else
            if(children[0].isSelected(StringTable.lookup(541)))
            {
                // Always answers the request in slot 0, whatever slotCount is. It sends
                // immediately with sendAllOrThrow and logs the returned integer.
                int id = PendingRequests.instance.slotIds[0];
                String name = PendingRequests.instance.slotNames[0];
                IntValue result = PendingRequests.instance.sendFlaggedRequest(id, name, true);
                TeikiController.instance.sendAllOrThrow();
                GameLog.logMessage(name + "\u306B\uFF8C\uFF9A\uFF9D\uFF84\uFF9E\u8FD4\u7B54\u3057\u307E\u3057\u305F:" + result.getIntValue());
            }
            else
            if(children[0].isSelected(StringTable.lookup(542)))
            {
                // Reloads the pending lists. A non-zero sendAll result throws, and the outer catch
                // logs it, so nothing is dumped. On success, three sections are logged, each a
                // count header followed by that many names.
                PendingRequests proxyList = PendingRequests.instance;
                proxyList.resetLoaded();
                if(TeikiController.instance.sendAll() != 0)
                    throw new RuntimeException();
                Vector v = new Vector();
                v.addElement("\u8981\u8ACB\u6570=" + proxyList.slotCount);
                for(int i = 0; i < proxyList.slotCount; i++)
                {
                    v.addElement(proxyList.slotNames[i]);
                }

                v.addElement("\u7533\u8ACB\u7D50\u679C\u6570=" + proxyList.labelCount);
                for(int i = 0; i < proxyList.labelCount; i++)
                {
                    v.addElement(proxyList.labelNames[i]);
                }

                v.addElement("\u30E1\u30F3\u30D0\u30FC\u6570=" + proxyList.entryCount);
                for(int i = 0; i < proxyList.entryCount; i++)
                {
                    v.addElement(proxyList.entryNames[i]);
                }

                GameLog.logLines(v);
            }
            else
            if(children[0].isSelected(StringTable.lookup(544)))
            {
                // Emote test. With only the root open, it lists count emotes as name and Integer
                // id pairs; once that list is open, the menu button claims a slot for the chosen
                // id on the target.
                EmoTable list = EmoTable.instance;
                if(count == 1)
                {
                    ChoiceEntry choices[] = new ChoiceEntry[list.count];
                    for(int i = 0; i < choices.length; i++)
                        choices[i] = new ChoiceEntry(list.names[i], new Integer(list.emoIds[i]));

                    addChild(new ChoiceList(8, choices));
                } else
                {
                    int item = ((Integer)lastChild().getSelectedItem().value).intValue();
                    EmoManager.instance.claimSlot(item, target);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(545)))
            {
                // Normalizes the bag and logs table string 660.
                Inventory2.instance.bag.normalize();
                GameLog.logMessage(StringTable.lookup(660));
            }
            else
            if(children[0].isSelected(StringTable.lookup(548)))
            {
                // Logs the id of each core system, or table string 634 if there are none.
                Inventory2 inventory = Inventory2.instance;
                Vector v = new Vector();
                if(inventory.coreSystems.size() == 0)
                {
                    v.addElement(StringTable.lookup(634));
                } else
                {
                    for(int i = 0; i < inventory.coreSystems.size(); i++)
                    {
                        CoreSeisanSystem coreSeisanSystem = (CoreSeisanSystem)inventory.coreSystems.elementAt(i);
                        v.addElement(new Integer(coreSeisanSystem.id));
                    }

                }
                GameLog.logLines(v);
            }
            else
            if(children[0].isSelected(StringTable.lookup(547)))
            {
                // Logs the current job from the player's accuracy index, then the job name at each
                // SystemData offset, or table string 634 if none. An index outside jobNames throws
                // into the outer catch.
                Vector v = new Vector();
                v.addElement("\u73FE\u5728\u306E\u30B8\u30E7\u30D6=" + BattleConfig.defaults.jobNames[PlayerActor.instance.accuracy]);
                v.addElement(StringTable.lookup(635));
                if(SystemData.instance.offsets.length == 0)
                {
                    v.addElement(StringTable.lookup(634));
                } else
                {
                    for(int i = 0; i < SystemData.instance.offsets.length; i++)
                    {
                        int idx = SystemData.instance.offsets[i];
                        v.addElement(BattleConfig.defaults.jobNames[idx]);
                    }

                }
                GameLog.logLines(v);
            }
            else
            if(children[0].isSelected(StringTable.lookup(551)))
            {
                // Resets the battle only after confirmation with table string 636.
                if(GameLog.checkCode(StringTable.lookup(636)))
                    BattleHelper.resetBattle();
            }
            else
            if(children[0].isSelected(StringTable.lookup(550)))
            {
                // Prompts for a mode number; 0 cancels, and any other value is passed to
                // switchMode.
                int modeIndex = BlockingPrompt.instance.readInt(0);
                if(modeIndex != 0)
                    BattleHelper.switchMode(modeIndex);
            }
            else
            if(children[0].isSelected(StringTable.lookup(539)))
            {
                if(count == 1)
                    addChild(new ItemEnhanceScreen());
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(546)))
            {
                if(count == 1)
                    addChild(new EnhanceMenu());
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(552)))
            {
                if(count == 1)
                    addChild(new CraftMenu(PlayerActor.instance.accuracy));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(553)))
            {
                if(count == 1)
                    addChild(new ItemListScreen());
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(562)))
            {
                // Logs table string 637 followed by the index of every quest flag from 0 to
                // flagBits - 1 that is set.
                Vector v = new Vector();
                v.addElement(StringTable.lookup(637));
                QuestManager questManager = QuestManager.getInstance();
                for(int i = 0; i < questManager.flagBits; i++)
                    if(questManager.isFlagSet(i))
                        v.addElement("" + i);

                GameLog.logLines(v);
            }
            else
            if(children[0].isSelected(StringTable.lookup(561)))
            {
                // After confirmation, clears every quest flag and reloads the active quests so
                // they reflect the cleared flags.
                if(GameLog.checkCode(StringTable.lookup(638)))
                {
                    QuestManager.getInstance().clearFlags();
                    Quest.loadActiveQuests();
                    GameEngine.logDebug(StringTable.lookup(639));
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(596)))
            {
                // Toggles health between 1 and the player's statCap. For example, health 1 becomes
                // statCap, and health 250 becomes 1.
                if(PlayerActor.instance.getHealth() == 1)
                    PlayerActor.instance.setHealth(PlayerActor.instance.statCap);
                else
                    PlayerActor.instance.setHealth(1);
            }
            else
            if(children[0].isSelected(StringTable.lookup(564)))
            {
                // Schedules a GameStateScreen as the next scene and pops one menu level.
                engine.nextScene = new GameStateScreen();
                removeLast();
            }
            else
            if(children[0].isSelected(StringTable.lookup(565)))
            {
                ((GameApp)engine).resetRoot();
            }
            else
            if(children[0].isSelected(StringTable.lookup(543)))
            {
                if(count == 1)
                    addChild(new PartyMenu(target));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(572)))
            {
                // Prompts with the current money as default and sets money to the entered value.
                Inventory2.instance.setMoneyTo(BlockingPrompt.instance.readInt(Inventory2.instance.getMoney()));
            }
            else
            if(children[0].isSelected(StringTable.lookup(640)))
            {
                // this entry has no action
            }
            else
            if(children[0].isSelected(StringTable.lookup(574)))
            {
                if(count == 1)
                {
                    // Reads free text with the root open; a null or single-character reply pushes
                    // nothing. Otherwise it opens a store over a ShopList built from the catalog
                    // view and that text.
                    String p = BlockingPrompt.instance.read();
                    if(p != null && p.length() > 1)
                        addChild(new StoreMenu(new ShopList(CoreSynthesis.instance.view, p)));
                } else
                {
                    super.handleEvent(engine, input);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(575)))
            {
                // The following store entries differ only in which BattleConfig range backs the
                // StoreMenu.
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeI));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(576)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeJ));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(577)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeK));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(578)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeL));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(579)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeH));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(580)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeE));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(581)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeP));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(583)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeO));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(584)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeM));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(585)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeTable));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(582)))
            {
                if(count == 1)
                    addChild(new StoreMenu(BattleConfig.rangeN));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(567)))
            {
                // Opens a status menu for the current level status.
                if(count == 1)
                    addChild(new StatusMenu(LevelStatus.current));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(568)))
            {
                if(count == 1)
                {
                    // Without an active pet, message 661 is logged and no level is pushed;
                    // otherwise the status menu opens for the active pet's index.
                    if(PetRoster.instance.activePet == null)
                        GameLog.logMessage(StringTable.lookup(661));
                    else
                        addChild(new StatusMenu(PetRoster.instance, PetRoster.instance.findActiveIndex()));
                } else
                {
                    super.handleEvent(engine, input);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(570)))
            {
                // Passes every catalog item name to GameEngine.handleArgs.
                String names[] = collectNames();
                GameEngine.handleArgs(names);
            }
            else
            if(children[0].isSelected(StringTable.lookup(535)))
            {
                if(count == 1)
                    addChild(new InventoryCompactMenu(target));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(571)))
            {
                if(count == 1)
                    addChild(new ItemSelectMenu(target));
                else
                    super.handleEvent(engine, input);
            }
            else
            if(children[0].isSelected(StringTable.lookup(566)))
            {
                // Logs thirteen lines pairing each label with the target field written next to it.
                Vector v = new Vector();
                v.addElement("name= " + target.displayName);
                v.addElement("job= " + target.accuracy);
                v.addElement("lv  = " + target.level2);
                v.addElement("hp  = " + target.getHealth());
                v.addElement("mhp = " + target.statCap);
                v.addElement("mmp = " + target.statCapMax);
                v.addElement("atc= " + target.level);
                v.addElement("atks= " + target.unitCount);
                v.addElement("def= " + target.mp);
                v.addElement("matk= " + target.hp);
                v.addElement("mdef= " + target.exp);
                v.addElement("hit= " + target.str);
                v.addElement("avoid= " + target.rate);
                GameLog.logLines(v);
            }
            else
            if(children[0].isSelected(StringTable.lookup(595)))
            {
                // Prompts with the map context's current debugValue as default and prints the
                // result to standard output.
                MapContext.current.debugValue = BlockingPrompt.instance.readInt(MapContext.current.debugValue);
                System.out.println("MainMenu.onControl()" + MapContext.current.debugValue);
            }
            else
            if(children[0].isSelected(StringTable.lookup(591)))
            {
                // Uses the scene cast at the top of the dispatch. If a GameScreen2 is found in its
                // node group it is resumed; one level is popped either way.
                GameScreen2 screen = (GameScreen2)currentScene.nodeGroup.findByType(GameScreen2.class);
                if(screen != null)
                    screen.onResume();
                removeLast();
            }
            else
            if(children[0].isSelected(StringTable.lookup(590)))
            {
                // Removes the target from the NPC set and pops a level only when the set exists;
                // the cast to Scene fails into the outer catch if the target is not one.
                NpcSet entities = (NpcSet)engine.getFontManager().findByType(NpcSet.class);
                if(entities != null)
                {
                    entities.removeNode((Scene)target);
                    removeLast();
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(594)))
            {
                // With no walker task nothing changes. Otherwise the camera's follow flag is set
                // and one level is popped, whether or not a new player was made.
                LetWalkTask letw = (LetWalkTask)engine.getFontManager().findByType(LetWalkTask.class);
                if(letw != null)
                {
                    // Control moves to a fresh player, placed at the camera focus, only when the
                    // walker currently drives the stored player.
                    if(letw.pc == scene)
                    {
                        letw.pc = new PlayerActor();
                        letw.pc.position.set(menuData.focusPoint);
                    }
                    menuData.followTargetEnabled = true;
                    removeLast();
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(589)))
            {
                // Hands walker control to the target; open() hands it back to the stored player
                // the next time the menu opens.
                LetWalkTask letw = (LetWalkTask)engine.getFontManager().findByType(LetWalkTask.class);
                if(letw != null)
                {
                    letw.pc = target;
                    removeLast();
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(592)))
            {
                // During an active battle, it enters the wait state. Otherwise a chase starts
                // between the stored player and the target, and a level is popped, only when a
                // battle node exists and the target is a different actor. In every other case it
                // logs table string 641.
                Battle chaseBattle = (Battle)engine.getFontManager().findByType(Battle.class);
                if(chaseBattle != null && chaseBattle.isActive2())
                {
                    chaseBattle.enterWaitState();
                } else
                {
                    if(chaseBattle != null && scene != target)
                    {
                        chaseBattle.canEngage(engine, scene, target);
                        removeLast();
                    } else
                    {
                        GameEngine.logDebug(StringTable.lookup(641));
                    }
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(586)))
            {
                // Resets the page and pushes a single blank entry, which the paging block at the
                // top of handleEvent labels and updates on each later event.
                if(count == 1)
                {
                    page = 0;
                    addChild(new ChoiceList(1, new String[] {
                        ""
                    }));
                } else
                {
                    super.handleEvent(engine, input);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(588)))
            {
                try
                {
                    // Reads the control help text from the file system and logs it; a failed read
                    // logs table string 642 with the exception.
                    String s = StreamUtils.readText(FileSystem.current, "_sys/how to ctrl.txt");
                    GameEngine.logDebug(s);
                }
                catch(Exception ex)
                {
                    GameEngine.logDebugException(StringTable.lookup(642), ex);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(643)))
            {
                // With only the root open, it passes the map arguments. Deeper, it spawns a chase
                // NPC at the target's position, with path "npc/" plus the second level's text,
                // into the current field scene.
                if(count == 1)
                {
                    GameEngine.handleArgs(MapContext.current.getArgs());
                } else
                {
                    String s = "npc/" + children[1].getSelectedText();
                    ChaseAi chase = new ChaseAi();
                    chase.setPath(s);
                    chase.position.set(target.position);
                    ((FieldScene)engine.currentScene).npcList.addNpc(chase);
                }
                // handleArgs then runs again in both cases, so with only the root open it runs
                // twice; only this second call has its own catch.
                try
                {
                    GameEngine.handleArgs(MapContext.current.getArgs());
                }
                catch(Exception ex)
                {
                    GameEngine.logDebugException(StringTable.lookup(642), ex);
                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(510)))
            {
                // Flips sound-effect playback; when it turns off, four empty chat messages of type
                // 7 are added.
                GameEngine.sePlayable = !GameEngine.sePlayable;
                if(!GameEngine.sePlayable)
                {
                    for(int i = 0; i < 4; i++)
                    {
                        ChatManager.instance.addMessage("", 7);
                    }

                }
            }
            else
            if(children[0].isSelected(StringTable.lookup(511)))
            {
                // Flips BGM playback with no message.
                GameEngine.bgmPlayable = !GameEngine.bgmPlayable;
            }
            else
            if(children[0].isSelected(StringTable.lookup(549)))
            {
                // Mode picker. With the root open it pushes 16 choices; picking one passes its
                // fixed mode number to switchMode: 1, then 16 to 20, 32 to 36 and 48 to 52 in list
                // order.
                if(isSelected(null))
                {
                    String choices[] = {
                        StringTable.lookup(644), StringTable.lookup(645), StringTable.lookup(646), StringTable.lookup(647), StringTable.lookup(648), StringTable.lookup(649), StringTable.lookup(650), StringTable.lookup(651), StringTable.lookup(652), StringTable.lookup(653),
                        StringTable.lookup(654), StringTable.lookup(655), StringTable.lookup(656), StringTable.lookup(657), StringTable.lookup(658), StringTable.lookup(659)
                    };
                    addChild(new ChoiceList(choices));
                } else
                if(matchesTwo((String)null, StringTable.lookup(644)))
                    BattleHelper.switchMode(1);
                else
                if(matchesTwo((String)null, StringTable.lookup(645)))
                    BattleHelper.switchMode(16);
                else
                if(matchesTwo((String)null, StringTable.lookup(646)))
                    BattleHelper.switchMode(17);
                else
                if(matchesTwo((String)null, StringTable.lookup(647)))
                    BattleHelper.switchMode(18);
                else
                if(matchesTwo((String)null, StringTable.lookup(648)))
                    BattleHelper.switchMode(19);
                else
                if(matchesTwo((String)null, StringTable.lookup(649)))
                    BattleHelper.switchMode(20);
                else
                if(matchesTwo((String)null, StringTable.lookup(650)))
                    BattleHelper.switchMode(32);
                else
                if(matchesTwo((String)null, StringTable.lookup(651)))
                    BattleHelper.switchMode(33);
                else
                if(matchesTwo((String)null, StringTable.lookup(652)))
                    BattleHelper.switchMode(34);
                else
                if(matchesTwo((String)null, StringTable.lookup(653)))
                    BattleHelper.switchMode(35);
                else
                if(matchesTwo((String)null, StringTable.lookup(654)))
                    BattleHelper.switchMode(36);
                else
                if(matchesTwo((String)null, StringTable.lookup(655)))
                    BattleHelper.switchMode(48);
                else
                if(matchesTwo((String)null, StringTable.lookup(656)))
                    BattleHelper.switchMode(49);
                else
                if(matchesTwo((String)null, StringTable.lookup(657)))
                    BattleHelper.switchMode(50);
                else
                if(matchesTwo((String)null, StringTable.lookup(658)))
                    BattleHelper.switchMode(51);
                else
                if(matchesTwo((String)null, StringTable.lookup(659)))
                    BattleHelper.switchMode(52);
            }
            else
            if(children[0].isSelected(StringTable.lookup(505)))
            {
                // Frame-rate picker. Once the list is open, the entry whose text matches sets the
                // target rate to that number, for example "30" gives 30, and the method returns
                // whether or not one matched.
                String fps[] = {
                    "10", "20", "25", "30", "40", "50", "60"
                };
                if(!isSelected(null))
                {
                    for(int i = 0; i < fps.length; i++)
                        if(matchesTwo((String)null, fps[i]))
                        {
                            GameEngine.setTargetFps(Integer.parseInt(fps[i]));
                            return;
                        }

                    return;
                }
                // Reached only with the root open, and it pushes the rate list.
                addChild(new ChoiceList(fps));
            }
        }
        catch(Exception ex)
        {
            // Logs any failure from the chosen branch with an empty message; the menu levels stay
            // as they were at the moment of failure.
            GameEngine.logDebugException("", ex);
        }
    }
}
