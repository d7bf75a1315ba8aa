package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

public class BattleHelper {
    public static Script gameState = new Script();

    // single "main" procedure used to run raw script bytes
    static {
        gameState.constants = new Object[0];
        gameState.localCount = 1;
        gameState.localTypes = new ScriptType[]{ScriptType.VOID};
        gameState.localNames = new String[]{"main"};
        gameState.procEntry = new short[]{0};
        gameState.procEnd = new short[]{0};
        gameState.procLocals = new short[]{0};
        gameState.procParamCount = new short[]{0};
        // This creates a 1x0 array, so "main" is declared with no argument types.
        gameState.procParamTypes = (ScriptType[][]) Array.newInstance(ScriptType.class, new int[]{1, 0});
    }


    /**
     * Cost is scaled by lastAction as a percentage, rounded toward zero. resetCharacterStats sets
     * lastAction to 100, so the full cost is used. For example, cost 30 with lastAction 50 gives
     * 15.
     */
    public static int computeSpeedLimit(Waza waza, Actor actor) {
        return ((waza.cost * actor.lastAction) / 100);
    }


    /**
     * The low word selects the stage id. An unknown id falls back to the first table entry, and
     * startTime is then set to that id instead of the requested value.
     */
    public static FieldScene loadStageAt(long i) {
        int stageIndex;
        int index = ProtocolIo.lowWordOf(i);
        MapFieldTable table = MapFieldTable.INSTANCE;
        int index2 = GeneralUtil.indexOfIntInRange(table.ids, 0, table.count, index);
        if (index2 < 0) {
            i = table.ids[0];
            stageIndex = 0;
        } else {
            stageIndex = index2;
        }
        FieldScene newStage = createStage(table.resources[stageIndex]);
        newStage.startTime = i;
        return newStage;
    }


    /**
     * With GameEngine.soundOn set, the action is queued and the result is filled in later.
     * Otherwise it is applied locally and the result is ready now. The same pattern holds for the
     * create methods below.
     */
    public static BoolValue createUseItemCommand(PetRoster petRoster, int i, ItemType itemType, ItemStack itemStack) {
        BoolValue tryForgetSkill;
        if (GameEngine.soundOn) {
            tryForgetSkill = PlayerUpdateCommandBuffer.instance.addUnitMoveCommand(new Object[]{petRoster, new Integer(i), itemType, itemStack}, petRoster, i, itemStack, itemType);
        } else {
            tryForgetSkill = new BoolValue();
            tryForgetSkill.setBoolValue(petRoster.tryForgetSkill(i, itemType, itemStack));
        }
        return tryForgetSkill;
    }



    public static ValueHolder createAttackCommand(PetRoster petRoster, ItemStack itemStack, int i) {
        ValueHolder addItemUseCommand;
        if (GameEngine.soundOn) {
            addItemUseCommand = PlayerUpdateCommandBuffer.instance.addItemUseCommand(new Object[]{petRoster, itemStack, new Integer(i)}, petRoster, itemStack, i);
        } else {
            petRoster.addNewPet(itemStack, "", i);
            addItemUseCommand = new ValueHolder();
            addItemUseCommand.markChanged();
        }
        return addItemUseCommand;
    }


    /**
     * Always queued through the buffer, with no local branch. The roster and index are stored in
     * defaults for the reply handler.
     */
    public static IntValue createBattleRecord(int i, int i2, int i3, byte[] dataA, int i4, byte[] dataB, int i5, byte[] dataC, int i6, int i7, PetRoster petRoster, int i8) {
        IntValue addBattleStartCommand = PlayerUpdateCommandBuffer.instance.addBattleStartCommand(i, i2, i3, dataA, i4, dataB, i5, dataC, i6, i7);
        addBattleStartCommand.defaults = new Object[]{petRoster, new Integer(i8)};
        return addBattleStartCommand;
    }


    public static IntValue createBattleTurn(GlowItemTable glowItemTable, int entryIndex, ItemStack itemStack, byte[][][] layers, ItemStack itemStack2) {
        if (GameEngine.soundOn) {
            Inventory2.instance.resetBox();
        }
        IntValue addSkillCommand;
        if (GameEngine.soundOn) {
            // The extra stack is only kept when base is below the equip's base cost. Otherwise
            // null is sent and stored.
            boolean keepExtra = itemStack.base < itemStack.asEquip().baseCost();
            Inventory2 inventory2 = Inventory2.instance;
            ItemStack[] materials = ItemStack.EMPTY;
            int[] counts = GeneralUtil.emptyInts;
            int requiredLevel = glowItemTable.requiredLevels[entryIndex];
            ItemStack extraStack = keepExtra ? itemStack2 : null;
            // Material stacks are collected greedily from the bag in bag order until the required
            // count is met. A shortfall throws before anything is queued.
            for (int slot = 0; slot < glowItemTable.slotCount(entryIndex); slot++) {
                int itemId = glowItemTable.itemIndexes[entryIndex][slot];
                int remaining = glowItemTable.itemCounts[entryIndex][slot];
                int nextIndex = 0;
                while (true) {
                    int bagIndex = nextIndex;
                    if (bagIndex >= inventory2.itemBag.size()) {
                        break;
                    }
                    ItemStack stack = inventory2.itemBag.getItem(bagIndex);
                    if (stack.item.itemId == itemId) {
                        int min = Math.min(stack.getCount(), remaining);
                        materials = (ItemStack[]) GeneralUtil.appendObject(new ItemStack[materials.length + 1], materials, stack);
                        counts = GeneralUtil.appendInt(counts, min);
                        remaining -= min;
                        if (remaining == 0) {
                            break;
                        }
                    }
                    nextIndex = bagIndex + 1;
                }
                if (remaining > 0) {
                    throw new RuntimeException();
                }
            }
            addSkillCommand = PlayerUpdateCommandBuffer.instance.addSkillCommand(CoreSynthesis.safeMode, entryIndex, itemStack, extraStack, glowItemTable.getItem(entryIndex).itemId, requiredLevel, materials.length, materials, counts);
            // The order of defaults must match the casts in readItemCommand: stack, type, layers,
            // extra, cost, stacks and counts.
            addSkillCommand.defaults = new Object[]{itemStack, glowItemTable.getItem(entryIndex), layers, extraStack, new Integer(requiredLevel), materials, counts};
        } else {
            addSkillCommand = new IntValue();
            addSkillCommand.setIntValue(glowItemTable.tryApply(entryIndex, itemStack, layers, itemStack2));
        }
        return addSkillCommand;
    }


    public static IntValue createEquipCommand(ItemStack itemStack, ItemStack itemStack2, int i, ItemStack itemStack3, boolean force) {
        IntValue addTargetCommand;
        if (GameEngine.soundOn) {
            Inventory2 inventory2 = Inventory2.instance;
            int calcPower = CoreSynthesis.calcPower(itemStack, itemStack2, i);
            GameEngine.instance.clearScreen();
            addTargetCommand = PlayerUpdateCommandBuffer.instance.addTargetCommand(force || CoreSynthesis.safeMode, itemStack, i, itemStack3, calcPower, itemStack2);
            addTargetCommand.defaults = new Object[]{itemStack, itemStack2, new Integer(i), itemStack3};
        } else {
            addTargetCommand = new IntValue();
            addTargetCommand.setIntValue(CoreSynthesis.synthesize(itemStack, itemStack2, i, itemStack3, force));
        }
        return addTargetCommand;
    }


    public static ObjectValue createPartyCommand(RecipeTable recipeTable, int recipeIndex, int stackCount, ItemStack[] materials, byte[] counts) {
        ObjectValue craftRecipe;
        if (GameEngine.soundOn) {
            ItemBag itemBag = Inventory2.instance.itemBag;
            // When stackCount is 0, the materials are chosen here from the bag and stackCount becomes the number
            // of stacks. Otherwise the caller's arrays are used as given.
            if (stackCount == 0) {
                materials = ItemStack.EMPTY;
                counts = GeneralUtil.emptyByteArray;
                for (int slot = 0; slot < recipeTable.sizes[recipeIndex]; slot++) {
                    int itemId = recipeTable.getItem(recipeIndex, slot).itemId;
                    int remaining = recipeTable.amounts[recipeIndex][slot];
                    int nextIndex = 0;
                    while (true) {
                        int bagIndex = nextIndex;
                        if (bagIndex >= itemBag.size()) {
                            break;
                        }
                        ItemStack stack = itemBag.getItem(bagIndex);
                        if (stack.item.itemId == itemId) {
                            int min = Math.min(stack.getCount(), remaining);
                            materials = (ItemStack[]) GeneralUtil.appendObject(new ItemStack[materials.length + 1], materials, stack);
                            // Counts are stored as bytes, so a per-stack amount above 127 reads
                            // back negative.
                            counts = GeneralUtil.appendByte(counts, (byte) min);
                            remaining -= min;
                            if (remaining == 0) {
                                break;
                            }
                        }
                        nextIndex = bagIndex + 1;
                    }
                    if (remaining > 0) {
                        throw new RuntimeException();
                    }
                }
                stackCount = materials.length;
            }
            craftRecipe = PlayerUpdateCommandBuffer.instance.addChatCommand(recipeTable.name, recipeIndex, recipeTable.counts[recipeIndex], stackCount, materials, counts);
            // The order of defaults must match readPartyCommand: pool, count, stack count, stacks
            // and counts.
            craftRecipe.defaults = new Object[]{recipeTable.pool, new Integer(recipeTable.counts[recipeIndex]), new Integer(stackCount), materials, counts};
        } else {
            craftRecipe = new ObjectValue();
            craftRecipe.setObjectValue(recipeTable.craftRecipe(recipeIndex, stackCount, materials, counts) ? new Object[]{recipeTable.lastItem, new Integer(recipeTable.lastAmount)} : null);
        }
        return craftRecipe;
    }


    /**
     * Result is a long[] of the nonzero slot masks in slot order. When layers exist, it is instead
     * Object[]{masks, layers}. Callers branch on instanceof to tell the two apart.
     */
    public static Object buildStatusArray(Actor actor, EquipInfo[] equipInfoArr, byte[][][][] layerData, Inventory inventory) {
        ItemBag itemBag = Inventory2.instance.itemBag;
        // With no layer data given, one entry per equip is filled from the item bag. After this,
        // layerData is never null, so the layers array is always allocated below.
        if (layerData == null) {
            layerData = new byte[equipInfoArr.length][][][];
        }
        for (int i = 0; i < equipInfoArr.length; i++) {
            if (layerData[i] == null) {
                layerData[i] = itemBag.getDataForType(equipInfoArr[i].itemId);
            }
        }
        // There are ten fixed slots, indexed by EquipInfo.kind or by Bits.slotOf for inventory
        // masks. Slots 2, 5 and 6 start from AvatarLoader part keys and can be overwritten later.
        long[] masks = new long[10];
        byte[][][] layers = null;
        if (layerData != null) {
            layers = new byte[10][][];
        }
        masks[2] = AvatarLoader.partKeyA;
        masks[5] = AvatarLoader.partKeyB;
        masks[6] = AvatarLoader.partKeyC;
        for (int i = 0; i < equipInfoArr.length; i++) {
            EquipInfo equipInfo = equipInfoArr[i];
            if (equipInfo.primaryMask != 0) {
                masks[equipInfo.kind] = equipInfo.primaryMask;
                if (layerData != null && layerData[i] != null) {
                    layers[equipInfo.kind] = layerData[i][0];
                }
            }
        }
        // Inventory masks are applied after the equip list, so for any slot the inventory value
        // wins.
        if (inventory != null) {
            for (int i = 0; i < inventory.size(); i++) {
                ItemStack nth = inventory.getNth(i);
                EquipInfo asEquip = nth.asEquip();
                for (int tier = 0; tier < asEquip.highestTier(); tier++) {
                    long mask = asEquip.getMask(tier);
                    if (mask != 0) {
                        int slotOf = Bits.slotOf(mask);
                        masks[slotOf] = mask;
                        if (layers != null) {
                            if (nth.getLayers() != null) {
                                layers[slotOf] = nth.getLayers()[tier];
                            } else {
                                layers[slotOf] = (byte[][]) null;
                            }
                        }
                    }
                }
            }
        }
        boolean keepSlots = true;
        boolean addBaseMask = true;
        // Slot 3 decides the rest. If its kind is 4, slots 2 and 4 are zeroed. If it is flagged,
        // the base part in slot 9 is not added.
        if (masks[3] != 0) {
            keepSlots = Bits.kindOf(masks[3]) != 4;
            addBaseMask = !Bits.isFlagged(masks[3]);
        }
        if (addBaseMask) {
            masks[9] = AvatarLoader.lookupPartKey(actor.hairStyle, actor.gender);
        }
        if (!keepSlots) {
            masks[2] = 0;
            masks[4] = 0;
        }
        // First pass counts the nonzero masks so the packed arrays can be sized exactly. For
        // example, masks in slots 2, 5 and 9 give a length of 3.
        int usedCount = 0;
        int maskIndex = 0;
        while (maskIndex < masks.length) {
            int nextCount = masks[maskIndex] != 0 ? usedCount + 1 : usedCount;
            maskIndex++;
            usedCount = nextCount;
        }
        long[] packedMasks = new long[usedCount];
        byte[][][] packedLayers = new byte[usedCount][][];
        if (layers == null) {
            packedLayers = null;
        }
        int packedIndex = 0;
        for (int slot = 0; slot < masks.length; slot++) {
            if (masks[slot] != 0) {
                packedMasks[packedIndex] = masks[slot];
                if (layers != null) {
                    packedLayers[packedIndex] = layers[slot];
                }
                packedIndex++;
            }
        }
        return packedLayers != null ? new Object[]{packedMasks, packedLayers} : packedMasks;
    }


    public static void init() {
    }


    /**
     * Only three earlier modes are allowed in the offsets history; a fourth switch throws before
     * anything changes. Job 1 clears the inventory.
     */
    public static void switchMode(int job) {
        PlayerActor playerActor = PlayerActor.instance;
        Inventory2 inventory2 = Inventory2.instance;
        JobData jobData = JobData.instance;
        SystemData systemData = SystemData.instance;
        FxList fxList = FxList.instance;
        int previousJob = playerActor.accuracy;
        if (systemData.offsets.length >= 3) {
            throw new RuntimeException(StringTable.lookup(404));
        }
        systemData.offsets = GeneralUtil.appendInt(systemData.offsets, playerActor.accuracy);
        systemData.offsetVersion++;
        playerActor.accuracy = job;
        jobData.loadJob(job);
        if (PlayerActor.instance.accuracy == 1) {
            inventory2.clear();
        }
        inventory2.tally += getTierBonus(job);
        CoreSeisanSystem addEntry = inventory2.addEntry(job);
        // When the previous job is a neighbour of the new one and is not 1, its acquired cores are
        // copied to the new entry and the old entry is removed.
        if (previousJob != 1 && (GeneralUtil.indexOfIntArray(getNeighbors(job), previousJob)) >= 0) {
            CoreSeisanSystem findEntry = inventory2.findEntry(previousJob);
            for (int node = 0; node < findEntry.nodeCount; node++) {
                if (findEntry.acquired[node]) {
                    addEntry.markAcquired(addEntry.indexOfCoreId(findEntry.coreIds[node]));
                }
            }
            inventory2.removeEntry(previousJob);
        }
        applyCurrentStats(playerActor, true);
        fxList.start(BattleConfig.defaultEffect, playerActor);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addStateCommand(job);
        }
    }


    public static void setSessionInfo(int i, int i2, int i3, long j, int i4, String str) {
        LevelStatus levelStatus = LevelStatus.current;
        levelStatus.hasExtra = true;
        levelStatus.extraA = i;
        levelStatus.extraI = i2;
        levelStatus.extraJ = i3;
        levelStatus.extraK = (int) j;
        levelStatus.extraL = i4;
        levelStatus.extraName = str;
        levelStatus.fileFlags++;
    }


    /**
     * Codes are flat additions to row 0. 100 and 151–160 add to spareS, 101 and 161–170 to spareT,
     * and 103 and 171–180 to spareU. 1/1001 and 2/1002 add to the same fields. 34–45 set flag
     * bits, and any other unmatched code does nothing.
     */
    public static void applyStatBonus(int i, int i2, Actor actor) {
        EventScriptRunner eventScriptRunner = EventScriptRunner.instance;
        LevelStatus levelStatus = LevelStatus.current;
        if (i == 100) {
            levelStatus.spareS += i2;
        } else if (i == 151) {
            levelStatus.spareS += i2;
        } else if (i == 152) {
            levelStatus.spareS += i2;
        } else if (i == 153) {
            levelStatus.spareS += i2;
        } else if (i == 154) {
            levelStatus.spareS += i2;
        } else if (i == 155) {
            levelStatus.spareS += i2;
        } else if (i == 156) {
            levelStatus.spareS += i2;
        } else if (i == 157) {
            levelStatus.spareS += i2;
        } else if (i == 158) {
            levelStatus.spareS += i2;
        } else if (i == 159) {
            levelStatus.spareS += i2;
        } else if (i == 160) {
            levelStatus.spareS += i2;
        } else if (i == 101) {
            levelStatus.spareT += i2;
        } else if (i == 161) {
            levelStatus.spareT += i2;
        } else if (i == 162) {
            levelStatus.spareT += i2;
        } else if (i == 163) {
            levelStatus.spareT += i2;
        } else if (i == 164) {
            levelStatus.spareT += i2;
        } else if (i == 165) {
            levelStatus.spareT += i2;
        } else if (i == 166) {
            levelStatus.spareT += i2;
        } else if (i == 167) {
            levelStatus.spareT += i2;
        } else if (i == 168) {
            levelStatus.spareT += i2;
        } else if (i == 169) {
            levelStatus.spareT += i2;
        } else if (i == 170) {
            levelStatus.spareT += i2;
        } else if (i == 103) {
            levelStatus.spareU += i2;
        } else if (i == 171) {
            levelStatus.spareU += i2;
        } else if (i == 172) {
            levelStatus.spareU += i2;
        } else if (i == 173) {
            levelStatus.spareU += i2;
        } else if (i == 174) {
            levelStatus.spareU += i2;
        } else if (i == 175) {
            levelStatus.spareU += i2;
        } else if (i == 176) {
            levelStatus.spareU += i2;
        } else if (i == 177) {
            levelStatus.spareU += i2;
        } else if (i == 178) {
            levelStatus.spareU += i2;
        } else if (i == 179) {
            levelStatus.spareU += i2;
        } else if (i == 180) {
            levelStatus.spareU += i2;
        } else if (i == 71) {
            levelStatus.spareW += i2;
        } else if (i == 102) {
            levelStatus.spareV += actor.getLevel() + i2;
        } else if (i == 1) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[0] = row[0] + i2;
        } else if (i == 1001) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[0] = row[0] + i2;
        } else if (i == 2) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[1] = row[1] + i2;
        } else if (i == 1002) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[1] = row[1] + i2;
        } else if (i == 3) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[2] = row[2] + i2;
        } else if (i == 4) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[3] = row[3] + i2;
        } else if (i == 5) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[4] = row[4] + i2;
        } else if (i == 6) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[5] = row[5] + i2;
        } else if (i == 7) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[6] = row[6] + i2;
        } else if (i == 8) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[7] = row[7] + i2;
        } else if (i == 9) {
            int[] row = eventScriptRunner.levelBonus[0];
            row[8] = row[8] + i2;
        } else {
            if (10 <= i && i < 19) {
                int[] row = eventScriptRunner.adjustBonus[0];
                int offset = i - 10;
                int index = 0 + offset;
                row[index] = row[index] + i2;
            } else if (19 <= i && i < 22) {
                int[] row = eventScriptRunner.adjustBonusRow[0];
                // Codes 19–21 map in reverse to indexes 2, 1 and 0, as in the percent version.
                int index = 2 - (i - 19);
                row[index] = row[index] + i2;
            } else if (22 <= i && i < 31) {
                int[] row = eventScriptRunner.attributeBonus[0];
                int offset = i - 22;
                int index = 0 + offset;
                row[index] = row[index] + i2;
            } else if (31 <= i && i < 34) {
                int[] row = eventScriptRunner.rowBonus[0];
                int index = 2 - (i - 31);
                row[index] = row[index] + i2;
            } else if (34 <= i && i < 43) {
                int[] flags = eventScriptRunner.flagBits;
                int bit = i - 34;
                // The flag is only OR'd in, never cleared. A value of zero or less sets no bit.
                flags[0] = GeneralUtil.bitOf(bit, i2 > 0) | flags[0];
            } else if (43 <= i && i < 46) {
                int[] flags = eventScriptRunner.flagBits2;
                int bit = i - 43;
                flags[0] = GeneralUtil.bitOf(bit, i2 > 0) | flags[0];
            } else if (46 <= i && i < 55) {
                // The level-based bonus is at least 10. For example, level2 = 150 gives 15, and
                // level2 = 40 gives 10.
                int tenth = actor.level2 / 10;
                int bonus = tenth < 10 ? 10 : tenth;
                int[] row = eventScriptRunner.valueBonus[0];
                int offset = i - 46;
                int index = 0 + offset;
                row[index] = row[index] + bonus + (actor.skillExp[0 + offset] * i2);
                // Code 47 also adds to slot 5, and code 51 also adds to slot 1.
                if (47 == i) {
                    int[] row2 = eventScriptRunner.valueBonus[0];
                    row2[5] = row2[5] + bonus + (actor.skillExp[5] * i2);
                } else if (51 == i) {
                    int[] row2 = eventScriptRunner.valueBonus[0];
                    row2[1] = row2[1] + bonus + (actor.skillExp[1] * i2);
                }
            } else if (57 <= i && i < 66) {
                int[] row = eventScriptRunner.extraBonus[0];
                int offset = i - 57;
                int index = 0 + offset;
                row[index] = row[index] + i2;
            }
        }
    }


    public static void sendChatMessage(int i, String str) {
        GameContext2.instance.windowManager.add(new ChatEvent(i, str, ""));
    }


    public static void startBattleRound(int i, Actor[] actorArr) {
        PlayerActor playerActor = PlayerActor.instance;
        int currentTimeMillis = (int) System.currentTimeMillis();
        EmoManager.instance.release(playerActor);
        playerActor.animator.startAt(i, actorArr, currentTimeMillis, true);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addValueCommand(i, actorArr[0].turnCounter, currentTimeMillis);
        }
    }


    public static void startPlayback(long j, float f, Vector3 vector3, boolean resetPending) {
        MapArea.instance.startTransition(j, f, vector3);
        MapArea.instance.resetPending = resetPending;
        TeikiController.instance.useSelfAsClient();
    }


    public static void setTimeAndApply(long j, Vector3 vector3) {
        SystemData.instance.baseTime = j;
        SystemData.instance.lock.set(vector3);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addPositionCommand(ProtocolIo.lowWordOf(j), vector3.getX(), vector3.getY(), vector3.getZ());
        }
    }


    public static void showItemMessage(ItemStack itemStack) {
        if (LevelStatus.current.itemCount < 10) {
            new WaitDialog(null, GameContext2.instance.windowManager, StringTable.lookup(402), 1, itemStack);
            return;
        }
        UiFactory.newCenteredTitleAt(-1, GameContext2.instance.windowManager, StringTable.lookup(403));
    }


    public static void applyMaterialCombine(ItemStack itemStack, GlowSlot glowSlot, GlowSlot[] glowSlots, int cost, boolean confirmed) {
        Inventory2 inventory2 = Inventory2.instance;
        PlayerActor playerActor = PlayerActor.instance;
        // A stack allows at most 8 subIds, and the summed slot cooldowns must not go over
        // getTotal(). Both checks throw before any state changes.
        if (itemStack.subIds.length + 1 > 8) {
            throw new RuntimeException("tooManyAmountCore");
        }
        int totalCooldown = glowSlot.cooldown;
        for (int i = 0; i < glowSlots.length; i++) {
            totalCooldown += glowSlots[i].cooldown;
        }
        if (totalCooldown > itemStack.getTotal()) {
            throw new RuntimeException("tooManySlotCore");
        }
        itemStack.subIds = GeneralUtil.appendInt(itemStack.subIds, glowSlot.itemId);
        itemStack.gridY++;
        ItemStack takeItem = inventory2.itemBag.takeItem(glowSlot.itemId, 1);
        Inventory2.instance.spendMoney(cost);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addUnitSwapCommand(itemStack, takeItem, confirmed);
        } else {
            EventLog.instance.logSnapshotSync(9, itemStack, 0, -cost, "1", "", false);
            EventLog.instance.logSnapshotSync(9, takeItem, -1, 0, "", "", false);
            EventLog.instance.nextHandle();
        }
        applyCurrentStats(playerActor, true);
    }


    public static void setItemSlots(ItemStack itemStack, int[] slots) {
        Inventory inventory = Inventory2.instance.inventory;
        // slots must hold the same set of ids as subIds. It is only reordered and copied in place.
        if (!GeneralUtil.equalIntSets(slots, itemStack.subIds)) {
            throw new Error();
        }
        System.arraycopy(slots, 0, itemStack.subIds, 0, slots.length);
        itemStack.gridY++;
        refreshInventory(inventory.toArray());
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addReorderCoreCommand(itemStack, slots);
        }
    }


    public static void tryUseItemOnTargets(ItemStack itemStack, Actor[] actorArr) {
        PlayerActor playerActor = PlayerActor.instance;
        int nextInt = GeneralUtil.random.nextInt();
        EmoManager.instance.release(playerActor);
        if (playerActor.enabled) {
            TeikiController.instance.reset();
            executeItemEffect(itemStack, actorArr, nextInt);
        }
    }


    /**
     * Entries with meta are moved into the item list and taken out of the vector. The index steps
     * back after each removal. There is no capacity check on items.
     */
    public static void collectItems(ItemList itemList, Vector vector) {
        for (int i = 0; i < vector.size(); i++) {
            CatalogEntry entry = (CatalogEntry) vector.elementAt(i);
            if (entry.meta != null) {
                int slot = itemList.count;
                itemList.count = slot + 1;
                itemList.items[slot] = entry.meta;
                vector.removeElementAt(i);
                i--;
            }
        }
    }


    /**
     * Rows missing appearance text load an NPC motion from the raw text. Any exception is logged
     * and stops the rest of the load.
     */
    public static void loadNpcList(NpcSet npcSet, FileSystem fileSystem, String csvPath) {
        ChaseAi chaseAi;
        String parentPath = StreamUtils.parentPath(csvPath);
        try {
            if (fileSystem.exists(csvPath)) {
                CsvReader csvReader = new CsvReader(fileSystem, csvPath, StreamUtils.fallbackCharset);
                while (csvReader.nextRow()) {
                    ChaseAi chaseAi2 = new ChaseAi();
                    chaseAi2.groundY = csvReader.getFloatValue("向き");
                    chaseAi2.position.setX(csvReader.getFloatValue("x"));
                    Vector3 vector3 = chaseAi2.position;
                    vector3.setY(csvReader.getFloat("y", vector3.getY()));
                    chaseAi2.position.setZ(csvReader.getFloatValue("z"));
                    chaseAi2.displayName = csvReader.getString("表示名", "");
                    chaseAi2.animName2 = csvReader.getString("アイコン種別", "");
                    String text = csvReader.getText("見た目");
                    if (text.startsWith("eff:")) {
                        chaseAi2.modelId = FxUtil.idOf(text.substring(4));
                        chaseAi2.scale = 1.0f;
                        chaseAi = chaseAi2;
                    } else if (text.startsWith("mob/")) {
                        chaseAi2.loadMobMotion(fileSystem, text.substring(4));
                        chaseAi = chaseAi2;
                    } else if (text.startsWith("npc/")) {
                        chaseAi2.loadNpcMotion(fileSystem, text.substring(4));
                        chaseAi = chaseAi2;
                    } else {
                        chaseAi2.loadNpcMotion(fileSystem, text);
                        chaseAi = chaseAi2;
                    }
                    chaseAi.prefix = csvReader.getText("識別名");
                    if (csvReader.hasValue("スクリプト")) {
                        chaseAi2.description = parentPath + csvReader.getText("スクリプト");
                    }
                    npcSet.add(chaseAi2);
                }
            }
        } catch (Exception e) {
            GameEngine.logDebugException(StringTable.lookup(35), e);
        }
    }


    public static void applyCharacterStats(Actor actor) {
        EquipInfo[] items = Inventory2.instance.inventory.toItems();
        int coreLevel = CoreSynthesis.findCoreLevel(Inventory2.instance.inventory);
        applySkillStatus(actor, items, coreLevel, Inventory2.instance.equipBox);
    }


    public static void applyInventoryStats(Actor actor, LevelStatus levelStatus, Inventory inventory, boolean refresh) {
        applyEquipmentStats(actor, levelStatus, inventory.toArray(), Inventory2.instance.equipBox, refresh);
    }


    /**
     * Order matters. Stats are reset, base stats come from job data, equip and effect scripts add
     * bonuses, then item stats, percentage items, bonus rows, the chain modifier, and finally
     * clampStats.
     */
    public static void applyEquipmentStats(Actor actor, LevelStatus levelStatus, Object[] objArr, Inventory inventory, boolean refresh) {
        JobData jobData = JobData.instance;
        EventScriptRunner eventScriptRunner = EventScriptRunner.instance;
        // 22 is the default version. It is replaced only by the first equip whose slot type is 4,
        // and unitCount below is 1 only while it stays at 22.
        SkillList.version = 22;
        SkillList.versionCopy = 22;
        SkillList.maxSize = jobData.skillCount;
        SkillList.ids = jobData.skillIds;
        SkillList.data = jobData.skillLevels;
        for (int i = 0; i < objArr.length; i++) {
            EquipInfo asEquip = objArr[i] instanceof ItemStack ? ((ItemStack) objArr[i]).asEquip() : (EquipInfo) objArr[i];
            if (asEquip.getSlotType() == 4) {
                SkillList.version = CoreSynthesis.instance.slotWidths[asEquip.level];
                SkillList.versionCopy = CoreSynthesis.instance.slotHeights[asEquip.level];
                break;
            }
        }
        // The energy cap is 100 per tier, with a minimum of 100. For example, job 19 gives tier
        // (3+3)/2 = 3, so the cap is 300.
        Battle.energyCap = Math.max(1, getTier(jobData.jobId)) * 100;
        resetCharacterStats(actor);
        // The spare percentages start at 100 and the bonus entries add to them. spareV and spareW
        // start at 0.
        levelStatus.spareS = 100;
        levelStatus.spareT = 100;
        levelStatus.spareU = 100;
        levelStatus.spareV = 0;
        levelStatus.spareW = 0;
        // Growth counts levels past the first. At level2 = 1, every per-level multiplier adds
        // nothing.
        int i2 = actor.level2 - 1;
        actor.statCap = (int) ((jobData.maxHp + (i2 * BattleConfig.defaults.mhpMultiplier)) + (levelStatus.stat1 * jobData.speed));
        actor.statCapMax = (int) ((jobData.maxMp + (i2 * BattleConfig.defaults.mmpMultiplier)) + (levelStatus.stat2 * jobData.defense));
        actor.unitCount = SkillList.version == 22 ? 1 : 0;
        actor.level = (int) ((jobData.strength + (i2 * BattleConfig.defaults.strMultiplier)) + (levelStatus.stat3 * jobData.hitRate));
        actor.mp = (int) ((jobData.intellect + (i2 * BattleConfig.defaults.defMultiplier)) + (levelStatus.stat1 * jobData.critical));
        actor.hp = (int) ((jobData.agility + (i2 * BattleConfig.defaults.mstrMultiplier)) + (levelStatus.stat4 * jobData.evade));
        actor.exp = (int) ((jobData.wisdom + (i2 * BattleConfig.defaults.mdefMultiplier)) + (levelStatus.stat2 * jobData.growth));
        actor.str = (int) ((jobData.charm + (i2 * BattleConfig.defaults.hitMultiplier)) + (levelStatus.stat5 * jobData.atkRate));
        actor.rate = (int) ((jobData.stamina + (i2 * BattleConfig.defaults.avoidMultiplier)) + (levelStatus.stat5 * jobData.mpRate));
        actor.def = (int) ((jobData.luck + (i2 * BattleConfig.defaults.luckMultiplier)) + (levelStatus.stat5 * jobData.hpRate));
        if (actor.model2 != null) {
            actor.model2.visible = true;
            actor.model2.secondList.copyFrom(actor);
        }
        // A failing script is logged and swallowed, so the later stat steps still run with
        // whatever bonuses were applied before the failure.
        try {
            eventScriptRunner.selectPlayerSlot();
            int i3 = 0;
            while (true) {
                int i4 = i3;
                if (i4 >= objArr.length) {
                    break;
                }
                EquipInfo asEquip2 = objArr[i4] instanceof ItemStack ? ((ItemStack) objArr[i4]).asEquip() : (EquipInfo) objArr[i4];
                eventScriptRunner.levelBonus[0][2] = eventScriptRunner.levelBonus[0][2] + asEquip2.extraB;
                eventScriptRunner.levelBonus[0][4] = eventScriptRunner.levelBonus[0][4] + asEquip2.extraC;
                eventScriptRunner.levelBonus[0][3] = eventScriptRunner.levelBonus[0][3] + asEquip2.extraD;
                eventScriptRunner.levelBonus[0][5] = eventScriptRunner.levelBonus[0][5] + asEquip2.extraE;
                if (asEquip2.data != null) {
                    runScriptBytes(eventScriptRunner, asEquip2.data, actor, null);
                }
                i3 = i4 + 1;
            }
            if (inventory != null) {
                for (int i5 = 0; i5 < inventory.size(); i5++) {
                    EquipInfo asEquip3 = inventory.getNth(i5).asEquip();
                    if (asEquip3.data != null) {
                        runScriptBytes(eventScriptRunner, asEquip3.data, actor, null);
                    }
                }
            }
            // Equipment scripts run under the player slot and active effect scripts run under the
            // enemy slot. The slot selected when runScriptBytes is called decides where the
            // bonuses land.
            eventScriptRunner.selectEnemySlot();
            for (int i6 = 0; i6 < levelStatus.effects.size(); i6++) {
                Waza waza = (Waza) levelStatus.effects.elementAt(i6);
                if (waza.textData != null) {
                    runScriptBytes(eventScriptRunner, waza.textData, actor, null);
                }
            }
        } catch (Exception e) {
            GameEngine.logDebugException(StringTable.lookup(31), e);
        }
        for (int i7 = 0; i7 < objArr.length; i7++) {
            if (objArr[i7] instanceof ItemStack) {
                ItemStack itemStack = (ItemStack) objArr[i7];
                // The quantity-scaled bonuses are integer percentages that round toward zero. For
                // example, extraB 30 with quantity 250 adds 75.
                actor.level += (itemStack.asEquip().extraB * itemStack.quantity) / 100;
                actor.hp += (itemStack.asEquip().extraD * itemStack.quantity) / 100;
                for (int i8 = 0; i8 < itemStack.upgradeLevel; i8++) {
                    applyStatBonus(itemStack.statsA[i8], itemStack.statsB[i8], actor);
                }
            }
        }
        // Percentage bonuses go to row 5. applyStatBonusPercent reads the actor's current stats,
        // so it has to run after the flat bonuses above.
        eventScriptRunner.selectExtraSlot();
        for (int i9 = 0; i9 < levelStatus.itemCount; i9++) {
            applyStatBonusPercent(levelStatus.itemAmounts[i9], levelStatus.itemValues[i9], actor);
        }
        for (int i10 = 0; i10 < 3; i10++) {
            // Rows 0, 1 and 5 are added in that order. Other rows are never applied here.
            addBattleBonus(actor, eventScriptRunner, i10 == 0 ? 0 : i10 == 1 ? 1 : 5);
        }
        if (actor.effectMode && PartyData.instance.hCount > 1) {
            // When accuracy/16 is 3, the level multiplier is skipped but the other chain modifiers
            // still apply.
            boolean keepLevel = actor.accuracy / 16 == 3;
            if (actor.chainIndex == 1) {
                if (!keepLevel) {
                    actor.level = (int) (actor.level * 1.1f);
                }
                actor.hp = (int) (actor.hp * 0.95f);
                actor.mp = (int) (actor.mp * 0.95f);
                actor.exp = (int) (actor.exp * 1.05f);
                actor.def = (int) (actor.def * 1.2f);
                actor.rate = (int) (actor.rate * 0.85f);
                actor.str = (int) (actor.str * 1.1f);
                actor.hitCount++;
            } else if (actor.chainIndex == 2) {
                if (!keepLevel) {
                    actor.level = (int) (actor.level * 0.9f);
                }
                actor.hp = (int) (actor.hp * 1.05f);
                actor.mp = (int) (actor.mp * 1.05f);
                actor.exp = (int) (actor.exp * 0.95f);
                actor.def = (int) (actor.def * 0.8f);
                actor.rate = (int) (actor.rate * 1.15f);
                actor.str = (int) (actor.str * 0.9f);
                actor.hitCount--;
            }
        }
        // Clamping comes last, so negative totals from bonuses become 0 and health and energy are
        // capped to the new maxima.
        clampStats(actor);
        if (refresh) {
            refreshInventory(objArr);
        }
    }


    public static void addBattleBonus(Actor actor, EventScriptRunner eventScriptRunner, int i) {
        actor.level += eventScriptRunner.levelBonus[i][2];
        actor.rate += eventScriptRunner.levelBonus[i][7];
        actor.mp += eventScriptRunner.levelBonus[i][4];
        actor.str += eventScriptRunner.levelBonus[i][8];
        actor.def += eventScriptRunner.levelBonus[i][6];
        actor.hp += eventScriptRunner.levelBonus[i][3];
        actor.exp += eventScriptRunner.levelBonus[i][5];
        actor.statCap += eventScriptRunner.levelBonus[i][0];
        actor.statCapMax += eventScriptRunner.levelBonus[i][1];
        actor.mstr += eventScriptRunner.extraCounterA[i];
        actor.mdef += eventScriptRunner.extraCounterB[i];
        actor.luck += eventScriptRunner.counterA[i];
        actor.guardRateB += eventScriptRunner.counterB[i];
        actor.hit |= eventScriptRunner.flagBits[i];
        actor.avoid |= eventScriptRunner.flagBits2[i];
        for (int i2 = 0; i2 < 9; i2++) {
            actor.statBase[i2] = actor.statBase[i2] + eventScriptRunner.attributeBonus[i][i2];
            actor.statBonus[i2] = actor.statBonus[i2] + eventScriptRunner.adjustBonus[i][i2];
        }
        for (int i3 = 0; i3 < 3; i3++) {
            actor.attrBase[i3] = actor.attrBase[i3] + eventScriptRunner.rowBonus[i][i3];
            actor.attrBonus[i3] = actor.attrBonus[i3] + eventScriptRunner.adjustBonusRow[i][i3];
        }
        for (int i4 = 0; i4 < 14; i4++) {
            actor.skillExp[i4] = actor.skillExp[i4] + eventScriptRunner.valueBonus[i][i4];
            actor.skillLevels[i4] = actor.skillLevels[i4] + eventScriptRunner.extraBonus[i][i4];
        }
    }


    public static void applyCurrentStats(Actor actor, boolean refresh) {
        applyEquipmentStats(actor, LevelStatus.current, Inventory2.instance.inventory.toArray(), Inventory2.instance.equipBox, refresh);
    }


    public static void applySkillStatus(Actor actor, EquipInfo[] equipInfoArr, int i, Inventory inventory) {
        applySkillStatusWithData(actor, equipInfoArr, (byte[][][][]) null, i, inventory);
    }


    public static void applySkillStatusWithData(Actor actor, EquipInfo[] equipInfoArr, byte[][][][] layerData, int i, Inventory inventory) {
        long[] masks;
        byte[][][] layers;
        Object buildStatusArray = buildStatusArray(actor, equipInfoArr, layerData, inventory);
        if (buildStatusArray instanceof long[]) {
            masks = (long[]) buildStatusArray;
            layers = (byte[][][]) null;
        } else {
            masks = (long[]) ((Object[]) buildStatusArray)[0];
            layers = (byte[][][]) ((Object[]) buildStatusArray)[1];
        }
        actor.colorIndex = i;
        String changeSkinWithBytes = AvatarLoader.instance.changeSkinWithBytes(actor, masks, layers);
        if (changeSkinWithBytes != null) {
            GameEngine.logDebug(changeSkinWithBytes);
        }
    }


    /**
     * The reply is read as a uid, an int that is skipped, and a count. A nonzero uid means the
     * slot item comes back, and the new bag stack must match that uid and count.
     */
    public static void readUseItemCommand(BoolValue boolValue, Object[] objArr, DataInput dataInput) throws IOException {
        PlayerActor playerActor = PlayerActor.instance;
        Inventory2 inventory2 = Inventory2.instance;
        ItemStack itemStack = (ItemStack) objArr[0];
        GlowSlot glowSlot = (GlowSlot) objArr[1];
        ItemStack itemStack2 = (ItemStack) objArr[2];
        int intValue = ((Integer) objArr[3]).intValue();
        long readLong = dataInput.readLong();
        dataInput.readInt();
        int readUnsignedByte = dataInput.readUnsignedByte();
        inventory2.spendMoney(intValue);
        if (itemStack2 != null) {
            inventory2.removeItem(itemStack2, 1);
        }
        // Removes glowSlot.itemId from subIds and shrinks the array by one. This assumes the id is
        // present.
        itemStack.subIds = GeneralUtil.removeIntValueCopy(new int[itemStack.subIds.length - 1], itemStack.subIds, glowSlot.itemId);
        itemStack.gridY++;
        if (readLong != 0) {
            ItemStack addOrCreate = inventory2.itemBag.addOrCreate(glowSlot, 1);
            if (addOrCreate.uid != readLong || addOrCreate.getCount() != readUnsignedByte) {
                throw new RuntimeException();
            }
        }
        applyCurrentStats(playerActor, true);
        boolValue.setBoolValue(readLong != 0);
    }


    public static void readSkillCommand(ValueHolder valueHolder, Object[] objArr, DataInput dataInput) throws IOException {
        PetRoster petRoster = (PetRoster) objArr[0];
        int intValue = ((Integer) objArr[1]).intValue();
        petRoster.readPet(intValue, dataInput, petRoster.petSlotIndex[intValue], 1, PlayerActor.instance.displayName);
        valueHolder.markChanged();
    }


    public static void readItemCommand(IntValue intValue, Object[] objArr, DataInput dataInput) throws IOException {
        Inventory2 inventory2 = Inventory2.instance;
        ItemStack itemStack = (ItemStack) objArr[0];
        ItemType itemType = (ItemType) objArr[1];
        byte[][][] layers = (byte[][][]) objArr[2];
        ItemStack itemStack2 = (ItemStack) objArr[3];
        int intValue2 = ((Integer) objArr[4]).intValue();
        ItemStack[] itemStackArr = (ItemStack[]) objArr[5];
        int[] counts = (int[]) objArr[6];
        // The flag from the reply decides whether base goes up. Upgrade level and quantity are
        // reset whether or not it is set.
        boolean readBoolean = dataInput.readBoolean();
        for (int i = 0; i < itemStackArr.length; i++) {
            inventory2.itemBag.removeCount(itemStackArr[i], counts[i]);
        }
        if (itemStack2 != null) {
            inventory2.itemBag.removeCount(itemStack2, 1);
            GameEngine.instance.playSoundEffect(GeneralUtil.replaceFirst(StringTable.lookup(406), "$ItemName", itemStack2.getDisplayName()), 8);
        }
        inventory2.spendMoney(intValue2);
        itemStack.item = itemType;
        itemStack.setLayers(layers);
        itemStack.gridY++;
        if (readBoolean) {
            itemStack.base++;
        }
        itemStack.upgradeLevel = 0;
        itemStack.quantity = 0;
        intValue.setIntValue(readBoolean ? 1 : 0);
    }


    public static void readPartyCommand(ObjectValue objectValue, Object[] objArr, DataInput dataInput) throws IOException {
        ItemList itemList = (ItemList) objArr[0];
        int intValue = ((Integer) objArr[1]).intValue();
        int intValue2 = ((Integer) objArr[2]).intValue();
        ItemStack[] itemStackArr = (ItemStack[]) objArr[3];
        byte[] counts = (byte[]) objArr[4];
        ItemBag itemBag = Inventory2.instance.itemBag;
        int readInt = dataInput.readInt();
        int readUnsignedByte = dataInput.readUnsignedByte();
        ItemType itemType = readInt != 0 ? itemList.getItemById(readInt) : null;
        Inventory2.instance.spendMoney(intValue);
        for (int i = 0; i < intValue2; i++) {
            itemBag.removeCount(itemStackArr[i], counts[i]);
        }
        if (itemType != null) {
            int i2 = readUnsignedByte;
            // Items are added in chunks the bag can hold until the whole count is placed.
            while (i2 > 0) {
                int countAddable = itemBag.countAddable(itemType, i2);
                itemBag.addOrCreate(itemType, countAddable);
                i2 -= countAddable;
            }
            GameEngine.instance.stopSound(GeneralUtil.replacePairs(StringTable.lookup(410), new String[]{"$ItemName", itemType.name, "$AllNum", "" + readUnsignedByte}));
        } else {
            GameEngine.instance.stopSound(StringTable.lookup(411));
        }
        objectValue.setObjectValue(itemType != null ? new Object[]{itemType, new Integer(readUnsignedByte)} : null);
    }


    public static void runScript(EventScriptRunner eventScriptRunner, Script script, Actor actor, Actor actor2, String str) {
        eventScriptRunner.partnerUnit = actor2;
        eventScriptRunner.playerUnit = actor;
        try {
            Vm.instance.callWithHost(eventScriptRunner, script, str);
        } finally {
            eventScriptRunner.partnerUnit = null;
            eventScriptRunner.playerUnit = null;
        }
    }


    /**
     * Reuses the single shared gameState script, so this is not reentrant: a nested call would
     * overwrite code and the finally block would clear it for the outer caller.
     */
    public static void runScriptBytes(EventScriptRunner eventScriptRunner, byte[] code, Actor actor, WazaAction wazaAction) {
        gameState.code = code;
        gameState.procEnd[0] = 0;
        // procLocals[0] is set to the byte length of the code and procEnd[0] to 0. This must
        // happen on every call because the same Script object is shared by every byte array run
        // through here.
        gameState.procLocals[0] = (short) code.length;
        eventScriptRunner.battle = wazaAction;
        try {
            // When a WazaAction is given, its owner runs as the player unit and the passed actor
            // becomes the partner. Without one, the actor fills both roles.
            runScript(eventScriptRunner, gameState, wazaAction != null ? wazaAction.owner : actor, actor, "main");
        } finally {
            gameState.code = null;
            eventScriptRunner.battle = null;
            eventScriptRunner.forcedResults = null;
        }
    }


    public static void setToken(String str) {
        System.err.println("GameUtil.SetAccountToken()");
        GameTuusinUtil.authToken = str;
    }



    public static void openWindow(Group group) {
        new MiniChatDialog().build(group);
    }


    public static void setFlag(boolean paused) {
        RenderStage.instance.paused = paused;
    }


    /**
     * Rebuilds listF, the unique subIds across equipped stacks, and listE, the required skill ids.
     * It then syncs sortedList and pending with them.
     */
    public static void refreshInventory(Object[] objArr) {
        SystemData systemData = SystemData.instance;
        systemData.listF.removeAllElements();
        systemData.listE.removeAllElements();
        // When SkillList.loaded is set, the lists are only cleared and refreshEnabledItems takes
        // the loaded branch.
        if (!SkillList.loaded) {
            for (int i = 0; i < objArr.length; i++) {
                if (objArr[i] instanceof ItemStack) {
                    ItemStack itemStack = (ItemStack) objArr[i];
                    for (int i2 = 0; i2 < itemStack.subIds.length; i2++) {
                        Integer num = new Integer(itemStack.subIds[i2]);
                        if (!systemData.listF.contains(num)) {
                            systemData.listF.addElement(num);
                        }
                    }
                }
            }
            if (SkillList.emptyList.findById(SkillList.version) == null) {
                Vector list = systemData.listE;
                Integer num2 = new Integer(SkillList.version);
                if (!list.contains(num2)) {
                    systemData.listE.addElement(num2);
                }
            }
            if (SkillList.versionCopy != SkillList.version && SkillList.emptyList.findById(SkillList.versionCopy) == null) {
                Vector list = systemData.listE;
                Integer num3 = new Integer(SkillList.versionCopy);
                if (!list.contains(num3)) {
                    systemData.listE.addElement(num3);
                }
            }
            for (int i3 = 0; i3 < SkillList.maxSize; i3++) {
                Integer num4 = new Integer(SkillList.ids[i3]);
                if (!systemData.listE.contains(num4)) {
                    systemData.listE.addElement(num4);
                }
            }
            for (int i4 = 0; DebugFlags.showFps && i4 < SkillList.emptyIds.length; i4++) {
                Integer num5 = new Integer(SkillList.emptyIds[i4]);
                if (!systemData.listE.contains(num5)) {
                    systemData.listE.addElement(num5);
                }
            }
            // defaults is rebuilt from the full unique set in listF before the pending filter
            // below removes entries from it.
            SkillList.defaults = new int[systemData.listF.size()];
            for (int i5 = 0; i5 < systemData.listF.size(); i5++) {
                SkillList.defaults[i5] = ((Integer) systemData.listF.elementAt(i5)).intValue();
            }
            // The list is seeded only while it is empty. Each base skill is paired with a zero
            // marker in pending, so the indexes of pending and sortedList stay aligned.
            if (SkillList.sortedList.size == 0) {
                for (int i6 = 0; i6 < SkillList.emptyList.size; i6++) {
                    SkillList.pending.addElement(GeneralUtil.zeroInteger);
                    SkillList.sortedList.add(SkillList.emptyList.skills[i6]);
                }
            }
            // Walks backwards down to emptyList.size. Entries added from emptyList stay, and
            // removing by index does not shift slots that have not been visited yet.
            for (int i7 = SkillList.sortedList.size - 1; i7 >= SkillList.emptyList.size; i7--) {
                int i8 = SkillList.sortedList.skills[i7].id;
                Object elementAt = SkillList.pending.elementAt(i7);
                // The test branches on the pending marker. A zero marker means the skill entry is
                // removed when its id is no longer in listE. Any other marker means it is removed
                // when that marker is no longer in listF.
                if (!elementAt.equals(GeneralUtil.zeroInteger) ? !systemData.listF.contains(elementAt) : GeneralUtil.indexOfVectorInt(systemData.listE, i8) < 0) {
                    SkillList.pending.removeElementAt(i7);
                    SkillList.sortedList.removeAt(i7);
                }
            }
            // This drops ids that already have a pending entry, leaving only ids that still need
            // adding. The backward loop keeps removal indexes valid.
            for (int size = systemData.listF.size() - 1; size >= 0; size--) {
                Object elementAt2 = systemData.listF.elementAt(size);
                if (SkillList.pending.contains(elementAt2)) {
                    systemData.listF.removeElementAt(size);
                }
            }
            // This drops ids already present in sortedList, so listE ends up holding only the
            // missing ones.
            for (int size2 = systemData.listE.size() - 1; size2 >= 0; size2--) {
                if (SkillList.sortedList.findById(((Integer) systemData.listE.elementAt(size2)).intValue()) != null) {
                    systemData.listE.removeElementAt(size2);
                }
            }
        }
        refreshEnabledItems();
    }


    public static void readMoveCommand(Object[] objArr, DataInput dataInput) throws IOException {
        PetRoster petRoster = (PetRoster) objArr[0];
        int intValue = ((Integer) objArr[1]).intValue();
        if (dataInput.readBoolean()) {
            petRoster.readPet(intValue, dataInput, petRoster.petSlotIndex[intValue], 1, "");
            petRoster.applyStats(petRoster.activePet, intValue);
        }
    }


    public static void readSaveData(Object[] objArr, DataInputStream dataInputStream) throws IOException {
        LevelStatus levelStatus = LevelStatus.current;
        Inventory2 inventory2 = Inventory2.instance;
        ItemBag itemBag = Inventory2.instance.itemBag;
        long longValue = ((Long) objArr[0]).longValue();
        String str = (String) objArr[1];
        // A first byte of 0 means the payload follows. Both the signature stored at queue time and
        // the check values must match afterwards, otherwise loading fails with an Error.
        int readUnsignedByte = ProtocolIo.readUnsignedByte(dataInputStream);
        int i = 0;
        if (readUnsignedByte == 0) {
            long signature = inventory2.itemBag.getSignature();
            i = dataInputStream.readUnsignedByte();
            int readInt = dataInputStream.readInt();
            int readInt2 = dataInputStream.readInt();
            ProtocolIo.expectEndMarker(dataInputStream);
            // For client versions below 11062200 an extra long is read, which keeps the stream
            // aligned. The following readItems is told which format to use.
            if (GameTuusinUtil.clientVersion < 11062200 && dataInputStream.readLong() != itemBag.getSignature()) {
                // older data carries a signature that is read but not checked
            }
            itemBag.readItems(dataInputStream, GameTuusinUtil.clientVersion < 11062200);
            levelStatus.readItems(dataInputStream);
            Inventory2.instance.refreshEquipment();
            if (signature != longValue) {
                System.out.println(signature + "/" + longValue);
                throw new Error(StringTable.lookup(414));
            } else if (readInt != inventory2.uidPrefix || readInt2 != inventory2.uidCounter) {
                System.out.println(readInt + "/" + inventory2.uidPrefix);
                System.out.println(readInt2 + "/" + inventory2.uidCounter);
                throw new Error(StringTable.lookup(414));
            }
        }
        ProtocolIo.expectEndMarker(dataInputStream);
        FieldTopPanel.instance.messages.removeElement(str);
        applyCurrentStats(PlayerActor.instance, true);
        // The message is logged when the status byte or the inner byte is nonzero.
        if (readUnsignedByte != 0 || i != 0) {
            GameEngine.logMessage(StringTable.lookup(415));
        }
    }



    public static boolean consumeItem(ItemStack itemStack, GlowSlot glowSlot, int i, ItemStack itemStack2) {
        Inventory2 inventory2 = Inventory2.instance;
        PlayerActor playerActor = PlayerActor.instance;
        // About a one-in-three chance to break. Passing a protector stack prevents breaking and
        // uses up one of it.
        boolean broken = GeneralUtil.randomBelow(100) < 33;
        if (itemStack2 != null) {
            broken = false;
            inventory2.removeItem(itemStack2, 1);
        }
        itemStack.subIds = GeneralUtil.removeIntValueCopy(new int[itemStack.subIds.length - 1], itemStack.subIds, glowSlot.itemId);
        itemStack.gridY++;
        Inventory2.instance.spendMoney(i);
        ItemStack addOrCreate = !broken ? inventory2.itemBag.addOrCreate(glowSlot, 1) : null;
        EventLog.instance.logSnapshotSync(22, itemStack, 0, -i, broken ? "0" : "1", broken ? "" + glowSlot.itemId : "", false);
        if (addOrCreate != null) {
            EventLog.instance.logSnapshotSync(22, addOrCreate, 1, 0, "", "", false);
        }
        if (itemStack2 != null) {
            EventLog.instance.logSnapshotSync(4, itemStack2, -1, 0, "", "", false);
        }
        EventLog.instance.nextHandle();
        boolean recovered = !broken;
        applyCurrentStats(playerActor, true);
        return recovered;
    }


    public static boolean executeItemEffect(ItemStack itemStack, Actor[] actorArr, int i) {
        boolean started = false;
        WazaAction wazaAction = PlayerActor.instance.animator;
        EventScriptRunner eventScriptRunner = EventScriptRunner.instance;
        // Scripts run only if the action starts. warpTarget is cleared in the finally, even when a
        // script fails.
        if (wazaAction.startAt(itemStack.asMaterial().index, actorArr, i, true)) {
            eventScriptRunner.warpTarget = itemStack;
            eventScriptRunner.warpRequested = false;
            try {
                for (int i2 = 0; i2 < actorArr.length; i2++) {
                    if (itemStack.asMaterial().rawData != null) {
                        try {
                            eventScriptRunner.selectAttackerSlot();
                            runScriptBytes(eventScriptRunner, itemStack.asMaterial().rawData, wazaAction.targets[i2], wazaAction);
                            wazaAction.setTargetExtra(i2, 0);
                        } catch (Exception e) {
                            GameEngine.logDebugException(StringTable.lookup(31), e);
                        }
                    }
                }
            } finally {
                eventScriptRunner.warpTarget = null;
            }
            wazaAction.pendingItem = itemStack;
            wazaAction.label = itemStack.item.name;
            // Both branches clear isItem. The item is consumed and the command queued only when no
            // script requested a warp.
            if (eventScriptRunner.warpRequested) {
                wazaAction.isItem = false;
            } else {
                wazaAction.isItem = false;
                Inventory2.instance.consumeItem(itemStack, 1);
                if (GameEngine.soundOn) {
                    PlayerUpdateCommandBuffer.instance.addUnitPairCommand(itemStack, actorArr[0].turnCounter, i);
                }
            }
            started = true;
        }
        return started;
    }


    public static boolean executeSkillOnTarget(Actor actor, ItemType itemType, Actor actor2, int i) {
        ItemState itemState = (ItemState) itemType;
        WazaAction wazaAction = actor.animator;
        if (!wazaAction.startAt(itemState.index, new Actor[]{actor2}, i, true)) {
            return false;
        }
        wazaAction.label = itemState.name;
        int i2 = 0;
        while (i2 < wazaAction.getTargetCount()) {
            if (itemState.rawData != null) {
                try {
                    EventScriptRunner.instance.selectAttackerSlot();
                    runScriptBytes(EventScriptRunner.instance, itemState.rawData, wazaAction.targets[i2], wazaAction);
                    wazaAction.setTargetExtra(i2, 0);
                } catch (Exception e) {
                    GameEngine.logDebugException(StringTable.lookup(31), e);
                }
            }
            i2++;
        }
        return true;
    }


    public static boolean tryNpcTalk(GameEngine gameEngine, Actor actor) {
        Actor nextScreen = gameEngine.getNextScreen();
        // Actors without a script description do nothing and return false. The same happens while
        // a context window is active.
        if (actor.description.length() <= 0 || GameContext2.instance.isActive()) {
            return false;
        }
        // Both get the same position object. They are set to the screen's position, then the
        // screen is set to the actor's.
        actor.setPosition(nextScreen.position);
        nextScreen.setPosition(actor.position);
        SceneController.instance.startScript(actor.description, "on_npc", new Object[]{actor});
        return true;
    }


    public static long[] buildStatusLongs(Actor actor, EquipInfo[] equipInfoArr, Inventory inventory) {
        Object buildStatusArray = buildStatusArray(actor, equipInfoArr, (byte[][][][]) null, inventory);
        return buildStatusArray instanceof long[] ? (long[]) buildStatusArray : (long[]) ((Object[]) buildStatusArray)[0];
    }


    private static FieldScene createStage(String str) {
        LoadingScreen loadingScreen = LoadingScreen.instance;
        GameEngine gameEngine = GameEngine.instance;
        FieldScene fieldScene = new FieldScene(gameEngine, str);
        gameEngine.nextScene = fieldScene;
        return fieldScene;
    }


    public static BoolValue createMaterialCommand(ItemStack itemStack, GlowSlot glowSlot, int i, ItemStack itemStack2) {
        BoolValue result;
        if (GameEngine.soundOn) {
            result = PlayerUpdateCommandBuffer.instance.addUnitStatusCommand(false, itemStack, glowSlot, itemStack2, i);
            result.defaults = new Object[]{itemStack, glowSlot, itemStack2, new Integer(i)};
        } else {
            result = new BoolValue();
            result.setBoolValue(consumeItem(itemStack, glowSlot, i, itemStack2));
        }
        return result;
    }


    public static IntValue createItemUseRecord(ItemStack itemStack) {
        if (!Inventory2.instance.isSaved()) {
            throw new Error("use_item_err");
        }
        FxList.instance.start(BattleConfig.guardEffect, PlayerActor.instance);
        String str = StringTable.lookup(413) + itemStack.item.name;
        FieldTopPanel.instance.messages.addElement(str);
        if (GameEngine.soundOn) {
            Inventory2.instance.itemBag.removeCount(itemStack, 1);
        }
        long signature = Inventory2.instance.itemBag.getSignature();
        IntValue addKakinKoukaCommand = PlayerUpdateCommandBuffer.instance.addKakinKoukaCommand(itemStack);
        addKakinKoukaCommand.defaults = new Object[]{new Long(signature), new String(str)};
        return addKakinKoukaCommand;
    }


    public static void refreshEnabledItems() {
        if (SkillList.loaded) {
            SkillList.emptyInstance = SkillList.sortedList;
            return;
        }
        SkillList.emptyInstance.clear();
        for (int i = 0; i < SkillList.defaults.length; i++) {
            // pending and sortedList share indexes, so where a default id is found in pending, the
            // skill at that same index is used.
            int indexOfVectorInt = GeneralUtil.indexOfVectorInt(SkillList.pending, SkillList.defaults[i]);
            if (indexOfVectorInt >= 0) {
                SkillList.emptyInstance.add(SkillList.sortedList.skills[indexOfVectorInt]);
            }
        }
        if (DebugFlags.showFps) {
            SkillList skillList = SkillList.emptyList;
            int i2 = 0;
            while (true) {
                int i3 = i2;
                if (i3 >= skillList.size) {
                    break;
                }
                Waza waza = skillList.skills[i3];
                // Only skills with ids from 50000 to 50999 are added in this mode.
                if (50000 <= waza.id && waza.id < 51000) {
                    SkillList.emptyInstance.add(waza);
                }
                i2 = i3 + 1;
            }
            for (int i4 = 0; i4 < SkillList.emptyIds.length; i4++) {
                Waza extra = GameEngine.resourceTable.getById(SkillList.emptyIds[i4]);
                // The resource-table Waza instance is changed in place: cost becomes 0 and uid
                // becomes -1.
                extra.cost = 0;
                extra.uid = -1L;
                SkillList.emptyInstance.add(extra);
            }
        }
    }



    public static void applyItemBonus(int i, int i2) {
        LevelStatus.current.gainExp(PlayerActor.instance, i2);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(i, 0, i2, null, 0, true);
        }
    }


    /**
     * i2 is a percentage where 100 means no change, so i3 = i2 - 100. For example, code 3 with i2
     * = 120 and level 50 adds 10 to row 5. Codes 71, 102, 1001 and 1002 use the raw i2.
     */
    public static void applyStatBonusPercent(int i, int i2, Actor actor) {
        int i3 = i2 - 100;
        EventScriptRunner eventScriptRunner = EventScriptRunner.instance;
        LevelStatus levelStatus = LevelStatus.current;
        if (i == 100) {
            levelStatus.spareS += i3;
        } else if (i == 151) {
            levelStatus.spareS += i3;
        } else if (i == 152) {
            levelStatus.spareS += i3;
        } else if (i == 153) {
            levelStatus.spareS += i3;
        } else if (i == 154) {
            levelStatus.spareS += i3;
        } else if (i == 155) {
            levelStatus.spareS += i3;
        } else if (i == 156) {
            levelStatus.spareS += i3;
        } else if (i == 157) {
            levelStatus.spareS += i3;
        } else if (i == 158) {
            levelStatus.spareS += i3;
        } else if (i == 159) {
            levelStatus.spareS += i3;
        } else if (i == 160) {
            levelStatus.spareS += i3;
        } else if (i == 101) {
            levelStatus.spareT += i3;
        } else if (i == 161) {
            levelStatus.spareT += i3;
        } else if (i == 162) {
            levelStatus.spareT += i3;
        } else if (i == 163) {
            levelStatus.spareT += i3;
        } else if (i == 164) {
            levelStatus.spareT += i3;
        } else if (i == 165) {
            levelStatus.spareT += i3;
        } else if (i == 166) {
            levelStatus.spareT += i3;
        } else if (i == 167) {
            levelStatus.spareT += i3;
        } else if (i == 168) {
            levelStatus.spareT += i3;
        } else if (i == 169) {
            levelStatus.spareT += i3;
        } else if (i == 170) {
            levelStatus.spareT += i3;
        } else if (i == 103) {
            levelStatus.spareU += i3;
        } else if (i == 171) {
            levelStatus.spareU += i3;
        } else if (i == 172) {
            levelStatus.spareU += i3;
        } else if (i == 173) {
            levelStatus.spareU += i3;
        } else if (i == 174) {
            levelStatus.spareU += i3;
        } else if (i == 175) {
            levelStatus.spareU += i3;
        } else if (i == 176) {
            levelStatus.spareU += i3;
        } else if (i == 177) {
            levelStatus.spareU += i3;
        } else if (i == 178) {
            levelStatus.spareU += i3;
        } else if (i == 179) {
            levelStatus.spareU += i3;
        } else if (i == 180) {
            levelStatus.spareU += i3;
        } else if (i == 71) {
            levelStatus.spareW += i2;
        } else if (i == 102) {
            levelStatus.spareV += actor.getLevel() + i2;
        } else if (i == 1) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[0] = row[0] + ((i3 * actor.statCap) / 100);
        } else if (i == 1001) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[0] = row[0] + i2;
        } else if (i == 2) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[1] = row[1] + ((actor.statCapMax * i3) / 100);
        } else if (i == 1002) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[1] = row[1] + i2;
        } else if (i == 3) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[2] = row[2] + ((actor.level * i3) / 100);
        } else if (i == 4) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[3] = row[3] + ((actor.hp * i3) / 100);
        } else if (i == 5) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[4] = row[4] + ((actor.mp * i3) / 100);
        } else if (i == 6) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[5] = row[5] + ((actor.exp * i3) / 100);
        } else if (i == 7) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[6] = row[6] + ((actor.def * i3) / 100);
        } else if (i == 8) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[7] = row[7] + ((actor.rate * i3) / 100);
        } else if (i == 9) {
            int[] row = eventScriptRunner.levelBonus[5];
            row[8] = row[8] + ((actor.str * i3) / 100);
        } else {
            if (10 <= i && i < 19) {
                int[] row = eventScriptRunner.adjustBonus[5];
                int index = (i - 10) + 0;
                row[index] = row[index] + i3;
            } else if (19 <= i && i < 22) {
                int[] row = eventScriptRunner.adjustBonusRow[5];
                // The 19–21 and 31–33 ranges index in reverse from 2, so 19 maps to 2, 20 to 1
                // and 21 to 0.
                int index = 2 - (i - 19);
                row[index] = row[index] + i3;
            } else if (22 <= i && i < 31) {
                int[] row = eventScriptRunner.attributeBonus[5];
                int index = (i - 22) + 0;
                row[index] = row[index] + i3;
            } else if (31 <= i && i < 34) {
                int[] row = eventScriptRunner.rowBonus[5];
                int index = 2 - (i - 31);
                row[index] = row[index] + i3;
            } else if (34 <= i && i < 43) {
                int[] flags = eventScriptRunner.flagBits;
                flags[5] = GeneralUtil.bitOf(i - 34, i2 > 0) | flags[5];
            } else if (43 <= i && i < 46) {
                int[] flags = eventScriptRunner.flagBits2;
                flags[5] = GeneralUtil.bitOf(i - 43, i2 > 0) | flags[5];
            } else if (46 <= i && i < 55) {
                int bonus = actor.level2 / 10;
                if (bonus < 10) {
                    bonus = 10;
                }
                int[] row = eventScriptRunner.valueBonus[5];
                int index = (i - 46) + 0;
                // This adds in the current row 0 and row 5 values for the slot along with the
                // scaled skillExp, so the entry grows by its own value as well.
                row[index] = row[index] + eventScriptRunner.valueBonus[0][0 + (i - 46)] + eventScriptRunner.valueBonus[5][0 + (i - 46)] + (((actor.skillExp[0 + (i - 46)] * i3) / 100) + bonus);
                if (47 == i) {
                    int[] row2 = eventScriptRunner.valueBonus[5];
                    row2[5] = row2[5] + (((eventScriptRunner.valueBonus[0][5] + eventScriptRunner.valueBonus[5][5]) + ((actor.skillExp[5] * i3) / 100)) + bonus);
                }
            } else if (57 <= i && i < 66) {
                int[] row = eventScriptRunner.extraBonus[5];
                int index = (i - 57) + 0;
                row[index] = row[index] + i3;
            }
        }
    }


    public static void resetCharacterStats(Actor actor) {
        GeneralUtil.clearInts(actor.statBase, 0, 9);
        GeneralUtil.clearInts(actor.attrBase, 0, 3);
        GeneralUtil.clearInts(actor.statBonus, 0, 9);
        GeneralUtil.clearInts(actor.attrBonus, 0, 3);
        GeneralUtil.clearInts(actor.skillExp, 0, 14);
        GeneralUtil.clearInts(actor.skillLevels, 0, 14);
        actor.luck = 0;
        actor.guardRateB = 0;
        actor.mstr = 0;
        actor.mdef = 0;
        actor.hit = 0;
        actor.avoid = 0;
        actor.lastAction = 100;
        actor.hitCount = 5;
    }


    public static void readUnequipCommand(BoolValue boolValue, Object[] objArr, DataInput dataInput) throws IOException {
        PetRoster petRoster = (PetRoster) objArr[0];
        int intValue = ((Integer) objArr[1]).intValue();
        ItemType itemType = (ItemType) objArr[2];
        ItemStack itemStack = (ItemStack) objArr[3];
        int indexOfIntRequired = GeneralUtil.indexOfIntRequired(petRoster.skillIds[intValue], 0, petRoster.skillCount[intValue], itemType.itemId);
        long readLong = dataInput.readLong();
        dataInput.readInt();
        int readUnsignedByte = dataInput.readUnsignedByte();
        GeneralUtil.removeIntAt(petRoster.skillIds[intValue], 0, petRoster.skillCount[intValue], indexOfIntRequired);
        petRoster.skillCount[intValue] = (byte) (petRoster.skillCount[intValue] - 1);
        petRoster.dirtyCount++;
        if (itemStack != null) {
            Inventory2.instance.itemBag.removeCount(itemStack, 1);
            EventLog.instance.logSnapshotSync(28, itemStack, -1, 0, readLong == 0 ? "0" : "1", "", false);
        }
        if (readLong != 0) {
            ItemStack addOrCreate = Inventory2.instance.itemBag.addOrCreate(itemType, 1);
            EventLog.instance.logSnapshotSync(28, addOrCreate, 1, 0, "", "", false);
            if (addOrCreate.uid != readLong || addOrCreate.getCount() != readUnsignedByte) {
                throw new RuntimeException();
            }
        }
        EventLog.instance.nextHandle();
        if (petRoster.activePet != null && petRoster.currentIndex() == intValue) {
            petRoster.applyStats(petRoster.activePet, intValue);
        }
        boolValue.setBoolValue(readLong != 0);
    }


    public static void readSwapCommand(IntValue intValue, Object[] objArr, DataInput dataInput) throws IOException {
        boolean consumed = false;
        ItemStack itemStack = (ItemStack) objArr[0];
        ItemStack itemStack2 = (ItemStack) objArr[1];
        int intValue2 = ((Integer) objArr[2]).intValue();
        ItemStack itemStack3 = (ItemStack) objArr[3];
        int calcPower = CoreSynthesis.calcPower(itemStack, itemStack2, intValue2);
        Inventory2 inventory2 = Inventory2.instance;
        int readUnsignedByte = dataInput.readUnsignedByte();
        int readUnsignedByte2 = dataInput.readUnsignedByte();
        // Result codes 0 and 1 use up the material stack. Only code 0 writes its stats into the
        // next upgrade slot.
        if (readUnsignedByte == 0 || readUnsignedByte == 1) {
            consumed = true;
        }
        inventory2.spendMoney(calcPower);
        if (itemStack3 != null) {
            inventory2.itemBag.removeCount(itemStack3, 1);
            GameEngine.instance.playSoundEffect(GeneralUtil.replaceFirst(StringTable.lookup(407), "$ItemName", itemStack3.getDisplayName()), 8);
        }
        if (consumed) {
            inventory2.itemBag.removeCount(itemStack2, 1);
            GameEngine.instance.playSoundEffect(readUnsignedByte == 0 ? GeneralUtil.replaceFirst(StringTable.lookup(408), "$ItemName", itemStack2.getDisplayName()) : GeneralUtil.replaceFirst(StringTable.lookup(409), "$ItemName", itemStack2.getDisplayName()), 8);
        }
        int i = itemStack.upgradeLevel;
        if (readUnsignedByte == 0) {
            GlowSlot glowSlot = (GlowSlot) itemStack2.item;
            itemStack.statsA[itemStack.upgradeLevel] = glowSlot.count;
            itemStack.statsB[itemStack.upgradeLevel] = glowSlot.rank;
            itemStack.upgradeLevel++;
            itemStack.gridY++;
            if (itemStack.asEquip().kind == 0) {
                itemStack.quantity = readUnsignedByte2;
            }
        }
        intValue.setIntValue(readUnsignedByte);
    }


    public static void readSkipCommand(Object[] objArr, DataInput dataInput) throws IOException {
        PetRoster petRoster = (PetRoster) objArr[0];
        ItemStack itemStack = (ItemStack) objArr[1];
        int intValue = ((Integer) objArr[2]).intValue();
        if (itemStack != null) {
            Inventory2.instance.itemBag.removeCount(itemStack, itemStack.getCount());
        }
        // The post-increment reads into the current petCount slot, then increases the count.
        petRoster.readPet(petRoster.petCount++, dataInput, intValue, 0, "");
        petRoster.loadData();
    }


    public static boolean hasEnoughSp(Waza waza, Actor actor) {
        return actor.energy >= computeSpeedLimit(waza, actor);
    }


    public static int getRowBase(int i) {
        // Returns -1 when the id has no row base: a multiple of 16, or 1 or less. Otherwise it
        // rounds down to the row start, so 35 gives 32.
        if (i % 16 <= 0 || i <= 1) {
            return -1;
        }
        return (i / 16) * 16;
    }


    public static void updateTick() {
        GameLog.flushLog();
    }


    public static void applyItemBonusNoCheck(int i, int i2) {
        LevelStatus.current.gainExp(PlayerActor.instance, i2);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSpawnCommand(i, 0, i2, null, 0, false);
        }
    }


    /**
     * Main stats are floored at 0, and the caps at 1 so health and energy stay bounded. Bonus
     * arrays are kept within ±30000 and skill arrays within ±100.
     */
    public static void clampStats(Actor actor) {
        actor.level = Math.max(0, actor.level);
        actor.rate = Math.max(0, actor.rate);
        actor.mp = Math.max(0, actor.mp);
        actor.str = Math.max(0, actor.str);
        actor.def = Math.max(0, actor.def);
        actor.hp = Math.max(0, actor.hp);
        actor.exp = Math.max(0, actor.exp);
        actor.statCap = Math.max(1, actor.statCap);
        actor.statCapMax = Math.max(1, actor.statCapMax);
        actor.setHealth(Math.min(actor.getHealth(), actor.statCap));
        actor.energy = Math.min(actor.energy, actor.statCapMax);
        actor.unitCount = Math.max(1, actor.unitCount);
        // hitCount starts at 5 and chain modifiers change it by one. It is kept between 1 and 20.
        actor.hitCount = GeneralUtil.clampInt(actor.hitCount, 1, 20);
        for (int i = 0; i < 9; i++) {
            actor.statBase[i] = GeneralUtil.clampInt(actor.statBase[i], -30000, 30000);
            actor.statBonus[i] = GeneralUtil.clampInt(actor.statBonus[i], -30000, 30000);
        }
        for (int i2 = 0; i2 < 3; i2++) {
            actor.attrBase[i2] = GeneralUtil.clampInt(actor.attrBase[i2], -30000, 30000);
            actor.attrBonus[i2] = GeneralUtil.clampInt(actor.attrBonus[i2], -30000, 30000);
        }
        for (int i3 = 0; i3 < 14; i3++) {
            actor.skillExp[i3] = GeneralUtil.clampInt(actor.skillExp[i3], -100, 100);
            actor.skillLevels[i3] = GeneralUtil.clampInt(actor.skillLevels[i3], -100, 100);
        }
    }


    /**
     * The reply gives a count byte, then for each item a uid, an id and a count. Each added
     * stack's uid must match the reply.
     */
    public static void readResultCommand(IntValue intValue, Object[] objArr, DataInput dataInput) throws IOException {
        PetRoster petRoster = (PetRoster) objArr[0];
        int intValue2 = ((Integer) objArr[1]).intValue();
        ItemList itemList = (ItemList) objArr[2];
        QuestManager.getInstance().dispatchEvent("on_ensei_return", new Object[]{new Integer(petRoster.evoId[intValue2]), petRoster.evoSkillIds[intValue2]});
        ItemBag itemBag = Inventory2.instance.itemBag;
        int readUnsignedByte = dataInput.readUnsignedByte();
        for (int i = 0; i < readUnsignedByte; i++) {
            long readLong = dataInput.readLong();
            ItemType itemById = itemList.getItemById(dataInput.readInt());
            int readUnsignedByte2 = dataInput.readUnsignedByte();
            GameEngine.instance.stopSound(GeneralUtil.replaceFirst(StringTable.lookup(412), "$ItemName", itemById.name));
            if (itemBag.addOrCreate(itemById, readUnsignedByte2).uid != readLong) {
                throw new RuntimeException();
            }
        }
        if (dataInput.readBoolean()) {
            petRoster.readPet(intValue2, dataInput, petRoster.petSlotIndex[intValue2], 0, "");
        }
        intValue.setIntValue(readUnsignedByte);
    }


    /**
     * Clears the mode history and the inventory, then starts over on job 1 with a fresh entry.
     */
    public static void resetBattle() {
        PlayerActor playerActor = PlayerActor.instance;
        Inventory2 inventory2 = Inventory2.instance;
        JobData jobData = JobData.instance;
        SystemData systemData = SystemData.instance;
        FxList fxList = FxList.instance;
        systemData.offsets = new int[0];
        systemData.offsetVersion++;
        inventory2.clear();
        inventory2.addEntry(1);
        playerActor.accuracy = 1;
        jobData.loadJob(1);
        applyCurrentStats(playerActor, true);
        fxList.start(BattleConfig.defaultEffect, playerActor);
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addStateCommand(1);
        }
    }


    /**
     * Returns the ids whose core progress carries into job i. The row base comes first, then i-4
     * and i-2 for higher tiers, and i itself last.
     */
    public static int[] getNeighbors(int i) {
        int tier = getTier(i);
        int rowBase = getRowBase(i);
        if (tier >= 4) {
            return new int[]{rowBase, i - 4, i - 2, i};
        }
        if (tier >= 3) {
            return new int[]{rowBase, i - 2, i};
        }
        if (rowBase >= 0) {
            return new int[]{rowBase, i};
        }
        return new int[]{i};
    }


    /**
     * Ids below 16 have tier 0. Otherwise the tier is ((i % 16) + 3) / 2, so 16 gives 1, 17 gives
     * 2, 19 gives 3 and 21 gives 4.
     */
    public static int getTier(int i) {
        if (i >= 16) {
            return ((i % 16) + 3) / 2;
        }
        return 0;
    }


    public static Actor createNpc() {
        ChaseAi chaseAi = new ChaseAi();
        chaseAi.queued = true;
        chaseAi.displayName = "NPC";
        NpcSet.instance.add(chaseAi);
        return chaseAi;
    }


    /**
     * Tier 1 gives a tally of 4, tier 2 gives 5 and tier 3 gives 6. Tier 0 and tier 4 or higher
     * give 0.
     */
    public static int getTierBonus(int i) {
        int tier = getTier(i);
        if (tier == 3) {
            return 6;
        }
        if (tier == 2) {
            return 5;
        }
        return tier == 1 ? 4 : 0;
    }


    public static void removeDeadUnits() {
        NpcSet npcSet = NpcSet.instance;
        // Removing an entry moves the index back by one, so the entry shifted into that position
        // is still checked.
        for (int i = 0; i < npcSet.size(); i++) {
            Actor actor = npcSet.get(i);
            if (actor.canDie() || actor.immortal || (actor.isAggressive() && actor != PetRoster.instance.activePet)) {
                actor.wasHidden = true;
                npcSet.removeNode((Scene) actor);
                i--;
            }
        }
        npcSet.clearAll();
        if (!(PetRoster.instance == null || PetRoster.instance.activePet == null)) {
            PetRoster.instance.activePet.enabled2 = false;
        }
        TeikiController controller = TeikiController.instance;
        controller.removeClient(FieldScene.current.primaryClient);
        controller.removeClient(FieldScene.current.secondaryClient);
    }


    public static void restoreUnits() {
        TeikiController controller = TeikiController.instance;
        if (!(PetRoster.instance == null || PetRoster.instance.activePet == null)) {
            PetRoster.instance.activePet.enabled2 = true;
        }
        if (!controller.containsClient(FieldScene.current.primaryClient)) {
            controller.addClient(FieldScene.current.primaryClient);
        }
        if (!controller.containsClient(FieldScene.current.secondaryClient)) {
            controller.addClient(FieldScene.current.secondaryClient);
        }
    }





    public static ActionEntry createAction(int i) {
        SystemData systemData = SystemData.instance;
        // The id uses the next counter value, and the counter is increased right after, so each
        // action gets a new id.
        ActionEntry actionEntry = new ActionEntry(systemData.intValueK + 1, 30, i, 0, 0);
        systemData.intValueK++;
        PacketDelegate packetDelegate = new PacketDelegate(15, actionEntry);
        TeikiController.instance.addClient(packetDelegate);
        return actionEntry;
    }




    public static void ensureEvent() {
        TeikiController controller = TeikiController.instance;
        if (!controller.containsClient(ChatQueue.instance)) {
            controller.addClient(ChatQueue.instance);
        }
    }


    public static WarehouseScreen createWindow() {
        WarehouseScreen screen = new WarehouseScreen();
        GameContext2.instance.windowManager.add(screen);
        screen.open();
        return screen;
    }


    public static ChatEvent createMessage() {
        return new ChatEvent(GameContext2.instance.windowManager, 0, false);
    }


    public static void openShop() {
        new PromptWindow(GameContext2.instance.windowManager);
    }


    public static void unlockItems() {
        CoreSeisanSystem findEntry = Inventory2.instance.findEntry(1);
        findEntry.markAcquired(findEntry.indexOfCoreId(110001));
        findEntry.markAcquired(findEntry.indexOfCoreId(160001));
        if (GameEngine.soundOn) {
            PlayerUpdateCommandBuffer.instance.addSimpleCommand(100);
        }
    }


    public static ActionEntry createIdleAction() {
        SystemData systemData = SystemData.instance;
        ActionEntry actionEntry = new ActionEntry(systemData.intValueK + 1, 31, 0, 0, 0);
        systemData.intValueK++;
        PacketDelegate packetDelegate = new PacketDelegate(15, actionEntry);
        TeikiController.instance.addClient(packetDelegate);
        return actionEntry;
    }


    public static void clearMessage() {
        LevelStatus levelStatus = LevelStatus.current;
        levelStatus.hasExtra = false;
        levelStatus.extraName = null;
        levelStatus.fileFlags++;
    }
}
