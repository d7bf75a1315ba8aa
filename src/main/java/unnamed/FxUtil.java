/*
 * Loads and holds the table of effect entries, either from per-folder master CSV files or one at a
 * time from a binary stream. It also preloads their drawables so FxList and the draw methods can
 * share them. preload fills a texture cache keyed by path, then loads models and attaches textures
 * and samplers. clear closes everything that was loaded, and reload runs clear and then preload.
 * Entries are looked up by numeric id; names are turned into ids by BattleConfig.parseEffectId.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class FxUtil {
   public static FxUtil instance;
   /**
    * Column names read by readParams; read also pairs the comma-separated values from a stream
    * with these names.
    */
   static String[] keys = new String[]{"時間", "ループ", "オフセット基準", "高さオフセット", "横スケール", "縦スケール", "横ビルボード", "縦ビルボード", "フェードフレーム"};
   public int count;
   public FxEntry[] entries;
   /**
    * Textures by resource path, shared by every entry that names the same path; clear closes them.
    */
   Hashtable cache = new Hashtable();
   /**
    * Reused by every drawWithMatrix call.
    */
   private Matrix4 scratchMatrix = new Matrix4();
   FileSystem resources;

   /**
    * Starts with no entries, so lookups return null until loadAll runs.
    */
   public FxUtil() {
      this.resources = new ZipArchive();
   }

   public FxUtil(FileSystem resources, boolean extended) {
      this.loadAll(resources, extended);
   }

   public static int idOf(String name) {
      return BattleConfig.parseEffectId(name);
   }

   /**
    * Stream layout: an int id, a parameter string, then optional model, texture and animation
    * bytes. Resource paths stay unset, and FxList.start builds such an entry from modelData when
    * it is present.
    */
   public static FxEntry read(DataInput input) throws IOException {
      FxEntry entry = new FxEntry();
      entry.id = input.readInt();
      String params = ProtocolIo.readString(input);
      byte[] modelData = ProtocolIo.readOptionalBytes(input);
      byte[] textureData = ProtocolIo.readOptionalBytes(input);
      byte[] animData = ProtocolIo.readOptionalBytes(input);
      String[] values = GeneralUtil.splitByChar(params, ',');
      CsvReader reader = new CsvReader(keys, values);
      readParams(entry, reader);
      entry.modelData = modelData;
      entry.textureData = textureData;
      entry.animData = animData;
      return entry;
   }

   static Model loadResource(FileSystem resources, String path) {
      return DojaIoUtil.loadScene(resources, path);
   }

   public static void readParams(FxEntry entry, CsvReader reader) {
      // -1 when absent; preload replaces it for models that carry a frame counter.
      entry.period = reader.getIntOr("時間", -1);
      entry.loop = reader.getBool("ループ", false);
      entry.anchor = reader.getString("オフセット基準", "");
      entry.offsetY = reader.getFloat("高さオフセット", 0.0F);
      entry.scaleX = reader.getFloat("横スケール", 1.0F);
      entry.scaleY = reader.getFloat("縦スケール", 1.0F);
      entry.mirrorX = reader.getBool("横ビルボード", false);
      entry.worldSpace = reader.getBool("縦ビルボード", false);
      entry.duration = reader.getIntOr("フェードフレーム", -1);
      // Example: 12 becomes 1200. The absent value -1 is kept as is and disables fading.
      if (entry.duration >= 0) {
         entry.duration *= 100;
      }

   }

   /**
    * Linear scan of the first count entries. With duplicate ids the earliest wins, and null means
    * no match.
    */
   public FxEntry findById(int id) {
      for(int index = 0; index < this.count; ++index) {
         if (this.entries[index].id == id) {
            return this.entries[index];
         }
      }

      return null;
   }

   public void clear() {
      // Cached textures are closed first. Entries' texture fields point at those cached objects,
      // so the entry loop only nulls them.
      Enumeration cacheKeys = this.cache.keys();

      while(cacheKeys.hasMoreElements()) {
         RuntimeStats.closeQuietly((Chunk)this.cache.get(cacheKeys.nextElement()));
      }

      this.cache.clear();

      for(int index = 0; index < this.count; ++index) {
         RuntimeStats.closeQuietly(this.entries[index].drawable);
         RuntimeStats.closeQuietly(this.entries[index].sampler);
         this.entries[index].drawable = null;
         this.entries[index].texture = null;
         this.entries[index].sampler = null;
      }

      // After this, isLoaded is false for every entry, so FxList.start loads private copies until
      // preload runs again.
      GameEngine.runGcIfAllowed();
   }

   public void drawAt(FxEntry entry, Renderer renderer, int tick, Actor owner) {
      // Both anchor branches read the owner's position.
      if (entry != null && (owner == null || owner.mountState == RenderStage.count)) {
         // Places the effect at the owner's anchor bone or position, lifts it by offsetY, turns it
         // by the current camera pitch, and draws it fully opaque at the engine's tick counter.
         Vector3 position = new Vector3();
         if (entry.anchor.length() == 0) {
            position.copyFrom(owner.position);
         } else {
            owner.getBone(position, entry.anchor);
         }

         Vector3 offset = new Vector3();
         offset.set(0.0F, entry.offsetY, 0.0F);
         Matrix4 matrix = new Matrix4();
         matrix.translate(position);
         matrix.translate(offset);
         matrix.rotate(0.0F, 1.0F, 0.0F, Camera2.current.pitch + 0.0F);
         this.drawWithMatrix(entry, renderer, matrix, 100.0F, GameEngine.tickCounter);
      }
   }

   public void drawWithMatrix(FxEntry entry, Renderer renderer, Matrix4 matrix, float opacity, int time) {
      if (entry != null && entry.isLoaded()) {
         // Copied into the scratch matrix so that scaling leaves the caller's matrix untouched.
         this.scratchMatrix.set(matrix);
         this.scratchMatrix.scale(entry.scaleX, entry.scaleY, entry.scaleX);
         // time wraps at period and is scaled by 65536 / 100: period 200 and time 450 give 50,
         // then 32768. A period of 0 makes % throw ArithmeticException.
         int position = (int)((long)(time % entry.period) * 65536L / 100L);
         entry.drawable.onStep(position);
         // Opacity of 100 or more draws opaque in mode 0; below that, binders switch to mode 64.
         if (opacity >= 100.0F) {
            entry.drawable.setInt(0);
            entry.drawable.setFloat(100.0F);
         } else {
            if (entry.drawable instanceof ParameterBinder) {
               entry.drawable.setInt(64);
            } else {
               entry.drawable.setInt(0);
            }

            entry.drawable.setFloat(opacity);
         }

         renderer.applyParameter(entry.drawable, this.scratchMatrix);
      }
   }

   /**
    * Synchronized like preload, so a reload and a preload on this object do not interleave.
    */
   public synchronized void reload(FileSystem resources, int overlayFilter, int underlayFilter) {
      this.clear();
      this.preload(resources, overlayFilter, underlayFilter);
   }

   void loadAll(FileSystem resources, boolean extended) {
      try {
         this.resources = resources;
         boolean[] overlayFlags;
         boolean[] underlayFlags;
         String[] folders;
         // The extended set adds two folders. The flag arrays give each folder's overlay and
         // underlay value by position.
         if (extended) {
            folders = new String[]{"bat", "cmn", "fld", "eve", "mob", "pc"};
            overlayFlags = new boolean[]{false, true, true, true, false, false};
            underlayFlags = new boolean[]{true, true, false, false, false, false};
         } else {
            folders = new String[]{"bat", "cmn", "fld", "eve"};
            overlayFlags = new boolean[]{false, true, true, true};
            underlayFlags = new boolean[]{true, true, false, false};
         }

         String[] prefixes = new String[folders.length];

         int index;
         for(index = 0; index < folders.length; ++index) {
            prefixes[index] = "eff/" + folders[index] + "/";
         }

         // Room for 160 entries across all folders; more rows overflow the array and end in the
         // catch with count 0.
         this.entries = new FxEntry[160];
         index = 0;

         for(int folder = 0; folder < folders.length; ++folder) {
            String prefix = prefixes[folder];
            // One master file per folder, named after the folder; readDefaults runs before the
            // first row.
            CsvReader reader = new CsvReader(resources, "eff/" + folders[folder] + "_master.csv", StreamUtils.fallbackCharset);
            System.out.println("FxUtil:eff/" + folders[folder] + "_master.csv 読み取り文字コード：" + StreamUtils.fallbackCharset);
            reader.readDefaults();

            while(reader.nextRow()) {
               String texturePath = reader.getString("テクスチャ", "");
               // Paths get the folder prefix only when non-empty, so an empty path stays empty.
               if (texturePath.length() > 0) {
                  texturePath = prefix + texturePath;
               }

               String name = reader.getText("名前");
               FxEntry entry = new FxEntry();
               entry.id = idOf(name);
               entry.texturePath = texturePath;
               entry.modelPath = reader.getString("モデル", "");
               entry.animPath = reader.getString("アニメ", "");
               if (entry.modelPath.length() > 0) {
                  entry.modelPath = prefix + entry.modelPath;
               }

               if (entry.animPath.length() > 0) {
                  entry.animPath = prefix + entry.animPath;
               }

               readParams(entry, reader);
               entry.overlay = overlayFlags[folder];
               entry.underlay = underlayFlags[folder];
               // A name containing this substring gets both flags, whatever its folder.
               if (name.indexOf("efb_005_") >= 0) {
                  entry.overlay = true;
                  entry.underlay = true;
               }

               this.entries[index] = entry;
               GameEngine.runGcIfAllowed();
               ++index;
            }
         }

         // count is set only after every row has been read, so a failure midway leaves it as set
         // in the catch.
         this.count = index;
         GameEngine.runGcIfAllowed();
      } catch (Exception e) {
         this.count = 0;
         GameEngine.logDebugException(StringTable.lookup(98), e);
      }

   }

   public FxEntry find(String name) {
      return this.findByName(name);
   }

   /**
    * A filter below 0 matches both flag values, so preload(resources, 1, -1) loads only overlay
    * entries. Textures are loaded in a first pass so the model pass can take them from the cache.
    */
   public synchronized void preload(FileSystem resources, int overlayFilter, int underlayFilter) {
      for(int index = 0; index < this.count; ++index) {
         FxEntry entry = this.entries[index];
         if (entry.matches(overlayFilter, underlayFilter)) {
            // Each path is loaded once; later entries naming the same path reuse the cached
            // texture.
            if (entry.texturePath.length() > 0 && !this.cache.containsKey(entry.texturePath)) {
               Model texture = loadResource(resources, entry.texturePath);
               this.cache.put(entry.texturePath, texture);
            }

            // Yielding between loads gives other threads time during a long preload.
            GameEngine.runGcIfAllowed();
            Thread.yield();
         }
      }

      for(int index = 0; index < this.count; ++index) {
         FxEntry entry = this.entries[index];
         if (entry.matches(overlayFilter, underlayFilter)) {
            Parameter drawable = (Parameter)loadResource(resources, entry.modelPath);
            Counter sampler = null;
            int frameCount = -1;
            Chunk texture = null;
            if (!(drawable instanceof ParameterBinder)) {
               ParameterList list = (ParameterList)drawable;

               for(int part = 0; part < list.getCount(); ++part) {
                  Model child = list.get(part);
                  if (child instanceof Counter) {
                     frameCount = ((Counter)child).getCountAt(0);
                     break;
                  }
               }
            } else {
               // A binder gets the cached texture and its own sampler, attached here so the shared
               // drawable is ready to draw. Its frame count comes from the sampler.
               texture = (Chunk)this.cache.get(entry.texturePath);
               sampler = (Counter)loadResource(resources, entry.animPath);
               frameCount = sampler.getCountAt(0);
               ((ParameterBinder)drawable).addChunk(texture);
               ((ParameterBinder)drawable).bindCounter(sampler, 0);
            }

            // Without a frame count, the CSV period stays and hasPeriod keeps its earlier value.
            if (frameCount >= 0) {
               entry.hasPeriod = true;
               entry.period = frameCount * 100 / 65536;
            }

            entry.texture = texture;
            entry.sampler = sampler;
            entry.drawable = drawable;
            GameEngine.runGcIfAllowed();
            Thread.yield();
         }
      }

   }

   public FxEntry findByName(String name) {
      return this.findById(idOf(name));
   }
}
