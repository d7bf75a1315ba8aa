/*
 * Static helpers for angles wrapped at 360, Vector3 arithmetic and distances, and feeding integers
 * into an Md5Digest. Most vector methods write into an output the caller supplies and return it.
 * projectOnto, randomOnCircle and yawVector instead allocate a new Vector3. The class's own static
 * state is the public upAxis and forwardAxis fields and a scratch matrix that transformPoint
 * rebuilds on every call.
 */
package unnamed;

import java.util.Random;

public class VectorMath
{
    public static Vector3 upAxis;
    public static Vector3 forwardAxis;
    private static final Matrix4 scratchMatrix;
    
    public static float normalizeAngle(final float n) {
        final float n2 = n % 360.0f;
        // The remainder keeps the sign of n, and subtracting 360 for each whole 180 maps the
        // result into -180 to 180. Examples: 270 gives -90, -270 gives 90, 190 gives -170.
        return n2 - (int)n2 / 180 * 360;
    }
    
    public static float acos(final float n, final float n2) {
        float acos = 0.0f;
        // Angle of (n, n2) from the (0, 1) axis. The dot with that axis reduces to n2 over the
        // length, is clamped against rounding, and takes the sign of n. A zero-length vector gives
        // 0.
        final float n3 = MathUtil.sqrt(n * n + n2 * n2);
        if (!(n3 <= Float.MIN_VALUE)) {
            final float n4 = n / n3;
            final float dot = n2 / n3 * 1.0f + n4 * 0.0f;
            acos = MathUtil.acos((dot < -1.0f) ? -1.0f : ((dot > 1.0f) ? 1.0f : dot));
            if (n4 < 0.0f) {
                acos *= -1.0f;
            }
        }
        return acos;
    }
    
    public static float approachAngle(final float n, final float n2, final float n3) {
        final float n4 = n2 - n;
        final float abs = Math.abs(n4);
        // Steps n toward n2 by at most n3, and by half the gap once the gap is within 2·n3, with
        // no wrap at 360. From 0 toward 10 with limit 4 gives 4; toward 6 gives 3.
        return Math.min((abs > 2.0f * n3) ? abs : (abs / 2.0f), n3) * GeneralUtil.sign(n4) + n;
    }
    
    public static float wrappedDot(final float a, final float a2, final float a3, final float a4) {
        return normalizeAngle(a) * a2 + normalizeAngle(a3) * a4;
    }
    
    public static float dot(final float n, final float n2, final float n3, final float n4) {
        return n * n2 + n3 * n4;
    }
    
    public static float angleDistance(final float n, final float n2) {
        return Math.abs(normalizeAngle(n - n2));
    }
    
    public static float wrappedLerpAngle(final float n, final float n2, final float n3) {
        final float n4 = n % 360.0f;
        final float n5 = (n2 % 360.0f - n4) % 360.0f;
        // Same step rule as approachAngle, but the gap is wrapped like normalizeAngle so it goes
        // the short way round. From 350 toward 10 with limit 5, the gap is 20 and the result is
        // 355.
        final float n6 = n5 - (int)n5 / 180 * 360;
        final float abs = Math.abs(n6);
        return Math.min((abs <= 2.0f * n3) ? Math.abs(n6 / 2.0f) : abs, n3) * GeneralUtil.sign(n6) + n4;
    }
    
    public static int percentToFixed(final int n) {
        // Scales by 65536 over 100 with truncation, so 50 gives 32768. An n of 32768 or more
        // overflows the int product.
        return 65536 * n / 100;
    }
    
    public static int fixedToPercent(final int n) {
        // Reverses percentToFixed with truncation, so 32768 gives 50. The product overflows for n
        // above 21474836.
        return n * 100 / 65536;
    }
    
    public static float lerpValue(final float n, final float n2, final float n3) {
        // n2 is the weight of n: 1 returns n and 0 returns n3.
        return n * n2 + (1.0f - n2) * n3;
    }
    
    public static Vector3 applyYaw(final Vector3 vector3, final float n) {
        // The incoming contents are overwritten before use, so the result depends only on the
        // angle. It is the yaw direction passed through setCross with upAxis and normalized, as in
        // yawVector but written in place.
        vector3.set(MathUtil.sin(n), 0.0f, MathUtil.cos(n));
        vector3.setCross(VectorMath.upAxis, vector3);
        vector3.normalize();
        return vector3;
    }
    
    public static Vector3 randomOnCircle(final Vector3 vector3, final float n, final float n2) {
        final Random random = GeneralUtil.random;
        final float nextFloat = random.nextFloat();
        final float n3 = nextFloat * 360.0f;
        // An angle from 0 to 360 and a radius from n up to n2 offset the point on the x–z plane. y
        // is copied and the input is only read.
        final float n4 = random.nextFloat() * (n2 - n) + n;
        return new Vector3(vector3.x() + n4 * MathUtil.cos(n3), vector3.y(), n4 * MathUtil.sin(n3) + vector3.z());
    }
    
    public static Vector3 projectOnto(final Vector3 vector3, final Vector3 vector3_) {
        // The scaled vector is the projection only when vector3_ has unit length, as the
        // normalized yawVector used by followTarget does.
        final float n = vector3_.dot(vector3);
        return new Vector3(vector3_.x() * n, vector3_.y() * n, vector3_.z() * n);
    }
    
    public static Vector3 scaleInto(final Vector3 vector3, final Vector3 vector3_, final float n) {
        vector3.set(vector3_.x() * n, vector3_.y() * n, vector3_.z() * n);
        return vector3;
    }
    
    public static Vector3 subtractInto(final Vector3 vector3, final Vector3 vector3_, final Vector3 vector3_2) {
        vector3.set(vector3_.x() - vector3_2.x(), vector3_.y() - vector3_2.y(), vector3_.z() - vector3_2.z());
        return vector3;
    }
    
    public static void transformPoint(final Vector3 vector3, final Vector3 vector3_, final float n, final float n2, final float n3) {
        VectorMath.scratchMatrix.setIdentity();
        VectorMath.scratchMatrix.translate(vector3_);
        VectorMath.scratchMatrix.rotate(0.0f, 1.0f, 0.0f, n2);
        VectorMath.scratchMatrix.rotate(-1.0f, 0.0f, 0.0f, n);
        VectorMath.scratchMatrix.translate(0.0f, 0.0f, -n3);
        // vector3 is zeroed first, so only the point the built matrix maps the origin to matters.
        // The translate and rotate calls must stay in this order, because reordering them changes
        // that point.
        vector3.set(0.0f, 0.0f, 0.0f);
        VectorMath.scratchMatrix.transform(vector3, vector3);
    }
    
    public static void combineInto(final Vector3 vector3, final Vector3 vector3_, final float n, final Vector3 vector3_2, final float n2) {
        vector3.set(vector3_.x() * n + vector3_2.x() * n2, vector3_.y() * n + vector3_2.y() * n2, vector3_.z() * n + vector3_2.z() * n2);
    }
    
    public static void moveTowards(final Vector3 vector3, final Vector3 vector3_, final Vector3 vector3_2, final float n) {
        final float distance = distance(vector3_2, vector3_);
        // Coincident points copy the target rather than divide by zero. Examples: at distance 10
        // with step 3 it moves 0.3 of the way; at distance 4 with step 3 it moves 0.5, to the
        // midpoint.
        if (distance <= Float.MIN_VALUE) {
            vector3.set(vector3_2);
        }
        else {
            // step at most n, and at most half of the remaining distance when close
            final float n2 = Math.min(n, (distance < 2.0f * n) ? (distance / 2.0f) : distance) / distance;
            combineInto(vector3, vector3_, 1.0f - n2, vector3_2, n2);
        }
    }
    
    public static void followTarget(final Vector3 vector3, final Vector3 vector3_, final Vector3 vector3_2, final float n, final float n2) {
        final Vector3 offset = new Vector3();
        subtractInto(offset, vector3_2, vector3_);
        // split the offset into the part along the yaw direction and the rest
        final Vector3 along = projectOnto(offset, yawVector(n2));
        final Vector3 across = new Vector3();
        subtractInto(across, offset, along);
        if (InputState.instance.getSideAxis() > 0) {
            // The across part is replaced by a step from zero toward itself, so it is capped at n
            // and halved when within 2n. The along part is kept in full.
            moveTowards(across, new Vector3(), across, n);
        }
        else {
            moveTowards(across, new Vector3(), across, n);
        }
        vector3.set(vector3_);
        vector3.add(along);
        vector3.add(across);
    }
    
    /**
     * Distance with the height difference weighted by n: 0 gives the distance on the ground plane.
     */
    public static float flatDistance(final Vector3 vector3, final Vector3 vector3_, final float n) {
        final float n2 = vector3_.x() - vector3.x();
        final float n3 = (vector3_.y() - vector3.y()) * n;
        final float n4 = vector3_.z() - vector3.z();
        return MathUtil.sqrt(n2 * n2 + n3 * n3 + n4 * n4);
    }
    
    public static boolean isWithin(final Vector3 vector3, final Vector3 vector3_, final float n, final float n2) {
        // A strict test, where a gap equal to n or n2 counts as outside, with n2 for height and n
        // for x and z. isWithinBox below treats an equal gap as inside.
        return !(Math.abs(vector3.y() - vector3_.y()) >= n2) && !(Math.abs(vector3.x() - vector3_.x()) >= n) && !(Math.abs(vector3.z() - vector3_.z()) >= n);
    }
    
    public static boolean isWithinBox(final Vector3 vector3, final Vector3 vector3_, final Vector3 vector3_2) {
        return !(Math.abs(vector3.x() - vector3_.x()) > vector3_2.x()) && !(Math.abs(vector3.y() - vector3_.y()) > vector3_2.y()) && !(Math.abs(vector3.z() - vector3_.z()) > vector3_2.z());
    }
    
    public static Vector3 yawVector(final float n) {
        final Vector3 vector3 = new Vector3(MathUtil.sin(n), 0.0f, MathUtil.cos(n));
        final Vector3 vector4 = new Vector3();
        vector4.setCross(VectorMath.upAxis, vector3);
        vector4.normalize();
        return vector4;
    }
    
    public static void writeInt(final Md5Digest md5Digest, final int n) {
        // Least significant byte first; writeShort, writeByte and writeLong use the same order
        // with two, one and eight bytes.
        md5Digest.update((byte)(n >>> 0));
        md5Digest.update((byte)(n >>> 8));
        md5Digest.update((byte)(n >>> 16));
        md5Digest.update((byte)(n >>> 24));
    }
    
    public static void writeShort(final Md5Digest md5Digest, final int n) {
        md5Digest.update((byte)(n >>> 0));
        md5Digest.update((byte)(n >>> 8));
    }
    
    public static void writeByte(final Md5Digest md5Digest, final int n) {
        md5Digest.update((byte)(n >>> 0));
    }
    
    public static void writeLong(final Md5Digest md5Digest, final long n) {
        md5Digest.update((byte)(n >>> 0));
        md5Digest.update((byte)(n >>> 8));
        md5Digest.update((byte)(n >>> 16));
        md5Digest.update((byte)(n >>> 24));
        md5Digest.update((byte)(n >>> 32));
        md5Digest.update((byte)(n >>> 40));
        md5Digest.update((byte)(n >>> 48));
        md5Digest.update((byte)(n >>> 56));
    }
    
    public static byte[] md5Digest(final byte[] array, final int n, final int n2) {
        // Hashes n2 bytes starting at offset n, with the instance reset before any update.
        final Md5Digest instance = Md5Digest.getInstance("MD5");
        instance.reset();
        instance.update(array, n, n2);
        return instance.digest();
    }
    
    public static float distance(final Vector3 vector3, final Vector3 vector3_) {
        final float n = vector3_.x() - vector3.x();
        final float n2 = vector3_.y() - vector3.y();
        final float n3 = vector3_.z() - vector3.z();
        return MathUtil.sqrt(n * n + n2 * n2 + n3 * n3);
    }
    
    public static float horizontalDistance(final Vector3 vector3, final Vector3 vector3_) {
        final float n = vector3_.x() - vector3.x();
        final float n2 = vector3_.z() - vector3.z();
        return MathUtil.sqrt(n * n + n2 * n2);
    }
    
    public static float arcTangentAngle(final float n, final float n2) {
        float atan;
        if (n == 0.0f && n2 == 0.0f) {
            // When both components are zero the result is NaN, which horizontalAngleOr replaces
            // with its fallback. Examples: x 1, z 0 gives 90, and x -1, z 0 gives -90 after the
            // 180 correction.
            atan = Float.NaN;
        }
        else {
            try {
                atan = 90.0f - MathUtil.atan(n2 / n);
                if (n < 0.0f) {
                    atan -= 180.0f;
                }
            }
            catch (Exception ex) {
                if (n2 > 0.0f) {
                    atan = 0.0f;
                }
                else {
                    atan = 180.0f;
                }
            }
        }
        return atan;
    }
    
    public static float yawAngle(final Vector3 vector3, final Vector3 vector3_) {
        return arcTangentAngle(vector3_.x() - vector3.x(), vector3_.z() - vector3.z());
    }
    
    public static float horizontalAngleOr(final Vector3 vector3, final Vector3 vector3_, final float n) {
        final float yawAngle = yawAngle(vector3, vector3_);
        return Float.isNaN(yawAngle) ? n : yawAngle;
    }
    
    public static float pitchAngle(final Vector3 vector3, final Vector3 vector3_) {
        final float n = vector3_.y() - vector3.y();
        final float distance = distance(vector3, vector3_);
        // Coincident points give NaN, handled by pitchAngleOr. The ratio is clamped so rounding
        // cannot push acos outside its domain, and a point straight above gives 90.
        return (distance == 0.0f) ? Float.NaN : (90.0f - MathUtil.acos(GeneralUtil.clampFloat(n / distance, -1.0f, 1.0f)));
    }
    
    public static float pitchAngleOr(final Vector3 vector3, final Vector3 vector3_, final float n) {
        final float pitchAngle = pitchAngle(vector3, vector3_);
        return Float.isNaN(pitchAngle) ? n : pitchAngle;
    }
    
    public static float distance2D(final float n, final float n2, final float n3, final float n4) {
        final float n5 = n3 - n;
        final float n6 = n4 - n2;
        return MathUtil.sqrt(n5 * n5 + n6 * n6);
    }
    
    public static void midpointInto(final Vector3 vector3, final Vector3 vector3_, final Vector3 vector3_2) {
        vector3.set((vector3_.x() + vector3_2.x()) / 2.0f, (vector3_.y() + vector3_2.y()) / 2.0f, (vector3_.z() + vector3_2.z()) / 2.0f);
    }
    
    public static float distance3D(final Vector3 vector3, final Vector3 vector3_) {
        // Gives the same value as distance, because reversing the subtraction does not change the
        // squares.
        final float n = vector3.x() - vector3_.x();
        final float n2 = vector3.y() - vector3_.y();
        final float n3 = vector3.z() - vector3_.z();
        return MathUtil.sqrt(n * n + n2 * n2 + n3 * n3);
    }
    
    public static float distanceXZ(final Vector3 vector3, final Vector3 vector3_) {
        final float n = vector3.x() - vector3_.x();
        final float n2 = vector3.z() - vector3_.z();
        return MathUtil.sqrt(n * n + n2 * n2);
    }
    
    public static Vector3 setScaledYaw(Vector3 vector3, final float n, final float n2) {
        // A null output is replaced by a new vector, which is returned.
        if (vector3 == null) {
            vector3 = new Vector3();
        }
        vector3.set(MathUtil.sin(n) * n2, 0.0f, MathUtil.cos(n) * n2);
        return vector3;
    }
    
    public static void lerpInto(final Vector3 vector3, final Vector3 vector3_, final Vector3 vector3_2, final float n, final float n2) {
        // n is the progress out of n2: 0 gives vector3_ and n2 gives vector3_2. An n2 of 0 yields
        // infinite or NaN components rather than an exception.
        final float n3 = n / n2;
        final float n4 = 1.0f - n3;
        vector3.set(vector3_.x() * n4 + vector3_2.x() * n3, vector3_.y() * n4 + vector3_2.y() * n3, vector3_.z() * n4 + vector3_2.z() * n3);
    }
    
    public static Vector3 divideInto(final Vector3 vector3, final Vector3 vector3_, final float n) {
        // Float division, so an n of 0 gives infinite or NaN components, not an exception.
        vector3.set(vector3_.x() / n, vector3_.y() / n, vector3_.z() / n);
        return vector3;
    }
    
    public static Vector3 addInto(final Vector3 vector3, final Vector3 vector3_, final Vector3 vector3_2) {
        vector3.set(vector3_.x() + vector3_2.x(), vector3_.y() + vector3_2.y(), vector3_.z() + vector3_2.z());
        return vector3;
    }
    
    static {
        // These fields are public and not final, so reassigning upAxis changes the results of
        // applyYaw and yawVector.
        VectorMath.upAxis = new Vector3(0.0f, 1.0f, 0.0f);
        VectorMath.forwardAxis = new Vector3(0.0f, 0.0f, 1.0f);
        scratchMatrix = new Matrix4();
    }
}
