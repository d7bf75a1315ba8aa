package unnamed;

// Picks the nearest selectable actor around the player and handles its selection by input.
public class PcSelector implements Scene {
	public PcSelector() {
	}

	public void update(GameEngine engine) {
		Layer scene = engine.currentScene;
		// The selection is cleared every update and chosen again.
		scene.view = null;
		if(!Battle.instance.isActive2() && engine.getFontManager().handlerCount() <= 0) {
			NpcSet npcs = (NpcSet)engine.getFontManager().findByType(NpcSet.class);
			Actor origin = engine.getNextScreen();
			// Only candidates closer than 4 units can be picked.
			float nearest = 4.0F;

			for(int i = 0; i < npcs.size(); ++i) {
				Actor candidate = npcs.get(i);
				// Excludes aggressive, immortal and blacklisted mortal actors, the player,
				// friendly actors without a description, and described actors whose counter is
				// non-zero.
				if(!candidate.isAggressive() && !candidate.immortal && (!candidate.canDie() || !BlacklistManager.instance.containsId(candidate.turnCounter)) && candidate != PlayerActor.instance && (!candidate.isFriendly() || candidate.description.length() != 0) && (candidate.description.length() <= 0 || candidate.counter == 0)) {
					if(candidate.canDie() && PartyData.instance.enabled) {
						int npcIndex = NpcSet.instance.indexOfNpcId(candidate.turnCounter);
						if(npcIndex >= 0 && NpcSet.instance.states[npcIndex] == 2) {
							continue;
						}
					}

					if(candidate.canDie() && LevelStatus.current.statB != 0) {
						int npcIndex = NpcSet.instance.indexOfNpcId(candidate.turnCounter);
						if(npcIndex >= 0 && NpcSet.instance.states[npcIndex] == 1) {
							continue;
						}
					}

					// Candidates more than 4 units above or below the origin are ignored.
					if(candidate.hoverable && !(Math.abs(candidate.position.getY() - origin.position.getY()) > 4.0F)) {
						float distance = VectorMath.distance(candidate.position, origin.position);
						// Nearby actors with a description are strongly preferred.
						if(candidate.description.length() > 0 && distance < 4.0F) {
							// Dividing by 10 lets a described actor win over any undescribed one
							// within range.
							distance /= 10.0F;
						}

						if(distance < nearest) {
							nearest = distance;
							scene.view = candidate;
						}
					}
				}
			}

			if(scene.view != null) {
				Actor selected = scene.view;
				scene.view.effects.startWithDelay(100);
				// Non-mortal actors respond to the menu button, mortal ones to input 20.
				if(selected != null && (InputState.instance.isMenuPressed() && !selected.canDie() || InputState.instance.isPressed(20) && selected.canDie())) {
					// An idle player is returned to state 1 and the walk task skips a frame before
					// acting.
					if(PlayerActor.instance.available) {
						LetWalkTask.skipFrame = true;
						PlayerActor.instance.setState(1);
					}

					if(selected.canDie()) {
						GameScreen2.instance.onTargetSelected(selected);
					} else {
						BattleHelper.tryNpcTalk(engine, selected);
					}
				}
			}

		}
	}

	public void dispose() {
	}

	public String toString() {
		return "PcSel";
	}
}
