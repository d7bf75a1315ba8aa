/*
 * Polls each frame for something to engage while no battle is running. cooldownTicks grows by
 * frameInterval each idle frame. Once it reaches 3000, the task first checks party-tracked NPCs
 * whose parentUnit qualifies within 10 units, then scans all NPCs for immortal or talkable
 * hoverable ones within range. tryEngage either starts an NPC talk or asks the battle's canEngage,
 * and resets the cooldown whenever the user is alive and no font handler is pending.
 */
package unnamed;

public class BattleEncounterTask implements Scene {
    Battle battle;
    int cooldownTicks;
    int lastTargetId;

    public BattleEncounterTask(final Battle battle) {
        this.battle = battle;
    }

    @Override
    public void update(final GameEngine f) {
        final Actor self = f.getNextScreen();
        final Battle battle = this.battle;
        final NpcSet em = NpcSet.instance;
        float far = BattleConfig.scale;
        int lvStart = LevelStatus.current.spareV;
        // Holding input 11 or playing a sit or wake animation shrinks the range to 4. Input 11
        // also lowers the level threshold to 0.
        if (InputState.instance.isHeld(11) || self.animName.startsWith("SitDown StandUp")
                || self.animName.startsWith("Sleep to GetUp")) {
            far = 4.0f;
        }
        if (InputState.instance.isHeld(11)) {
            lvStart = 0;
        }
        if (!battle.isActive2()) {
            if (cooldownTicks >= 3000) {
                for (int i = 0; i < PartyData.instance.hCount; ++i) {
                    final Actor u = em.findNpc(PartyData.instance.kinds[i], false);
                    if (u != null && PartyData.instance.hasTarget(u)) {
                        final Actor pet_ref = u.parentUnit;
                        if (u.effectMode && pet_ref != null && pet_ref.turnCounter != 0 && pet_ref.levelIndex < 4
                                && pet_ref.deathCountdown <= 0
                                && !(VectorMath.distance(u.position, self.position) > 10.0f)
                                && this.tryEngage(f, self, pet_ref)) {
                            // The scan stops here only when engagement succeeds; a refused party
                            // target lets the search continue.
                            return;
                        }
                    }
                }
                for (int i = 0; i < em.size(); ++i) {
                    final Actor u = em.get(i);
                    final boolean hasHeat = u.description.length() > 0 && u.counter == 1;
                    if ((u.immortal || hasHeat) && u.hoverable) {
                        // Auto-respawning NPCs are skipped when they were the last target, when
                        // levelIndex is 4 or more, or while deathCountdown is positive.
                        if (!u.autoRespawn || u.turnCounter != this.lastTargetId) {
                            if (!u.autoRespawn || u.levelIndex < 4) {
                                if (!u.autoRespawn || u.deathCountdown <= 0) {
                                    if (u.level2 > lvStart || ProtocolIo.getMiddleByte() != 0) {
                                        if (VectorMath.isWithin(u.position, self.position, far, 0.5f)) {
                                            this.tryEngage(f, self, u);
                                            // Only the first NPC in range is tried per frame,
                                            // whatever the result.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            cooldownTicks += GameEngine.frameInterval;
        }
    }

    boolean tryEngage(final GameEngine f, final Actor sUser, final Actor appTarget) {
        boolean canEngage = true;
        if (EmoManager.instance.isActive()) {
            EmoManager.instance.release(sUser);
            f.getFontManager().pushHandler(EmoManager.instance);
            System.out.println("BattleEncountObserveTask.foo()");
        }
        if (!sUser.isAlive() || f.getFontManager().handlerCount() > 0) {
            canEngage = false;
        } else {
            // A talkable NPC starts a talk instead of a battle, and engagement reports false.
            boolean hasTalk = appTarget.description.length() > 0 && appTarget.counter == 1;
            if (hasTalk) {
                System.out.println("BattleEncountObserveTask.onExecute()" + appTarget.description);
                BattleHelper.tryNpcTalk(f, appTarget);
                canEngage = false;
            } else {
                canEngage = this.battle.canEngage(f, sUser, appTarget);
                // Remembered so the next scan skips this auto-respawning NPC.
                this.lastTargetId = appTarget.turnCounter;
            }
            this.cooldownTicks = 0;
        }
        return canEngage;
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return "BattleHap";
    }
}
