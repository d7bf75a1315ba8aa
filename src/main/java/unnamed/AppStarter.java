/*
 * Reads startup parameters into global debug and server-mode settings. In developer mode off the
 * emulator, it shows a panel of list boxes and blocks until notified, then copies the chosen
 * debug, charset, patch, mode and frame-rate options into the same globals. After that it launches
 * GameApp. onPause only flags the current background-music player to stop.
 */
package unnamed;

public class AppStarter extends Platform implements Layout
{
	@Override
	public void run2()
	{
		PropertyMap params = new PropertyMap(GeneralUtil.parseParams(getNames()));
		// A single "dbg" parameter drives both flags, and both stay false when it is absent.
		DebugFlags.showFps = DebugFlags.developerMode = params.getBool("dbg", false);
		GameTuusinUtil.mode = params.getString("url_set", "");
		GameTuusinUtil.patchPrefix = "patch";
		if (!GameEngine.isEmulator && DebugFlags.developerMode)
		{
			System.out.println("dbg_setting");
			try
			{
				ListBox dbg = new ListBox(2);
				dbg.addItem(StringTable.lookup(497));
				dbg.addItem(StringTable.lookup(498));
				dbg.select(0);
				ListBox patch = new ListBox(5);
				patch.addItem(GameTuusinUtil.patchPrefix);
				patch.addItem("patch3");
				ListBox cs = new ListBox(5);
				cs.addItem("SJIS");
				cs.addItem("UTF8");
				cs.select(1);
				ListBox mode = new ListBox(5);
				mode.addItem(StringTable.lookup(499));
				mode.addItem("gumma_test3");
				ListBox fps = new ListBox(5);
				fps.addItem("10");
				fps.addItem("20");
				fps.addItem("25");
				fps.addItem("30");
				fps.addItem("40");
				fps.addItem("50");
				fps.addItem("60");
				{
					Panel panel = new Panel();
					panel.setCaption(StringTable.lookup(500));
					panel.addWidget(new Label(StringTable.lookup(501)));
					panel.addWidget(dbg);
					panel.addWidget(new Spacer(StringTable.lookup(502)));
					panel.addWidget(cs);
					panel.addWidget(new Spacer(StringTable.lookup(503)));
					panel.addWidget(patch);
					panel.addWidget(new Spacer(StringTable.lookup(504)));
					panel.addWidget(mode);
					panel.addWidget(new Spacer(StringTable.lookup(505)));
					panel.addWidget(fps);
					// Registers this object as the panel's layout, which lets the panel's
					// callbacks reach this instance's monitor.
					panel.addLayout(this);
					CurrentFrame.setCurrent(panel);
				}
				// Block until the settings panel is confirmed
				synchronized (this)
				{
					// wait() needs this monitor, and the loop keeps waiting while the second debug
					// option is selected and GameLog.checkCode rejects the looked-up string.
					do
					{
						this.wait();
					}
					while (dbg.isSelected(1) && !GameLog.checkCode(StringTable.lookup(506)));
				}
				GameTuusinUtil.patchPrefix = patch.getItem(patch.getCount());
				DebugFlags.showFps = dbg.isSelected(0);
				if (dbg.isSelected(1) && DebugFlags.developerMode)
				{
					GameTuusinUtil.mode = "gumma";
				}
				if (cs.isSelected(0))
				{
					StreamUtils.setCharset("SJIS");
				}
				if (mode.getCount() != 0)
				{
					GameTuusinUtil.mode = mode.getItem(mode.getCount());
				}
				// UTF8 sets both charset fields directly, while SJIS goes through setCharset.
				if (cs.isSelected(1))
				{
					StreamUtils.charset = "UTF8";
					StreamUtils.fallbackCharset = "UTF8";
				}
				GameEngine.setTargetFps(Integer.parseInt(fps.getItem(fps.getCount())));
				// Runs after both charset branches, so the product name changes only when the
				// final charset is SJIS.
				if (StreamUtils.charset.equals("SJIS"))
				{
					GameTuusinUtil.productName = "gumma_sjis";
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (GameEngine.isIOS)
		{
			new GameApp().run();
		}
		else
		{
			new GameApp().start();
		}
	}

	@Override
	public void onPause()
	{
		BgmPlayer bgm = BgmPlayer.instance;
		if (bgm != null)
		{
			// Only sets a flag for the player to act on; the null check covers the case where no
			// player exists yet.
			bgm.stopRequested = true;
		}
	}
}
