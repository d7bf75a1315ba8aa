/*
 * Works on 4 by 4 matrices held as 16-float arrays, reading index 4*r+c as row r, column c. invert
 * and multiply overwrite their argument in place, and invert reuses the 2 by 2 minors that the
 * determinant is expanded from.
 */
package unnamed;

// pure calculation
public class MatrixMath {

	// determinant of a 4 x 4 matrix
	public float determin(float[]v) {
		// The s values are 2 by 2 minors of the top two rows and the c values are minors of the
		// bottom two; the sum pairs complementary minors. For the identity, only s0 and c5 are 1,
		// giving 1.
		float s0 = v[0]*v[5]  - v[1]*v[4];
		float s1 = v[0]*v[6]  - v[2]*v[4];
		float s2 = v[0]*v[7]  - v[3]*v[4];
		float s3 = v[1]*v[6]  - v[2]*v[5];
		float s4 = v[1]*v[7]  - v[3]*v[5];
		float s5 = v[2]*v[7]  - v[3]*v[6];

		float c5 = v[10]*v[15] - v[11]*v[14];
		float c4 = v[9]*v[15]  - v[11]*v[13];
		float c3 = v[9]*v[14]  - v[10]*v[13];
		float c2 = v[8]*v[15]  - v[11]*v[12];
		float c1 = v[8]*v[14]  - v[10]*v[12];
		float c0 = v[8]*v[13]  - v[9]*v[12];
		return s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
	}
	public boolean invert(float[] v) {
		float d = determin(v);
		// Only an exact zero is rejected, and v is then left unchanged.
		if (d==0.0) {
			return false;
		}
		
		float d5 = v[10]*v[15] - v[11]*v[14];
		float d4 = v[9]*v[15]  - v[11]*v[13];
		float d3 = v[9]*v[14]  - v[10]*v[13];
		float d2 = v[8]*v[15]  - v[11]*v[12];
		float d1 = v[8]*v[14]  - v[10]*v[12];
		float d0 = v[8]*v[13]  - v[9]*v[12];

		float s5 = v[2]*v[7]  - v[3]*v[6];
		float s4 = v[1]*v[7]  - v[3]*v[5];
		float s3 = v[1]*v[6]  - v[2]*v[5];
		float s2 = v[0]*v[7]  - v[3]*v[4];
		float s1 = v[0]*v[6]  - v[2]*v[4];
		float s0 = v[0]*v[5]  - v[1]*v[4];

		// Each entry is a cofactor divided by the determinant. For diag(2,2,2,2), d is 16, d5 is 4
		// and m0 is 2*4/16 = 0.5.
		float m0 = ( v[5] * d5 - v[6] * d4 + v[7] * d3) / d;
		float m1 = (-v[1] * d5 + v[2] * d4 - v[3] * d3) / d;
		float m2 = ( v[13] * s5 - v[14] * s4 + v[15] * s3) / d;
		float m3 = (-v[9] * s5 + v[10] * s4 - v[11] * s3) / d;

		float m4 = (-v[4] * d5 + v[6] * d2 - v[7] * d1) / d;
		float m5 = ( v[0] * d5 - v[2] * d2 + v[3] * d1) / d;
		float m6 = (-v[12] * s5 + v[14] * s2 - v[15] * s1) / d;
		float m7 = ( v[8] * s5 - v[10] * s2 + v[11] * s1) / d;

		float m8  = ( v[4] * d4 - v[5] * d2 + v[7] * d0) / d;
		float m9  = (-v[0] * d4 + v[1] * d2 - v[3] * d0) / d;
		float m10 = ( v[12] * s4 - v[13] * s2 + v[15] * s0) / d;
		float m11 = (-v[8] * s4 + v[9] * s2 - v[11] * s0) / d;

		float m12 = (-v[4] * d3 + v[5] * d1 - v[6] * d0) / d;
		float m13 = ( v[0] * d3 - v[1] * d1 + v[2] * d0) / d;
		float m14 = (-v[12] * s3 + v[13] * s1 - v[14] * s0) / d;
		float m15 = ( v[8] * s3 - v[9] * s1 + v[10] * s0) / d;
		
		// All entries are computed before any is stored, because each one reads the original
		// values.
		v[0]  = m0;
		v[1]  = m1;
		v[2]  = m2;
		v[3]  = m3;
		v[4]  = m4;
		v[5]  = m5;
		v[6]  = m6;
		v[7]  = m7;
		v[8]  = m8;
		v[9]  = m9;
		v[10] = m10;
		v[11] = m11;
		v[12] = m12;
		v[13] = m13;
		v[14] = m14;
		v[15] = m15;

		return true;
	}
	
	// src = src * b, both 4 x 4
	public void multiply(float[] src, 
			float b0, float b1, float b2,  float b3, 
			float b4, float b5, float b6,  float b7, 
			float b8, float b9, float b10, float b11, 
			float b12,float b13,float b14, float b15) {
// rows
		float a0 = src[0]; 
		// src is copied into locals because its entries are overwritten while later sums still
		// need them.
		float a1 = src[1]; 
		float a2 = src[2]; 
		float a3 = src[3];

		float a4 = src[4]; 
		float a5 = src[5]; 
		float a6 = src[6]; 
		float a7 = src[7];

		float a8 = src[8]; 
		float a9 = src[9]; 
		float a10= src[10];
		float a11= src[11];
		
		float a12= src[12];
		float a13= src[13];
		float a14= src[14];
		float a15= src[15];

		// Entry r,c is row r of src dotted with column c of b; with b the identity, src is
		// unchanged.
		src[0] = a0 * b0 + a1 * b4 + a2 * b8  + a3 * b12;
		src[1] = a0 * b1 + a1 * b5 + a2 * b9  + a3 * b13;
		src[2] = a0 * b2 + a1 * b6 + a2 * b10 + a3 * b14;
		src[3] = a0 * b3 + a1 * b7 + a2 * b11 + a3 * b15;

		src[4] = a4 * b0 + a5 * b4 + a6 * b8  + a7 * b12;
		src[5] = a4 * b1 + a5 * b5 + a6 * b9  + a7 * b13;
		src[6] = a4 * b2 + a5 * b6 + a6 * b10 + a7 * b14;
		src[7] = a4 * b3 + a5 * b7 + a6 * b11 + a7 * b15;

		src[8] = a8 * b0 + a9 * b4 + a10* b8  + a11* b12;
		src[9] = a8 * b1 + a9 * b5 + a10* b9  + a11* b13;
		src[10]= a8 * b2 + a9 * b6 + a10* b10 + a11* b14;
		src[11]= a8 * b3 + a9 * b7 + a10* b11 + a11* b15;

		src[12]= a12* b0 + a13* b4 + a14* b8  + a15* b12;
		src[13]= a12* b1 + a13* b5 + a14* b9  + a15* b13;
		src[14]= a12* b2 + a13* b6 + a14* b10 + a15* b14;
		src[15]= a12* b3 + a13* b7 + a14* b11 + a15* b15;
	}
}
