/*
 * Lists skills in two forms: the owned skills of SkillList.emptyInstance with a computed value per
 * row, or the fixed SkillList id table with a level per row. Rows are built lazily, because show()
 * only sets pendingRefresh and paint() builds them once SystemData is idle, showing a locked
 * prompt while it waits. Every paint recolours rows by availability. Submitting a row checks
 * isAllowed, then hands the skill to an internal SelectionController to pick targets. Once targets
 * are confirmed, the skill is queued into the owner's battle (MODE_SELECT, battle constructor) or
 * started through CommandReader (MODE_VIEW, field constructor).
 */
package unnamed;

public class ItemEquipScreen extends SelectList implements SelectionListener
{
	private static final int BLOCKED_COLOR = Colors.colorGray;
	/**
	 * Colour for rows whose skill passes every check except the SP check in refreshStates.
	 */
	private static final int WARN_COLOR = Canvas2.opaqueColor( 132, 128, 0 );

	/**
	 * Row height scales with the reference character width; fitToBounds uses the same product as
	 * the row width.
	 */
	private static final int ROW_HEIGHT = 22 * Colors.referenceCharWidth();

	private BattleScene owner = null;
	private int listType;
	private int mode;
	private SelectionController itemPicker;
	private DialogBox errorDialog;
	private DialogBox promptDialog;
	private boolean pendingRefresh;
	private boolean loaded;
	private String[][] labels9;

	public static int MODE_VIEW = 0;
	public static int MODE_SELECT = 1;

	public static int TYPE_OWNED = 0;
	public static int TYPE_LEVEL = 1;

	public ItemEquipScreen( int searchType_, FramedPanel bounds_,
		BattleScene source_, CharacterHpBar[] displayRefs_ )
	{
		// Only the source rectangle of the decoration sprite differs between the owned and level
		// list types.
		super
			.initWithDecor(
				5,
				ROW_HEIGHT,
				bounds_,
				( searchType_ == TYPE_OWNED
					? new MenuItem2( Icons.spriteGroups[2][9], 0, 10, 17, 9 )
					: new MenuItem2( Icons.spriteGroups[2][9], 0, 20, 31, 9 ) ),
				2 );

		this.listType = searchType_;
		this.owner = source_;
		this.mode = MODE_SELECT;
		this.itemPicker = new SelectionController( Game2.instance,
			this.owner.battle, displayRefs_ );
		// Setup shared by both constructors, which must run after mode and itemPicker are assigned
		// because it registers this screen as the picker's listener.
		countNonNull();
	}

	public ItemEquipScreen( FramedPanel bounds_ )
	{
		super.initWithDecor(
			5,
			ROW_HEIGHT,
			bounds_,
			new MenuItem2( Icons.spriteGroups[5][1], 0, 10, 17, 10 ),
			2 );

		this.mode = MODE_VIEW;
		this.itemPicker = new SelectionController( Game2.instance,
			FieldScene.current );
		countNonNull();
	}

	private void countNonNull()
	{
		// Label group 24 supplies the captions and messages used later: [0][0] and [0][1] for the
		// screen message, [1][0] for the loading prompt, [2][0] for an empty list and [3][0] when
		// no targets exist.
		labels9 = Strings.getStrings( 24 );
		silent = true;
		setListener( this );
		this.itemPicker.setListener( this );
		add( itemPicker );
		IconCache.loadMenuIcons();
		resetToStart();
		this.errorDialog = new DialogBox( 0 );
		this.errorDialog.setListener( this );
		wrapAround = true;
		setFlags( new boolean[] { true, true, false, false } );
	}

	private void fitToBounds()
	{
		int width = 22 * Colors.referenceCharWidth();

		MenuItem[] items;

		if ( listType == TYPE_OWNED )
		{
			// The array is sized to the whole skill list, and a slot whose skill is null stays
			// null in items.
			items = new MenuItem[SkillList.emptyInstance.size];

			for ( int i = 0; i < items.length; ++i )
			{
				Waza extra = SkillList.emptyInstance.skills[i];
				if ( extra != null )
				{
					MenuItem2 icon = IconCache.iconForState( extra );
					MenuItem item = new MenuItem( icon, extra.name,
						String.valueOf( CommandReader.computeSpeedLimit(
							extra, PlayerActor.instance ) ), width );

					item.extra = extra;
					items[i] = item;
				}
			}

		}
		else
		{

			// Every entry of the id table is listed. The level appears in the label as Lv plus the
			// number, and is also kept in item.index for the energy checks.
			items = new MenuItem[SkillList.maxSize];

			for ( int i = 0; i < items.length; ++i )
			{
				Waza extra = SkillList.sortedList
					.getById( SkillList.ids[i] );
				byte level = SkillList.data[i];

				MenuItem item = new MenuItem( null, extra.name, "Lv"
					+ level, width );

				item.extra = extra;
				item.index = level;
				items[i] = item;
			}

		}
		this.setItems( items );

		// A non-empty list starts on row 0 with that skill's reading as caption. An empty list
		// gets index -1 and the group-24 empty caption.
		if ( items.length > 0 )
		{
			this.setSelectedIndex( 0 );
			setCaption( ( (Waza)( (MenuItem)getSelectedItem() ).extra ).reading );
		}
		else
		{
			this.setSelectedIndex( -1 );
			setCaption( labels9[2][0] );
		}
	}

	private void refreshStates()
	{
		for ( int i = 0; i < getItemCount(); ++i )
		{
			MenuItem item = (MenuItem)getItem( i );
			Waza skill = (Waza)item.extra;

			if ( listType == TYPE_OWNED )
			{

				// Checks run in order, and the first failure greys the row. First comes the bit of
				// uid at position accuracy: for example uid 5 (binary 101) with accuracy 1 gives
				// (5 >> 1) & 1 = 0, so the row is grey. Next come the level2 against rank check,
				// flagP, and the mode-specific skill flag. Insufficient SP gives WARN_COLOR
				// instead of grey.
				if ( ( skill.uid >> PlayerActor.instance.accuracy & 1 ) == 0 )
				{
					item.setTextColor( BLOCKED_COLOR );
				}
				else
				{
					if ( PlayerActor.instance.level2 < skill.rank )
					{
						item.setTextColor( BLOCKED_COLOR );
					}
					else
					{
						if ( Stats.current.flagP
							|| mode == MODE_VIEW && !skill.hasFlag2()
							|| mode == MODE_SELECT && !skill.hasFlag1() )
						{
							item.setTextColor( BLOCKED_COLOR );
						}
						else
						{
							if ( !CommandReader.hasEnoughSp( skill,
								PlayerActor.instance ) )
							{
								item.setTextColor( WARN_COLOR );
							}
							else
							{
								item.setTextColor( Colors.colorWhite );
							}
						}
					}
				}
				int abilityLevel = CommandReader
					.computeSpeedLimit( skill, PlayerActor.instance );

				// The displayed value is rewritten only when the recomputed number differs from
				// the parsed text.
				if ( abilityLevel != Integer.parseInt( (String)item.value ) )
				{
					item.value = String.valueOf( abilityLevel );
				}
			}
			else
			{
				int neededLevel = item.index;
				// Each level costs 100 energy, for example level 3 is grey while energy is below
				// 300.
				if ( Battle.energy < neededLevel * 100 )
				{
					item.setTextColor( BLOCKED_COLOR );
				}
				else
				{
					item.setTextColor( Colors.colorWhite );
				}
			}
		}
	}

	/**
	 * Linear search of the id table for the skill's id; returns that entry's level, or -1 when the
	 * id is absent.
	 */
	private int requiredLevel( Waza skill_ )
	{
		for ( int i = 0; i < SkillList.maxSize; ++i )
		{
			if ( ( SkillList.sortedList.getById( SkillList.ids[i] ) ).id == skill_.id )
			{
				return SkillList.data[i];
			}
		}
		return -1;
	}

	private boolean isAllowed( Waza skill_, String[] msgHolder_ )
	{
		// && binds tighter than ||, so owned skills skip the energy test, and level skills need
		// energy of at least level × 100. Both then go through checkCanEquip, which receives
		// msgHolder_ (null on the confirmation path).
		return ( this.listType == TYPE_OWNED || this.listType == TYPE_LEVEL
			&& Battle.energy >= requiredLevel( skill_ ) * 100 )
			&& BattleSlotUtil
				.checkCanEquip( skill_, this.mode, msgHolder_ );
	}

	@Override
	public void onEvent( Element src, int type, int params )
	{
		if ( src == this )
		{
			if ( type == 1 )
			{
				// The submit is handled only when the player's animator reset call returns false.
				if ( !PlayerActor.instance.animator.reset() )
				{
					String[] msgHolder = new String[1];
					Waza skill = (Waza)( (MenuItem)getValue() ).extra;
					this.clearSubmitted();
					if ( isAllowed( skill, msgHolder ) )
					{
						this.itemPicker.applyEaState( skill );
						this.itemPicker.marker = skill;
						// Without any candidate target the picker stays hidden, and the no-target
						// text becomes the message.
						if ( this.itemPicker.countCandidates() > 0 )
						{
							SePlayer.instance.playByName( "se_submit2" ); //$NON-NLS-1$
							this.itemPicker.show();
							Screen.getCurrent().setMessage( 0, labels9[0][1] );
						}
						else
						{
							msgHolder[0] = labels9[3][0];
						}
					}

					// The message dialog appears only when Config.showFps is set. alwaysPaint
					// stays on until the dialog sends type 1.
					if ( Config.showFps && msgHolder[0] != null )
					{
						this.alwaysPaint = true;
						this.errorDialog.setOptionText( msgHolder[0]
							+ "(dbg表示)" ); //$NON-NLS-1$
						this.errorDialog.show( this );
					}
				}
			}
			else if ( type == 2 )
			{
				setCaption( ( (Waza)( (MenuItem)getSelectedItem() ).extra ).reading );
			} else if ( type == 4 )
			{
				hide();
			}
		}
		else if ( src == this.itemPicker )
		{
			if ( type == 1 )
			{
				this.itemPicker.hide();
				Actor[] targets = this.itemPicker.getPendingTargets();
				if ( targets != null )
				{
					Waza skill = (Waza)this.itemPicker.marker;
					// The marker skill is checked again at confirmation, so energy and equip rules
					// hold at the moment of use as well as at selection.
					if ( isAllowed( skill, null ) )
					{
						if ( this.mode == MODE_SELECT )
						{
							this.owner.battle
								.queueSkillId( skill.id, targets );
							if ( this.listType == TYPE_LEVEL )
							{
								// Records the energy spent, for example a level-2 skill sets
								// gainedEnergy to 200.
								Battle.gainedEnergy = requiredLevel( skill ) * 100;
							}
							notifyListeners( 7, 0 );
							hide();
						}
						else
						{
							CommandReader.startBattleRound( skill.id,
								targets );
						}
					}
				}
			}
			else if ( type == 4 )
			{
				this.itemPicker.hide();
				// Cancelling target selection restores the default message while the list stays
				// open.
				Screen.getCurrent().setMessage( 0, labels9[0][0] );
			}
		}
		else if ( src == this.errorDialog )
		{
			if ( type == 1 )
			{
				this.alwaysPaint = false;
			}
		}
	}

	@Override
	protected void paint( Canvas2 g )
	{
		// Deferred build: the rows are created only on the first paint after show() where
		// SystemData is idle, and the loading prompt is then removed.
		if ( this.pendingRefresh && SystemData.instance.isIdle() )
		{
			this.pendingRefresh = false;
			if ( this.promptDialog != null )
			{
				this.promptDialog.hide();
			}

			this.alwaysPaint = false;
			fitToBounds();
			this.loaded = true;
		}
		// Colours and values are recomputed on every frame, so changes in energy, SP or level show
		// without rebuilding the list.
		refreshStates();
		super.paint( g );
	}

	@Override
	public void release()
	{
		super.release();
		// Balances the loadMenuIcons call made during setup.
		IconCache.unloadMenuIcons();
		Game2.runGcIfAllowed();
	}

	@Override
	public void show()
	{

		super.show();

		// loaded becomes true only after the first deferred build, so later shows reuse the
		// existing rows.
		if ( !this.loaded )
		{
			this.pendingRefresh = true;
			if ( !SystemData.instance.isIdle() )
			{
				this.alwaysPaint = true;
				this.promptDialog = UiMessages.createPositionedTextBox(
					0, 0,
					labels9[1][0],
					this, null );

				// The prompt is made input-locked so it cannot be dismissed; paint hides it once
				// the list is built.
				this.promptDialog.inputLocked = true;
			}
		}
	}

	@Override
	public void hide()
	{
		// The target picker is a child, so it is hidden first to avoid leaving it open over a
		// hidden list.
		if ( this.itemPicker.visible )
		{
			this.itemPicker.hide();
		}
		super.hide();
	}
};
