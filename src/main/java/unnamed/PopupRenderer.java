/*
 * Draws the UI chrome with static helpers: framed panels, colour bars, captions, stat comparisons,
 * a digit grid, edge bars and a 3D character preview. The panel helpers set a canvas translation;
 * drawScrollPanel and drawHeaderPanel reset it to the origin when done. drawStatusPanel and
 * drawInfoPanel draw their frame through drawScrollPanel, and drawDetailPanel through
 * drawHeaderPanel. Three pieces of static state are shared between calls. addPopup fills the
 * popups slots and drawPopups fades them each frame. sideBarTexture is built lazily once. The
 * preview reuses a single transform matrix, so its calls must not overlap.
 */
package unnamed;

public class PopupRenderer {

  private static Texture2 sideBarTexture;
  private static Matrix4 transform = new Matrix4();
  // Each popup: remaining time, x, y, width, height.
  private static int[][] popups = new int[3][5];

  /**
   * Reuses the last slot whose time is at or below the lowest seen, starting from 0. Example:
   * times {120, 0, -16} choose slot 2. If every slot is still live, as in {120, 200, 50}, slot 0
   * is overwritten.
   */
  public static void addPopup(int x, int y, int w, int h) {
    int minAlpha = 0;
    int minIdx = 0;
    for (int i = 0; i < popups.length; i++) {
      if (popups[i][0] <= minAlpha) {
        minAlpha = popups[i][0];
        minIdx = i;
      }
    }

    // 300 is the full lifetime; drawPopups subtracts frameInterval from it each frame.
    popups[minIdx][0] = 300;
    popups[minIdx][1] = x;
    popups[minIdx][2] = y;
    popups[minIdx][3] = w;
    popups[minIdx][4] = h;
  }

  public static void drawFrame(int x, int y, int w, int h, int topColor, int bottomColor,
                               Texture2 cornerA, Texture2 midTex, Canvas2 g) {
    // Stretches a one-pixel column of cornerA over the whole rectangle. Then it draws one-pixel
    // top and bottom lines, and midTex on the left and right edges. The edge source height is
    // taken from cornerA.
    g.drawTextureTransformed(cornerA, x, y, w, h, 0, 0, 1, cornerA.getTexHeight());
    g.setMode(topColor);
    g.fillRect(x, y, x + w - 1, y);
    g.setMode(bottomColor);
    g.fillRect(x, y + h - 1, x + w - 1, y + h - 1);
    g.drawTextureTransformed(midTex, x, y, 1, h, 0, 0, 1, cornerA.getTexHeight());
    g.drawTextureTransformed(midTex, x + w - 1, y, 1, h, 0, 0, 1, cornerA.getTexHeight());
  }

  public static void drawSpinner(int x, int y, int w, int h, Canvas2 g) {
    // x acts as a phase. (x % 500) * 180 / 500 gives 0..179 degrees, so the offset runs from 0 to
    // -4. At x = 250 it is 90 degrees, giving -4, which moves the two glyphs 4 px toward each
    // other.
    int offset = -(int) (4.0F * MathUtil.sinDeg(x % 500 * 180 / 500));
    g.setStroke(1);
    g.drawTextureRegion(SpriteBank.sprite3, y - offset, w, 24, 0, 7, 11);
    g.setStroke(0);
    g.drawTextureRegion(SpriteBank.sprite3, y + h - 7 + offset, w, 24, 0, 7, 11);
  }

  public static void drawScrollPanel(int x, int y, int w, int h, Texture2[] textures,
                                     Canvas2 g, int state) {
    g.setTranslation(x, y);

    // sideH is capped at midH. Example: w 103, cornerH 15, midH 30 gives (88)/2 = 44, capped to
    // 30. That leaves 103 - 15 - 60 = 28 px for the stretched strip.
    int cornerH = textures[0].getTexHeight() - 1;
    int midW = textures[1].getTexWidth();
    int midH = textures[1].getTexHeight();
    int sideH = (w - cornerH) / 2;

    if (sideH > midH) {
      sideH = midH;
    }

    // h is clamped to at least 60, because the line layout and the corner at h + 1 are placed from
    // it.
    if (h < 60) {
      h = 60;
    }

    // drawRects reads the array in groups of five; each group is four coordinates and a colour.
    MiscUtil.drawRects(new int[]{
        0, 0, h, 0, UiTheme.colorLime, 16 + h, cornerH, 222, cornerH, UiTheme.colorLime,
        0, 0, 0, w - 1, UiTheme.colorLime, 0, w - 1, 222, w - 1, UiTheme.colorLime
    }, g);

    g.drawTexture(textures[0], h + 1, 0);

    // The middle strip is stretched only when the capped side pieces leave space between them.
    if (w - cornerH - sideH * 2 > 0) {
      g.drawTextureTransformed(textures[1], 223, cornerH + midH, 13, w - cornerH - midH * 2,
          0, 0, 13, 1);
    }

    g.drawTextureRegion(textures[1], 223, w - sideH, 0, midH - sideH, midW, sideH);
    g.setStroke(2);
    g.drawTextureRegion(textures[1], 223, cornerH, 0, midH - sideH, midW, sideH);
    g.setStroke(0);
    g.setTranslation(0, 0);
  }

  public static void drawHeaderPanel(int x, int y, int w, Texture2[] textures, Canvas2 g,
                                     int state) {
    g.setTranslation(x, y);

    // Same layout as drawScrollPanel, but with the 60 fixed and no clamp.
    int cornerH = textures[0].getTexHeight() - 1;
    int midW = textures[1].getTexWidth();
    int midH = textures[1].getTexHeight();
    int sideH = (w - cornerH) / 2;

    if (sideH > midH) {
      sideH = midH;
    }

    MiscUtil.drawRects(new int[]{
        0, 0, 60, 0, UiTheme.colorLime, 76, cornerH, 222, cornerH, UiTheme.colorLime,
        0, 0, 0, w - 1, UiTheme.colorLime, 0, w - 1, 222, w - 1, UiTheme.colorLime
    }, g);

    g.drawTexture(textures[0], 61, 0);

    if (w - cornerH - sideH * 2 > 0) {
      g.drawTextureTransformed(textures[1], 223, cornerH + midH, 13, w - cornerH - midH * 2,
          0, 0, 13, 1);
    }

    g.drawTextureRegion(textures[1], 223, w - sideH, 0, midH - sideH, midW, sideH);
    g.setStroke(2);
    g.drawTextureRegion(textures[1], 223, cornerH, 0, midH - sideH, midW, sideH);
    g.setStroke(0);
    g.setTranslation(0, 0);
  }

  public static void drawColorBar(int y, int h, int[] colorRGB, int maxAlpha, Texture2 orb,
                                  Canvas2 g, int alpha) {
    // Scales the colour alpha by alpha / 255. Example: maxAlpha 128 with alpha 128 gives 64.
    int color = Canvas2.argbColor(
        colorRGB[0], colorRGB[1], colorRGB[2], alpha * maxAlpha / 255
    );
    g.setMode(color);
    g.strokeRect(0, y, CurrentFrame.getScreenWidth(), h);

    // A one-pixel line on the bar's last row, inset 4 px at each side.
    int bottomY = y + h - 1;
    g.setMode(UiTheme.colorForest);
    g.fillRect(4, bottomY, CurrentFrame.getScreenWidth() - 4 - 1, bottomY);

    // The same 34x12 region is drawn at the left and right ends, the left one with stroke 1.
    if (orb != null) {
      orb.setAlpha(alpha);
      int orbW = 34;
      int orbH = 12;
      g.setStroke(1);
      g.drawTextureRegion(orb, 4, y + 1, 0, 0, orbW, orbH);
      g.setStroke(0);
      g.drawTextureRegion(orb, CurrentFrame.getScreenWidth() - orbW - 4, y + 1, 0, 0, orbW, orbH);
    }
  }

  public static void drawDetailPanel(int option, int harvOrb, String[] lines, String[] status, int x,
                                     int y, Texture2[] textures, Canvas2 g, int alpha) {
    drawHeaderPanel(x, y, 67, textures, g, alpha);
    g.setTranslation(x, y);
    g.setMode(UiTheme.colorOliveDark);
    MiscUtil.drawBorderRect(3, 39, 225, 39, g);
    g.drawTexture(textures[2], 4, 3);

    // Bit i of harvOrb picks full or about quarter alpha for icon i. Example: harvOrb 2 dims icon
    // 0 and lights icon 1.
    for (int i = 0; i < 2; i++) {
      if ((1 << i & harvOrb) != 0) {
        textures[3].setAlpha(alpha * 255 / 255);
      } else {
        textures[3].setAlpha(alpha * 63 / 255);
      }

      int iconCol = i * 10;
      g.drawTextureRegion(textures[3], iconCol + 42, 2, iconCol, 0, 10, 10);
    }

    // All text, including the number and its separator, appears only for a positive option.
    if (option > 0) {
      g.setMode(UiTheme.colorWhite);
      int numW = DigitPainter.drawNumberAt(option, 13, 4, 0, 0, g);
      g.drawString(
          String.valueOf(UiTheme.separatorChar), numW + 13 + 2, UiTheme.font.getHeight() + 1
      );

      if (lines != null) {
        for (int i = 0; i < lines.length; i++) {
          g.drawString(lines[i], 3, UiTheme.font.getHeight() + 15 + i * 12);
        }
      }

      if (status != null) {
        for (int i = 0; i < status.length; i++) {
          if (status[i] != null) {
            g.drawString(status[i], 3, UiTheme.font.getHeight() + 42 + i * 12);
          }
        }
      }
    }
  }

  public static void drawLevelLabel(int x, Canvas2 g) {
    int level = SystemData.instance.intValueM;

    // Shown only at level 30 or lower. It is red at 1 or below, otherwise amber.
    if (level <= 30) {
      int charW = UiTheme.font.getDefaultHeight();
      g.setMode(UiTheme.colorShadow);
      g.strokeRect(0, x, charW * 13, charW + 4);
      int textY = UiTheme.font.getHeight() + 2 + x;

      if (level <= 1) {
        g.setMode(UiTheme.colorRed);
      } else {
        g.setMode(UiTheme.colorAmber);
      }

      String[] parts;

      if (GameEngine.vibrationEnabled) {
        int pos = charW / 2;
        g.drawString(UiStrings.getStrings(27)[2][0], pos, textY);
        pos += charW * 10;
        g.drawString(String.valueOf(level), pos, textY);
        // Advances half a character per digit. Example: level 25 with charW 12 moves 12 px.
        pos += DigitPainter.countDigits(level) * charW / 2;
        g.drawString(UiStrings.getStrings(27)[2][1], pos, textY);
      } else {
        int rw = UiTheme.referenceCharWidth();
        // The level is put into a text line that must split into at least two parts. The second
        // part starts one reference width past the first.
        parts = MiscUtil.loadTextLine(
            "ui_strings.txt", String.valueOf(level), 187
        );
        int pos = rw / 2;
        g.drawString(parts[0], pos, textY);
        pos += rw * (parts[0].length() + 1);
        g.drawString(parts[1], pos, textY);
      }
    }
  }

  public static void drawInfoPanel(int count, String[] lines, int x, int y, Texture2[] textures,
                                    Canvas2 g, int alpha) {
    String title = UiStrings.getStrings(27)[0][0];
    // The panel width comes from the title length plus one character, and drawScrollPanel raises
    // it to at least 60.
    drawScrollPanel(x, y, 103, (title.length() + 1) * UiTheme.referenceCharWidth(), textures, g, alpha);
    g.setTranslation(x, y);
    g.setMode(UiTheme.colorWhite);
    g.drawString(title, 3, UiTheme.font.getHeight() + 2);

    // The count row and its divider appear only for a positive count.
    if (count > 0) {
      g.setMode(UiTheme.colorOliveDark);
      MiscUtil.drawBorderRect(3, 32, 225, 32, g);
      g.setMode(UiTheme.colorWhite);
      g.drawString(UiStrings.getStrings(27)[0][1] + count, 3, UiTheme.font.getHeight() + 18);
    }

    if (lines != null) {
      for (int i = 0; i < lines.length; i++) {
        if (lines[i] != null) {
          g.drawString(lines[i], 3, UiTheme.font.getHeight() + 37 + i * 12);
        }
      }
    }

    g.setTranslation(0, 0);
  }

  public static void drawComparePanel(int y, String[] leftLabels, int[] leftVals, int[] rightVals,
                                      String[] rightLabels, int x1, int x2, Texture2[] textures,
                                      Canvas2 g, int alpha) {
    // Passes req -1, so drawStatusPanel skips the requirement row.
    drawStatusPanel(UiStrings.getStrings(27)[1][0], -1, y,
        leftLabels, leftVals, rightVals, rightLabels, x1, x2, textures, g, alpha);
  }

  public static void drawUnitIcon(ItemBag item, int x, int y, Canvas2 g) {
    // The label is drawn as the caption, capacity as the first number and size() as the second.
    drawCaptionBox(item.label, item.capacity, item.size(), x, y, g);
  }

  public static void drawCharacterModel(Actor actor, int anim, int x, int y, int w, int h,
                                        float modelScale, float distance, float offX, float offY,
                                        float rotX, float rotY, Canvas2 g) {
    drawCharacterModelTextured(
        actor, anim, x, y, w, h, modelScale, distance, offX, offY, rotX, rotY, g, null
    );
  }

  public static void drawCharacterModelTextured(Actor actor, int anim, int x, int y, int w, int h,
                                                float modelScale, float distance, float offX,
                                                float offY, float rotX, float rotY, Canvas2 g,
                                                Transform tex) {
    if (actor.model != null) {
      // A negative anim falls back to actor.frame. If that is also negative, the pose is left as
      // is, but the model is still drawn.
      if (anim < 0) {
        anim = actor.frame;
      }

      if (anim >= 0) {
        // The frame cycles with the engine tick counter modulo the clip length, converted between
        // fixed-point and percent.
        int frame = VectorMath.percentToFixed(
            GameEngine.tickCounter % VectorMath.fixedToPercent(actor.motionSet.getCountAt(anim))
        );
        actor.model.bindCounter(actor.motionSet, anim);
        actor.model.onStep(frame);
        actor.model.setInt(0);
        actor.model.setFloat(100.0F);
      }

      Renderer gl = (Renderer) g;
      transform.setIdentity();
      transform.scale(1.0F, -1.0F, -1.0F);
      gl.applyMatrix(transform);
      // sizeFactor scales with screen height against 320. At 320 it is 1.0, at 480 it is 1.4, at
      // 240 it is 0.8.
      float sizeFactor = 1.0F - (1.0F - CurrentFrame.getScreenHeight() / 320.0F) * 0.8F;
      int centerX = CurrentFrame.getScreenWidth() / 2;
      int centerY = CurrentFrame.getScreenHeight() / 2;
      float camX = (int) (-10.0F * sizeFactor) + (w / 2 + x);
      float camY = (int) (-13.0F * sizeFactor) + (h / 2 + y);
      float aspect = (float) CurrentFrame.getScreenWidth() / CurrentFrame.getScreenHeight();
      float zoom = MathUtil.cosDeg(Camera2.current.fov / 2.0F) * distance * sizeFactor;
      float unitScale = 0.0101F * modelScale;
      // The shared matrix is rebuilt as the model transform in this order: translate, rotate about
      // Y, rotate about X, then uniform scale.
      transform.setIdentity();
      transform.translate(
          (centerX - camX) / centerX * -(aspect * zoom) + 0.2F + offX,
          (centerY - camY) / centerY * zoom + -1.35F + offY,
          sizeFactor * -distance
      );
      transform.rotate(0.0F, 1.0F, 0.0F, rotY);
      transform.rotate(1.0F, 0.0F, 0.0F, rotX);
      transform.scale(unitScale, unitScale, unitScale);
      gl.setScissor(x, y, w, h);

      // finally clears the texture transform and restores the full-screen scissor, even if drawing
      // throws.
      try {
        gl.applyTransform(tex);
        gl.applyParameter(actor.model, transform);
        gl.flush2();
      } finally {
        gl.applyTransform(null);
        gl.setScissor(0, 0, CurrentFrame.getScreenWidth(), CurrentFrame.getScreenHeight());
      }
    }
  }

  public static void drawCaptionBox(String text, int max, int cur, int x, int y, Canvas2 g) {
    int textW = 0;

    // Null or zero-width text is skipped, so the numbers start 2 px from x.
    if (text != null) {
      textW = UiTheme.font.measureWidth(text);
    }

    if (textW > 0) {
      g.setMode(UiTheme.colorWhite);
      g.drawString(text, x, UiTheme.font.getHeight() + y);
    }

    SpriteBank.sprite0.setAlpha(255);
    x += textW + 2;
    y += 4;
    textW = DigitPainter.drawNumberAt(max, x, y, 0, 0, g);
    x += textW + 1;
    int[] layout = DigitPainter.layout[0];
    // A 5 px separator glyph from sprite0 sits between max and cur, with a 1 px gap on each side.
    g.drawTextureRegion(SpriteBank.sprite0, x, y, layout[2] * 10, layout[1], 5, layout[3]);
    x += 5 + 1;
    DigitPainter.drawNumberAt(cur, x, y, 0, 0, g);
  }

  public static void drawTitle(String text, int x, int y, int w, Texture2 bg, Canvas2 g) {
    g.drawTexture(bg, x, y);
    y += bg.getTexHeight();
    g.setMode(UiTheme.colorLime);
    g.fillRect(x, y, x + w, y);
    g.setMode(UiTheme.colorOliveDark);
    y += 2;
    g.fillRect(x, y, x + w, y);
    g.setMode(UiTheme.colorWhite);
    // Centres the text over w. Example: w 100 and text width 40 start at x + 30.
    g.drawString(
        text, (w - UiTheme.font.measureWidth(text)) / 2 + x, y - 2 - UiTheme.font.getMinHeight()
    );
  }

  public static void drawStatPanel(String header, int req, int level, String[] labels, int[] chars,
                                   int[] inv, String[] icons, int x, int y, Texture2[] textures,
                                   Canvas2 g, int alpha) {
    drawStatusPanel(header, req, level, labels, chars, inv, icons, x, y, textures, g, alpha);
  }

  public static void drawSideBars(int alpha, Canvas2 g) {
    // Bars are drawn only when the screen is wider than gameHeight. Each bar is half the excess,
    // e.g. 800 - 480 gives 160 px.
    if (CurrentFrame.getScreenWidth() > UiTheme.gameHeight) {
      // The texture is built once from the screen height at the first call and is reused
      // afterwards.
      if (sideBarTexture == null) {
        int[] sideBarParams = new int[]{50, 100, 103, 32, 41, 65};
        sideBarTexture = MiscUtil.createGradientTexture(
            CurrentFrame.getScreenHeight(), sideBarParams[0], sideBarParams[1],
            sideBarParams[2], sideBarParams[3], sideBarParams[4], sideBarParams[5]
        );
      }

      sideBarTexture.setAlpha(alpha);
      int barW = (CurrentFrame.getScreenWidth() - UiTheme.gameHeight) / 2;
      g.drawTextureTransformed(
          sideBarTexture, 0, 0, barW, CurrentFrame.getScreenHeight(), 0, 0,
          sideBarTexture.getTexWidth(), sideBarTexture.getTexHeight()
      );
      g.drawTextureTransformed(
          sideBarTexture, CurrentFrame.getScreenWidth() - barW, 0, barW, CurrentFrame.getScreenHeight(),
          0, 0, sideBarTexture.getTexWidth(), sideBarTexture.getTexHeight()
      );
    }
  }

  private static void drawStatusPanel(String header, int req, int level, String[] labels, int[] chars,
                                      int[] inv, String[] icons, int x, int y, Texture2[] textures,
                                      Canvas2 g, int alpha) {
    // The panel width is 60 without a header, otherwise (header length + 1) reference widths.
    int panelW = header != null ? (header.length() + 1) * UiTheme.referenceCharWidth() : 60;
    drawScrollPanel(x, y, 103, panelW, textures, g, alpha);
    g.setTranslation(x, y);
    MiscUtil.drawRects(new int[]{
        87, 12, 87, 72, UiTheme.colorOliveDark, 89, 12, 89, 72, UiTheme.colorOliveDark,
        3, 73, 227, 73, UiTheme.colorOliveDark, 3, 73, 227, 73, UiTheme.colorOliveDark,
        3, 75, 227, 75, UiTheme.colorOliveDark
    }, g);
    g.setMode(UiTheme.colorWhite);

    if (header != null) {
      g.drawString(header, 7, UiTheme.font.getHeight() + 2);
    }

    if (req >= 0) {
      g.drawTexture(textures[4], 3, 26);
      g.drawTexture(textures[5], 23, 28);
      // Digit style 5 marks a shortfall against the player's level; style 4 means it is met.
      DigitPainter.drawNumberDefault(req, 77, 35, PlayerActor.instance.getLevel() < req ? 5 : 4, g);
      g.drawTexture(textures[5], 78, 28);
    }

    g.drawTexture(textures[3], 3, 39);
    // Uses the same style rule, checking money against level.
    DigitPainter.drawNumberDefault(level, 77, 48, Inventory2.instance.getMoney() < level ? 5 : 4, g);
    g.drawTexture(textures[2], 78, 40);

    if (icons != null) {
      for (int i = 0; i < icons.length; i++) {
        if (icons[i] != null) {
          g.drawString(icons[i], 4, UiTheme.font.getHeight() + 77 + i * 12);
        }
      }
    }

    // inv and chars must be at least as long as labels. A row is white with style 4 when inv[i] >=
    // chars[i], otherwise red with style 5.
    if (labels != null) {
      for (int i = 0; i < labels.length; i++) {
        if (labels[i] != null) {
          int colorIdx;

          if (inv[i] >= chars[i]) {
            colorIdx = 0;
            g.setMode(UiTheme.colorWhite);
          } else {
            colorIdx = 1;
            g.setMode(UiTheme.colorRed);
          }

          g.drawString(labels[i], 91, UiTheme.font.getHeight() + 12 + i * 12);
          DigitPainter.drawNumberAt(inv[i], 208, i * 12 + 22, 4 + colorIdx, 1, g);
          g.drawTextureRegion(SpriteBank.sprite0, 209, i * 12 + 15, 50, DigitPainter.layout[4 + colorIdx][1], 3, 7);
          DigitPainter.drawNumberAt(chars[i], 213, i * 12 + 15, 4 + colorIdx, 0, g);
        }
      }
    }

    g.setTranslation(0, 0);
  }

  public static void drawPopups(Canvas2 g) {
    // Popups are drawn, and their timers counted down, only when running on an emulator.
    if (GameEngine.isEmulator) {
      g.setTranslation(0, 0);

      for (int i = 0; i < popups.length; i++) {
        if (popups[i][0] > 0) {
          // Alpha and ring size shrink with the remaining time. Example: width 60 at time 150
          // gives alpha 64 and ring width 29, offset (60 - 29) / 2 = 15.
          int color = Canvas2.argbColor(0, 255, 255, popups[i][0] * 128 / 300);
          g.setMode(color);
          g.strokeRect(popups[i][1], popups[i][2], popups[i][3], popups[i][4]);
          int w = popups[i][3] * popups[i][0] / 300 - 1;
          int h = popups[i][4] * popups[i][0] / 300 - 1;
          g.drawEllipse(
              popups[i][1] + (popups[i][3] - w) / 2, popups[i][2] + (popups[i][4] - h) / 2, w, h
          );
          popups[i][0] -= GameEngine.frameInterval;
        }
      }
    }
  }

  public static void drawDigitGrid(int[] current, int[] target, boolean ignoreZero, int x,
                                   int y, Texture2 tex, Canvas2 g, int alpha) {
    g.setTranslation(x, y);
    g.setMode(UiTheme.colorLime);
    g.drawEllipse(0, 0, 160, 31);

    // Walks a 3x3 grid indexed col * 3 + row, so tex holds nine 10 px rows stacked vertically.
    // Both arrays need nine entries.
    for (int col = 0; col < 3; col++) {
      for (int row = 0; row < 3; row++) {
        int sx = 3 + col * 53;
        // y is reused here as the row's local offset inside the translated space.
        y = 1 + row * 10;
        g.drawTextureRegion(tex, sx, y, 0, (col * 3 + row) * 10, 16, 10);

        if (current != null && target != null) {
          DigitPainter.drawDifference(
              current[col * 3 + row],
              target[col * 3 + row],
              48 + sx, 8 + y, true, ignoreZero, false, g
          );
        }
      }
    }
  }
}
