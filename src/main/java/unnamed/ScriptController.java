/*
 * Runs map event scripts each frame, starting at most one handler per update and only while the
 * font manager reports no handlers. Each check uses both the area script held by `QuestManager`
 * and the active quests' own scripts. The update first starts pending `on_area` handlers, then
 * tracks which trap area the player stands in and fires `on_trap`, then `on_bat_end`, then
 * per-quest `on_trap`. Per-quest flag arrays carry events between calls: `refreshAreaState` raises
 * flag C and `markBatEnd` raises flag A, while trap changes set flag B. `update` clears each flag
 * as it consumes it.
 */
package unnamed;

public class ScriptController implements Scene {
    public static ScriptController instance;
    /**
     * Parameter value of the trap area most recently entered, passed as the third `on_trap`
     * argument.
     */
    int trapId;

    /**
     * Quest ids linked to the most recently entered trap area; a 0 in the list also routes
     * `on_trap` to the area script.
     */
    int[] trapIds;
    /**
     * Id of the trap area the player is in, or -1 for none.
     */
    int activeTrap = -1;
    /**
     * Set by `markBatEnd` when the area script has `on_bat_end`; consumed by the next
     * `checkBatEnd` call.
     */
    boolean batEndPending = false;

    public ScriptController() {
        instance = this;
    }

    @Override
    public void update(GameEngine screen) {
        int nextTrap = -1;
        // While the font manager reports any handler, the whole update does nothing.
        if (screen.getFontManager().handlerCount() > 0) {
        } else {
            QuestManager questManager = QuestManager.getInstance();
            Actor player = PlayerActor.instance;
            // Each active quest's flag C is cleared when visited, even when it has no `on_area`
            // handler. The first quest that does have one is started and the update returns, so
            // remaining quests wait for later frames.
            for (int i = 0; i < questManager.maxQuests; i++) {
                if (questManager.questActive[i] && questManager.questFlagC[i]) {
                    questManager.questFlagC[i] = false;
                    if (questManager.hasHandler(i, "on_area")) {
                        Script script = questManager.getScript(i);
                        SceneController.instance.start(script, "on_area", new Object[]{new Integer(ProtocolIo.getLowWord())});
                        return;
                    }
                }
            }
            int areaIndex;
            // The first matching trap area in load order wins.
            for (areaIndex = 0; areaIndex < questManager.loadedCount; areaIndex++) {
                float dist2D = VectorMath.distance2D(questManager.posX[areaIndex], questManager.posZ[areaIndex], player.position.getX(), player.position.getZ());
                float diffY = Math.abs(questManager.posY[areaIndex] - player.position.getY());
                float dir = questManager.direction[areaIndex];
                // Positive `direction` fires inside the radius, negative fires outside it. For
                // example, radius 5 at distance 3 gives 2: a hit with direction 1 and none with
                // -1. At distance 7 it gives -2: a hit only with direction -1. The vertical gap
                // must also be below the area's height.
                if ((questManager.radius[areaIndex] - dist2D) * dir > 0 && diffY < questManager.height[areaIndex]) {
                    nextTrap = questManager.areaIds[areaIndex];
                    break;
                }
            }
            // An index left at `loadedCount` means no area matched.
            if (areaIndex >= questManager.loadedCount) {
                areaIndex = -1;
            }
            // This runs only on a change of area. When leaving without entering another, `trapId`
            // and `trapIds` keep the previous area's values, so `tryFireTrap` clears flag B on
            // that area's quests.
            if (nextTrap != activeTrap) {
                activeTrap = nextTrap;
                if (areaIndex >= 0) {
                    trapId = questManager.paramValues[areaIndex];
                    trapIds = questManager.idLists[areaIndex];
                }
                if (tryFireTrap()) {
                    return;
                }
            }
            // Quest `on_trap` handlers are tried only when no battle-end handler was started this
            // frame, and again only one per update.
            if (!checkBatEnd(screen)) {
                for (int i2 = 0; i2 < questManager.maxQuests; i2++) {
                    if (questManager.questActive[i2] && questManager.questFlagB[i2]) {
                        questManager.questFlagB[i2] = false;
                        if (questManager.hasHandler(i2, "on_trap")) {
                            Script script2 = questManager.getScript(i2);
                            SceneController.instance.start(script2, "on_trap", new Object[]{new Integer(ProtocolIo.getLowWord()), new Integer(activeTrap), new Integer(trapId)});
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets flag B of every active quest whose id is in `trapIds` to whether a trap is now active,
     * so leaving an area clears it. Then, if a trap is active, `trapIds` contains 0 and the area
     * script has `on_trap`, that script starts with the low word, trap id and trap parameter.
     * Returns true only in that last case.
     */
    public boolean tryFireTrap() {
        boolean handled = false;
        QuestManager questManager = QuestManager.getInstance();
        for (int i = 0; i < questManager.maxQuests; i++) {
            if (questManager.questActive[i]) {
                if (GeneralUtil.indexOfIntInRange(trapIds, 0, trapIds.length, questManager.questIds[i]) >= 0) {
                    questManager.questFlagB[i] = activeTrap >= 0;
                }
            }
        }
        if (activeTrap >= 0 && GeneralUtil.indexOfIntInRange(trapIds, 0, trapIds.length, 0) >= 0 && QuestManager.getInstance().script != null && QuestManager.getInstance().script.hasProc("on_trap")) {
            SceneController.instance.start(QuestManager.getInstance().script, "on_trap", new Object[]{new Integer(ProtocolIo.getLowWord()), new Integer(activeTrap), new Integer(trapId)});
            handled = true;
        }
        return handled;
    }

    /**
     * Queues area-entry events. The area script's `on_area` starts at once if present, and every
     * active quest gets flag C raised with flags A and B cleared. The count starts at 1, becomes 2
     * when the area script has `on_area`, and gains one per active quest with an `on_area`
     * handler. For example, an area handler plus two such quests gives 4.
     */
    public void refreshAreaState() {
        QuestManager questManager = QuestManager.getInstance();
        int pendingCount = 1;
        if (QuestManager.getInstance().script != null && QuestManager.getInstance().script.hasProc("on_area")) {
            pendingCount = 2;
            SceneController.instance.start(QuestManager.getInstance().script, "on_area", new Object[]{new Integer(ProtocolIo.getLowWord())});
        }
        for (int i = 0; i < questManager.maxQuests; i++) {
            if (questManager.questActive[i]) {
                questManager.questFlagC[i] = true;
                questManager.questFlagA[i] = false;
                questManager.questFlagB[i] = false;
                if (questManager.hasHandler(i, "on_area")) {
                    pendingCount++;
                }
            }
        }
        FieldScene.current.areaEventCount = pendingCount;
    }

    /**
     * A pending area-script battle end takes priority and is started with an empty-string
     * argument. Otherwise the first active quest with flag A and an `on_bat_end` handler is
     * started with the battle history. Quests visited before it have flag A cleared even without a
     * handler.
     */
    public boolean checkBatEnd(GameEngine screen) {
        boolean handled = false;
        if (screen.getFontManager().handlerCount() > 0) {
        } else {
            QuestManager questManager = QuestManager.getInstance();
            Battle battle = Battle.instance;
            if (batEndPending) {
                SceneController.instance.start(QuestManager.getInstance().script, "on_bat_end", new Object[]{""});
                batEndPending = false;
                handled = true;
            } else {
                for (int i = 0; i < questManager.maxQuests; i++) {
                    if (questManager.questActive[i] && questManager.questFlagA[i]) {
                        questManager.questFlagA[i] = false;
                        if (questManager.hasHandler(i, "on_bat_end")) {
                            Script script = questManager.getScript(i);
                            SceneController.instance.start(script, "on_bat_end", new Object[]{battle.history});
                            handled = true;
                            break;
                        }
                    }
                }
            }
        }
        return handled;
    }

    @Override
    public void dispose() {
        instance = null;
    }

    /**
     * Records a finished battle. The area script's handler becomes pending only if it has
     * `on_bat_end`, and every active quest gets flag A raised for `checkBatEnd` to consume.
     */
    public void markBatEnd() {
        QuestManager questManager = QuestManager.getInstance();
        if (QuestManager.getInstance().script != null && QuestManager.getInstance().script.hasProc("on_bat_end")) {
            batEndPending = true;
        } else {
            batEndPending = false;
        }
        for (int i = 0; i < questManager.maxQuests; i++) {
            if (questManager.questActive[i]) {
                questManager.questFlagA[i] = true;
            }
        }
    }

    @Override
    public String toString() {
        return "ScrCtrl";
    }
}
