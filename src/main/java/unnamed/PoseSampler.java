package unnamed;

import java.util.Hashtable;

public class PoseSampler {
   PoseBase skeleton;
   Hashtable nameToFrame;

   public PoseSampler(ParameterBinder figure, PropertyMap points, float scale) {
      this.build(figure, points, scale);
   }

   static boolean isNear(Vector3 first, Vector3 second, float factor) {
      int dx = (int)((first.getX() - second.getX()) * factor);
      int dy = (int)((first.getY() - second.getY()) * factor);
      int dz = (int)((first.getZ() - second.getZ()) * factor);
      return dx == 0 && dy == 0 && dz == 0;
   }

   void build(ParameterBinder figure, PropertyMap points, float scale) {
      this.skeleton = PoseRigFactory.create(figure);
      int boneCount = this.skeleton.getBoneCount();

      for(int i = 0; i < boneCount; ++i) {
         this.skeleton.setBoneWeight(new BoneWeight(1.0F), i);
      }

      this.skeleton.setFrameStep(0);
      Matrix4 transform = new Matrix4();
      float scaled = 1.024F * scale;
      transform.setScale(scaled, scaled, scaled);
      this.skeleton.setTransform(transform);
      String[] keys = points.keys();
      this.nameToFrame = new Hashtable(keys.length);

      // Map each named point to the bone found at the same position.
      for(int i = 0; i < boneCount; ++i) {
         Vector3 bonePosition = this.skeleton.getBone(i).getPosition(true);

         for(int k = 0; k < keys.length; ++k) {
            String key = keys[k];
            Vector3 point = DojaIoUtil.parseVector3(points, key);
            if (point != null && isNear(point, bonePosition, 100.0F)) {
               this.nameToFrame.put(key, new Integer(i));
            }
         }
      }

   }

   public void applyFrame(Matrix4 target, int unused, Matrix4 transform, Counter action, int actionIndex, int percent) {
      int frame = VectorMath.percentToFixed(percent);
      this.skeleton.setTransform(transform);
      this.skeleton.setFrame(action, actionIndex);
      this.skeleton.setFrameStep(frame);
      Vector3 position = this.skeleton.getBone(1).getPosition(true);
      target.set(3, position.getX());
      target.set(7, position.getY());
      target.set(11, position.getZ());
   }

   public void applyNamedFrame(Vector3 target, String name, Matrix4 transform, Counter action, int actionIndex, int percent) {
      int frame = VectorMath.percentToFixed(percent);
      Integer boneIndex = (Integer)this.nameToFrame.get(name);
      int bone = boneIndex != null ? boneIndex.intValue() : 0;
      this.skeleton.setTransform(transform);
      this.skeleton.setFrame(action, actionIndex);
      this.skeleton.setFrameStep(frame);
      target.copyFrom(this.skeleton.getBone(bone).getPosition(true));
   }
}
