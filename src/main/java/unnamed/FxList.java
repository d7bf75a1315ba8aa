/*
 * Runs up to 32 effect instances in fixed slots, kept in parallel arrays indexed by slot number.
 * start claims the first free slot and returns it, or -1. The slot either shares the entry's
 * preloaded drawable or loads its own copy. update is called each frame: it positions each active
 * slot, advances its animation clock and lifetime, fades it near the end and draws it, then
 * releases it once its time runs out. release and clearAll free slots and close only resources the
 * slot loaded itself.
 */
package unnamed;

public class FxList implements UpdateTask {
   public static FxList instance;
   FxUtil fxUtil;
   boolean additive;
   Camera2 context;
   public int capacity;
   /**
    * Slot occupancy; the other per-slot arrays are only meaningful while active[slot] is true.
    */
   public boolean[] active;
   public FxEntry[] entries;
   Matrix4[] matrices;
   /**
    * Scratch vector shared by all slots; update sets it for an owned slot just before the one
    * translate that reads it.
    */
   Vector3 lift = new Vector3();
   /**
    * Animation clock per slot, advanced by GameEngine.frameInterval and wrapped to 0 once it
    * passes percents[slot].
    */
   int[] elapsed;
   public Actor[] owners;
   /**
    * Owner frame the slot is bound to, or -1 when the slot lives on its remaining countdown
    * instead.
    */
   public int[] ownerKeys;
   /**
    * Countdown until release, reduced by GameEngine.frameInterval on each update while the slot is
    * unbound.
    */
   int[] remaining;
   Vector3[] offsets;
   public float[] phase;
   /**
    * True when the slot loaded its own resources and must close them on release; false when it
    * borrows the entry's preloaded ones.
    */
   boolean[] loaded;
   Parameter[] drawables;
   Chunk[] textures;
   Counter[] samplers;
   /**
    * When true, percents was derived from a sampler frame count, and update converts elapsed back
    * to that scale before stepping.
    */
   boolean[] scaled;
   /**
    * Animation length per slot; it is also the starting lifetime and the wrap point of elapsed.
    */
   int[] percents;

   public FxList(Camera2 context) {
      this.fxUtil = FxUtil.instance;
      this.additive = false;
      instance = this;
      this.context = context;
      this.capacity = 32;
      this.active = new boolean[32];
      this.entries = new FxEntry[32];
      this.matrices = new Matrix4[32];
      this.elapsed = new int[32];
      this.owners = new Actor[32];
      this.ownerKeys = new int[32];
      this.remaining = new int[32];
      this.offsets = new Vector3[32];
      this.phase = new float[32];
      this.loaded = new boolean[32];
      this.drawables = new Parameter[32];
      this.textures = new Chunk[32];
      this.samplers = new Counter[32];
      this.scaled = new boolean[32];
      this.percents = new int[32];

      // Offsets and matrices are allocated once and reused, so starting or drawing a slot
      // allocates no vectors.
      for(int slot = 0; slot < 32; ++slot) {
         this.offsets[slot] = new Vector3();
         this.matrices[slot] = new Matrix4();
      }
   }

   /**
    * The id lookup returns null when no entry has that id, and start turns that into -1.
    */
   public int startById(int id, Actor owner) {
      return this.start(this.fxUtil.findById(id), owner);
   }

   public int start(int id, Actor owner) {
      return this.startById(id, owner);
   }

   public int startById(FxEntry entry, Actor owner) {
      return this.start(entry, owner);
   }

   public int start(FxEntry entry, Actor owner) {
      // An owner, when given, must be in the RenderStage.count mount state, and the entry must
      // exist; otherwise nothing starts and -1 is returned.
      if ((owner == null || owner.mountState == RenderStage.count) && entry != null) {
         int result = -1;
         FxUtil util = FxUtil.instance;

         // first free slot, or -1 when every slot is in use
         int slot;
         for(slot = 0; slot < this.capacity && this.active[slot]; ++slot) {
         }

         if (slot >= this.capacity) {
            slot = -1;
         }

         if (slot >= 0) {
            Chunk texture = null;
            Parameter drawable;
            Counter sampler = null;
            // A preloaded entry's resources are shared, so loaded stays false and release will not
            // close them.
            if (entry.isLoaded()) {
               this.loaded[slot] = false;
               this.drawables[slot] = entry.drawable;
               this.textures[slot] = entry.texture;
               this.samplers[slot] = entry.sampler;
               this.scaled[slot] = entry.hasPeriod;
               this.percents[slot] = entry.period;
            } else {
               // Otherwise the slot loads a private copy: from embedded bytes when the entry was
               // read from a stream, or from the resource paths when it came from a master CSV.
               FileSystem resources = util.resources;
               if (entry.modelData != null) {
                  drawable = (Parameter)Model.parseBytes(entry.modelData);
               } else {
                  drawable = (Parameter)DojaIoUtil.loadScene(resources, entry.modelPath);
               }

               int frameCount;
               // A non-binder model is read as a list and takes its frame count from the first
               // Counter child; with none, frameCount stays -1.
               if (!(drawable instanceof ParameterBinder)) {
                  ParameterList list = (ParameterList)drawable;
                  frameCount = -1;

                  for(int index = 0; index < list.getCount(); ++index) {
                     Model part = list.get(index);
                     if (part instanceof Counter) {
                        frameCount = ((Counter)part).getCountAt(0);
                        break;
                     }
                  }
               } else {
                  // A binder gets its texture and sampler loaded separately and takes its frame
                  // count from the sampler; nothing attaches them here.
                  if (entry.modelData != null) {
                     texture = (Chunk)Model.parseBytes(entry.textureData);
                     sampler = (Counter)Model.parseBytes(entry.animData);
                  } else {
                     texture = (Chunk)DojaIoUtil.loadScene(resources, entry.texturePath);
                     sampler = (Counter)DojaIoUtil.loadScene(resources, entry.animPath);
                  }

                  frameCount = sampler.getCountAt(0);
               }

               this.textures[slot] = texture;
               this.samplers[slot] = sampler;
               this.drawables[slot] = drawable;
               // Example: a frame count of 131072 gives 131072 * 100 / 65536 = 200. With no count,
               // the entry's CSV period is used and scaled stays false.
               if (frameCount >= 0) {
                  this.scaled[slot] = true;
                  this.percents[slot] = frameCount * 100 / 65536;
               } else {
                  this.scaled[slot] = false;
                  this.percents[slot] = entry.period;
               }

               this.loaded[slot] = true;
            }

            // The lifetime countdown starts at one animation length. Looping entries are instead
            // bound to the owner's current frame, so they last until the owner changes frame or
            // hides.
            this.phase[slot] = 0.0F;
            this.entries[slot] = entry;
            this.elapsed[slot] = 0;
            this.owners[slot] = owner;
            this.remaining[slot] = this.percents[slot];
            this.ownerKeys[slot] = -1;
            this.active[slot] = true;
            if (entry.loop) {
               this.bindOwner(slot);
            }

            result = slot;
         }

         return result;
      } else {
         return -1;
      }
   }

   /**
    * With no owner, update never overwrites offsets, so the copied position stays the effect's
    * fixed location.
    */
   public int startAt(FxEntry entry, Vector3 position) {
      int slot = this.start(entry, (Actor)null);
      if (slot >= 0) {
         this.offsets[slot].copyFrom(position);
      }

      return slot;
   }

   public void clearAll() {
      for(int slot = 0; slot < this.capacity; ++slot) {
         this.release(slot);
      }

   }

   /**
    * Negative and inactive slots are ignored, so releasing twice, or releasing the -1 from a
    * failed start, does nothing.
    */
   public void release(int slot) {
      if (slot >= 0 && this.active[slot]) {
         if (this.loaded[slot]) {
            RuntimeStats.closeQuietly(this.drawables[slot]);
            RuntimeStats.closeQuietly(this.textures[slot]);
            RuntimeStats.closeQuietly(this.samplers[slot]);
         }

         this.drawables[slot] = null;
         this.textures[slot] = null;
         this.samplers[slot] = null;
         this.active[slot] = false;
         this.owners[slot] = null;
      }
   }

   /**
    * Unbinds the slot from its owner's frame and gives it time more units of life; a negative slot
    * is ignored.
    */
   public void resetTimer(int slot, int time) {
      if (slot >= 0) {
         this.ownerKeys[slot] = -1;
         this.remaining[slot] = time;
      }
   }

   @Override
   public void update(GameEngine engine) {
      FxUtil util = FxUtil.instance;
      // Expects the engine's current layer to be a Renderer; the cast throws otherwise.
      Renderer renderer = (Renderer)engine.currentLayer;

      // pass 0 draws ParameterBinder effects, pass 1 all others
      for(int pass = 0; pass < 2; ++pass) {
         for(int slot = 0; slot < this.capacity; ++slot) {
            if (this.active[slot]) {
               Parameter drawable = this.drawables[slot];
               Actor owner = this.owners[slot];
               // Only slots of the current pass are handled, so binder effects are drawn before
               // all others.
               if (drawable instanceof ParameterBinder == (pass == 0)) {
                  FxEntry entry = this.entries[slot];
                  if (owner != null) {
                     // Only owned slots follow their owner, to the anchor bone when one is named
                     // or else to the owner's position. Unowned slots keep the offset set by
                     // startAt.
                     if (entry.anchor.length() != 0) {
                        owner.getBone(this.offsets[slot], entry.anchor);
                     } else {
                        this.offsets[slot].copyFrom(owner.position);
                     }

                     // The vertical offset (0, offsetY, 0) is kept apart and applied as a second
                     // translation on top of the anchor position.
                     this.lift.set(0.0F, entry.offsetY, 0.0F);
                  }

                  Matrix4 matrix = this.matrices[slot];
                  // Phase is added only in the non-world-space branch: world-space effects turn
                  // with the camera pitch, the others with the owner's groundY (0 without an
                  // owner).
                  float angleY = entry.worldSpace ? this.context.pitch : (owner != null ? owner.groundY : 0.0F) + this.phase[slot];
                  float angleX = entry.mirrorX ? -this.context.yaw : 0.0F;
                  float scaleX = entry.scaleX;
                  float scaleY = entry.scaleY;
                  // Order matters: translate to the anchor, lift, rotate about Y and then X, and
                  // scale last, using scaleX on both horizontal axes.
                  matrix.setIdentity();
                  matrix.translate(this.offsets[slot]);
                  if (owner != null) {
                     matrix.translate(this.lift);
                  }
                  matrix.rotate(0.0F, 1.0F, 0.0F, angleY);
                  if (angleX != 0.0F) {
                     matrix.rotate(1.0F, 0.0F, 0.0F, angleX);
                  }

                  matrix.scale(scaleX, scaleY, scaleX);
                  // Example: with percents 200, elapsed resets to 0 once it passes 200, so the
                  // animation repeats while the slot lives.
                  this.elapsed[slot] += GameEngine.frameInterval;
                  if (this.elapsed[slot] > this.percents[slot]) {
                     this.elapsed[slot] = 0;
                  }

                  boolean expired = false;
                  if (this.ownerKeys[slot] >= 0) {
                     // bound to the owner's frame: start fading once the owner changes frame or hides
                     expired = owner == null || owner.getFrame() != this.ownerKeys[slot] || owner.wasHidden;
                     // Unbinding sets remaining to the full fade length. Fading needs remaining
                     // below duration, so it begins on the next frame. With no fade (duration -1),
                     // the next countdown step expires the slot.
                     if (expired) {
                        expired = false;
                        this.ownerKeys[slot] = -1;
                        this.remaining[slot] = entry.duration;
                     }
                  } else {
                     this.remaining[slot] -= GameEngine.frameInterval;
                     expired = this.remaining[slot] <= 0;
                  }

                  // fade stays -1 (fully opaque) except while unbound and within the last duration
                  // units. Example: duration 1000 and remaining 250 give 25.
                  float fade = -1.0F;
                  if (this.ownerKeys[slot] < 0 && entry.duration > 0 && this.remaining[slot] < entry.duration) {
                     fade = Math.max(0.0F, (float)this.remaining[slot] * 100.0F / (float)entry.duration);
                  }

                  // An expired slot is released and not drawn this frame.
                  if (expired) {
                     this.release(slot);
                  } else {
                     // start never attaches a freshly loaded binder's texture and sampler, so they
                     // are attached here before each draw.
                     if (drawable instanceof ParameterBinder) {
                        ((ParameterBinder)drawable).addChunk(this.textures[slot]);
                        ((ParameterBinder)drawable).bindCounter(this.samplers[slot], 0);
                     }

                     // Opaque slots use mode 0 at 100; fading binders switch to mode 64, and other
                     // fading models stay at 0.
                     if (fade < 0.0F) {
                        drawable.setInt(0);
                        drawable.setFloat(100.0F);
                     } else {
                        if (drawable instanceof ParameterBinder) {
                           drawable.setInt(64);
                        } else {
                           drawable.setInt(0);
                        }

                        drawable.setFloat(fade);
                     }

                     // Scaled slots convert elapsed to the sampler's scale, e.g. 50 becomes 50 *
                     // 65536 / 100 = 32768. Unscaled slots flush the renderer first and step with
                     // elapsed as is.
                     if (this.scaled[slot]) {
                        drawable.onStep((int)((long)this.elapsed[slot] * 65536L / 100L));
                     } else {
                        renderer.flush2();
                        drawable.onStep(this.elapsed[slot]);
                     }

                     // Additive mode overrides the mode chosen above, for every slot.
                     if (this.additive) {
                        drawable.setInt(64);
                     }

                     renderer.applyParameter(drawable, matrix);
                  }
               }
            }
         }
      }

   }

   public void setAdditive(boolean additive) {
      this.additive = additive;
   }

   /**
    * A slot without an owner stays unbound and keeps its countdown.
    */
   public void bindOwner(int slot) {
      if (this.owners[slot] != null) {
         this.ownerKeys[slot] = this.owners[slot].getFrame();
      }

   }

   /**
    * Unbinds the slot and sets its lifetime to factor animation lengths, e.g. percents 200 and
    * factor 3 give 600.
    */
   public void resetScaled(int slot, int factor) {
      this.ownerKeys[slot] = -1;
      this.remaining[slot] = this.percents[slot] * factor;
   }

   @Override
   public void dispose() {
      instance = null;
      this.clearAll();
   }

   @Override
   public String toString() {
      return "FxList";
   }
}
