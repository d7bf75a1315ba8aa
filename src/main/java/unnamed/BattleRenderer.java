package unnamed;

import java.util.Vector;

// Draws battle effect markers over actors in render pass 3.
public class BattleRenderer implements Scene, RenderPass {
	final FxEntry fxStrong;
	final FxEntry fxMedium;
	final FxEntry fxWeak;
	final FxEntry fxNormal;
	final FxEntry fxOther;
	final FxEntry fxPcHit;
	final FxEntry fxPcHitAlt;

	public BattleRenderer() {
		this.fxStrong = FxUtil.instance.findById(FxUtil.idOf("efb_005_002"));
		this.fxMedium = FxUtil.instance.findById(FxUtil.idOf("efb_005_004"));
		this.fxWeak = FxUtil.instance.findById(FxUtil.idOf("efb_005_005"));
		this.fxNormal = FxUtil.instance.findById(FxUtil.idOf("efb_005_001"));
		this.fxOther = FxUtil.instance.findById(FxUtil.idOf("efb_005_003"));
		this.fxPcHit = FxUtil.instance.findById(FxUtil.idOf("ef_009_012"));
		this.fxPcHitAlt = FxUtil.instance.findById(FxUtil.idOf("ef_009_013"));
	}

	public void update(GameEngine engine) {
	}

	public void render(GameEngine engine, Renderer renderer, int pass) {
		int npcIndex = 0;
		Vector members = Battle.instance.members;
		NpcSet npcs = NpcSet.instance;
		if(pass == 3) {
			FxUtil fx = FxUtil.instance;

			int i;
			for(i = 0; i < members.size(); ++i) {
				Actor member = (Actor)members.elementAt(i);
				// Immortal members and animators without an effect are skipped.
				if(!member.immortal && member.animator.isActive() && member.animator.hasFx()) {
					int fxId = member.animator.getFx().id;
					FxEntry entry;
					// Effect ids 9, 8 and 7 get their own markers; other ids below 100 share the
					// normal marker, and 100 and above use another.
					if(fxId == 9) {
						entry = this.fxStrong;
					} else if(fxId == 8) {
						entry = this.fxMedium;
					} else if(fxId == 7) {
						entry = this.fxWeak;
					} else if(fxId < 100) {
						entry = this.fxNormal;
					} else {
						entry = this.fxOther;
					}

					// findById may have returned null at construction, so a missing marker is just
					// not drawn.
					if(entry != null) {
						fx.drawAt(entry, renderer, GameEngine.tickCounter, member);
					}
				}
			}

			while(npcIndex < npcs.count) {
				Actor npc = npcs.npcs[npcIndex];
				FxEntry entry;
				// NPC state 1 gets the alternate hit marker; every other state gets the default.
				if(npcs.states[npcIndex] == 1) {
					entry = this.fxPcHitAlt;
				} else {
					entry = this.fxPcHit;
				}

				if(npc.inView) {
					fx.drawAt(entry, renderer, GameEngine.tickCounter, npc);
				}

				++npcIndex;
			}

			// Level-wide marker drawn over the current screen actor when extraA is 1 or 2.
			if(LevelStatus.current.hasExtra) {
				if(LevelStatus.current.extraA == 1) {
					fx.drawAt(this.fxPcHitAlt, renderer, GameEngine.tickCounter, engine.getCurrentScreen());
				} else if(LevelStatus.current.extraA == 2) {
					fx.drawAt(this.fxPcHit, renderer, GameEngine.tickCounter, engine.getCurrentScreen());
				}
			}
		}

	}

	public void dispose() {
	}

	public String toString() {
		return "BattleRendering";
	}
}
