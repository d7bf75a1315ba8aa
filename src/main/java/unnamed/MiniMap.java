/*
 * Draws a map overlay in two layouts: a small square window that follows the player when
 * navigationMode is 0, or a 240-pixel map centred on the screen for any other mode. setMap reads
 * the map's size file and bitmap and works out letterbox origins, and getValue turns those into
 * screen-pixel sizes; setMode reruns getValue. Each paint pulses the marker alpha, places the
 * player in scaled map space, draws the map and frame tile, then area markers, NPC squares and
 * icons, quest markers and the player arrow. Every icon position comes from projectIcon through
 * the shared tmpPos buffer.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * In-game minimap overlay.
 */
public class MiniMap extends AnimatedWidget {

    private static final int FRAME_DURATION_MS = 300;

    public MiniMap() {
        this.alpha = 255;
        this.narrowMapAlphaDiff = -50;
        this.enabled = false;
        this.fullscreenMap = true;
        // fullscreenMap was set true on the line above, so index 11 of the sprite group is the one
        // picked here.
        this.selectedMarkerTile = SpriteBank.getGroup(1)[this.fullscreenMap ? 11 : 6];
        this.playerArrowTile = SpriteBank.getGroup(1)[5];
        this.frameRingTile = SpriteBank.getGroup(1)[7];
        this.uiStrings = UiStrings.getStrings(17);
        // An NPC's animName2 is matched against this row of labels, and the index of the match
        // picks the row of the marker sprite.
        this.mapMarkerLabels = this.uiStrings[0];
        // setMode(0) starts in the compact layout; its getValue call does nothing until a map has
        // set mapScale.
        this.setDuration(FRAME_DURATION_MS);
        this.bringToFront(48);
        this.setAlpha(191);
        this.setMode(0);
    }

    /**
     * Frees any previous bitmap first, so only one map image is held at a time, then reads
     * "<mapName>mini_map.bmp". Any Throwable is printed and logged under uiStrings[2][0] and
     * leaves mapImage null; setMap checks for that. The stream is closed in finally whether or not
     * the read succeeded.
     */
    private void loadMapImage(FileSystem fileSystem, String mapName) {
        if (this.mapImage != null) {
            this.mapImage.delete();
            this.mapImage = null;
            GameEngine.runGcIfAllowed();
        }

        InputStream inputStream = null;
        try {
            inputStream = fileSystem.openRequired(mapName + "mini_map.bmp");
            this.mapImage = ImageLoader.readImage(inputStream);
        } catch (Throwable error) {
            error.printStackTrace();
            GameEngine.logException(this.uiStrings[2][0], error);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException error) {
                    error.printStackTrace();
                }
            }
        }
    }

    /**
     * Tiles bitmap over a width by height rectangle at (x, y). The pattern starts at texture
     * offset (centerX mod texWidth, centerY mod texHeight), so it scrolls as the centre moves.
     * Only the first row and column use that offset, and later tiles start at the texture edge.
     * Example: texture 16 wide, centerX 20, width 30: offsetX is 4, so 12 columns are copied at x,
     * 16 at x+12 and the last 2 at x+28. The canvas must be a BlendCanvas or the cast throws
     * ClassCastException. The two fillColor calls wrap the whole copy.
     */
    private void drawTiled(Texture2 bitmap, int x, int y, int centerX, int centerY, int width, int height,
                           Canvas2 canvas, int alpha) {
        BlendCanvas blendCanvas = (BlendCanvas) canvas;
        blendCanvas.fillColor(1, alpha, 255);

        int offsetY = centerY % bitmap.getTexHeight();
        for (int drawY = height; drawY > 0;) {
            int copyHeight = bitmap.getTexHeight() - offsetY;
            if (drawY < copyHeight) {
                copyHeight = drawY;
            }

            int offsetX = centerX % bitmap.getTexWidth();
            for (int drawX = width; drawX > 0;) {
                int copyWidth = bitmap.getTexWidth() - offsetX;
                if (drawX < copyWidth) {
                    copyWidth = drawX;
                }

                // width - drawX and height - drawY count the columns and rows already drawn, so
                // each copy lands next to the previous one.
                canvas.drawTextureRegion(bitmap, x + width - drawX, y + height - drawY, offsetX, offsetY, copyWidth,
                        copyHeight);
                drawX -= copyWidth;
                offsetX = 0;
            }

            drawY -= copyHeight;
            offsetY = 0;
        }

        blendCanvas.fillColor(0, 255, 0);
    }

    /**
     * Turns a map position into the top-left corner of an icon of iconSize and writes it to dest.
     * The map coordinate is scaled into scaledSize minus a margin on each side: scaled =
     * (scaledSize - 2*margin) * map / mapWidth + margin, so scaledSize 240, margin 0, mapWidth 100
     * and mapX 50 give 120. In compact mode the result is relative to a window centred on
     * viewCenter and is kept only if it lies inside; otherwise dest keeps its off-screen preset.
     * In full-map mode it is offset by originX/originY with no bounds test.
     */
    private void projectIcon(int[] dest, int mapX, int mapZ, int viewCenterX, int viewCenterY, int scaledSize,
                             int marginX, int marginY, int originX, int originY, int iconSize, Canvas2 canvas) {
        // With fullscreenMap the preset is -iconSize, and any icon overlapping the window is
        // accepted. Callers then test for >= -size. Without it the preset is -1 and the icon must
        // lie fully inside, and callers test for >= 0.
        if (this.fullscreenMap) {
            dest[0] = -iconSize;
            dest[1] = -iconSize;
            int scaledX = (scaledSize - marginX * 2) * mapX / this.mapWidth + marginX;
            int scaledY = (scaledSize - marginY * 2) * mapZ / this.mapHeight + marginY;
            int iconCenter = iconSize / 2 - 1;

            if (this.navigationMode == 0) {
                // Example: mapRadius 48 and iconSize 9 give iconCenter 3, so an icon at the
                // player's own scaled point lands at 0 + 24 - 3 = 21, near the middle of the
                // window.
                int relativeX = scaledX - viewCenterX + this.mapRadius / 2 - iconCenter;
                int relativeY = scaledY - viewCenterY + this.mapRadius / 2 - iconCenter;
                if (-iconSize < relativeX && relativeX < this.mapRadius - iconSize + iconSize
                        && 0 - iconSize < relativeY && relativeY < this.mapRadius - iconSize + iconSize) {
                    dest[0] = relativeX;
                    dest[1] = relativeY;
                }
            } else {
                dest[0] = originX + scaledX - iconCenter;
                dest[1] = originY + scaledY - iconCenter;
            }
        } else {
            dest[0] = -1;
            dest[1] = -1;
            int scaledX = (scaledSize - marginX * 2) * mapX / this.mapWidth + marginX;
            int scaledY = (scaledSize - marginY * 2) * mapZ / this.mapHeight + marginY;
            int iconCenter = iconSize / 2 - 1;

            if (this.navigationMode == 0) {
                int relativeX = scaledX - viewCenterX + this.mapRadius / 2 - iconCenter;
                int relativeY = scaledY - viewCenterY + this.mapRadius / 2 - iconCenter;
                if (relativeX > 0 && relativeX < this.mapRadius - iconSize && relativeY > 0
                        && relativeY < this.mapRadius - iconSize) {
                    dest[0] = relativeX;
                    dest[1] = relativeY;
                }
            } else {
                dest[0] = originX + scaledX - iconCenter;
                dest[1] = originY + scaledY - iconCenter;
            }
        }
    }

    /**
     * Reads "<mapName>mini_map_size.txt", whose first line holds "width,height" in the same units
     * as actor positions. Integer.parseInt throws NumberFormatException on non-numeric text, and
     * nothing here catches it, so the exception reaches setMap's caller.
     */
    private void loadMapSize(FileSystem fileSystem, String mapName) {
        String[] lines = MiscUtil.readLines(mapName + "mini_map_size.txt", fileSystem);
        String[] dimensions = MiscUtil.split(lines[0], ",");
        this.mapWidth = Integer.parseInt(dimensions[0]);
        this.mapHeight = Integer.parseInt(dimensions[1]);
    }

    /**
     * Converts image-pixel values to screen pixels. The full map is 240 pixels wide, and each
     * origin is scaled by 240 / mapScale, so mapScale 256 and originX 32 give 30. Compact mode
     * halves all three, giving a 120-pixel map and 15 in this example. Each call starts again from
     * 240, so repeated setMode calls don't compound the halving. While mapScale is 0 the block is
     * skipped, which avoids dividing by zero and keeps the old values.
     */
    private void getValue() {
        if (this.mapScale > 0) {
            this.scaledMapSize = 240;
            this.scaledOriginX = this.originX * this.scaledMapSize / this.mapScale;
            this.scaledOriginY = this.originY * this.scaledMapSize / this.mapScale;
            if (this.navigationMode == 0) {
                this.scaledMapSize >>= 1;
                this.scaledOriginX >>= 1;
                this.scaledOriginY >>= 1;
            }
        }
    }

    /**
     * The compact window is square, so the widget's width and height follow its side; a radius of
     * 0 makes paint skip the compact layout.
     */
    public void bringToFront(int radius) {
        this.mapRadius = radius;
        this.width = radius;
        this.height = radius;
    }

    /**
     * Only a non-null name that differs from the current one triggers a load. The size is read
     * before the image, and the image's width becomes mapScale. A non-square map is centred in the
     * square image: mapWidth 100, mapHeight 200 and mapScale 256 give originX = 100*256/200/2 =
     * 64, so the map spans image columns 64 to 192. Clearing mapName on failure lets a later call
     * try the same map again.
     */
    public void setMap(FileSystem fileSystem, String mapName, String mapAreaName) {
        if (mapName != null && this.mapName != mapName) {
            this.mapName = mapName;
            this.mapAreaName = mapAreaName;
            this.loadMapSize(fileSystem, this.mapName);
            this.loadMapImage(fileSystem, this.mapName);

            // If loadMapImage logged a failure, mapImage is null and nothing more is set up.
            if (this.mapImage == null) {
                this.mapName = null;
                return;
            }

            // The full-map draw uses mapScale for both source width and height, so the image width
            // stands for its side.
            this.mapScale = this.mapImage.getTexWidth();
            this.originX = 0;
            this.originY = 0;
            if (this.mapWidth < this.mapHeight) {
                this.originX = (this.mapHeight - this.mapWidth) * this.mapScale / this.mapHeight / 2;
            } else if (this.mapHeight < this.mapWidth) {
                this.originY = (this.mapWidth - this.mapHeight) * this.mapScale / this.mapWidth / 2;
            }

            this.getValue();
        }
    }

    @Override
    protected void paint(Canvas2 canvas) {
        // setZoom(0) sets the radius to 0, which hides the compact layout without unloading the
        // map.
        if (this.mapImage == null || this.navigationMode == 0 && this.mapRadius <= 0) {
            return;
        }

        // Pulse the highlighted marker alpha back and forth between 0 and 255.
        this.alpha = this.alpha + this.narrowMapAlphaDiff;
        // Starting from 255 with a step of -50 the values go 205, 155, 105, 55, 5. At -45 the step
        // flips and is reapplied, giving 5, then 55 and up to 255. A step to 305 flips it back, so
        // alpha stays between 5 and 255.
        if (this.alpha > 255 || this.alpha < 0) {
            this.narrowMapAlphaDiff *= -1;
            this.alpha = this.alpha + this.narrowMapAlphaDiff;
        }

        Actor player = PlayerActor.instance;
        int playerMapX = (int) player.position.getX();
        int playerMapZ = (int) player.position.getY();
        // The player's position is scaled the same way projectIcon scales icons, with the scaled
        // origins as margins, so icons and player share one coordinate space.
        int scaledPlayerX = (this.scaledMapSize - (this.scaledOriginX << 1)) * playerMapX / this.mapWidth + this.scaledOriginX;
        int scaledPlayerY = (this.scaledMapSize - (this.scaledOriginY << 1)) * playerMapZ / this.mapHeight + this.scaledOriginY;
        int halfSize = this.mapRadius >> 1;
        int offsetRight = 0;
        int xOffset = 0;
        int yOffset = 0;
        int offsetBottom = 0;

        // When the window would run past the map's left edge, xOffset counts the window columns
        // left of the map; the map is drawn that far right, and offsetRight holds the same width
        // for the dark strip. Past the right edge only offsetRight is set. Example: halfSize 24,
        // scaledOriginX 0, scaledPlayerX 10 give xOffset 14, a drawn width of 34 and srcX 0. Rows
        // work the same way.
        if (this.navigationMode == 0) {
            if (scaledPlayerX - halfSize < this.scaledOriginX + 0) {
                xOffset = -scaledPlayerX + halfSize + this.scaledOriginX;
                offsetRight = xOffset;
            } else if (scaledPlayerX + halfSize > this.scaledMapSize - this.scaledOriginX) {
                offsetRight = scaledPlayerX + halfSize - this.scaledMapSize + this.scaledOriginX;
            }

            if (scaledPlayerY - halfSize < this.scaledOriginY + 0) {
                yOffset = this.scaledOriginY + (-scaledPlayerY + halfSize);
                offsetBottom = yOffset;
            } else if (scaledPlayerY + halfSize > this.scaledMapSize - this.scaledOriginY) {
                offsetBottom = scaledPlayerY + halfSize - this.scaledMapSize + this.scaledOriginY;
            }
        }

        int overlayAlpha;
        int srcX;
        int srcY;
        if (this.navigationMode == 0) {
            // Compact drawing uses coordinates local to the widget until the translation is reset
            // at the end of paint.
            canvas.setTranslation(this.posX, this.posY);
            overlayAlpha = this.getAlpha();
            this.mapImage.setAlpha(overlayAlpha);

            int mapWidth = this.mapRadius - offsetRight;
            int mapHeight = this.mapRadius - offsetBottom;
            srcX = scaledPlayerX - halfSize + xOffset;
            srcY = scaledPlayerY - halfSize + yOffset;
            if (mapWidth > 0 && mapHeight > 0) {
                // The strips of the window that fall outside the map are drawn in this dark
                // colour.
                canvas.setMode(Canvas2.argbColor(22, 22, 22, overlayAlpha));
                if (offsetRight > 0) {
                    if (xOffset > 0) {
                        canvas.strokeRect(0, 0, offsetRight, this.mapRadius);
                    } else {
                        canvas.strokeRect(this.mapRadius - offsetRight, 0, offsetRight, this.mapRadius);
                    }
                }

                if (offsetBottom > 0) {
                    // When the column strip sits on the left, the row strip starts after it, so
                    // the corner is not drawn twice.
                    int rowX = 0;
                    if (xOffset > 0) {
                        rowX = offsetRight;
                    }

                    if (yOffset > 0) {
                        canvas.strokeRect(rowX, 0, this.mapRadius - offsetRight, offsetBottom);
                    } else {
                        canvas.strokeRect(rowX, 0 + this.mapRadius - offsetBottom, this.mapRadius - offsetRight,
                                offsetBottom);
                    }
                }

                this.mapImage.setAlpha(overlayAlpha);
                // The source rectangle is converted from scaled pixels back to image pixels by
                // mapScale / scaledMapSize.
                canvas.drawTextureTransformed(this.mapImage, xOffset, yOffset, mapWidth, mapHeight,
                        this.mapScale * srcX / this.scaledMapSize, this.mapScale * srcY / this.scaledMapSize,
                        this.mapScale * mapWidth / this.scaledMapSize, this.mapScale * mapHeight / this.scaledMapSize);
                this.drawTiled(this.frameRingTile, 0, 0, scaledPlayerX, scaledPlayerY, this.mapRadius, this.mapRadius,
                        canvas, overlayAlpha);
            }

            canvas.clearRect(0, 0, this.mapRadius, this.mapRadius);
        } else {
            // In full-map mode the alpha comes from scaleByProgress(255) rather than getAlpha. The
            // screen outside the centred 240-pixel square is darkened in four strips.
            overlayAlpha = this.scaleByProgress(255);
            canvas.setMode(Canvas2.argbColor(22, 22, 22, overlayAlpha));
            if (this.mapTopY > 0) {
                canvas.strokeRect(0, 0, CurrentFrame.getScreenWidth(), this.mapTopY);
                canvas.strokeRect(0, CurrentFrame.getScreenHeight() - this.mapTopY, CurrentFrame.getScreenWidth(),
                        this.mapTopY);
            }

            if (this.mapLeftX > 0) {
                canvas.strokeRect(0, 0, this.mapLeftX, CurrentFrame.getScreenHeight());
                // The right strip starts one pixel further left and is one wider, to cover the
                // pixel lost when the leftover width is odd. With screen width 245, mapLeftX is 2,
                // the map covers columns 2 to 241, and this strip covers 242 to 244.
                canvas.strokeRect(CurrentFrame.getScreenWidth() - this.mapLeftX - 1, 0, this.mapLeftX + 1,
                        CurrentFrame.getScreenHeight());
            }

            this.mapImage.setAlpha(overlayAlpha);
            canvas.drawTextureTransformed(this.mapImage, this.mapLeftX, this.mapTopY, this.scaledMapSize,
                    this.scaledMapSize, 0, 0, this.mapScale, this.mapScale);
            this.drawTiled(this.frameRingTile, 0, 0, 0, 0, CurrentFrame.getScreenWidth(),
                    CurrentFrame.getScreenHeight(), canvas, overlayAlpha);

            if (this.mapAreaName != null && this.getState() == 0) {
                // The label sits just above the map's top edge inside the square, but is pushed
                // down so its ascent stays at least 2 pixels below the screen top.
                int labelY = this.mapTopY + this.scaledOriginY - UiTheme.font.getBaseline();
                if (labelY - UiTheme.font.getAscent() < 2) {
                    labelY = UiTheme.font.getAscent() + 2;
                }

                String areaLabel = this.uiStrings[1][0] + this.mapAreaName + this.uiStrings[1][1];
                canvas.setMode(UiTheme.colorWhite);
                canvas.drawString(
                        areaLabel,
                        (CurrentFrame.getScreenWidth() - UiTheme.font.stringWidth(areaLabel)) / 2,
                        labelY);
            }
        }

        // Only triggered areas are drawn. An area whose flag equals MapGuide.startMiColumn gets
        // that row of the marker sprite; all others get a small setClip shape of previewSize.
        canvas.setMode(Canvas2.argbColor(230, 0, 18, overlayAlpha));
        for (int i = 0; i < MapArea.instance.areaCount; i++) {
            if (!MapArea.instance.triggered[i]) {
                continue;
            }

            if (MapArea.instance.flags[i] == MapGuide.startMiColumn) {
                if (!this.fullscreenMap) {
                    // Compact marker style: a 9-pixel row of the sprite at the overlay alpha.
                    this.projectIcon(
                            this.tmpPos,
                            (int) MapArea.instance.centers[i].getX(),
                            (int) MapArea.instance.centers[i].getY(),
                            scaledPlayerX,
                            scaledPlayerY,
                            this.scaledMapSize,
                            this.scaledOriginX,
                            this.scaledOriginY,
                            this.mapLeftX,
                            this.mapTopY,
                            9,
                            canvas);
                    this.selectedMarkerTile.setAlpha(overlayAlpha);
                    if (this.tmpPos[0] >= 0 && this.tmpPos[1] >= 0) {
                        canvas.drawTextureRegion(this.selectedMarkerTile, this.tmpPos[0], this.tmpPos[1], 0,
                                MapGuide.startMiColumn * 9, 9, 9);
                    }
                } else {
                    // Full marker style: a 32-pixel sprite row drawn at 12 pixels with the pulsing
                    // alpha, and the tile's alpha is put back to 255 afterwards.
                    this.projectIcon(
                            this.tmpPos,
                            (int) MapArea.instance.centers[i].getX(),
                            (int) MapArea.instance.centers[i].getY(),
                            scaledPlayerX,
                            scaledPlayerY,
                            this.scaledMapSize,
                            this.scaledOriginX,
                            this.scaledOriginY,
                            this.mapLeftX,
                            this.mapTopY,
                            PLAYER_MARKER_SIZE,
                            canvas);
                    if (this.tmpPos[0] >= -PLAYER_MARKER_SIZE && this.tmpPos[1] >= -PLAYER_MARKER_SIZE) {
                        this.selectedMarkerTile.setAlpha(this.alpha);
                        canvas.drawTextureTransformed(this.selectedMarkerTile, this.tmpPos[0], this.tmpPos[1],
                                PLAYER_MARKER_SIZE, PLAYER_MARKER_SIZE, 0,
                                MapGuide.startMiColumn * COMPASS_SIZE, COMPASS_SIZE, COMPASS_SIZE);
                        this.selectedMarkerTile.setAlpha(255);
                    }
                }
            } else {
                int previewSize = this.navigationMode == 1 ? 8 : 6;
                this.projectIcon(
                        this.tmpPos,
                        (int) MapArea.instance.centers[i].getX(),
                        (int) MapArea.instance.centers[i].getY(),
                        scaledPlayerX,
                        scaledPlayerY,
                        this.scaledMapSize,
                        this.scaledOriginX,
                        this.scaledOriginY,
                        this.mapLeftX,
                        this.mapTopY,
                        previewSize,
                        canvas);
                // In full-map mode projectIcon has no bounds test, so the marker is clamped onto
                // the screen edge rather than dropped.
                if (this.navigationMode == 1) {
                    if (this.tmpPos[0] < 0) {
                        this.tmpPos[0] = 0;
                    } else if (this.tmpPos[0] + previewSize > CurrentFrame.getScreenWidth()) {
                        this.tmpPos[0] = CurrentFrame.getScreenWidth() - previewSize;
                    }

                    if (this.tmpPos[1] < 0) {
                        this.tmpPos[1] = 0;
                    } else if (this.tmpPos[1] + previewSize > CurrentFrame.getScreenHeight()) {
                        this.tmpPos[1] = CurrentFrame.getScreenHeight() - previewSize;
                    }
                }

                if (this.tmpPos[0] >= 0 && this.tmpPos[1] >= 0) {
                    canvas.setClip(this.tmpPos[0], this.tmpPos[1], previewSize, previewSize, 0, 360);
                }
            }
        }

        // First pass: hostile NPCs that aren't hidden, and aren't both immortal and dying, are
        // drawn as small squares coloured by kind.
        NpcSet npcSet = NpcSet.instance;
        if (npcSet != null && npcSet.size() > 0) {
            for (int i = 0; i < npcSet.size(); i++) {
                Actor npc = npcSet.get(i);
                if (npc.isFriendly() || npc.wasHidden || npc.immortal && npc.dying) {
                    continue;
                }

                int enemySize = this.navigationMode == 1 ? 4 : 3;
                this.projectIcon(
                        this.tmpPos,
                        (int) npc.position.getX(),
                        (int) npc.position.getY(),
                        scaledPlayerX,
                        scaledPlayerY,
                        this.scaledMapSize,
                        this.scaledOriginX,
                        this.scaledOriginY,
                        this.mapLeftX,
                        this.mapTopY,
                        enemySize,
                        canvas);
                if (this.tmpPos[0] >= 0 && this.tmpPos[1] >= 0) {
                    int hostileColor = 18822;
                    if (npc.immortal) {
                        hostileColor = 16607232;
                    } else {
                        // Actors matching a party member (from slot 1 on) use the party colour.
                        for (int member = 1; member < PartyData.instance.hCount; member++) {
                            int roster = PartySlots.instance.slotOrder[member];
                            if (PartyData.instance.kinds[roster] == npc.turnCounter) {
                                hostileColor = PartySlots.TIER_COLORS[1];
                                break;
                            }
                        }
                    }

                    // The packed 0xRRGGBB colour is split into channels and combined with the
                    // overlay alpha.
                    canvas.setMode(Canvas2.argbColor(
                            hostileColor >> 16 & 255,
                            hostileColor >> 8 & 255,
                            hostileColor & 255,
                            overlayAlpha));
                    canvas.strokeRect(this.tmpPos[0], this.tmpPos[1], enemySize, enemySize);
                }
            }

            // Second pass: friendly, visible, non-immortal, non-aggressive NPCs. A non-null
            // animName2 other than "NPC" is looked up in mapMarkerLabels and drawn with the
            // matching sprite row. The string tested just below suppresses any mark. An unmatched
            // or null name falls through to a plain square.
            for (int i = 0; i < npcSet.size(); i++) {
                Actor npc = npcSet.get(i);
                if (!npc.isFriendly() || npc.wasHidden || npc.immortal || npc.isAggressive()) {
                    continue;
                }

                boolean renderedIcon = false;
                if (npc.animName2 != null && !npc.animName2.equals("NPC")) {
                    if (npc.animName2.equals("無し")) {
                        renderedIcon = true;
                    } else if (!this.fullscreenMap) {
                        this.projectIcon(
                                this.tmpPos,
                                (int) npc.position.getX(),
                                (int) npc.position.getY(),
                                scaledPlayerX,
                                scaledPlayerY,
                                this.scaledMapSize,
                                this.scaledOriginX,
                                this.scaledOriginY,
                                this.mapLeftX,
                                this.mapTopY,
                                9,
                                canvas);
                        if (this.tmpPos[0] >= 0 && this.tmpPos[1] >= 0) {
                            this.selectedMarkerTile.setAlpha(overlayAlpha);

                            for (int markerIndex = 0; markerIndex < this.mapMarkerLabels.length; markerIndex++) {
                                if (npc.animName2.equals(this.mapMarkerLabels[markerIndex])) {
                                    canvas.drawTextureRegion(this.selectedMarkerTile, this.tmpPos[0], this.tmpPos[1], 0,
                                            markerIndex * 9, 9, 9);
                                    renderedIcon = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        this.projectIcon(
                                this.tmpPos,
                                (int) npc.position.getX(),
                                (int) npc.position.getY(),
                                scaledPlayerX,
                                scaledPlayerY,
                                this.scaledMapSize,
                                this.scaledOriginX,
                                this.scaledOriginY,
                                this.mapLeftX,
                                this.mapTopY,
                                PLAYER_MARKER_SIZE,
                                canvas);
                        if (this.tmpPos[0] >= -PLAYER_MARKER_SIZE && this.tmpPos[1] >= -PLAYER_MARKER_SIZE) {
                            for (int markerIndex = 0; markerIndex < this.mapMarkerLabels.length; markerIndex++) {
                                if (!npc.animName2.equals(this.mapMarkerLabels[markerIndex])) {
                                    continue;
                                }

                                // Only the marker row equal to MapGuide.startMiColumn pulses; the
                                // others are drawn fully opaque.
                                if (markerIndex == MapGuide.startMiColumn) {
                                    this.selectedMarkerTile.setAlpha(this.alpha);
                                } else {
                                    this.selectedMarkerTile.setAlpha(255);
                                }

                                canvas.drawTextureTransformed(this.selectedMarkerTile, this.tmpPos[0], this.tmpPos[1],
                                        PLAYER_MARKER_SIZE, PLAYER_MARKER_SIZE, 0,
                                        markerIndex * COMPASS_SIZE, COMPASS_SIZE, COMPASS_SIZE);
                                renderedIcon = true;
                                break;
                            }

                            this.selectedMarkerTile.setAlpha(255);
                        }
                    }
                }

                if (renderedIcon || npc.wasHidden || npc.immortal && npc.dying) {
                    continue;
                }

                int friendlySize = this.navigationMode == 1 ? 4 : 3;
                this.projectIcon(
                        this.tmpPos,
                        (int) npc.position.getX(),
                        (int) npc.position.getY(),
                        scaledPlayerX,
                        scaledPlayerY,
                        this.scaledMapSize,
                        this.scaledOriginX,
                        this.scaledOriginY,
                        this.mapLeftX,
                        this.mapTopY,
                        friendlySize,
                        canvas);

                int markerColor = 8310516;
                // An NPC with this animName2 gets the same colour as immortal hostiles instead of
                // the default.
                if (npc.animName2 != null && npc.animName2.equals("敵")) {
                    markerColor = 16607232;
                }

                canvas.setMode(Canvas2.argbColor(
                        markerColor >> 16 & 255,
                        markerColor >> 8 & 255,
                        markerColor & 255,
                        overlayAlpha));
                if (this.tmpPos[0] >= 0 && this.tmpPos[1] >= 0) {
                    canvas.strokeRect(this.tmpPos[0], this.tmpPos[1], friendlySize, friendlySize);
                }
            }
        }

        // Quest entries are drawn only when their extra value equals MapGuide.startMiColumn, using
        // the 9-pixel marker row.
        QuestManager guide = QuestManager.getInstance();
        for (int i = 0; i < guide.loadedCount; i++) {
            if (guide.extra[i] != MapGuide.startMiColumn) {
                continue;
            }

            this.projectIcon(
                    this.tmpPos,
                    (int) guide.posX[i],
                    (int) guide.posZ[i],
                    scaledPlayerX,
                    scaledPlayerY,
                    this.scaledMapSize,
                    this.scaledOriginX,
                    this.scaledOriginY,
                    this.mapLeftX,
                    this.mapTopY,
                    9,
                    canvas);
            if (this.tmpPos[0] >= 0 && this.tmpPos[1] >= 0) {
                this.selectedMarkerTile.setAlpha(overlayAlpha);
                canvas.drawTextureRegion(this.selectedMarkerTile, this.tmpPos[0], this.tmpPos[1], 0,
                        MapGuide.startMiColumn * 9, 9, 9);
            }
        }

        this.tmpPos = new int[2];

        // Player arrow, rotated into place.
        canvas.setMode(Canvas2.argbColor(255, 255, 255, overlayAlpha));
        // The four arrow offsets in eyeDx/eyeDy are rotated into eyeX/eyeY, with rotatePoint
        // writing each result into tmpPos. In compact mode they turn by the camera yaw around the
        // window centre.
        if (this.navigationMode == 0) {
            for (int i = 0; i < this.eyeDx.length; i++) {
                MiscUtil.rotatePoint(this.eyeDx[i], this.eyeDy[i], Camera2.current.yaw, this.tmpPos);
                this.eyeX[i] = this.tmpPos[0] + halfSize;
                this.eyeY[i] = this.tmpPos[1] + halfSize;
            }
        } else {
            // In full-map mode the offsets are doubled, turned by player.groundY, and moved to the
            // player's position on the screen.
            for (int i = 0; i < this.eyeDx.length; i++) {
                MiscUtil.rotatePoint(this.eyeDx[i] << 1, this.eyeDy[i] << 1, player.groundY, this.tmpPos);
                this.eyeX[i] = this.tmpPos[0];
                this.eyeY[i] = this.tmpPos[1];
            }

            for (int i = 0; i < this.eyeDx.length; i++) {
                this.eyeX[i] += this.mapLeftX + scaledPlayerX;
                this.eyeY[i] += this.mapTopY + scaledPlayerY;
            }

            if (this.getState() == 0) {
                // The coordinates go to the right of the player, or to the left when the text,
                // about 9 reference characters wide, would pass the right side of the map.
                String coordinateText = "(" + playerMapX + "," + playerMapZ + ")";
                int textWidth = UiTheme.referenceCharWidth() * 9;
                if (this.mapLeftX + scaledPlayerX < this.scaledMapSize - textWidth) {
                    canvas.drawString(
                            coordinateText,
                            this.mapLeftX + scaledPlayerX + 8,
                            this.mapTopY + scaledPlayerY + 5);
                } else {
                    canvas.drawString(
                            coordinateText,
                            this.mapLeftX + scaledPlayerX - 8 - textWidth,
                            this.mapTopY + scaledPlayerY + 5);
                }
            }
        }

        canvas.writePixels(this.eyeX, this.eyeY, 3);
        // Compact mode adds a one-pixel border on all four sides and draws the arrow tile 13
        // pixels to the left of the window.
        if (this.navigationMode == 0) {
            canvas.begin();
            canvas.setMode(Canvas2.argbColor(43, 69, 91, overlayAlpha));
            canvas.strokeRect(0, 0, this.width, 1);
            canvas.strokeRect(0, this.height - 1, this.width, 1);
            canvas.strokeRect(0, 1, 1, this.height - 2);
            canvas.strokeRect(this.width - 1, 1, 1, this.height - 2);

            this.playerArrowTile.setAlpha(overlayAlpha);
            canvas.drawTexture(this.playerArrowTile, -13, 0);
            this.playerArrowTile.setAlpha(255);
        }

        canvas.setTranslation(0, 0);
    }

    /**
     * 0 hides the compact window, 1 gives a 48-pixel side and any other value 64. The scaled map
     * size does not depend on the radius, so getValue is not needed here.
     */
    public void setZoom(int range) {
        if (range == 0) {
            this.bringToFront(0);
        } else if (range == 1) {
            this.bringToFront(48);
        } else {
            this.bringToFront(64);
        }
    }

    @Override
    protected void update() {
        if (InputState.instance.isSpecialTriggered()) {
            this.close();
        }
    }

    /** Select 0 = compact minimap, any other value = full-screen map. */
    public void setMode(int mode) {
        // Recomputing through getValue lets the mode change after a map is loaded.
        this.navigationMode = mode;
        this.getValue();
    }

    @Override
    public Object clone() {
        // The clone shares the same mapImage texture; isClone stops its release from deleting it,
        // so the original stays the owner.
        MiniMap clone = new MiniMap();
        clone.setMode(this.navigationMode);
        clone.mapName = this.mapName;
        clone.mapAreaName = this.mapAreaName;
        clone.mapWidth = this.mapWidth;
        clone.mapHeight = this.mapHeight;
        clone.mapImage = this.mapImage;
        clone.originX = this.originX;
        clone.originY = this.originY;
        clone.mapScale = this.mapScale;
        clone.mapRadius = this.mapRadius;
        clone.isClone = true;
        return clone;
    }

    @Override
    public void release() {
        // Only the owner deletes the texture; a clone just keeps its reference.
        if (!this.isClone) {
            if (this.mapImage != null) {
                this.mapImage.delete();
            }

            this.mapImage = null;
        }
    }

    /**
     * Map extent in actor-position units, read from the size file; positions are scaled by these.
     */
    private int mapWidth;
    private int mapHeight;
    /**
     * Side of the map image in image pixels.
     */
    private int mapScale;
    /**
     * Letterbox offsets of the map inside the square image, in image pixels.
     */
    private int originX;
    private int originY;
    /**
     * The same measures in screen pixels, set by getValue: 240 for the full map or 120 for the
     * compact one.
     */
    private int scaledMapSize;
    private int scaledOriginX;
    private int scaledOriginY;
    /**
     * Side of the compact window in pixels, set by bringToFront.
     */
    private int mapRadius;
    private int navigationMode;
    /**
     * Output buffer shared by projectIcon and rotatePoint; each result is read before the next
     * call overwrites it.
     */
    private int[] tmpPos = new int[2];
    private String mapName = null;
    private String mapAreaName = null;
    private Texture2 mapImage = null;
    /**
     * Left and top edges of the centred 240-pixel map, taken once from the screen size at
     * construction.
     */
    private int mapLeftX = (CurrentFrame.getScreenWidth() - 240) / 2;
    private int mapTopY = (CurrentFrame.getScreenHeight() - 240) / 2;
    /**
     * Arrow outline points relative to the player, before rotation.
     */
    private final int[] eyeDx = new int[]{-2, 0, 2, -2};
    private final int[] eyeDy = new int[]{-4, 4, -4, -4};
    private int[] eyeX = new int[this.eyeDx.length];
    private int[] eyeY = new int[this.eyeDy.length];
    private boolean fullscreenMap = true;
    /**
     * Height of one marker row in the source sprite for the full marker style.
     */
    private final int COMPASS_SIZE = 32;
    private final int PLAYER_MARKER_SIZE = 12;
    /**
     * Pulsing alpha for the highlighted marker, kept between 5 and 255 by paint.
     */
    private int alpha;
    private int narrowMapAlphaDiff;
    private Texture2 selectedMarkerTile;
    private Texture2 playerArrowTile;
    private Texture2 frameRingTile;
    private String[][] uiStrings;
    private String[] mapMarkerLabels;
    private boolean isClone;
}
