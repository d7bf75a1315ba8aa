/*
 * Builds a skeleton from a figure, gives each bone a unit weight and a root scale of 1.024 times
 * scale, and maps each named point to the bone whose frame-0 position lies within 0.01 of it.
 * applyFrame and applyNamedFrame then pose the same skeleton for an action at a percentage and
 * read one bone's position. Each call overwrites the shared root matrix, target and frame.
 */
package unnamed;

import java.util.Hashtable;

public class PoseSampler {
   PoseBase skeleton;
   Hashtable nameToFrame;

   public PoseSampler(ParameterBinder figure, PropertyMap points, float scale) {
      this.build(figure, points, scale);
   }

   /**
    * Differences are scaled by factor and truncated toward zero. With factor 100 an axis
    * difference of 0.005 gives 0 and counts as near, while 0.02 gives 2 and does not.
    */
   static boolean isNear(Vector3 first, Vector3 second, float factor) {
      int dx = (int)((first.getX() - second.getX()) * factor);
      int dy = (int)((first.getY() - second.getY()) * factor);
      int dz = (int)((first.getZ() - second.getZ()) * factor);
      return dx == 0 && dy == 0 && dz == 0;
   }

   void build(ParameterBinder figure, PropertyMap points, float scale) {
      this.skeleton = PoseRigFactory.create(figure);
      int boneCount = this.skeleton.getCount();

      for(int i = 0; i < boneCount; ++i) {
         this.skeleton.setChild(new BoneWeight(1.0F), i);
      }

      // Positions used for the name mapping come from this frame-0 pose.
      this.skeleton.setFrame(0);
      Matrix4 transform = new Matrix4();
      float scaled = 1.024F * scale;
      transform.setScale(scaled, scaled, scaled);
      this.skeleton.setRootMatrix(transform);
      String[] keys = points.keys();
      this.nameToFrame = new Hashtable(keys.length);

      // Map each named point to the bone found at the same position.
      for(int i = 0; i < boneCount; ++i) {
         Vector3 bonePosition = this.skeleton.getChild(i).getDiffuse(true);

         for(int k = 0; k < keys.length; ++k) {
            String key = keys[k];
            Vector3 point = DojaIoUtil.parseVector3(points, key);
            // When several bones are near one point, the later bone replaces the earlier one.
            // Names with no near bone get no entry.
            if (point != null && isNear(point, bonePosition, 100.0F)) {
               this.nameToFrame.put(key, new Integer(i));
            }
         }
      }

   }

   /**
    * Only translation entries 3, 7 and 11 of target are set, taken from bone 1's position, and the
    * second parameter is not read.
    */
   public void applyFrame(Matrix4 target, int unused, Matrix4 transform, Counter action, int actionIndex, int percent) {
      int frame = VectorMath.percentToFixed(percent);
      this.skeleton.setRootMatrix(transform);
      this.skeleton.setTarget(action, actionIndex);
      this.skeleton.setFrame(frame);
      Vector3 position = this.skeleton.getChild(1).getDiffuse(true);
      target.set(3, position.getX());
      target.set(7, position.getY());
      target.set(11, position.getZ());
   }

   public void applyNamedFrame(Vector3 target, String name, Matrix4 transform, Counter action, int actionIndex, int percent) {
      int frame = VectorMath.percentToFixed(percent);
      Integer boneIndex = (Integer)this.nameToFrame.get(name);
      // An unknown name falls back to bone 0.
      int bone = boneIndex != null ? boneIndex.intValue() : 0;
      this.skeleton.setRootMatrix(transform);
      this.skeleton.setTarget(action, actionIndex);
      this.skeleton.setFrame(frame);
      target.copyFrom(this.skeleton.getChild(bone).getDiffuse(true));
   }
}
