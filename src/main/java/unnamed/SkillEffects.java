/*
 * Applies a skill's per-target effect codes to battle actors and reports each result as a message.
 * applyEffects walks every target of an action for one effect slot si. A negative si instead
 * resolves hits and kills, then expires the owner's spent statuses. For each slot,
 * applySkillEffect first calls tryApplyEffect, which always plays feedback through
 * applyOtherEffect and handles revive, heal, energy and status-clearing codes; codes it rejects
 * fall to applySkillEffect's own switch. Each actor's model2.slotCount is snapshotted and compared
 * afterwards to decide when BattleImpl.resetUnitTurn runs, and exceptions inside a battle are
 * parked in its pendingError, keeping only the first.
 */
package unnamed;

public class SkillEffects {
    /**
     * Created once when the class loads; every method here is static, so no per-instance state is
     * involved.
     */
    public static SkillEffects instance;

    static {
        SkillEffects.instance = new SkillEffects();
    }

    /**
     * Resolves slot si for target ti of act, with p as the acting actor; the code and its value
     * are read from targetHits and targetValues at [ti][si]. The switch runs only when
     * tryApplyEffect returned false, so codes it claims never reach it. Codes 21 to 25 and 28 do
     * nothing, and any unlisted code sends a message carrying its number.
     */
    static void applySkillEffect(final BattleImpl field, final WazaAction act, final Actor p, final int ti, final int si) {
        if (!tryApplyEffect(act, p, ti, si)) {
            final Actor t = act.targets[ti];
            final int eff = act.targetHits[ti][si];
            final int val = act.targetValues[ti][si];
            switch (eff) {
                case 3: {
                    t.addEnergy(-val);
                    sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(88), new String[] { "$Target", t.displayName, "$Value", "" + val }));
                    break;
                }
                case 20: {
                    t.addHealth(-val);
                    sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(63), new String[] { "$Target", t.displayName, "$Value", "" + val }));
                    break;
                }
                case 26: {
                    t.addEnergy(-val);
                    sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(64), new String[] { "$Target", t.displayName, "$Value", "" + val }));
                    break;
                }
                case 1: {
                    t.addHealth(-val);
                    // A queued target cannot be taken to zero or below by this hit: at health 5
                    // with val 8 it drops to -3 and is set back to 1.
                    if (t.queued && t.getHealth() <= 0) {
                        t.setHealth(1);
                    }
                    sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(84), new String[] { "$Player", p.displayName, "$Target", t.displayName, "$Value", "" + val }));
                    // Damage clears attrL and attrP; clearing attrL also bumps slotCount, so
                    // applyEffects sees a change and resets the target's turn, whereas clearing
                    // attrP alone does not.
                    if (t.model2.attrL > 0) {
                        t.model2.attrL = 0;
                        ++t.model2.slotCount;
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(85), "$Target", t.displayName));
                    }
                    if (t.model2.attrP > 0) {
                        t.model2.attrP = 0;
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(86), "$Target", t.displayName));
                    }
                    // Only non-special skills charge the user's gauge, first by counter squared
                    // halved with integer division (counter 3 gives 9/2 = 4), then by a flat 1 for
                    // legacy ids or a damage-based amount otherwise.
                    if (!Waza.isSpecial(act.getWaza().id)) {
                        final int ctr = act.counter;
                        BattleImpl.addGauge(p, ctr * ctr / 2);
                        if (Waza.isLegacyId(act.getWaza().id)) {
                            BattleImpl.addGauge(p, 1);
                        }
                        else {
                            // Damage is capped at statCap and scaled to tenths of it, with a floor
                            // of 3: with statCap 200, val 50 gives 50*10/200 = 2, raised to 3; val
                            // 300 is capped to 200 and gives 10.
                            BattleImpl.addGauge(p, Math.max(3, Math.min(val, t.statCap) * 10 / t.statCap));
                        }
                    }
                    break;
                }
                case 7: {
                    // The flag is set on the acting actor p, not on the target t.
                    p.hasDefense = true;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(87), "$Player", t.displayName));
                    break;
                }
                case 17: {
                    t.setHidden(true);
                    break;
                }
                case 12: {
                    int rc = 0;
                    // The loop re-reads count on every pass and steps i back after each removal so
                    // the same index is checked again; every slot whose flag is set is dropped.
                    for (int i = 0; i < t.model2.count; ++i) {
                        if (t.model2.flags[i]) {
                            ++rc;
                            t.model2.removeSlot(i);
                            --i;
                        }
                    }
                    // slotCount is bumped once however many slots went, and only when at least one
                    // did.
                    if (rc > 0) {
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(67), "$Target", t.displayName));
                        ++t.model2.slotCount;
                        break;
                    }
                    break;
                }
                case 13: {
                    int rc = 0;
                    // Mirror of code 12: every slot whose flag is clear is dropped instead.
                    for (int i = 0; i < t.model2.count; ++i) {
                        if (!t.model2.flags[i]) {
                            ++rc;
                            t.model2.removeSlot(i);
                            --i;
                        }
                    }
                    if (rc > 0) {
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(66), "$Target", t.displayName));
                        ++t.model2.slotCount;
                        break;
                    }
                    break;
                }
                case 8: {
                    // The message and the end of the action happen only while the target's action
                    // runs and its charge has begun (repeatsLeft below the skill's category).
                    if (t.animator.reset() && t.animator.getWaza().category > 0 && t.animator.repeatsLeft < t.animator.getWaza().category) {
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(82), "$Target", t.displayName));
                        t.animator.finish();
                    }
                    // The target's queued command is found through its turnCounter and dropped
                    // from field.commands only while its repeatCount is still below its skill's
                    // category.
                    final BattleCommand bc = field.findCommand(t.turnCounter);
                    if (bc != null && bc.repeatCount < bc.waza.category) {
                        field.commands.removeElement(bc);
                        break;
                    }
                    break;
                }
                case 106: {
                    t.model2.attrR = 2;
                    ++t.model2.slotCount;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(81), "$Target", t.displayName));
                    break;
                }
                case 14: {
                    // A new status slot is added only when count is below SlotTable.capacity and
                    // the skill's id is not already among the first count values; otherwise there
                    // is no change and no message.
                    if (t.model2.count < SlotTable.capacity && GeneralUtil.indexOfIntInRange(t.model2.values, 0, t.model2.count, act.getWaza().id) < 0) {
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(65), "$Target", t.displayName));
                        // All four parallel arrays are written at the old count before count
                        // grows, keeping them aligned by index.
                        final int idx = t.model2.count;
                        t.model2.values[idx] = act.getWaza().id;
                        t.model2.flags[idx] = act.getWaza().hasFlag3();
                        t.model2.byteRows[idx] = act.getWaza().effectData;
                        // val is narrowed to a byte; expireStatuses removes a slot once this byte
                        // is 0.
                        t.model2.bytes[idx] = (byte)val;
                        ++t.model2.count;
                        ++t.model2.slotCount;
                        break;
                    }
                    break;
                }
                case 102: {
                    // The status is set only if attrM is 0, so a repeat does not refresh it, yet
                    // the user's gauge rises by 2 either way.
                    if (t.model2.attrM == 0) {
                        t.model2.attrM = 4;
                        ++t.model2.slotCount;
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(73), "$Target", t.displayName));
                    }
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 104: {
                    // Codes 104, 108, 110, 111, 112, 109, 103 and 101 overwrite their counter on
                    // every hit and leave slotCount alone, so they trigger no turn reset, unlike
                    // 105 and 106.
                    t.model2.attrP = 6;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(71), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 108: {
                    t.model2.attrS = 6;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(72), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 110: {
                    t.model2.attrQ = 10;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(77), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 111: {
                    t.model2.attrT = 10;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(78), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 112: {
                    t.model2.attrU = 10;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(79), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 105: {
                    t.model2.attrO = 10;
                    ++t.model2.slotCount;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(70), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 109: {
                    t.model2.attrZ = 2;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(76), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 103: {
                    t.model2.attrN = 6;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(80), "$Target", t.displayName));
                    break;
                }
                case 100: {
                    // Like code 102, attrL is set only when it is 0, while the gauge reward is
                    // paid every time.
                    if (t.model2.attrL == 0) {
                        t.model2.attrL = 5;
                        ++t.model2.slotCount;
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(74), "$Target", t.displayName));
                    }
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 9: {
                    // A positive val sets attrV with val as attrW; zero or negative sets attrX
                    // with the negated value as attrY, so val -3 stores 3 and val 0 stores 0 on
                    // the second branch.
                    if (val > 0) {
                        t.model2.attrV = 10;
                        t.model2.attrW = (byte)val;
                        ++t.model2.slotCount;
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(68), "$Target", t.displayName));
                        break;
                    }
                    t.model2.attrX = 10;
                    t.model2.attrY = (byte)(-val);
                    ++t.model2.slotCount;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(69), "$Target", t.displayName));
                    break;
                }
                case 101: {
                    t.model2.attrK = 10;
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(75), "$Target", t.displayName));
                    BattleImpl.addGauge(p, 2);
                    break;
                }
                case 120: {
                    // Stores val narrowed to a byte, with no message, no gauge change and no
                    // slotCount bump.
                    t.model2.attrJ = (byte)val;
                    break;
                }
                case 6: {
                    // The user's own running action is ended first. A nonzero val then sets
                    // p.model2.active, which applyEffects clears after all targets while resetting
                    // the owner's turn.
                    if (p.animator.reset()) {
                        p.animator.finish();
                    }
                    if (val != 0) {
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(89), "$Player", p.displayName));
                        p.model2.active = true;
                    }
                    else {
                        sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(90), "$Player", p.displayName));
                    }
                    // Costs the user half of Battle.energy by integer division; if that is 100,
                    // the gauge drops by 50.
                    BattleImpl.addGauge(p, -Battle.energy / 2);
                    break;
                }
                case 5: {
                    sendMessage(t, StringTable.lookup(83));
                    // The gauge reward goes to the target t here, not to the acting actor p.
                    BattleImpl.addGauge(t, 3);
                    break;
                }
                case 25: {
                    break;
                }
                case 24: {
                    break;
                }
                case 23: {
                    break;
                }
                case 22: {
                    break;
                }
                case 21: {
                    break;
                }
                case 28: {
                    break;
                }
                default: {
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(62), "$Kouka", "" + eff));
                    break;
                }
            }
        }
    }

    /**
     * Runs only while p is in a battle; the vehicle is cast to BattleImpl before the try block.
     * Every slot whose byte counter is 0 is removed, and each removal bumps slotCount. One message
     * covers all removals.
     */
    public static void expireStatuses(final Actor p) {
        final BattleImpl field = (BattleImpl)p.vehicle;
        if (field != null) {
            try {
                final int sc = p.model2.slotCount;
                int rc = 0;
                for (int i = 0; i < p.model2.count; ++i) {
                    if (p.model2.bytes[i] == 0) {
                        p.model2.removeSlot(i);
                        ++p.model2.slotCount;
                        // Stepping i back re-checks the index after a removal, and count is
                        // re-read on every pass.
                        --i;
                        ++rc;
                    }
                }
                if (rc > 0) {
                    sendMessage(p, GeneralUtil.replaceFirst(StringTable.lookup(52), "$Player", p.displayName));
                }
                // Compared with the value captured on entry, so any removal above resets p's turn.
                if (p.model2.slotCount != sc) {
                    BattleImpl.resetUnitTurn(p);
                }
            }
            catch (Exception e) {
                // Only the first exception is kept; later ones in the same battle are dropped.
                if (field.pendingError == null) {
                    field.pendingError = e;
                }
            }
        }
    }

    /**
     * Messages for a null actor or one outside a battle are dropped. Otherwise s goes to
     * GameEngine.playSound with 1 as the first argument, and is echoed to standard output when
     * BattleImpl.verbose is set.
     */
    public static void sendMessage(final Actor p, final String s) {
        if (p != null && p.vehicle != null) {
            GameEngine.instance.playSound(1, s);
            if (BattleImpl.verbose) {
                System.out.println(s);
            }
        }
    }

    /**
     * Applies slot si of act to every target. Outside a battle (the owner has no vehicle) only
     * tryApplyEffect runs, for targets not in effectMode whose hit array reaches si, and a
     * negative si does nothing. Inside a battle a negative si is the hit pass: each hit, non-dying
     * target is either announced, if queued, or killed, and then expireStatuses runs on the owner.
     */
    public static void applyEffects(final WazaAction act, final int si) {
        final Actor orig = act.owner;
        act.getWaza();
        final BattleImpl field = (BattleImpl)orig.vehicle;
        if (field == null) {
            if (si >= 0) {
                for (int ti = 0; ti < act.getTargetCount(); ++ti) {
                    if (!act.targets[ti].effectMode && si < act.targetHits[ti].length) {
                        tryApplyEffect(act, orig, ti, si);
                    }
                }
            }
            return;
        }
        try {
            for (int ti = 0; ti < act.getTargetCount(); ++ti) {
                final Actor t = act.targets[ti];
                // Snapshot taken per target, so any code that changes its slots resets that
                // target's turn after the effect.
                final int sc = t.model2.slotCount;
                if (si < 0) {
                    if (act.isTargetHit(ti) && !t.dying) {
                        if (t.queued) {
                            sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(50), "$Target", t.displayName));
                        }
                        else {
                            sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(51), new String[] { "$Player", orig.displayName, "$Target", t.displayName }));
                            t.kill();
                        }
                    }
                }
                else if (si < act.targetHits[ti].length) {
                    applySkillEffect(field, act, orig, ti, si);
                }
                if (t.model2.slotCount != sc) {
                    BattleImpl.resetUnitTurn(t);
                }
                // When another target has active set, the flag is cleared and the owner's turn is
                // reset, not that target's.
                if (t.model2.active && t != orig) {
                    t.model2.active = false;
                    BattleImpl.resetUnitTurn(orig);
                }
            }
            if (si < 0) {
                expireStatuses(orig);
            }
            // Code 6 sets active on the owner; the flag is consumed here once, after every target
            // has been handled.
            if (orig.model2.active) {
                orig.model2.active = false;
                BattleImpl.resetUnitTurn(orig);
            }
        }
        catch (Exception e) {
            if (field.pendingError == null) {
                field.pendingError = e;
            }
        }
    }

    /**
     * Plays feedback for one slot: numbers spawn through DamageList and animations through FxList.
     * Code 1 also clears t.effects before starting the hit animation. That animation id is taken
     * from BattleConfig.defaults.statEffects, indexed by the target's targetExtra entry, and is
     * looked up for every code. Codes not listed show nothing.
     */
    public static void applyOtherEffect(final WazaAction act, final Actor p, final int ti, final int si) {
        final Actor t = act.targets[ti];
        final int eff = act.targetHits[ti][si];
        final int val = act.targetValues[ti][si];
        final int sfx = BattleConfig.defaults.statEffects[act.targetExtra[ti]];
        final FxList is = FxList.instance;
        final DamageList gs = DamageList.instance;
        switch (eff) {
            case 1: {
                t.effects.clear();
                is.startById(sfx, t);
                gs.spawn(val, t);
                break;
            }
            case 2: {
                // Code 2 spawns the negated value, while tryApplyEffect's code 2 adds val to
                // health.
                gs.spawn(-val, t);
                break;
            }
            case 3: {
                gs.spawn(val, t);
                break;
            }
            case 5: {
                // Code 5 spawns Integer.MIN_VALUE rather than a value taken from the action.
                gs.spawn(Integer.MIN_VALUE, t);
                break;
            }
            case 4: {
                // Only a positive val is shown, negated; zero or negative values spawn nothing.
                if (val > 0) {
                    gs.spawn(-val, t);
                    break;
                }
                break;
            }
            // Status codes 100, 102, 103, 105, 106 and 108 play the skill's effectAnim; 101, 104,
            // 109 and 110 to 112 show no animation here.
            case 100: {
                is.startById(act.getWaza().effectAnim, t);
                break;
            }
            case 102: {
                is.startById(act.getWaza().effectAnim, t);
                break;
            }
            case 103: {
                is.startById(act.getWaza().effectAnim, t);
                break;
            }
            case 105: {
                is.startById(act.getWaza().effectAnim, t);
                break;
            }
            case 106: {
                is.startById(act.getWaza().effectAnim, t);
                break;
            }
            case 108: {
                is.startById(act.getWaza().effectAnim, t);
                break;
            }
        }
    }

    // Returns true when the effect kind is handled here, false to let the caller handle it.
    static boolean tryApplyEffect(final WazaAction act, final Actor p, final int ti, final int si) {
        final Actor t = act.targets[ti];
        final int eff = act.targetHits[ti][si];
        final int val = act.targetValues[ti][si];
        // Feedback plays for every code, including ones this method then rejects, so
        // applySkillEffect's switch adds no visuals of its own.
        applyOtherEffect(act, p, ti, si);
        switch (eff) {
            case 10: {
                if (t.dying) {
                    // Revives a dying target at val percent of statCap: with statCap 200 and val
                    // 50 it gets 200*50/100 = 100 health. A target that is not dying is left
                    // unchanged.
                    final int hp = t.statCap * val / 100;
                    t.dying = false;
                    t.setHealth(hp);
                    sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(55), "$Target", t.displayName));
                    // When the revived target is the roster's active pet, the battle queues its
                    // next skill.
                    if (t == PetRoster.instance.activePet) {
                        Battle.instance.queueNextSkill();
                    }
                    break;
                }
                break;
            }
            case 11: {
                // Clears the bad status numbered val only if the target has it; the message label
                // is BattleConfig.defaults.labels[val].
                if (BadStatusEffect.hasBadStatus(t, val)) {
                    BadStatusEffect.clearBadStatus(t, val);
                    sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(53), new String[] { "$Target", t.displayName, "$BatStatus", BattleConfig.defaults.labels[val] }));
                    break;
                }
                break;
            }
            case 2: {
                // A non-dying target gains val health, or loses it when val is negative. The
                // message uses the absolute value with a gain or loss wording.
                if (!t.dying) {
                    t.addHealth(val);
                    if (val >= 0) {
                        sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(56), new String[] { "$Target", t.displayName, "$Value", "" + val }));
                    }
                    else {
                        sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(57), new String[] { "$Target", t.displayName, "$Value", "" + -val }));
                    }
                }
                // Computed even for a dying target, using health after the change, with a floor of
                // 3: with statCap 100, val 40 and health 90, (40-90+1)*20/100 = -9, raised to 3.
                // It is paid to the user only inside a battle.
                final int extra = Math.max(3, (Math.min(val, t.statCap) - t.getHealth() + 1) * 20 / t.statCap);
                if (p.vehicle != null) {
                    BattleImpl.addGauge(p, extra);
                }
                break;
            }
            case 4: {
                // Energy changes only for a non-dying target, and no message is sent when val is
                // 0.
                if (!t.dying) {
                    t.addEnergy(val);
                    if (val > 0) {
                        sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(58), new String[] { "$Target", t.displayName, "$Value", "" + val }));
                        break;
                    }
                    if (val < 0) {
                        sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(59), new String[] { "$Target", t.displayName, "$Value", "" + -val }));
                        break;
                    }
                    break;
                }
                break;
            }
            case 15: {
                BadStatusEffect.clearBadStatusesExceptSome(t);
                sendMessage(t, GeneralUtil.replaceFirst(StringTable.lookup(54), "$Target", t.displayName));
                break;
            }
            case 16: {
                sendMessage(t, StringTable.lookup(60));
                break;
            }
            case 27: {
                // Goes through BattleImpl.addEnergy rather than the actor's own addEnergy, and
                // applies even to a dying target.
                BattleImpl.addEnergy(t, val);
                sendMessage(t, GeneralUtil.replacePairs(StringTable.lookup(61), new String[] { "$Target", t.displayName, "$Value", "" + val }));
                break;
            }
            default: {
                // Unclaimed codes return false so applySkillEffect's switch handles them; their
                // feedback has already played.
                return false;
            }
        }
        return true;
    }
}
