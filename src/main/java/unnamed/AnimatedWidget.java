/*
 * Slides or scales a group of widgets on and off screen around an on-screen target position
 * (posX2, posY2), and registers its child buttons with ButtonBar while it is shown. The state
 * field is 0 when idle, 1 while showing and 2 while hiding. Each draw call does three things in
 * order: updatePosition turns elapsed/duration into the drawn posX/posY, paint runs, and
 * updateAnimation advances the time and ends the phase. The xEdge mode steers the show and yEdge
 * steers the hide: resolveSlide turns a mode into slide flags, and computeOffset turns the flags
 * into the off-screen point. A finished hide leaves the widget settled (parked off screen), and
 * hide defers through hidePending until the slide-out ends.
 */
package unnamed;

public class AnimatedWidget extends Group {
    /**
     * Time into the current phase, advanced by GameEngine.frameInterval per drawn frame and reset
     * to 0 when a show or hide ends.
     */
    private int elapsed;
    private int duration;
    /**
     * 0 idle, 1 show running, 2 hide running.
     */
    private int state;
    /**
     * Set when hide must wait for the slide-out; updateAnimation calls hideNow once state is back
     * to 0.
     */
    private boolean hidePending;
    /**
     * Parked off screen: draw skips this widget's own position update, paint and animation and
     * draws only the children.
     */
    private boolean settled;
    private boolean flashing;
    /**
     * Countdown started at 200 when a show ends; listeners get code 14 once it runs out.
     */
    private int flashTicks;
    /**
     * Edge mode used for the show phase; yEdge is used for the hide phase.
     */
    private int xEdge;
    private int yEdge;
    /**
     * Slide flags last resolved for the show phase (xSlide) and the hide phase (ySlide).
     */
    private int xSlide;
    private int ySlide;
    private SpriteWidget[] children;
    /**
     * When true, hide leaves enabled and focus untouched but still animates out.
     */
    public boolean locked;
    /**
     * Target on-screen position; posX/posY are derived from it each frame.
     */
    public int posX2;
    public int posY2;
    /**
     * Offset still to be glided into posX2/posY2 by updatePosition when no slide is running.
     */
    public int velocityX;
    public int velocityY;
    /**
     * When true, draw adds and removes the child buttons by focus, and startShow/startHide leave
     * ButtonBar alone.
     */
    public boolean autoToggle;

    /**
     * Returns the slide flags (1 top, 2 bottom, 4 left, 8 right) for an edge mode.
     */
    private int resolveSlide(int edge) {
        // Any mode other than 0 to 4 (such as 5 or -1) returns 0, so computeOffset keeps the
        // target position and nothing slides.
        int slide = 0;
        // Mode 0 picks the nearest screen edge. Example: screen height 240, posY2 20, height 40
        // gives a bottom gap of 180, so the top (20) wins; posX2 10 then beats it with left. Ties
        // favour top, then the earlier pick.
        if (edge == 0) {
            final int halfH = posY2;
            final int bottomH = CurrentFrame.getScreenHeight() - posY2 - this.getHeight();
            int best;
            int nearest;
            if (bottomH < halfH) {
                nearest = bottomH;
                best = 2;
            } else {
                nearest = halfH;
                best = 1;
            }

            if (posX2 < nearest) {
                nearest = posX2;
                best = 4;
            }

            if (CurrentFrame.getScreenWidth() - posX2 - this.getWidth() < nearest) {
                best = 8;
            }

            slide = best;
        } else if (edge == 1) {
            final int halfH = posY2;
            final int bottomH = CurrentFrame.getScreenHeight() - posY2 - this.getHeight();
            int best;
            int farthest;
            if (bottomH > halfH) {
                farthest = bottomH;
                best = 2;
            } else {
                farthest = halfH;
                best = 1;
            }

            if (posX2 > farthest) {
                farthest = posX2;
                best = 4;
            }

            if (CurrentFrame.getScreenWidth() - posX2 - this.getWidth() > farthest) {
                best = 8;
            }

            slide = best;
        } else if (edge == 2) {
            int flipped = 0;
            if (edge == this.xEdge) {
                if ((ySlide & 3) != 0) {
                    // XOR 3 swaps top and bottom (1 becomes 2); XOR 12 then swaps left 4 and right
                    // 8.
                    flipped = ySlide ^ 3;
                }

                // With both kinds of bit set, this result replaces the vertical swap. For example,
                // 5 (top and left) becomes 9 (top and right).
                if ((ySlide & 12) != 0) {
                    flipped = ySlide ^ 12;
                }
            } else {
                if ((xSlide & 3) != 0) {
                    flipped = xSlide ^ 3;
                }

                if ((xSlide & 12) != 0) {
                    flipped = xSlide ^ 12;
                }
            }

            slide = flipped;
        } else if (edge == 3) {
            if (edge == this.xEdge) {
                slide = this.ySlide;
            } else {
                slide = this.xSlide;
            }
        } else if (edge == 4) {
            if (edge == this.xEdge) {
                slide = this.xSlide;
            } else {
                slide = this.ySlide;
            }
        }

        return slide;
    }

    /**
     * Writes the off-screen start point into out. A top slide puts the widget just above the
     * screen, bottom just below, and left/right likewise. Top beats bottom and left beats right
     * when both bits are set, and an axis without a bit keeps the target coordinate.
     */
    private void computeOffset(int slide, int[] out) {
        int x = this.posX2;
        int y = this.posY2;
        if ((slide & 1) != 0) {
            y = -this.getHeight();
        } else if ((slide & 2) != 0) {
            y = CurrentFrame.getScreenHeight();
        }

        if ((slide & 4) != 0) {
            x = -this.getWidth();
        } else if ((slide & 8) != 0) {
            x = CurrentFrame.getScreenWidth();
        }

        out[0] = x;
        out[1] = y;
    }

    /**
     * Fills bounds as {x, y, w, h} relative to the item. It shrinks the box about its centre only
     * for an AnimatedWidget that is scaling in (xEdge 5 while showing) or scaling out (yEdge 5
     * while hiding).
     */
    public static void measureScaled(int[] bounds, Element item) {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = item.getWidth();
        bounds[3] = item.getHeight();
        if (item instanceof AnimatedWidget) {
            final AnimatedWidget animatedWidget = (AnimatedWidget) item;
            if (animatedWidget.getState() != 0 && animatedWidget.duration > 0) {
                // The percent runs from 20 to 100 over the phase. Example: elapsed 100 of 200
                // gives 45 degrees and (int)(80 × 0.707) + 20 = 76, so a width of 100 becomes 76,
                // offset by 12.
                int percent = (int) (80.0F *
                        MathUtil.sinDegrees(animatedWidget.elapsed * 90 / animatedWidget.duration)) + 20;
                if (animatedWidget.getXEdge() == 5 && animatedWidget.getState() == 1) {
                    bounds[2] = percent * bounds[2] / 100;
                    bounds[3] = percent * bounds[3] / 100;
                    bounds[0] += (animatedWidget.getWidth() - bounds[2]) / 2;
                    bounds[1] += (animatedWidget.getHeight() - bounds[3]) / 2;
                } else if (animatedWidget.getYEdge() == 5 && animatedWidget.getState() == 2) {
                    // Scaling out uses 100 − percent, so the box starts at 80% and ends at 0 size.
                    bounds[2] = (100 - percent) * bounds[2] / 100;
                    bounds[3] = (100 - percent) * bounds[3] / 100;
                    bounds[0] += (animatedWidget.getWidth() - bounds[2]) / 2;
                    bounds[1] += (animatedWidget.getHeight() - bounds[3]) / 2;
                }
            }
        }

    }

    private void updatePosition() {
        // A parked widget stays pinned at the hide-phase offset.
        if (this.settled) {
            final int[] tmp = new int[2];
            this.computeOffset(this.ySlide, tmp);
            this.posX = tmp[0];
            this.posY = tmp[1];
        } else if (this.state != 0 && this.duration != 0 &&
                (this.xEdge != -1 || this.state != 1) &&
                (this.yEdge != -1 || this.state != 2)) {
            int percent = (int) (100.0F *
                    MathUtil.sinDegrees(this.elapsed * 90 / this.duration));
            final int[] tmp = new int[2];
            if (this.state == 1) {
                // Edge mode 5 resolves to 0 flags, so tmp equals the target and the widget stays
                // put while measureScaled does the scaling.
                this.xSlide = this.resolveSlide(this.xEdge);
                this.computeOffset(this.xSlide, tmp);
            } else if (this.state == 2) {
                this.ySlide = this.resolveSlide(this.yEdge);
                this.computeOffset(this.ySlide, tmp);
                // Inverting the percent makes the hide move from the target back out to the
                // offset.
                percent = 100 - percent;
            }

            // Linear blend from the start point toward the target. Example: tmp x −50, posX2 30
            // and percent 50 give a delta of 40 and posX −10.
            final int deltaX = percent * (this.posX2 - tmp[0]) / 100;
            this.posX = tmp[0] + deltaX;
            final int deltaY = percent * (this.posY2 - tmp[1]) / 100;
            this.posY = tmp[1] + deltaY;
        } else {
            // Glide towards the target position, dropping small leftovers.
            if (this.velocityX != 0) {
                // Each frame moves all but frameInterval/400 of the remaining offset. Example:
                // velocity 100 and frameInterval 40 leave 10 (posX2 += 90); the next frame leaves
                // 1, which is at most 2, so the final 10 is applied at once.
                int remainingX = this.velocityX * GameEngine.frameInterval * 1 / 4 / 100;
                if (Math.abs(remainingX) <= 2) {
                    remainingX = 0;
                }

                this.posX2 += this.velocityX - remainingX;
                this.velocityX = remainingX;
            }

            if (this.velocityY != 0) {
                int remainingY = this.velocityY * GameEngine.frameInterval * 1 / 4 / 100;
                if (Math.abs(remainingY) <= 2) {
                    remainingY = 0;
                }

                this.posY2 += this.velocityY - remainingY;
                this.velocityY = remainingY;
            }

            this.posX = this.posX2;
            this.posY = this.posY2;
        }

    }

    private void updateAnimation() {
        if (this.flashing) {
            // The check runs before the decrement, so code 14 is sent on the frame after the
            // countdown reaches zero or below.
            if (this.flashTicks <= 0) {
                this.flashing = false;
                this.notifyListeners(14, 0);
            }

            this.flashTicks -= GameEngine.frameInterval;
        }

        if (this.state == 1) {
            this.elapsed += GameEngine.frameInterval;
            // The show ends idle and in view, starts the 200 countdown and notifies code 11.
            if (this.elapsed >= this.duration) {
                this.elapsed = 0;
                this.state = 0;
                this.flashing = true;
                this.flashTicks = 200;
                this.notifyListeners(11, 0);
            }
        } else if (this.state == 2) {
            this.elapsed += GameEngine.frameInterval;
            if (this.elapsed >= this.duration) {
                this.settle();
            }
        }

        // settle sets state 0 within this same call, so a pending hide completes on the frame its
        // slide-out ends.
        if (this.hidePending && this.state == 0) {
            this.hideNow();
        }

    }

    /**
     * Ends a phase as parked; draw then stops painting the widget itself.
     */
    private void settle() {
        this.elapsed = 0;
        this.state = 0;
        this.settled = true;
    }

    /**
     * The real hide: it disables, delegates to the group's hide, clears the pending flag and
     * notifies code 5.
     */
    private void hideNow() {
        this.enabled = false;
        super.hide();
        this.hidePending = false;
        this.notifyListeners(5, 0);
    }

    /**
     * Hides at once, without the slide-out: disabled and parked at the start, still visible, so a
     * later requestFocus can take it (BattleMenuPanel.startTurn).
     */
    protected void hideAtOnce() {
        this.enabled = false;
        this.visible = true;
        this.resetToStart();
    }

    /**
     * Unregisters each child from ButtonBar and removes and releases it from the group; does
     * nothing when there are no children.
     */
    private void clearChildren() {
        if (this.children != null) {
            for (int i = 0; i < this.children.length; i++) {
                ButtonBar.removeButton(this.children[i]);
                this.removeAndRelease(this.children[i]);
            }

            this.children = null;
        }

    }

    /**
     * Modes follow resolveSlide; 5 scales through measureScaled, and −1 skips sliding.
     */
    public void setEdges(int xEdge, int xSlide, int yEdge, int ySlide) {
        this.xEdge = xEdge;
        this.xSlide = xSlide;
        this.yEdge = yEdge;
        this.ySlide = ySlide;
    }

    /**
     * Any earlier children are released first. The array must be non-null.
     */
    public void setChildren(SpriteWidget[] children) {
        this.clearChildren();
        this.children = children;

        for (int i = 0; i < children.length; i++) {
            this.add(children[i]);
        }

    }

    public void setFlags(boolean[] vertical) {
        this.setFlags(vertical, 0);
    }

    /** Same as setFlags: which of the touch buttons this widget shows. */
    public void setItemStates(boolean[] vertical) {
        this.setFlags(vertical);
    }

    /**
     * Only lays out buttons while ButtonBar.buttonsLocked is set; otherwise the current children
     * stay.
     */
    public void setFlags(boolean[] vertical, int offset) {
        if (ButtonBar.buttonsLocked) {
            this.setChildren(ButtonBar.layoutButtons(vertical, null, offset, this));
        }
    }

    @Override
    public void activate() {
        // Ignored mid-animation. A parked widget that holds focus starts sliding back in first.
        if (this.state == 0) {
            if (this.settled && super.isFocused()) {
                this.startShow();
            }

            super.activate();
        }

    }

    /**
     * Moves only the target; the drawn position follows on the next unparked update.
     */
    public void setPosition(int x, int y) {
        this.posX2 = x;
        this.posY2 = y;
    }

    @Override
    public void draw(Canvas2 canvas) {
        if (this.visible) {
            final boolean focused = super.isFocused();
            if (!this.settled) {
                // An enabled, idle widget that is not alwaysPaint begins hiding on its own once it
                // loses focus.
                if (this.enabled && !focused && this.state == 0 &&
                        !this.alwaysPaint) {
                    this.startHide();
                }

                // Position is computed before paint and time advances after, so each frame shows
                // the state from before its own time step.
                this.updatePosition();
                this.paint(canvas);
                this.updateAnimation();
            }

            this.drawChildren(canvas);
            // children[0] stands for the whole set: buttons are added while it is parked and
            // removed when it is neither parked nor animating.
            if (this.autoToggle && this.children != null) {
                if (focused) {
                    if (this.children[0].isSettled()) {
                        ButtonBar.addButtons(this.children);
                    }
                } else if (!this.children[0].isSettled() && this.children[0].getState() == 0) {
                    ButtonBar.removeButtons(this.children);
                }
            }
        }

    }

    public void addChildren(SpriteWidget[] children) {
        if (this.children != null) {
            // Builds a new array so the array passed earlier is not modified; only the new
            // children are added to the group.
            final SpriteWidget[] temp = new SpriteWidget[this.children.length + children.length];
            System.arraycopy(this.children, 0, temp, 0, this.children.length);
            System.arraycopy(children, 0, temp, this.children.length, children.length);
            this.children = temp;
        } else {
            this.children = children;
        }

        for (int i = 0; i < children.length; i++) {
            this.add(children[i]);
        }

    }

    @Override
    public void release() {
        // The group is released first, then the children are unregistered and released.
        super.release();
        this.clearChildren();
    }

    public void setXEdge(int edge) {
        this.xEdge = edge;
    }

    @Override
    public void show() {
        this.hidePending = false;
        this.visible = true;
        this.enabled = true;
        // The requestFocus override starts the slide-in.
        this.requestFocus();
    }

    public void setDuration(int v) {
        this.duration = v;
    }

    public int getXEdge() {
        return this.xEdge;
    }

    /**
     * Idle returns the value as is. Showing returns value × sine of progress and hiding returns
     * the rest. Example: 255 at half of the duration gives 180 showing and 75 hiding; a duration
     * of 0 or less gives the full value showing and 0 hiding.
     */
    public int scaleByProgress(int value) {
        int result = value;
        final int state = this.getState();
        if (state != 0) {
            final int duration = this.getDuration();
            int temp;
            if (duration > 0) {
                temp = (int) (value *
                        MathUtil.sinDegrees(this.getElapsed() * 90 / duration));
            } else {
                temp = value;
            }

            if (state == 1) {
                result = temp;
            } else if (state == 2) {
                result = value - temp;
            } else {
                result = 0;
            }
        }

        return result;
    }

    public int getYEdge() {
        return this.yEdge;
    }

    public int getElapsed() {
        return this.elapsed;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getState() {
        return this.state;
    }

    public boolean isSettled() {
        return this.settled;
    }

    @Override
    public boolean requestFocus() {
        boolean result;
        // Fails while a hide is pending.
        if (super.requestFocus() && !this.hidePending) {
            // An idle, unparked alwaysPaint widget does not restart its show, and nothing starts
            // while findTopFocusable returns something.
            if ((!this.alwaysPaint || this.state != 0 || this.settled) && this.findTopFocusable() == null) {
                this.startShow();
            }

            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public void startShow() {
        // elapsed is left as it is, so a show begun mid-hide continues from the hide's elapsed
        // time.
        this.state = 1;
        this.settled = false;
        this.hidePending = false;
        this.visible = true;
        this.notifyListeners(6, 0);
        if (!this.autoToggle) {
            ButtonBar.addButtons(this.children);
        }
    }

    public void startHide() {
        // Only switches phase; the widget stays enabled and nothing is marked pending.
        this.state = 2;
        if (!this.autoToggle) {
            ButtonBar.removeButtons(this.children);
        }
    }

    public void resetToStart() {
        final int[] tmp = new int[2];
        // Parks at the hide-phase offset resolved from yEdge, then marks the widget settled.
        this.ySlide = this.resolveSlide(this.yEdge);
        this.computeOffset(this.ySlide, tmp);
        this.posX = tmp[0];
        this.posY = tmp[1];
        this.settle();
    }

    @Override
    public void hide() {
        if (!this.locked) {
            this.enabled = false;
            this.clearFocus();
        }

        // An already parked, idle widget hides at once; otherwise it slides out and hideNow
        // follows from updateAnimation.
        if (this.settled && this.state == 0) {
            this.hideNow();
        } else {
            this.hidePending = true;
            this.startHide();
        }

    }

    /**
     * Same as resetToStart: parks the widget off screen from its current target position, so it
     * slides in at the next startShow.
     */
    public void layout() {
        this.resetToStart();
    }

    public void restart() {
        // Hides immediately without animation, then parks off screen for the next show.
        this.enabled = false;
        this.hideNow();
        this.resetToStart();
    }

    public SpriteWidget[] getChildren() {
        return this.children;
    }

    /** Same as setEdges: the edges and slides of the show and hide animation. */
    public void setMargins(int xEdge, int xSlide, int yEdge, int ySlide) {
        this.setEdges(xEdge, xSlide, yEdge, ySlide);
    }

    /** Same as resetToStart. */
    public void refreshLayout() {
        this.resetToStart();
    }

    /** Same as hide. */
    public void dismiss() {
        this.hide();
    }
}
