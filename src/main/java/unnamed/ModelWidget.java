/*
 * Shows a 3D preview of one equipment item with a sliding title, fading the model in over the
 * widget's duration. setEntity picks a pose row and either builds the model at once or starts a
 * resource request. paint polls that request each frame; when data arrives it builds the model and
 * re-equips the shared actor through saveEntity. For three item kinds, once loading is done, paint
 * draws the whole character in its idle animation instead of the lone item. getIndex starts a
 * timed effect whose end fires event 12, and settle and hideNow expose that state to subclasses.
 */
package unnamed;

import java.io.IOException;

public class ModelWidget extends AnimatedWidget {
	private EquipInfo entity;
	private int variant;
	private String label = null;

	private ParameterBinder model = null;
	private Chunk[] parts = null;
	private Matrix2 transform = new Matrix2();
	private Matrix2 baseTransform = new Matrix2();
	private boolean animating = false;
	private int duration2;

	private Matrix2 lightTransform = new Matrix2();
	FxEntry effect;

	private float offsetX, offsetY, rotX, rotY, rotZ, scale;
	// Pose per item kind: offsetX, offsetY, rotX, rotY, rotZ, scale
	private static final float[][] poseTable = new float[][] {
			{ 0.0f, -0.2f, 0.0f, 10.0f, 35.0f, 0.3f },
			{ 0.0f, 0.0f, 0.0f, 10.0f, 35.0f, 0.25f },
			{ 0.1f, 0.0f, 0.0f, 10.0f, -35.0f, 0.45f },
			{ 0.0f, 0.02f, 0.0f, 0.0f, 0.0f, 0.3f },
			{ -0.18f, -0.05f, -0.1f, 0.2f, 1.1f, 0.76f },
			{ -0.16f, 0.57f, 0.0f, 0.0f, 1.2f, 0.6f },
			{ -0.19f, 1.16f, 0.0f, 0.0f, 0.79f, 0.24f } };

	private int elapsed3;

	protected byte[][][] modelData;
	private Texture2 font;

	private PendingLoad pendingLoad;
	private int fadeTime;

	private Transform fade;

	private EquipInfo[] savedEntities;
	private byte[][][][] savedData;

	boolean dirty;

	private Actor animSet;

	public boolean lowDetail;
	public boolean debugBounds;

	public ModelWidget(Texture2 texture) {
		savedEntities = null;
		savedData = (byte[][][][]) null;
		dirty = false;
		animSet = PlayerActor.instance;
		font = texture;
		layout = new TitleBarPanel();
		layout.apply(this);
		alwaysPaint = true;
		resetToStart();
		setDuration(300);
		setPadding(6, 0, 6, 0);

		baseTransform.translate(0.0f, -0.1f, 0.0f);
		baseTransform.scale(1.0f, -1.0f, -1.0f);

		lightTransform.translate(0.0f, 0.0f, -1.0f);
		lightTransform.scale(0.3f, 0.3f, 0.3f);
		effect = FxUtil.instance.findByName("eff_002_008");
		duration2 = effect.period;
		fade = new Transform();
		fade.setLayer(0);
		fade.setIndex(80);
	}

	/**
	 * Any kind outside the five listed keeps row 0. For kindA1 the level picks among rows 0 to 2;
	 * setEntity assigns entity before calling, so entity.level is the same item's level. Example:
	 * kindA1 at level 2 gives row 1, with offsetY 0, rotY 10, rotZ 35 and scale 0.25.
	 */
	private void applyPose(EquipInfo item) {
		int index = 0;
		if (item.kind == ItemIds.kindA1) {
			if (entity.level == 1) {
				index = 0;
			} else if (entity.level == 2) {
				index = 1;
			} else {
				index = 2;
			}
		} else if (item.kind == ItemIds.kindA2) {
			index = 3;
		} else if (item.kind == ItemIds.kindA3) {
			index = 4;
		} else if (item.kind == ItemIds.kindA4) {
			index = 5;
		} else if (item.kind == ItemIds.kindA5) {
			index = 6;
		}
		offsetX = poseTable[index][0];
		offsetY = poseTable[index][1];
		rotX = poseTable[index][2];
		rotY = poseTable[index][3];
		rotZ = poseTable[index][4];
		scale = poseTable[index][5];
	}

	/**
	 * createCatalog returns the model at index 0 and its chunks at index 1, and the chunks are
	 * attached to the model. On any exception a modal shows message 462 with the item name; model
	 * then stays null from setEntity, so paint draws no item.
	 */
	private void loadModel(byte[][][] data) {
		try {
			Object[] result = GlowItemTable.createCatalog(entity, data,
					variant);
			model = (ParameterBinder) result[0];
			parts = (Chunk[]) result[1];
			model.addChunks(parts);
		} catch (Exception e) {
			DialogBox.showModal(0,
					Messages.lookup(462) + entity.name,
					Screen.getCurrent());
		}
	}

	// Replaces the owned entry of the same kind (or appends it) and re-equips the actor
	private void saveEntity(EquipInfo entry) {
		// Every owned item is copied with null data, so only the replaced or appended entry
		// carries the loaded modelData. Example: owned kinds A1 and A2 with an entry of kind A3
		// grow both arrays to three, with the entry last.
		ItemStack[] slots = Game.instance.ownedSlots.toArray();
		savedEntities = new EquipInfo[slots.length];
		savedData = new byte[slots.length][][][];

		for (int i = 0; i < slots.length; i++) {
			savedEntities[i] = (EquipInfo) slots[i].item;
			savedData[i] = (byte[][][]) null;
		}

		boolean found = false;
		for (int i = 0; i < savedEntities.length; i++) {
			if (savedEntities[i].kind == entry.kind) {
				savedEntities[i] = entry;
				savedData[i] = modelData;
				found = true;
				break;
			}
		}

		if (!found) {
			EquipInfo[] expandedEntities = new EquipInfo[savedEntities.length + 1];
			byte[][][][] expandedData = new byte[expandedEntities.length][][][];
			System.arraycopy(savedEntities, 0, expandedEntities, 0,
					savedEntities.length);
			System.arraycopy(savedData, 0, expandedData, 0, savedData.length);
			expandedEntities[expandedEntities.length - 1] = entry;
			expandedData[expandedData.length - 1] = modelData;
			savedEntities = expandedEntities;
			savedData = expandedData;
		}

		CommandReader.applySkillStatusWithData(animSet, savedEntities, savedData, 0, null);
	}

	public void setEntity(EquipInfo item, int variantIndex, String title,
			boolean asyncLoad) {
		entity = item;
		variant = variantIndex;
		label = title;
		// Results of a previous item are cleared first, so a late request or old model cannot be
		// drawn for the new one.
		model = null;
		parts = null;
		pendingLoad = null;

		if (item.kind == ItemIds.kindA1 || item.kind == ItemIds.kindA2
				|| item.kind == ItemIds.kindA3 || item.kind == ItemIds.kindA4
				|| item.kind == ItemIds.kindA5) {
			if (asyncLoad) {
				try {
					SaveManager.instance.reset();
					// If this throws, pendingLoad stays null, getValue reports loading as done,
					// and no model is ever built for this item.
					pendingLoad = GameConfig.requestItemRes(item);
				} catch (IOException e) {
					e.printStackTrace();
					Game2.logMessage(Messages.lookup(461));
				}
			} else {
				loadModel((byte[][][]) null);
			}
		}

		applyPose(item);
		elapsed3 = 0;
		if (!lowDetail) {
			// The fade transform starts at its full 1.8 scale; the effect started by getIndex
			// shrinks it back to 0.
			fade.setScale(1.8f);
		}
	}

	@Override
	protected void paint(Canvas2 g) {
		// A non-null matrix means the requested data has arrived. Clearing pendingLoad afterwards
		// builds the model only once, and saveEntity reads the modelData just stored.
		if (pendingLoad != null) {
			if (pendingLoad.matrix != null) {
				modelData = pendingLoad.matrix;
				loadModel(modelData);
				pendingLoad = null;
				saveEntity(entity);
			}
		}

		int alpha = scaleByProgress(255);
		setAlpha(alpha);
		layout.paintChild(this, g);
		Renderer gfx = (Renderer) g;
		gfx.applyMatrix(baseTransform);

		if (entity.kind == ItemIds.kindA3 || entity.kind == ItemIds.kindA4
				|| entity.kind == ItemIds.kindA5) {
			boolean loaded = getValue();
			if (loaded) {
				int centerY = Colors.centeredY;
				int baseY = posY + 20;
				int frame = 256;
				int animationTime = 110;
				PopupRenderer.drawCharacterModelTextured(animSet,
						animSet.findAnim("idel Normal"), centerY, baseY, frame,
						animationTime, scale, rotZ, offsetX, offsetY, rotX,
						rotY, g, fade);
			} else {
				if (model != null) {
					float fadeAlpha;
					// Fade-in: fadeAlpha = 255 * sin(fadeTime * 90 / duration) degrees, with
					// integer division inside. With duration 300 and fadeTime 150 the angle is 45,
					// giving about 180. Once fadeTime reaches the duration, the widget's own alpha
					// is used.
					if (fadeTime < getDuration()) {
						fadeAlpha = (int) (255.0F * GameMath
								.sinDegrees((fadeTime * 90) / getDuration()));
						fadeTime += Game2.frameInterval;
					} else {
						fadeAlpha = alpha;
					}

					float alphaRatio = fadeAlpha / 255.0F;
					transform.setIdentity();
					transform.translate(0.0F, 0.0F, -1.0F);
					// The fade ratio also scales the model, so it grows in as it brightens.
					transform.scale(alphaRatio, alphaRatio, alphaRatio);
					transform.rotate(1.0F, 0.0F, 0.0F, rotX);
					transform.rotate(0.0F, 0.0F, 1.0F, rotZ);
					transform.rotate(0.0F, 1.0F, 0.0F, rotY);
					transform.translate(offsetX, offsetY, 0.0F);
					transform.scale(0.0101f * scale, 0.0101f * scale,
							0.0101f * scale);
					if (!lowDetail) {
						gfx.applyTransform(fade);
					}

					gfx.applyParameter(model, transform);
					gfx.flush2();
					// Passing null clears the fade transform so later drawing is not affected by
					// it.
					gfx.applyTransform((Transform) null);
				}
			}
		} else if (model != null) {
			float fadeAlpha;
			if (fadeTime < getDuration()) {
				fadeAlpha = (int) (255.0F * GameMath
						.sinDegrees((fadeTime * 90) / getDuration()));
				fadeTime += Game2.frameInterval;
			} else {
				fadeAlpha = alpha;
			}

			float alphaRatio = fadeAlpha / 255.0F;
			transform.setIdentity();
			transform.translate(0.0F, 0.0F, -1.0F);
			transform.scale(alphaRatio, alphaRatio, alphaRatio);
			transform.rotate(1.0F, 0.0F, 0.0F, rotX);
			transform.rotate(0.0F, 0.0F, 1.0F, rotZ);
			transform.rotate(0.0F, 1.0F, 0.0F, rotY);
			transform.translate(offsetX, offsetY, 0.0F);
			transform.scale(0.0101f * scale, 0.0101f * scale, 0.0101f * scale);
			if (!lowDetail) {
				gfx.applyTransform(fade);
			}

			gfx.applyParameter(model, transform);
			gfx.flush2();
			gfx.applyTransform((Transform) null);
		}

		if (animating) {
			// elapsed3 is clamped to duration2 below, so this equality is reached and ends the
			// effect. While it runs, the fade scale drops linearly: with duration2 100 and
			// elapsed3 50 it is 0.9.
			if (elapsed3 == duration2) {
				animating = false;
				if (!lowDetail) {
					fade.setScale(0.0F);
				}

				fireEvent(12,
						0);
			} else {
				elapsed3 += Game2.frameInterval;
				if (elapsed3 > duration2) {
					elapsed3 = duration2;
				}

				if (!lowDetail) {
					fade.setScale(1.8F - (1.8F * elapsed3) / duration2);
				}
			}
		}

		if (animating) {
			if (effect != null) {
				FxUtil.instance.drawWithMatrix(effect, gfx, lightTransform,
						100.0F, elapsed3);
				gfx.flush2();
			}
		}

		int centerY = Colors.centeredY + 4;
		int width = Screen.getScreenWidth() - centerY;
		// offset is the part of width that scaleByProgress does not yet cover. It is added to the
		// title's x, so the title slides in from the right as progress grows.
		int offset = width - scaleByProgress(width);
		centerY += offset;
		PopupRenderer.drawTitle(label != null ? label : entity.name,
				centerY, posY + 4, Colors.gameHeight - 8,
				font, g);
		if (debugBounds) {
			g.setMode(Canvas2.argbColor(255, 0, 0, 95));
			g.strokeRect(0, 0, Screen.getScreenWidth(),
					Screen.getScreenHeight());
		}
	}

	/**
	 * True once no resource request is pending, including after a failed request.
	 */
	protected boolean getValue() {
		return pendingLoad == null;
	}

	/**
	 * Starts the effect timer that paint advances and ends.
	 */
	public void getIndex() {
		animating = true;
		elapsed3 = 0;
	}

	@Override
	public void release() {
		super.release();
		if (model != null) {
			for (int i = 0; i < parts.length; i++) {
				parts[i].dispose();
			}

			model.dispose();
		}

		CommandReader.applyCharacterStats(animSet);
		Game2.runGcIfAllowed();
	}

	@Override
	public void show() {
		animating = false;
		elapsed3 = 0;
		super.show();
	}

	/**
	 * Stays false after show until a started effect has run to its end.
	 */
	public boolean settle() {
		return !animating && elapsed3 >= duration2;
	}

	public boolean hideNow() {
		return animating;
	}

}
